// Stand-in for Fabric Loader's game class loader: child-first over the class path and the mods, every class through Mixin.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.cert.Certificate;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class StandInClassLoader extends URLClassLoader implements FabricLauncher {
    /** Shared with the launcher itself, Mixin and the libraries, so both sides see one copy. */
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.", "com.google.", "net.fabricmc."
    };

    static {
        registerAsParallelCapable();
    }

    private IMixinTransformer transformer;

    StandInClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    @Override
    public void addToClassPath(Path path) {
        try {
            addURL(path.toUri().toURL());
        } catch (MalformedURLException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    boolean isClassLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    byte[] readClassBytes(String name) throws IOException {
        try (InputStream input = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return input == null ? null : input.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null && !parentFirst(name)) {
                URL resource = findResource(name.replace('.', '/') + ".class");
                if (resource != null) {
                    type = define(name, resource);
                }
            }
            if (type == null) {
                type = getParent().loadClass(name);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    private Class<?> define(String name, URL resource) throws ClassNotFoundException {
        try (InputStream input = resource.openStream()) {
            byte[] bytes = input.readAllBytes();
            // Only Mixin changes the bytes here; Fabric Loader's own class loader also applies
            // access wideners and strips members marked @Environment for the other side, which
            // this class never does.
            if (transformer != null) {
                bytes = transformer.transformClassBytes(name, name, bytes);
            }
            CodeSource source = new CodeSource(codeSourceOf(resource, name), (Certificate[]) null);
            return defineClass(name, bytes, 0, bytes.length, source);
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }

    /** The jar or folder that holds the class, as the real loader reports it. */
    private static URL codeSourceOf(URL resource, String name) throws MalformedURLException {
        String spec = resource.toString();
        if (spec.startsWith("jar:") && spec.contains("!/")) {
            return new URL(spec.substring("jar:".length(), spec.indexOf("!/")));
        }
        return new URL(spec.substring(0, spec.length() - (name.replace('.', '/') + ".class").length()));
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
