package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** Runs the plug-in in the stand-in server, loaded from target/classes as the start loads the jar. */
class AegisAntiCheatTest {

    @TempDir
    File dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;

    private Path data(String name) {
        return dir.toPath().resolve("plugins/AegisAC/" + name);
    }

    /** Writes these config.yml lines, if any, then starts the server with the plug-in. */
    private void start(String... configLines) throws Exception {
        if (configLines.length > 0) {
            Files.createDirectories(data(""));
            Files.write(data("config.yml"), List.of(configLines));
        }
        server = new Server(dir, new PrintStream(printed, true));
        server.load(new File("target/classes"));
    }

    /** Hands the lines to the console and gives back what they printed. */
    private String run(String... lines) {
        int from = printed.size();
        for (String line : lines) {
            server.console(line);
        }
        return printed.toString().substring(from);
    }

    @Test
    void enableWritesEveryDefaultAndKeepsTheFilesValues() throws Exception {
        start("flag-threshold: 7", "violation-weight:", "  Fly: 9.0");
        Map<String, Object> config = new Yaml().load(Files.readString(data("config.yml")));
        assertEquals(15, config.size());
        assertEquals(7, config.get("flag-threshold"));
        assertEquals(30, config.get("decay-interval-seconds"));
        Map<?, ?> weights = (Map<?, ?>) config.get("violation-weight");
        assertEquals(10, weights.size());
        assertEquals(9.0, weights.get("Fly"));
        assertEquals(1.6, weights.get("KillAura"));
        assertTrue(Files.exists(data("logs/violations.log")));
        assertTrue(printed.toString().contains("AegisAC v1.3 enabled successfully!"));
    }

    @Test
    void statusShowsTheThresholdThatReloadReadsAgain() throws Exception {
        start();
        assertEquals("[AegisAC] Plugin enabled. Flag-threshold: 5.0\n", run("aegis status"));
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace("5.0", "6.5"));
        assertEquals("[AegisAC] Reloaded!\n[AegisAC] Plugin enabled. Flag-threshold: 6.5\n",
                run("/aegis reload", "aegis status"));
    }

    @Test
    void commandsRefuseWhatTheyCannotDo() throws Exception {
        start();
        assertEquals("Player not found.\n", run("aegis unflag nobody"));
        assertEquals("Usage: /aegis reload|status|unflag <player>\n", run("aegis unflag"));
    }
}
