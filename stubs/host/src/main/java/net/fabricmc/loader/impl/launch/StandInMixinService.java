// Stand-in for Fabric Loader's Mixin service: class provider, bytecode provider and class tracker over the game class loader.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public final class StandInMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    /** Set by the launcher before Mixin is bootstrapped. */
    static StandInClassLoader loader;
    static IConsumer<MixinEnvironment.Phase> phaseConsumer;
    static IMixinTransformerFactory transformerFactory;

    @Override
    public String getName() {
        return "ItemBeacon stand-in launcher";
    }

    @Override
    public boolean isValid() {
        return loader != null;
    }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory factory) {
            transformerFactory = factory;
        }
        super.offer(internal);
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer) {
        super.wire(phase, consumer);
        phaseConsumer = consumer;
    }

    @Override
    protected ILogger createLogger(String name) {
        return new ConsoleLogger(name);
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader.getResourceAsStream(name);
    }

    @Override
    public URL[] getClassPath() {
        return loader.getURLs();
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, StandInMixinService.class.getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** Reads the untransformed class file; there are no other transformers to run. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // Fabric Loader's service runs its own pre-Mixin transforms, such as access widening, when
        // runTransformers is true; this one ignores that flag, and only readerFlags shape the
        // node.
        byte[] bytes = loader.readClassBytes(name);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    @Override
    public void registerInvalidClass(String className) {
    }

    @Override
    public boolean isClassLoaded(String className) {
        return loader.isClassLoaded(className);
    }

    @Override
    public String getClassRestrictions(String className) {
        return "";
    }

    /** The default Mixin logger discards everything; this one prints warnings and errors. */
    private static final class ConsoleLogger extends LoggerAdapterAbstract {
        private ConsoleLogger(String name) {
            super(name);
        }

        @Override
        public String getType() {
            return "Console";
        }

        @Override
        public void catching(Level level, Throwable throwable) {
            log(level, "Caught", throwable);
        }

        @Override
        public void log(Level level, String message, Object... parameters) {
            // Messages below WARN are dropped here; Fabric Loader passes Mixin messages of every
            // level to its own log.
            if (level.compareTo(Level.WARN) > 0) {
                return;
            }
            StringBuilder text = new StringBuilder();
            int argument = 0;
            for (int start = 0; start < message.length(); ) {
                int marker = message.indexOf("{}", start);
                if (marker < 0 || argument >= parameters.length) {
                    text.append(message, start, message.length());
                    break;
                }
                text.append(message, start, marker).append(parameters[argument++]);
                start = marker + 2;
            }
            System.err.println("[Mixin/" + level + "] " + text);
            if (parameters.length > argument && parameters[parameters.length - 1] instanceof Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @Override
        public void log(Level level, String message, Throwable throwable) {
            log(level, message, new Object[]{throwable});
        }

        @Override
        public <T extends Throwable> T throwing(T throwable) {
            log(Level.WARN, "Throwing", throwable);
            return throwable;
        }
    }
}
