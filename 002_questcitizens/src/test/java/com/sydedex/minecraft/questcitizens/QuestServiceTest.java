/*
 * Tests QuestService against a real plug-in start. Each test calls start with pairs of config text
 * replacements, which boots QuestServer, builds a separate ConfigManager, DatabaseManager and
 * QuestService over the plug-in's data folder, and joins Steve. The helpers roll many standard
 * offers by skipping and re-requesting, then reduce them to tier counts or shape strings so that
 * statistical and set assertions can be made. Some tests also write to the SQLite file directly
 * through sql, or drive chat commands through the server console and compare the printed lines.
 */
package com.sydedex.minecraft.questcitizens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.data.DatabaseManager;
import com.sydedex.minecraft.questcitizens.model.LeaderboardRow;
import com.sydedex.minecraft.questcitizens.model.LeaderboardSort;
import com.sydedex.minecraft.questcitizens.model.QuestModels.ActiveQuest;
import com.sydedex.minecraft.questcitizens.model.QuestModels.ObjectiveType;
import com.sydedex.minecraft.questcitizens.model.QuestModels.Progress;
import com.sydedex.minecraft.questcitizens.model.QuestModels.QuestKind;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.service.QuestService.CompletionResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;

/** QuestService rules: called on a service built as the plug-in builds it, over its data folder and database. */
class QuestServiceTest {
    private static final QuestKind STANDARD = QuestKind.STANDARD;
    private static final QuestKind TIMED = QuestKind.TIMED;

    /**
     * JUnit gives each test a fresh temporary directory, so no config or database file carries
     * over from another test.
     */
    @TempDir
    Path dir;
    private QuestServer server;
    private ConfigManager config;
    private DatabaseManager db;
    private QuestService service;
    private StandInPlayer steve;
    /**
     * Steve's UUID, the key for every database and service call on his progress.
     */
    private UUID id;

    @AfterEach
    void stop() {
        // db is still null if start threw before the DatabaseManager was built, so it is checked
        // before closing.
        if (db != null) {
            db.close();
        }
        server.close();
    }

    /** Starts the plug-in with the config edits, builds the service beside it, lets Steve (op) join. */
    private void start(String... edits) throws SQLException {
        // QuestServer writes the edited config_1.0.0.yml before plug-ins start; an edit text
        // missing from config.yml throws IllegalArgumentException, so an outdated edit fails at
        // once.
        server = new QuestServer(dir, edits);
        JavaPlugin plugin = (JavaPlugin) server.server.getPluginManager().getPlugin("QuestCitizens");
        // These managers run beside the plug-in's own but use the same plugin instance, so they
        // read the same config file and database in the same data folder.
        config = new ConfigManager(plugin);
        config.loadInitial();
        db = new DatabaseManager(plugin);
        db.open();
        service = new QuestService(config, db);
        // The second argument makes Steve an operator.
        steve = server.server.join("Steve", true);
        id = steve.getUniqueId();
    }

