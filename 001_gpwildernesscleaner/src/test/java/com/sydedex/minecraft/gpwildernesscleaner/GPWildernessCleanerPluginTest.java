/*
 * Runs the GPWildernessCleaner plugin end to end: each test writes a config.yml into a temporary
 * data folder, starts StandInServer on target/classes, feeds it console lines such as spawn,
 * claim, tick and gpwclean, then checks the newest output line or the per-type entity counts of a
 * world. The config is usually the bundled one with text edits applied by start. Every output line
 * lands in out in order, so last() is the most recent. The `without` set names plugins the server
 * leaves unloaded, which is how the GriefPrevention-missing cases are run.
 */
package com.sydedex.minecraft.gpwildernesscleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Drives GPWildernessCleaner loaded from its plugin.yml by the stand-in server, through console lines. */
class GPWildernessCleanerPluginTest {
    /**
     * A fresh directory per test serves as the server root; the plugin's data folder sits under
     * plugins/GPWildernessCleaner inside it.
     */
    @TempDir
    Path dir;
    /**
     * Tests that restart the server clear this list first, so contains checks only see lines from
     * the current run.
     */
    private final List<String> out = new ArrayList<>();
    /**
     * Every test must assign this before it ends, because stop() dereferences it unconditionally.
     */
    private StandInServer server;

    @AfterEach
    void stop() {
        // Tests that restart stop each earlier instance themselves; only the last one is stopped
        // here.
        server.stop();
    }

