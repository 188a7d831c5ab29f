package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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

    /**
     * JUnit gives each test method a new folder, so no config.yml or log carries over between
     * tests.
     */
    @TempDir
    File dir;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;

    private Path data(String name) {
        return dir.toPath().resolve("plugins/AegisAC/" + name);
    }

    /** Writes these config.yml lines, if any, then starts the server with the plug-in. */
    private void start(String... configLines) throws Exception {
        // With no lines no file is written, so the data folder has no config.yml before the
        // plug-in enables.
        if (configLines.length > 0) {
            Files.createDirectories(data(""));
            Files.write(data("config.yml"), List.of(configLines));
        }
        server = new Server(dir, new PrintStream(printed, true));
        server.load(new File("target/classes"));
    }

    /** Hands the lines to the console and gives back what they printed. */
    private String run(String... lines) {
        // Remembers how much was printed already, so earlier output such as the enable message
        // stays out of the result.
        int from = printed.size();
        for (String line : lines) {
            server.console(line);
        }
        return printed.toString().substring(from);
    }

    private String log() throws IOException {
        return Files.readString(data("logs/violations.log"));
    }

    /** The violations logged so far, as "player check", sorted. */
    private List<String> violations() throws IOException {
        // A line ending "] bob got Reach (+1.3) -> score=1.30" becomes "bob Reach"; sorting makes
        // the order of events irrelevant, and duplicates are kept.
        return log().lines().filter(line -> line.contains(" got "))
                .map(line -> line.replaceAll(".*] (\\S+) got (\\S+) .*", "$1 $2")).sorted().toList();
    }

    /**
     * The server runs 20 ticks a second, so tick(600) stands for thirty seconds of scheduler time,
     * though no wall-clock time passes.
     */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.getScheduler().tick();
        }
    }

    @Test
    void enableWritesEveryDefaultAndKeepsTheFilesValues() throws Exception {
        start("flag-threshold: 7", "violation-weight:", "  Fly: 9.0");
        Map<String, Object> config = new Yaml().load(Files.readString(data("config.yml")));
        // Only two values come from the file; the test expects all 15 keys and 10 weights
        // afterwards, with the given 7 and 9.0 kept. Snakeyaml reads 7 as an Integer and 9.0 as a
        // Double.
        assertEquals(15, config.size());
        assertEquals(7, config.get("flag-threshold"));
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
        // Changes the file on disk after enabling, so status can show 6.5 only if reload reads the
        // file again.
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replace("5.0", "6.5"));
        assertEquals("[AegisAC] Reloaded!\n[AegisAC] Plugin enabled. Flag-threshold: 6.5\n",
                run("/aegis reload", "aegis status"));
    }

    @Test
    void commandsRefuseWhatTheyCannotDo() throws Exception {
        start();
        assertEquals("Player not found.\n", run("aegis unflag nobody"));
        assertEquals("Usage: /aegis reload|status|unflag <player>\n", run("aegis unflag"));
        // A join with no permissions gives an empty set, so bob fails the check, and his reply is
        // printed with his name in front.
        assertEquals("[bob] [AegisAC] No permission.\n", run("join bob", "as bob aegis status"));
    }

    @Test
    void flyAndSpeedCatchHoveringAndLongMoves() throws Exception {
        start("fly-threshold-ms: 20");
        run("join bob", "move bob 0 64 0.5 0 air");
        // Sleeping past the 20 ms threshold makes the next airborne move at the same spot a hover
        // measured in wall-clock time.
        Thread.sleep(50);
        run("move bob 0 64 0.5 0 air", "move bob 0 64 2 0 ground", "move bob 0 62 2 0 ground");
        assertEquals(List.of("bob Fly", "bob Speed"), violations());
    }

    @Test
    void hitChecksFireAndAFlagSurvivesQuit() throws Exception {
        start("killaura-hit-delay-ms: 5000");
        run("join ann", "join bob", "velocity bob 0 -0.5 0", "move bob 0 64 0 0 air", "hit bob ann",
                "move bob 0 64 0 0 ground", "move ann 0 64 4 0 ground", "hit bob ann");
        assertEquals(List.of("ann Speed", "bob Criticals", "bob KillAura", "bob Reach"), violations());
        assertTrue(run("hit bob ann").contains("Cancelled: hit bob ann"));
        // A rejoin under the same name gives the same UUID, so the test expects bob's hits to stay
        // cancelled.
        assertTrue(run("quit bob", "join bob", "hit bob ann").contains("Cancelled: hit bob ann"));
        assertTrue(log().contains("bob got Reach (+1.3) -> score=1.30"));
    }

    @Test
    void velocityFiresWhenKnockbackIsNotTaken() throws Exception {
        start();
        run("join ann", "join bob", "hit bob ann");
        // Ticks run scheduled work without wall-clock time passing, so the two hits by bob still
        // come close together in real time.
        tick(12);
        run("hit bob ann", "velocity ann 0.4 0.3 0");
        tick(12);
        assertEquals(List.of("ann Velocity", "bob KillAura"), violations());
    }

    @Test
    void autoTotemAndNoFallCatchQuickPopsAndZeroFallDamage() throws Exception {
        start();
        run("join bob", "totem bob", "fall bob 2", "totem bob", "fall bob 0");
        tick(12);
        assertEquals(List.of("bob AutoTotem", "bob NoFall"), violations());
    }

    @Test
    void placeChecksFireAndUnflagLiftsTheCancelling() throws Exception {
        start("fastplace-threshold-ms: 5000");
        run("join bob", "move bob 0 64 0 90 ground", "place bob", "place bob", "move bob 0 64 0 0 ground", "place bob");
        assertEquals(List.of("bob FastPlace", "bob FastPlace", "bob Scaffold"), violations());
        assertTrue(run("place bob").contains("Cancelled: place bob"));
        assertEquals("Player bob unflagged.\n", run("aegis unflag bob"));
        assertFalse(run("place bob").contains("Cancelled"));
    }

    @Test
    void oneCheckAloneNeverFlagsAndAlertsReachOnlyAdmins() throws Exception {
        start("killaura-hit-delay-ms: 5000");
        String alerts = run("join ann aegis.alerts", "join carl", "join bob",
                "hit bob ann", "hit bob ann", "hit bob ann", "hit bob ann", "hit bob ann");
        assertFalse(log().contains("flagged"));
        assertTrue(alerts.contains("[ann] [AegisAC] bob got KillAura (+1.6) -> score=6.40"));
        assertTrue(alerts.contains("[INFO] [AegisAC] bob got KillAura"));
        assertFalse(alerts.contains("[carl]"));
        run("move bob 0 64 2 0 ground", "move bob 0 64 4 0 ground");
        // Splitting with limit -1 gives one more part than there are occurrences, so 2 means
        // "flagged as suspicious" appears exactly once, after the Speed moves add a second check.
        assertEquals(2, log().split("flagged as suspicious", -1).length);
    }

    @Test
    void alertsOffStillLogs() throws Exception {
        start("alerts: false");
        assertFalse(run("join ann aegis.alerts", "join bob", "move bob 0 64 2 0 ground").contains("got"));
        assertEquals(List.of("bob Speed"), violations());
    }

    @Test
    void exemptPlayersGetNoViolation() throws Exception {
        start();
        run("join a aegis.bypass", "join b", "set b flying true", "join c", "set c allowflight true",
                "join d", "set d vehicle true", "join e", "set e gamemode creative");
        for (String name : List.of("a", "b", "c", "d", "e")) {
            // Each player, exempt in a different way, hovers in the air and takes no fall damage,
            // and the test expects no violation at all.
            run("move " + name + " 0 70 0 0 air", "fall " + name + " 0");
        }
        assertEquals(List.of(), violations());
    }

    @Test
    void decayLowersTheScoreAndDropsItWithItsChecksAtZero() throws Exception {
        start();
        run("join bob", "fall bob 0");
        tick(600);
        run("move bob 0 64 2 0 ground");
        // Speed adds 1.2, so after 600 ticks the earlier score had decayed to 1.50 − 1.2 = 0.30.
        assertTrue(log().contains("bob got Speed (+1.2) -> score=1.50 distinct=2/2"));
        tick(3600);
        run("move bob 0 64 4 0 ground");
        // A score of 1.20 with distinct=1/2 shows that the earlier score reached zero and its
        // checks were dropped.
        assertTrue(log().contains("bob got Speed (+1.2) -> score=1.20 distinct=1/2"));
    }

    @Test
    void stopCancelsTheDecayTask() throws Exception {
        start();
        run("join bob", "move bob 0 64 2 0 ground");
        assertFalse(server.console("stop"));
        tick(600);
        run("move bob 0 64 4 0 ground");
        assertTrue(log().contains("score=2.40"));
    }
}