    private void sql(String statement) throws SQLException {
        // A direct JDBC connection per statement lets a test set state the service offers no call
        // for, such as back-dating a quest's created_at.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder().resolve("questcitizens.db"));
                Statement st = c.createStatement()) {
            st.executeUpdate(statement);
        }
    }

    /** {@code n} fresh standard offers. */
    private List<ActiveQuest> rolls(String category, int n) throws SQLException {
        List<ActiveQuest> quests = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // The skip clears the current offer first; getOrCreateQuest returns an existing quest
            // unchanged, so without it every element would be the same quest.
            service.skipActiveQuest(id, category, STANDARD);
            quests.add(service.getOrCreateQuest(steve, category, -1, STANDARD));
        }
        return quests;
    }

    private static Map<Integer, Long> tierCounts(List<ActiveQuest> quests) {
        // A TreeMap keeps tiers in ascending order, so the maps print and compare in tier order.
        return quests.stream().collect(Collectors.groupingBy(ActiveQuest::tier, TreeMap::new, Collectors.counting()));
    }

    private static Set<String> shapes(List<ActiveQuest> quests) {
        // A shape reads "tier TYPE MATERIAL xAmount", for example "1 BLOCK_BREAK STONE x6"; the
        // TreeSet folds 150 rolls into their distinct offers.
        return quests.stream().map(q -> q.tier() + " " + q.objectiveType() + " " + q.material() + " x" + q.amount())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    @Test
    void offersOnlyUnlockedTiersWithTheScaledAmountAndKeepsTheOfferUntilDone() throws SQLException {
        // Each pair sets the amount base bonus 0 to 1 and the per-level step 0 to 2, and moves
        // every tier matching the FISH_ text from unlock level 1 to 3.
        start("objective-base-amount-bonus: 0", "objective-base-amount-bonus: 1",
                "objective-amount-per-level: 0", "objective-amount-per-level: 2",
                "unlock-level: 1\n        weight: 1\n        xp-reward: 50\n        objective:\n          type: FISH_",
                "unlock-level: 3\n        weight: 1\n        xp-reward: 50\n        objective:\n          type: FISH_");
        // The npc id 7 is stored and a standard quest has no expiry (0). The second call uses
        // "miner" in lower case with npc -1 and still returns the same quest, so the existing
        // offer is kept.
        ActiveQuest first = service.getOrCreateQuest(steve, "Miner", 7, STANDARD);
        assertEquals(7, first.npcId());
        assertEquals(0L, first.expiresAtMillis());
        assertEquals(first, service.getOrCreateQuest(steve, "miner", -1, STANDARD));

        // level 1: the silk-touch tier 2 (unlock level 2) never comes; amount = min..max + 1 + 2 x (level - 1)
        assertEquals(Set.of("1 BLOCK_BREAK STONE x6", "3 SMELT_ITEMS IRON_INGOT x4", "4 BLOCK_PLACE STONE_BRICKS x6"),
                shapes(rolls("miner", 150)));
        // Level 2 adds one more step of 2 to each amount, for example STONE x6 becomes x8, and
        // tier 2 (unlock level 2) now appears.
        db.saveProgress(new Progress(id, "miner", 0, 2, 0));
        assertEquals(Set.of("1 BLOCK_BREAK STONE x8", "2 BLOCK_BREAK_SILK_TOUCH GLASS x6", "3 SMELT_ITEMS IRON_INGOT x6",
                "4 BLOCK_PLACE STONE_BRICKS x8"), shapes(rolls("miner", 150)));

        // At level 1, fisher has no unlocked tier after the edit, and nether has none either; null
        // is returned and no active quest is stored.
        assertNull(service.getOrCreateQuest(steve, "fisher", -1, STANDARD));
        assertNull(service.getOrCreateQuest(steve, "nether", -1, STANDARD));
        assertNull(db.getActiveQuest(id, "fisher", STANDARD));
        // a forced quest ignores the unlock level but needs a tier of the type
        assertEquals(1, service.forceCreateQuestWithObjectiveType(steve, "fisher", -1, STANDARD, ObjectiveType.FISH_CATCH).tier());
        // No fisher tier has a KILL_MOBS objective, so even a forced quest is null.
        assertNull(service.forceCreateQuestWithObjectiveType(steve, "fisher", -1, STANDARD, ObjectiveType.KILL_MOBS));
    }

    @Test
    void rollFollowsTheWeightsTheTurnInMultiplierAndAvoidsTheLastTier() throws SQLException {
        // The pairs raise miner tier 1's weight from 1 to 8, cut the turn-in multiplier from 0.7
        // to 0.05, and move the FISH_TREASURE tier to unlock level 2, so fisher has only tier 1 at
        // level 1.
        start("weight: 1\n        xp-reward: 100", "weight: 8\n        xp-reward: 100",
                "item-turn-in-tier-weight-multiplier: 0.7", "item-turn-in-tier-weight-multiplier: 0.05",
                "unlock-level: 1\n        weight: 1\n        xp-reward: 50\n        objective:\n          type: FISH_TREASURE",
                "unlock-level: 2\n        weight: 1\n        xp-reward: 50\n        objective:\n          type: FISH_TREASURE");
        // miner tiers 1, 3, 4 weigh 8, 1, 1: tier 1 expected 480 of 600 (sd 10); unweighted it would be 200
        Map<Integer, Long> miner = tierCounts(rolls("miner", 600));
        // The bounds are 480 ± 60, six standard deviations either side.
        assertTrue(miner.get(1) > 420 && miner.get(1) < 540, miner.toString());
        // crafter tiers 1, 2, 4, 5 weigh 1 each, the ITEM_TURN_IN tier 2 x 0.05: expected 10 of 600 (sd 3); unscaled 150
        Map<Integer, Long> crafter = tierCounts(rolls("crafter", 600));
        assertTrue(crafter.getOrDefault(2, 0L) < 40 && crafter.keySet().containsAll(Set.of(1, 4, 5)), crafter.toString());

        // Once tier 1 is recorded as the last completed tier, 60 rolls only ever give tiers 3 and
        // 4.
        db.setLastCompletedTier(id, "miner", STANDARD, 1);
        assertEquals(Set.of(3, 4), tierCounts(rolls("miner", 60)).keySet());
        // Fisher's only unlocked tier is the last completed one; it is still offered every time
        // rather than giving no quest.
        db.setLastCompletedTier(id, "fisher", STANDARD, 1);
        assertEquals(Map.of(1, 5L), tierCounts(rolls("fisher", 5)));
    }

    @Test
    void timedQuestsLastTheConfiguredTimeAndFollowTheSwitch() throws Exception {
        // The timed window shrinks to 60–120 seconds.
        start("min-duration-seconds: 300", "min-duration-seconds: 60", "max-duration-seconds: 900", "max-duration-seconds: 120");
        Set<Long> seconds = new TreeSet<>();
        ActiveQuest timed = null;
        for (int i = 0; i < 40; i++) {
            service.skipActiveQuest(id, "miner", TIMED);
            timed = service.getOrCreateQuest(steve, "miner", -1, TIMED);
            long ms = timed.expiresAtMillis() - timed.createdAtMillis();
            assertTrue(ms >= 60_000 && ms <= 120_000, String.valueOf(ms));
            seconds.add(ms / 1000);
        }
        // More than five distinct whole-second lengths in 40 rolls shows that the duration is
        // drawn within the window, not fixed.
        assertTrue(seconds.size() > 5, seconds.toString());
        long left = service.remainingSeconds(timed);
        // 59 rather than 60 leaves room for time passing between creation and this call.
        assertTrue(left >= 59 && left <= 120, String.valueOf(left));
        assertEquals(0L, service.remainingSeconds(service.getOrCreateQuest(steve, "miner", -1, STANDARD)));

        Path file = server.dataFolder().resolve("config_1.0.0.yml");
        // The edit goes into the data-folder copy QuestServer wrote; after forceReload, even a
        // forced timed quest is null, while standard quests still work.
        Files.writeString(file, Files.readString(file).replace("timed-quests:\n  enabled: true", "timed-quests:\n  enabled: false"));
        config.forceReload();
        assertNull(service.getOrCreateQuest(steve, "farmer", -1, TIMED));
        assertNull(service.forceCreateQuestWithObjectiveType(steve, "farmer", -1, TIMED, ObjectiveType.PLANT_CROPS));
        assertNotNull(service.getOrCreateQuest(steve, "farmer", -1, STANDARD));
    }

    @Test
    void completionGrantsScaledXpLevelsRewardsMoneyHistoryBoardAndLastTier() throws SQLException {
        start("xp-base-bonus: 0", "xp-base-bonus: 10", "xp-per-level-bonus: 0", "xp-per-level-bonus: 5",
                "xp-reward: 50\n        objective:\n          type: BLOCK_PLACE", "xp-reward: 200\n        objective:\n          type: BLOCK_PLACE",
                "each completion.\n    enabled: false", "each completion.\n    enabled: true",
                "economy-max-per-completion: -1.0", "economy-max-per-completion: 20.0",
                "server-announcer:\n    enabled: false", "server-announcer:\n    enabled: true");
        List<String> paid = new ArrayList<>();
        // The adapter records each payment as "name amount" instead of paying through an economy.
        service.setEconomyAdapter((player, amount) -> paid.add(player.getName() + " " + amount));
        // Only miner tier 4 has BLOCK_PLACE, so both quests are tier 4 with STONE_BRICKS x5, and
        // one recordProgress of 9 covers both.
        service.forceCreateQuestWithObjectiveType(steve, "miner", -1, TIMED, ObjectiveType.BLOCK_PLACE);
        service.forceCreateQuestWithObjectiveType(steve, "miner", -1, STANDARD, ObjectiveType.BLOCK_PLACE);
        service.recordProgress(steve, ObjectiveType.BLOCK_PLACE, Material.STONE_BRICKS, 9);
        // Back-dating the timed quest by 65 s gives it a 65 s completion time and earns the timed
        // xp multiplier.
        sql("UPDATE active_quests_v2 SET created_at = created_at - 65000 WHERE quest_kind = 'TIMED'");

        // Order matters: the timed quest completes at level 1 and pays 10 + 8 + 1 = 19, then the
        // standard quest completes at level 3 and its 10 + 8 + 3 = 21 is capped to 20.
        assertEquals(CompletionResult.SUCCESS, service.completeQuest(steve, "miner", TIMED));
        assertEquals(CompletionResult.SUCCESS, service.completeQuest(steve, "miner", STANDARD));
        // timed: (200 + 10 + 5 x 0) x 1.5 = 315 -> level 2 (100), level 3 (150), 65 left;
        // standard at level 3: 200 + 10 + 5 x 2 = 220 -> 285 -> level 4 (200), 85 left
        List<String> said = new ArrayList<>(steve.getMessages());
        // The tenths digit depends on run time, so it is masked before comparing.
        said.set(0, said.get(0).replaceFirst("1m 05\\.\\ds", "1m 05.Xs"));
        assertEquals(List.of("Quest complete: Miner (timed, 1m 05.Xs) +315 xp", "Level up! Miner is now level 3",
                "Steve completed a timed quest in Miner!", "Quest complete: Miner (standard) +220 xp",
                "Level up! Miner is now level 4", "Steve completed a standard quest in Miner!"), said);
        // The progress holds 85 xp at level 4 with 2 completions.
        assertEquals(new Progress(id, "miner", 85, 4, 2), service.getProgress(id, "miner"));
        // money: 10 + 2 x tier 4 + 1 x level before, the category caps it at 20
        assertEquals(List.of("Steve 19.0", "Steve 20.0"), paid);

        // rewards: 1 pick x 2 reward rolls for timed, 1 for standard, each 16 STONE_BRICKS or the command's 2 LANTERN
        Map<Material, Integer> got = new TreeMap<>();
        // Stacks are summed per material, since rewards may fill several slots.
        for (ItemStack stack : steve.getInventory().getContents()) {
            if (stack != null) {
                got.merge(stack.getType(), stack.getAmount(), Integer::sum);
            }
        }
        assertTrue(Set.of(Material.STONE_BRICKS, Material.LANTERN).containsAll(got.keySet()), got.toString());
        // Each reward roll gives 16 STONE_BRICKS or 2 LANTERN, so dividing the counts gives the
        // number of rolls: 2 timed plus 1 standard.
        assertEquals(3, got.getOrDefault(Material.STONE_BRICKS, 0) / 16 + got.getOrDefault(Material.LANTERN, 0) / 2, got.toString());
        // Lanterns come from the console command, so each lantern reward printed one "Gave" line.
        assertEquals(got.getOrDefault(Material.LANTERN, 0) / 2, server.out.stream().filter("Gave 2 LANTERN to Steve."::equals).count());

        assertEquals(Set.of("STANDARD 4 BLOCK_PLACE STONE_BRICKS x5 reward-chest 0s", "TIMED 4 BLOCK_PLACE STONE_BRICKS x5 reward-chest 65s"),
                service.getRecentHistory(id, "miner", 5).stream().map(e -> e.questKind() + " " + e.tier() + " " + e.objectiveType()
                        + " " + e.material() + " x" + e.amount() + " " + e.rewardGroupId() + " " + e.durationMs() / 1000 + "s")
                        .collect(Collectors.toSet()));
        DatabaseManager.LeaderboardTotalsRow totals = service.getLeaderboardTotals(id);
        // One standard completion, one timed, and a best timed time of 65 s.
        assertEquals("1 1 65", totals.randomTotal() + " " + totals.timedTotal() + " " + totals.bestTimedMsAnyCategory() / 1000);
        assertEquals(4, db.getLastCompletedTier(id, "miner", STANDARD));
        assertEquals(4, db.getLastCompletedTier(id, "miner", TIMED));
        // Completing a quest removes it from the active quests.
        assertEquals(List.of(), db.getActiveQuests(id));
    }

    @Test
    void leaderboardPagesSliceTheRankingAndCountAtLeastOnePage() throws SQLException {
        start();
        List<UUID> players = new ArrayList<>();
        // Player Pi records i standard miner completions, giving 23 ranked rows valued 23 down to
        // 1; Steve has none.
        for (int i = 1; i <= 23; i++) {
            players.add(server.server.join("P" + i, false).getUniqueId());
            for (int n = 0; n < i; n++) {
                db.recordLeaderboardCompletion(players.getLast(), "miner", STANDARD, null);
            }
        }
        // 23 rows at 10 per page make 3 pages, and the category "MINER" matches in upper case;
        // timed has no rows but still counts one page.
        assertEquals(3, service.getLeaderboardPageCount(LeaderboardSort.RANDOM_CATEGORY, "MINER", 10));
        assertEquals(1, service.getLeaderboardPageCount(LeaderboardSort.TIMED_GLOBAL, null, 10));
        assertEquals(List.of(), service.getLeaderboardPage(LeaderboardSort.TIMED_GLOBAL, null, 0, 10));
        // Pages are zero-based in the service: page 1 holds ranks 11–20, whose values start at 13.
        assertEquals(List.of(13L, 12L, 11L), service.getLeaderboardPage(LeaderboardSort.RANDOM_GLOBAL, null, 1, 10)
                .stream().map(LeaderboardRow::value).toList().subList(0, 3));
        List<String> page3 = List.of("> as Steve quest top standard miner 3", "-> Steve: Top standard (miner) page 3/3",
                "-> Steve: #21 P3 — 3", "-> Steve: #22 P2 — 2", "-> Steve: #23 P1 — 1");
        // The command's page number counts from 1, so page 3 lists ranks 21–23.
        assertEquals(page3, server.run("as Steve quest top standard miner 3"));
        // Page 9 is past the end and shows page 3; only the echoed command line differs, so it is
        // skipped.
        assertEquals(page3.subList(1, 5), server.run("as Steve quest top standard miner 9").subList(1, 5));

        db.recordLeaderboardCompletion(players.get(0), "miner", TIMED, 3000L);
        db.recordLeaderboardCompletion(players.get(1), "miner", TIMED, 1000L);
        db.recordLeaderboardCompletion(players.get(0), "miner", TIMED, 2000L);
        // P1's later 2000 ms replaces his 3000 ms, so the fastest board keeps each player's best
        // time, in ascending order.
        assertEquals(List.of(new LeaderboardRow(players.get(1), 1000L), new LeaderboardRow(players.get(0), 2000L)),
                service.getLeaderboardPage(LeaderboardSort.FASTEST_CATEGORY, "miner", 0, 10));
    }
}