    /** Starts the server; each pair of {@code edits} replaces a line of the bundled config.yml first. */
    private void start(Set<String> without, String... edits) throws IOException {
        // Precondition: the bundled config.yml must already exist under target/classes.
        String config = Files.readString(Path.of("target/classes/config.yml"));
        // The edits are read as (search, replacement) pairs, so their count must be even or
        // edits[i + 1] goes out of bounds.
        for (int i = 0; i < edits.length; i += 2) {
            // Asserting that the search text exists makes a test fail loudly when the default
            // config changes, rather than silently running with the unedited value.
            assertTrue(config.contains(edits[i]), edits[i]);
            // String.replace swaps every occurrence, so a search string must match only the
            // intended line or block.
            config = config.replace(edits[i], edits[i + 1]);
        }
        Path data = Files.createDirectories(dir.resolve("plugins/GPWildernessCleaner"));
        // The file is written before the server starts, so the plugin loads this config instead of
        // writing its default.
        Files.writeString(data.resolve("config.yml"), config);
        server = new StandInServer(dir.toFile(), out::add);
        server.startPlugins(List.of(Path.of("target/classes")), without);
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.execute(line);
        }
    }

    private Map<String, Integer> entities(String world) {
        Map<String, Integer> counts = new TreeMap<>();
        // Entities are counted by EntityType name; Map equality is content-based, so the TreeMap
        // compares equal to the Map.of literals in the assertions.
        for (Entity entity : server.world(world).getEntities()) {
            counts.merge(entity.getType().name(), 1, Integer::sum);
        }
        return counts;
    }

    private String last() {
        // Throws NoSuchElementException when nothing has been printed yet.
        return out.getLast();
    }

    @Test
    void enableWritesDefaultConfigAndRunOnStartupCleansOnFirstTick() throws IOException {
        // This first start bypasses start(), so no config file exists and the plugin has to write
        // its default.
        server = new StandInServer(dir.toFile(), out::add);
        server.startPlugins(List.of(Path.of("target/classes")), Set.of());
        assertTrue(Files.exists(dir.resolve("plugins/GPWildernessCleaner/config.yml")));
        assertTrue(out.contains("[INFO] [GPWildernessCleaner] GPWildernessCleaner v1.0.0 enabled."));
        server.stop();

        out.clear();
        // With run-on-startup enabled, one tick is enough for the two spawned zombies to be
        // removed.
        start(Set.of(), "run-on-startup: false", "run-on-startup: true");
        run("spawn world ZOMBIE 3 3 2", "tick 1");
        assertTrue(out.contains("[INFO] [GPWildernessCleaner] Cleanup finished: removed=2, claimSkipped=0, keptByCap=0"));
    }

    @Test
    void statusAndReloadFollowTheEditedConfig() throws IOException {
        start(Set.of());
        run("gpwclean");
        // Defaults: 10 minutes gives Next: 600s (10 × 60), and one world is configured.
        assertEquals("[GPWCleaner] Enabled: true, Interval: 10m, Next: 600s, Configured worlds: 1", last());
        Path file = dir.resolve("plugins/GPWildernessCleaner/config.yml");
        // The file changes on disk only; the status check right after still shows 10m, which
        // proves nothing is reread until reload.
        Files.writeString(file, Files.readString(file).replace("interval-minutes: 10", "interval-minutes: 2")
                .replace("worlds:\n  world:", "worlds:\n  nether:\n    enabled: true\n  world:"));
        run("gpwclean status");
        assertTrue(last().contains("Interval: 10m"));
        run("gpwclean reload");
        assertEquals("[GPWCleaner] Configuration reloaded.", last());
        run("gpwclean status");
        assertEquals("[GPWCleaner] Enabled: true, Interval: 2m, Next: 120s, Configured worlds: 2", last());
    }

    @Test
    void permissionAndUsage() throws IOException {
        start(Set.of());
        // Output sent to a player is recorded with a "-> Steve:" prefix.
        run("join Steve", "as Steve gpwclean run");
        assertEquals("-> Steve: No permission.", last());
        run("gpwclean sweep");
        assertEquals("/gpwclean [status|reload|run]", last());
    }

    @Test
    void runRemovesByGroupAndSwitchAndReportsCounts() throws IOException {
        start(Set.of());
        run("spawn world ITEM 1 1 2", "spawn world EXPERIENCE_ORB 1 1", "spawn world ARROW 1 1",
                "spawn world SNOWBALL 1 1", "spawn world AREA_EFFECT_CLOUD 1 1", "spawn world FALLING_BLOCK 1 1",
                "spawn world TNT 1 1", "spawn world MINECART 1 1", "spawn world OAK_BOAT 1 1",
                "spawn world ZOMBIE 1 1 3", "spawn world BAT 1 1", "spawn world COW 1 1 8", "spawn world COD 1 1 12",
                "spawn world SLIME 1 1", "world other", "spawn other ZOMBIE 1 1",
                "gpwclean run");
        // Trace: 35 entities are in world. The 16 removed are the 8 items and projectiles, 3
        // zombies, the bat, 2 cows above the cap of 6 and 2 cod above 10. The 16 kept by cap are 6
        // cows and 10 cod. The zombie in other survives because only world is configured.
        assertEquals("[GPWCleaner] Removed 16 wilderness entities. Claims skipped: 0. Kept by cap: 16.", last());
        assertEquals(Map.of("COD", 10, "COW", 6, "MINECART", 1, "OAK_BOAT", 1, "SLIME", 1), entities("world"));
        assertEquals(Map.of("ZOMBIE", 1), entities("other"));
    }

    @Test
    void switchedOffGroupsStayAndExtraTypesAndVehiclesGo() throws IOException {
        // The lowercase "slime" in extra types still matches SLIME, and the unknown NOT_A_MOB does
        // not stop the rest from applying.
        start(Set.of(), "remove-dropped-items: true", "remove-dropped-items: false",
                "remove-hostile-mobs: true", "remove-hostile-mobs: false",
                "remove-vehicles: false", "remove-vehicles: true",
                "extra-entity-types: []", "extra-entity-types: [slime, NOT_A_MOB]");
        run("spawn world ITEM 1 1", "spawn world ZOMBIE 1 1", "spawn world MINECART 1 1", "spawn world SLIME 1 1",
                "gpwclean run");
        assertEquals(Map.of("ITEM", 1, "ZOMBIE", 1), entities("world"));
    }

    @Test
    void capsCountPerChunkAndPerWorld() throws IOException {
        start(Set.of(), "passive-mob-chunk-cap: 6", "passive-mob-chunk-cap: 2",
                "worlds:\n  world:", "worlds:\n  other:\n    passive-mob-chunk-cap: 1\n  world:");
        // With a chunk cap of 2, chunk (0,0) holds 6 cows (x 1 and x 15), and chunks 1 and -1 hold
        // 3 each. That keeps 2 + 2 + 2 = 6 and removes 6. In other, the cap of 1 keeps 1 of 3. The
        // totals are 8 removed and 7 kept.
        run("spawn world COW 1 1 3", "spawn world COW 15 15 3", "spawn world COW 16 1 3", "spawn world COW -1 1 3",
                "world other", "spawn other COW 1 1 3", "gpwclean run");
        assertEquals("[GPWCleaner] Removed 8 wilderness entities. Claims skipped: 0. Kept by cap: 7.", last());
        assertEquals(Map.of("COW", 6), entities("world"));
        assertEquals(Map.of("COW", 1), entities("other"));
    }

    @Test
    void protectionsKeepTheirEntitiesUntilSwitchedOff() throws IOException {
        String[] protectedSpawns = {"join Steve", "spawn world VILLAGER 1 1", "spawn world WANDERING_TRADER 1 1",
                "spawn world WOLF 1 1 tamed", "spawn world PIG 1 1 saddled", "spawn world HORSE 1 1 rider=Steve",
                "spawn world COW 1 1 name=Bessie", "spawn world SHEEP 1 1 tag=keep", "spawn world ARMOR_STAND 1 1",
                "spawn world ITEM_FRAME 1 1", "spawn world PAINTING 1 1", "spawn world WOLF 1 1"};
        start(Set.of(), "passive-mob-chunk-cap: 6", "passive-mob-chunk-cap: 0");
        run(protectedSpawns);
        run("gpwclean run");
        // With cap 0, only the untamed wolf is unprotected. Each of the other 10 entities is held
        // back by some protection, and the rider Steve is a player.
        assertEquals("[GPWCleaner] Removed 1 wilderness entities. Claims skipped: 0. Kept by cap: 0.", last());
        server.stop();

        String[] edits = {"passive-mob-chunk-cap: 6", "passive-mob-chunk-cap: 0",
                "extra-entity-types: []", "extra-entity-types: [VILLAGER, WANDERING_TRADER, ARMOR_STAND, ITEM_FRAME, PAINTING, PLAYER]"};
        List<String> all = new ArrayList<>(List.of(edits));
        for (String p : List.of("villagers", "tamed-mobs", "saddled-mobs", "with-passengers", "named-mobs",
                "scoreboard-tagged-mobs", "armor-stands", "item-frames", "paintings")) {
            all.add("never-remove-" + p + ": true");
            all.add("never-remove-" + p + ": false");
        }
        out.clear();
        start(Set.of(), all.toArray(new String[0]));
        run(protectedSpawns);
        run("gpwclean run");
        // With every protection off, all 11 spawned entities go. The player stays even though
        // PLAYER is listed in the extra types.
        assertEquals("[GPWCleaner] Removed 11 wilderness entities. Claims skipped: 0. Kept by cap: 0.", last());
        assertEquals(Map.of("PLAYER", 1), entities("world"));
    }

    @Test
    void claimedEntitiesAreSkippedAndMissingGriefPreventionBlocksCleanup() throws IOException {
        start(Set.of());
        // The claim covers x and z from 0 to 9, so the two zombies at 5,5 are skipped and the one
        // at 10,5 is removed.
        run("claim world 0 0 9 9", "spawn world ZOMBIE 5 5 2", "spawn world ZOMBIE 10 5", "gpwclean run");
        assertEquals("[GPWCleaner] Removed 1 wilderness entities. Claims skipped: 2. Kept by cap: 0.", last());
        assertEquals(Map.of("ZOMBIE", 2), entities("world"));
        server.stop();

        out.clear();
        start(Set.of("GriefPrevention"));
        run("spawn world ZOMBIE 5 5 2", "gpwclean run");
        assertTrue(out.contains("[WARNING] [GPWildernessCleaner] GriefPrevention is missing. Cleanup is blocked for safety."));
        assertEquals(Map.of("ZOMBIE", 2), entities("world"));
        server.stop();

        out.clear();
        start(Set.of("GriefPrevention"), "always-respect-griefprevention-claims: true",
                "always-respect-griefprevention-claims: false");
        run("spawn world ZOMBIE 5 5 2", "gpwclean run");
        // With claim respect switched off, the missing GriefPrevention no longer blocks the
        // cleanup.
        assertEquals(Map.of(), entities("world"));
    }

    @Test
    void countdownIsBroadcastAtWarningSecondsAndTheIntervalRunsTheCleanup() throws IOException {
        start(Set.of(), "interval-minutes: 10", "interval-minutes: 1", "[60, 30, 10, 5, 4, 3, 2, 1]", "[60, 5]");
        run("spawn world ZOMBIE 3 3", "tick 20");
        assertEquals("[Broadcast] [GPWCleaner] Auto cleanup in 60s.", last());
        // 20 + 1180 = 1200 ticks, which is one minute at 20 ticks per second, so the whole
        // interval has elapsed.
        run("tick 1180");
        assertTrue(out.contains("[Broadcast] [GPWCleaner] Removed 1 wilderness entities. Claims skipped: 0. Kept by cap: 0."));
        assertEquals(Map.of(), entities("world"));
    }

    @Test
    void warningSecondsKeepOnlyPositiveValuesAndFallBackWhenNoneAre() throws IOException {
        // -60 is dropped, leaving only 30, so nothing is announced at 60s.
        start(Set.of(), "interval-minutes: 10", "interval-minutes: 1", "[60, 30, 10, 5, 4, 3, 2, 1]", "[30, -60]");
        run("tick 20");
        assertFalse(last().contains("Auto cleanup"));
        server.stop();

        out.clear();
        // Neither value is positive, so the fallback list applies, and it includes 60s.
        start(Set.of(), "interval-minutes: 10", "interval-minutes: 1", "[60, 30, 10, 5, 4, 3, 2, 1]", "[0, -5]");
        run("tick 20");
        assertEquals("[Broadcast] [GPWCleaner] Auto cleanup in 60s.", last());
    }
}
