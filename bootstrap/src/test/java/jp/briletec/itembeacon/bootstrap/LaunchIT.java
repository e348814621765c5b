/*
 * Each test starts the host jar in a child JVM with the simpleguiapi jar plus the given mod
 * arguments, feeds a command script on standard input and collects the merged output. Assertions
 * then check the exit code, files created under the temporary game directory and lines the host
 * printed. Jar paths are relative to the working directory, so the sibling modules' target jars
 * must already be built.
 */
package jp.briletec.itembeacon.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the built jars in the stand-in game the way the README does. */
class LaunchIT {
    /**
     * Sets the camera, places one diamond sword at the origin and renders one frame, so render
     * names such as beacon_beam can be looked for in the output.
     */
    private static final String FRAME_COMMANDS = """
            camera 0 1 -6
            item minecraft:diamond_sword 0 0 0
            frame
            """;

    @TempDir
    Path gameDir;

    @Test
    void bootstrapPicksTheRuntimeAndTheModDrawsAndOpensItsSettingsByKeyAndModMenu() throws Exception {
        Result result = launch(List.of("--mods", "target/itembeacon.jar"), FRAME_COMMANDS
                + "key b\ntick\nscreen\npress Cancel\nscreen\nmodmenu itembeacon\nscreen\n");
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(Files.isRegularFile(gameDir.resolve(".fabric/itembeacon-universal/mc-26_1/itembeacon-runtime.jar")), result.output());
        assertTrue(result.output().contains("Selected runtime 26_1 for Minecraft 26.1."), result.output());
        assertTrue(result.output().contains("beacon_beam"), result.output());
        assertTrue(result.output().contains("entity_translucent"), result.output());
        // The settings screen must open before the first "screen none" from pressing Cancel, and
        // an index of -1 for either fails the check. The second open, found after the close, comes
        // from the modmenu command.
        int closed = result.output().indexOf("screen none");
        int opened = result.output().indexOf("screen ItemBeacon Settings");
        assertTrue(opened >= 0 && opened < closed, result.output());
        assertTrue(result.output().indexOf("screen ItemBeacon Settings", closed) > closed, result.output());
    }

    @Test
    void runtimeJarAloneStartsThroughItsOwnEntrypoints() throws Exception {
        Result result = launch(List.of("--mods", "../itembeacon/target/itembeacon-runtime.jar"), FRAME_COMMANDS);
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("[ItemBeacon] Client initialized"), result.output());
        assertTrue(result.output().contains("beacon_beam"), result.output());
        // Started directly, the runtime jar extracts nothing, so no .fabric directory appears.
        assertTrue(Files.notExists(gameDir.resolve(".fabric")), result.output());
    }

    @Test
    void unsupportedVersionStopsWithTheBootstrapError() throws Exception {
        Result result = launch(List.of("--mods", "target/itembeacon.jar", "--mcVersion", "1.20.1"), "");
        assertNotEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("itembeacon supports Minecraft 1.21.x, 26.1.x, 26.2.x, and 26.3 snapshots, but found 1.20.1."),
                result.output());
    }

    private Result launch(List<String> modArguments, String commands) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", "../stubs/host/target/host.jar",
                "--mods", "../stubs/simpleguiapi/target/simpleguiapi.jar",
                "--gameDir", gameDir.toString()));
        command.addAll(modArguments);
        // Standard error is merged so the bootstrap's error lines reach the output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The trailing quit ends the host's loop, and closing the stream marks the end of input.
        process.getOutputStream().write((commands + "quit\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // Output is drained before waitFor so a full pipe cannot stall the child; readAllBytes
        // returns once the child closes its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false on timeout, failing with the output read so far.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), output);
        return new Result(process.exitValue(), output);
    }

    private record Result(int exitCode, String output) {
    }
}
