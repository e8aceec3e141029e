/*
 * Tests for the /questadmin command and its admin menus, driven by console lines sent to a
 * QuestServer built in a fresh temp folder for each test. Each test calls start() once, with
 * optional config edits given as pairs: a text in the config, then the text that replaces it. The
 * tests then check what comes back: the lines each command prints, the YAML config file and the
 * SQLite database. Menu tests rebuild the last opened inventory from the shared output log with
 * view(), then find buttons by their quoted name. click() turns that name back into a slot number
 * and sends a "click Alex <slot>" line.
 */
package com.sydedex.minecraft.questcitizens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /questadmin and the admin GUI, driven through console lines with the plug-in enabled in the stand-in server. */
class QuestAdminTest {
    /**
     * The miner header with an empty allowed-objective-types list; replacing its "[]" limits which
     * objective types the miner category may use.
     */
    private static final String MINER = "display-name: \"&bMiner\"\n    allowed-objective-types: []";
    /**
     * Miner keeps only tier 3 (smelt 3 IRON_INGOT, 50 xp) and timed quests last 300 s, so every rolled quest is known;
     * NPC 7 opens the quest menu (test quests need a quest NPC).
     */
    private static final String[] SMELT_ONLY = {MINER, MINER.replace("[]", "[SMELT_ITEMS]"),
            "max-duration-seconds: 900", "max-duration-seconds: 300", "quest-menu-npcs: []", "quest-menu-npcs: [7]"};
    /**
     * The miner's tier 2 block, a silk-touch break of 3 GLASS; pairing it with "" in EDITOR
     * deletes it, so the miner keeps tiers 1, 3 and 4.
     */
    private static final String SILK_TIER = "      \"2\":\n        unlock-level: 2\n        weight: 1\n        xp-reward: 75\n"
            + "        objective:\n          type: BLOCK_BREAK\n          require-silk-touch: true\n          materials: [GLASS]\n"
            + "          min-amount: 3\n          max-amount: 3\n";
    /**
     * Miner without its silk-touch tier (tiers 1 break, 3 smelt, 4 place) allowing just those types: the editor keeps one
     * tier per enabled type.
     */
    private static final String[] EDITOR = {SILK_TIER, "", MINER, MINER.replace("[]", "[BLOCK_BREAK, SMELT_ITEMS, BLOCK_PLACE]")};
    /**
     * Matches a slot line such as `  [0] GOLD_INGOT x1 "Gold Ingot" | ...`. Group 1 is everything
     * from the material on; group 2 is the quoted name, which can hold no quote itself.
     */
    private static final Pattern BUTTON = Pattern.compile("  \\[\\d+] (\\S+ x\\d+ \"([^\"]*)\".*)");

    /**
     * JUnit gives each test a new folder, so config and database state never carry over between
     * tests.
     */
    @TempDir
    Path dir;
    /**
     * Set only by start(); stop() closes it after each test, so every test calls start() before
     * anything else.
     */
    private QuestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    private void start(String... edits) {
        server = new QuestServer(dir, edits);
    }

    /**
     * run() returns the lines printed while handling that line; the last one is usually the
     * command's result message.
     */
    private String last(String line) {
        return server.run(line).getLast();
    }

    private Path configFile() {
        // The file name carries the version 1.0.0, the same version the audit command reports.
        return server.dataFolder().resolve("config_1.0.0.yml");
    }

    private YamlConfiguration config() {
        // Loads the file anew on each call, so tests call it again after every save to see the
        // written values.
        return YamlConfiguration.loadConfiguration(configFile().toFile());
    }

    /** The view Alex opened last: its "opened" line, then one line per filled slot. */
    private List<String> view() {
        // server.out keeps every line printed so far, so searching backward from the end finds the
        // most recent "Alex opened" header.
        List<String> out = server.out;
        int at = out.size() - 1;
        while (!out.get(at).startsWith("Alex opened \"")) {
            at--;
        }
        // Slot lines follow the header directly and start with two spaces and "["; the first other
        // line ends the view.
        int end = at + 1;
        while (end < out.size() && out.get(end).startsWith("  [")) {
            end++;
        }
        // Copies the lines because subList is only a view of server.out, and later commands keep
        // appending to that list.
        return new ArrayList<>(out.subList(at, end));
    }

    private String title() {
        String line = view().getFirst();
        // Takes the text between the first and last quote, e.g. `Alex opened "QuestAdmin >
        // Players" (54 slots):` gives "QuestAdmin > Players".
        return line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
    }

    /** "MATERIAL xN "name" | lore..." of the button of that name in the last view. */
    private String item(String name) {
        // Returns the first button with that exact name; if none matches, the error shows the
        // whole view to help the failure message.
        for (String line : view()) {
            Matcher m = BUTTON.matcher(line);
            if (m.matches() && m.group(2).equals(name)) {
                return m.group(1);
            }
        }
        throw new AssertionError("No \"" + name + "\" in " + view());
    }

    /** Alex clicks the button of that name in the last view ("right" for a right click). */
    private List<String> click(String name, String... how) {
        // Characters 0 and 1 of a slot line are spaces and character 2 is "[", so the text from
        // index 3 up to "]" is the slot number, e.g. "12" from `  [12] ...`.
        String slot = view().stream().map(BUTTON::matcher).filter(m -> m.matches() && m.group(2).equals(name))
                .map(m -> m.group(0).substring(3, m.group(0).indexOf(']'))).findFirst()
                .orElseThrow(() -> new AssertionError("No \"" + name + "\" in " + view()));
        // With no click kind given, the joined text is empty and trim() drops the trailing space,
        // giving "click Alex 12"; a right click gives "click Alex 12 right".
        return server.run(("click Alex " + slot + " " + String.join(" ", how)).trim());
    }

    /** The button names of the last view, by slot. */
    private List<String> names() {
        // Lines that do not match BUTTON, such as the header, are dropped, so the result holds
        // only names, in slot order.
        return view().stream().map(BUTTON::matcher).filter(Matcher::matches).map(m -> m.group(2)).toList();
    }

    private void clicks(String... names) {
        // Each click re-reads the view, so every name is looked up in the menu opened by the click
        // before it.
        for (String name : names) {
            click(name);
        }
    }

    /** "key TYPE [materials]" per tier of the miner in the config file. */
    private List<String> minerTiers() {
        YamlConfiguration c = config();
        List<String> tiers = new ArrayList<>();
        // getKeys(false) gives only the tier keys directly under tiers, in file order, so the list
        // shows how the editors renumbered and reordered tiers, e.g. "1 BLOCK_BREAK [STONE]".
        for (String tier : c.getConfigurationSection("categories.miner.tiers").getKeys(false)) {
            String objective = "categories.miner.tiers." + tier + ".objective.";
            tiers.add(tier + " " + c.get(objective + "type") + " " + c.getStringList(objective + "materials"));
        }
        return tiers;
    }

    private void sql(String statement) throws SQLException {
        // Opens a separate connection to the plug-in's database file, so a test can change the
        // schema under the running plug-in.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + server.dataFolder().resolve("questcitizens.db"));
                Statement st = c.createStatement()) {
            st.executeUpdate(statement);
        }
    }

    @Test
    void noArgumentListsTheSubCommandsAndOnlyAdminsGetIn() {
        start();
        List<String> usage = server.run("questadmin");
        // One usage line per subcommand from index 1 on, in the same order as tab completion: gui
        // first, forcecomplete ninth, progressdebug last.
        assertEquals(14, usage.size());
        assertEquals("/questadmin gui", usage.get(1));
        assertEquals("/questadmin forcecomplete <player> <category> <standard|timed>", usage.get(9));
        assertEquals("/questadmin progressdebug <on|off>", usage.getLast());
        // The console is not a player, so it cannot open the menu.
        assertEquals("Only players can use the GUI.", last("questadmin gui"));
        server.run("join Steve");
        assertEquals("-> Steve: No permission.", last("as Steve questadmin reload"));

        // Alex opens the menu as an operator and then joins again without op; the click that
        // follows closes the menu and is refused, so permission is checked again on every click.
        server.run("join Alex op", "as Alex questadmin gui", "join Alex");
        assertEquals(List.of("Alex closed \"QuestAdmin\".", "-> Alex: No permission."), click("Players").subList(2, 4));
    }

    @Test
    void maintenanceCommandsReloadDumpAuditAndBackUpTheDatabase() throws Exception {
        // SMELT_ONLY leaves one possible roll, so every quest is a smelt of 3 IRON_INGOT worth 50
        // xp.
        start(SMELT_ONLY);
        server.run("join Steve", "questadmin open Steve miner", "questadmin forcecomplete Steve miner standard");
        // Disables the crafter only in the file, so the report below lacking crafter proves that
        // reload read the file again.
        Files.writeString(configFile(), Files.readString(configFile()).replace("crafter:\n    enabled: true", "crafter:\n    enabled: false"));
        assertEquals("QuestCitizens config reloaded.", last("questadmin reload"));

        Path report = server.dataFolder().resolve("quest-rotation-report_1.0.0.txt");
        assertEquals(List.of("Wrote quest rotation report to:", report.toAbsolutePath().toString()),
                server.run("questadmin rotationdump").subList(1, 3));
        String text = Files.readString(report);
        assertTrue(text.contains("== miner ==\nDisplay: &bMiner\nTypes in tiers: [SMELT_ITEMS]\n- SMELT_ITEMS tiers=[3]\n  materials: [IRON_INGOT]\n"), text);
        assertFalse(text.contains("== crafter =="));

        List<String> audit = server.run("questadmin audit");
        // With crafter disabled, 5 categories remain, against 6 in tab completion and in the
        // editor test's audit.
        assertEquals(List.of("QuestCitizens audit", "Version: 1.0.0", "Config: categories=5, tiers=13", "Config validation: OK"),
                audit.subList(1, 5));
        assertTrue(audit.get(5).matches("DB: journal=wal, size=\\d+ bytes"), audit.get(5));
        // Opening the miner created a standard and a timed quest; force completion moved the
        // standard one to history, leaving one active row.
        assertEquals("DB rows: active=1, history=1, lastTier=1", audit.get(6));
        List<String> stats = server.run("questadmin db stats");
        assertEquals(List.of("QuestCitizens DB stats", "Journal: wal"), stats.subList(1, 3));
        assertEquals("Rows: active=1, history=1, lastTier=1", stats.get(4));

        List<String> backup = server.run("questadmin db backup");
        File[] files = server.dataFolder().resolve("backups").toFile().listFiles();
        assertEquals(1, files.length);
        // The backup name carries an 8-digit date and a 6-digit time, and the folder holds only
        // this one backup.
        assertTrue(files[0].getName().matches("questcitizens-backup-\\d{8}-\\d{6}\\.db"), files[0].getName());
        assertEquals(List.of("DB backup created:", files[0].getAbsolutePath()), backup.subList(1, 3));
        // Reading the backup with its own connection shows that it is a working database that
        // includes the history row.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + files[0]);
                ResultSet rows = c.createStatement().executeQuery("SELECT count(*) FROM quest_history")) {
            assertEquals(1, rows.getInt(1));
        }
        assertEquals(List.of("Running VACUUM...", "VACUUM complete."), server.run("questadmin db vacuum").subList(1, 3));

        assertEquals("Objective progress debug logging: ON", last("questadmin progressdebug on"));
    }

    @Test
    void forceCompleteReportsEachOutcome() throws Exception {
        start(SMELT_ONLY);
        server.run("join Steve");
        // Nothing has been opened for Steve yet, so there is no quest to complete.
        assertEquals("No active quest found for standard in miner.", last("questadmin forcecomplete Steve miner standard"));
        server.run("questadmin open Steve miner");
        List<String> done = server.run("questadmin forcecomplete Steve miner standard");
        // The player's message shows the 50 xp reward of the miner's only tier.
        assertTrue(done.contains("-> Steve: Quest complete: Miner (standard) +50 xp"), done.toString());
        assertEquals("Force completed standard quest for Steve.", done.getLast());

        // With the quest table renamed, the next database access fails; the check below expects
        // the error text, naming the missing table, to be passed on to the admin.
        sql("ALTER TABLE active_quests_v2 RENAME TO held");
        String failed = last("questadmin forcecomplete Steve miner timed");
        assertTrue(failed.startsWith("Force completion failed: ") && failed.contains("active_quests_v2"), failed);
        // Checked after the schema is broken, yet the mode error still comes back, so the mode is
        // checked before the database is used.
        assertEquals("Mode must be standard or timed.", last("questadmin forcecomplete Steve miner daily"));
    }

    @Test
    void playerCommandsOpenShowSkipAndResetTheStoredState() {
        start(SMELT_ONLY);
        server.run("join Steve");
        List<String> open = server.run("questadmin open Steve miner");
        assertEquals("Steve opened \"Quest: Miner\" (27 slots):", open.get(1));
        assertEquals("Opened quest GUI for Steve (miner).", open.getLast());
        assertEquals("Opened quest category menu for Steve.", last("questadmin open Steve"));
        // Opening rolls one quest of each kind; the timed one shows the full 300 s set by
        // SMELT_ONLY and the amount 3 of tier 3.
        assertEquals(List.of("Quest debug for Steve:", "- miner [STANDARD] SMELT_ITEMS 0/3", "- miner [TIMED] SMELT_ITEMS 0/3 300s left"),
                server.run("questadmin debug Steve").subList(1, 4));

        // Skipping removes the quest without rewards or progress and tells the player.
        assertEquals(List.of("Skipped timed quest for Steve in miner (no rewards or progress).",
                        "-> Steve: An administrator removed your timed quest in miner without completing it."),
                server.run("questadmin skip Steve miner timed").subList(1, 3));
        assertEquals("No active timed quest for Steve in miner.", last("questadmin skip Steve miner timed"));

        server.run("questadmin forcecomplete Steve miner standard");
        // The forced completion counts once on the leaderboard and gives 50 xp at level 1.
        assertEquals(List.of("QuestCitizens stats — Steve", "Leaderboard totals: standard=1, timed=0", "miner: level 1, xp 50, quests completed 1"),
                server.run("questadmin stats Steve").subList(1, 4));
        assertEquals("Cleared leaderboard data for category miner.", last("questadmin leaderboard reset miner"));
        // A leaderboard reset zeroes only the totals; per-category level, xp and completed count
        // stay.
        assertEquals(List.of("Leaderboard totals: standard=0, timed=0", "miner: level 1, xp 50, quests completed 1"),
                server.run("questadmin stats Steve").subList(2, 4));
        assertEquals("Reset quests/progress for Steve in miner.", last("questadmin reset Steve miner"));
        assertEquals("No per-category progress recorded yet.", last("questadmin stats Steve"));
        // Reopens the miner so that the full reset below has quests to remove.
        server.run("questadmin open Steve miner");
        assertEquals("Reset all quests/progress for Steve.", last("questadmin reset Steve"));
        assertEquals("- No active quests", last("questadmin debug Steve"));
        assertEquals("Cleared all leaderboard statistics.", last("questadmin leaderboard reset all"));

        for (String line : List.of("questadmin reset Steve nether", "questadmin skip Steve nether timed",
                "questadmin open Steve nether", "questadmin leaderboard reset nether")) {
            // Each command that takes a category rejects an id that is not in the config.
            assertEquals("Unknown category.", last(line), line);
        }
        // debug needs the player online, while stats looks up a stored UUID, which Herobrine never
        // got because he never joined.
        assertEquals("Player not online.", last("questadmin debug Herobrine"));
        assertEquals("Player not found (no saved UUID). They must have joined this server at least once.", last("questadmin stats Herobrine"));
    }

    @Test
    void playerViewsShowStatsAndActiveQuestsAndGiveATestQuest() {
        start(SMELT_ONLY);
        server.run("join Alex op", "join Steve", "questadmin open Steve miner", "questadmin forcecomplete Steve miner standard",
                "as Alex questadmin gui");
        assertEquals("QuestAdmin", title());
        click("Players");
        assertEquals("QuestAdmin > Players", title());
        click("Steve");
        assertEquals("QuestAdmin > Player", title());
        click("Stats");
        assertEquals("Stats: Steve", title());
        assertEquals("BOOK x1 \"Totals\" | Standard: 1 | Timed: 0 | Combined: 1 | Best timed: (none)", item("Totals"));
        // The category button reflects the forced standard completion: level 1, 50 xp, 1
        // completed.
        assertEquals("DIAMOND_PICKAXE x1 \"Miner\" | Level: 1 | XP: 50 / 100 | Completed: 1", item("Miner"));

        clicks("Back", "Give test quest…", "Miner", "Timed");
        assertEquals("QuestAdmin > Pick quest type", title());
        // Only Smelt is offered, because SMELT_ONLY allows just SMELT_ITEMS for the miner.
        assertEquals(List.of("Smelt", "Back", "Close"), names());
        List<String> given = click("Smelt");
        assertTrue(given.contains("-> Alex: Test quest ready for Steve (timed, miner, smelt)."), given.toString());
        // The player is sent to NPC #7, the quest-menu NPC added by SMELT_ONLY.
        assertTrue(given.contains("-> Steve: An admin prepared a test quest for you. Open /quest and return to NPC #7."));
        click("Active quests debug");
        assertEquals("QuestAdmin > Active Debug Steve", title());
        assertEquals("DIAMOND_PICKAXE x1 \"Miner — TIMED\" | Objective: SMELT_ITEMS | Material: IRON_INGOT | Progress: 0/3 | NPC: #7 | Time left: 300s",
                item("Miner — TIMED"));

        click("Back");
        List<String> quests = click("Open /quest (Active Quests)");
        assertTrue(quests.contains("Steve opened \"Active Quests\" (54 slots):"), quests.toString());
        assertEquals("-> Alex: Opened /quest for Steve.", quests.getLast());
    }

    @Test
    void playerActionsRunOnlyWhenConfirmed() {
        start(SMELT_ONLY);
        server.run("join Alex op", "join Steve", "questadmin open Steve miner", "as Alex questadmin gui");
        // Player actions go through a confirm page that shows the action as text with the player's
        // UUID before anything runs.
        clicks("Players", "Steve", "Force complete…", "Miner", "Standard");
        assertEquals("QuestAdmin > Confirm", title());
        String preview = "force_complete player=" + server.player("Steve").getUniqueId() + " category=miner kind=standard";
        assertEquals("LIME_STAINED_GLASS_PANE x1 \"Confirm\" | " + preview, item("Confirm"));
        click("Cancel");
        assertEquals("QuestAdmin > Player", title());
        // After Cancel, the debug output still has 4 lines with both quests listed, so nothing
        // ran.
        assertEquals(4, server.run("questadmin debug Steve").size());

        clicks("Force complete…", "Miner", "Standard");
        assertTrue(click("Confirm").contains("-> Alex: Force completed standard for Steve."));
        assertEquals("QuestAdmin > Player", title());
        clicks("Skip quest…", "Miner", "Timed");
        assertTrue(click("Confirm").contains("-> Alex: Skipped timed quest in miner."));
        assertEquals("- No active quests", last("questadmin debug Steve"));
        // Skipping the timed quest left the stats from the forced standard completion unchanged.
        assertEquals("miner: level 1, xp 50, quests completed 1", last("questadmin stats Steve"));

        clicks("Reset category…", "Miner");
        assertTrue(click("Confirm").contains("-> Alex: Reset miner for Steve."));
        assertEquals("No per-category progress recorded yet.", last("questadmin stats Steve"));
        server.run("questadmin open Steve miner");
        click("Reset ALL progress");
        // Closing the confirm page instead of confirming leaves both newly opened quests in place,
        // as the 4-line debug output below shows.
        assertEquals("Alex closed \"QuestAdmin > Confirm\".", click("Close").getLast());
        assertEquals(4, server.run("questadmin debug Steve").size());
    }

    @Test
    void leaderboardDatabaseReloadAndDebugButtons() {
        start(SMELT_ONLY);
        server.run("join Alex op", "join Steve", "questadmin open Steve miner", "questadmin forcecomplete Steve miner standard",
                "as Alex questadmin gui");
        click("Leaderboards");
        assertEquals("QuestAdmin > Leaderboard", title());
        clicks("Reset leaderboard category…", "Miner");
        // The confirm preview for a category leaderboard reset names only the category, not a
        // player.
        assertEquals("LIME_STAINED_GLASS_PANE x1 \"Confirm\" | leaderboard_reset_category category=miner", item("Confirm"));
        assertTrue(click("Confirm").contains("-> Alex: Cleared leaderboard data for category miner."));
        assertEquals("QuestAdmin > Leaderboard", title());
        assertEquals("Leaderboard totals: standard=0, timed=0", server.run("questadmin stats Steve").get(2));

        clicks("Back", "Database");
        assertEquals("QuestAdmin > Database", title());
        // The DB stats button puts the file size and the row counts in its lore.
        assertTrue(item("DB stats").endsWith(" bytes | Rows: active=1 | Rows: history=1 | Rows: lastTier=1"), item("DB stats"));
        assertTrue(click("Create backup").stream().anyMatch(l -> l.startsWith("-> Alex: DB backup created: ")));

        click("Back");
        assertTrue(click("Reload config").contains("-> Alex: QuestCitizens config reloaded."));
        // The button's name follows the state, so after the toggle it is found under its ON name.
        assertTrue(click("Progress debug: OFF").contains("-> Alex: Objective progress debug logging: ON"));
        assertEquals("LIME_DYE x1 \"Progress debug: ON\" | Toggles server log debug for objective progress", item("Progress debug: ON"));
    }

    @Test
    void antiExploitTogglesAndItemUseCooldownsAreWrittenToTheConfig() {
        // Adds a SNOWBALL override to the item-use cooldown map.
        start("cooldowns-ms: {}", "cooldowns-ms: {SNOWBALL: 500}");
        server.run("join Alex op", "as Alex questadmin gui");
        click("Anti-exploit");
        assertEquals("QuestAdmin > Anti-exploit", title());
        assertEquals("CLOCK x1 \"ITEM_USE cooldowns\" | Default: 0ms | Overrides: | - SNOWBALL: 500ms", item("ITEM_USE cooldowns"));
        assertTrue(click("Survival / Adventure only").contains("-> Alex: Anti-exploit settings saved and config reloaded."));
        click("Fishing: CAUGHT_FISH state");
        assertTrue(item("Survival / Adventure only").startsWith("IRON_SWORD x1 \"Survival / Adventure only\" | State: OFF |"));
        YamlConfiguration c = config();
        // The two toggles that were clicked now read false and the two untouched ones read true;
        // each click saved and reloaded at once.
        assertEquals(List.of(false, true, false, true), List.of(c.get("anti-exploit.track-objectives-survival-only"),
                c.get("anti-exploit.allow-craft-objectives-in-creative"), c.get("anti-exploit.fish-require-caught-fish-state"),
                c.get("anti-exploit.craft-only-on-result-click")));

        // Starting from 0 ms, the first -1s stays at 0, then +1s, +1s and -1s give 1000, 2000 and
        // 1000 ms. Without the floor at 0, the total would end at 0.
        clicks("-1s (default)", "+1s (default)", "+1s (default)");
        assertTrue(click("-1s (default)").contains("-> Alex: Updated ITEM_USE default cooldown to 1000ms and reloaded config."));
        c = config();
        assertEquals(1000, c.get("anti-exploit.item-use.cooldown-default-ms"));
        // Changing the default keeps the SNOWBALL override.
        assertEquals(500, c.get("anti-exploit.item-use.cooldowns-ms.SNOWBALL"));
        assertEquals("CLOCK x1 \"ITEM_USE cooldowns\" | Default: 1000ms | Overrides: | - SNOWBALL: 500ms", item("ITEM_USE cooldowns"));
        assertEquals("-> Alex: QuestCitizens audit", click("Generate audit report").get(2));
    }

    @Test
    void questEditorSavesTypesMaterialsAndNewTiersAndRefusesACategoryWithoutUsableTiers() throws IOException {
        // EDITOR leaves the miner tiers 1, 3 and 4 and allows only their three types.
        start(EDITOR);
        server.run("join Alex op", "give Alex GOLD_INGOT 2", "give Alex COBBLESTONE 4", "as Alex questadmin gui");
        clicks("Quest Editor", "Edit types + materials + rewards", "Miner");
        assertEquals("QuestEditor > Miner", title());
        String before = Files.readString(configFile());
        // This enables Kill and disables the other three types, leaving no tier whose type is
        // still allowed.
        clicks("Kill", "Break", "Smelt", "Place");
        assertTrue(item("Place").startsWith("GRAY_DYE x1 \"Place\" | State: DISABLED |"), item("Place"));
        assertTrue(click("Save + reload").contains("-> Alex: Save blocked/failed: Category 'miner' would have 0 usable tiers after validation"));
        // After the blocked save, the editor shows the stored state again (Place enabled) and the
        // file is byte-for-byte unchanged.
        assertTrue(item("Place").startsWith("LIME_DYE x1 \"Place\" | State: ENABLED |"), item("Place"));
        assertEquals(before, Files.readString(configFile()));

        // A right click opens the material editor for the tiers of that type.
        click("Smelt", "right");
        assertEquals("QuestEditor > Smelt", title());
        server.run("click Alex 81"); // GOLD_INGOT, hotbar slot 0 below the 54-slot view
        // Removes the tier's iron ingot, leaving only the gold ingot taken from the hotbar.
        click("Iron Ingot");
        assertEquals(List.of("Alex opened \"QuestEditor > Smelt\" (54 slots):",
                "  [0] GOLD_INGOT x1 \"Gold Ingot\" | QC-MATERIAL: GOLD_INGOT | Click to remove"), view().subList(0, 2));
        assertTrue(click("Save + reload").contains("-> Alex: Saved tier + materials and reloaded config."));
        // The save renumbers the remaining tiers 1, 3 and 4 to 1, 2 and 3.
        assertEquals(List.of("1 BLOCK_BREAK [STONE]", "2 SMELT_ITEMS [GOLD_INGOT]", "3 BLOCK_PLACE [STONE_BRICKS]"), minerTiers());

        clicks("Back", "Bring");
        // Bring has no tier yet, so its editor offers to create one.
        click("Bring", "right");
        assertEquals("QuestEditor > Bring", title());
        server.run("click Alex 82"); // COBBLESTONE, hotbar slot 1
        assertTrue(click("Create tier + save").contains("-> Alex: Saved tier + materials and reloaded config."));
        assertEquals("4 ITEM_TURN_IN [COBBLESTONE]", minerTiers().get(3));
        // The allowed types are written in alphabetical order, now including ITEM_TURN_IN.
        assertEquals(List.of("BLOCK_BREAK", "BLOCK_PLACE", "ITEM_TURN_IN", "SMELT_ITEMS"), config().getStringList("categories.miner.allowed-objective-types"));
        assertEquals("EMERALD x1 \"Save + reload\" | Applies to tiers: [4]", item("Save + reload"));
        // Here crafter stays enabled, so 6 categories are counted, including the new tier.
        assertEquals("Config: categories=6, tiers=21", server.run("questadmin audit").get(3));
    }

    @Test
    void tierEditorSavesTheNewTypeOrder() throws IOException {
        start(EDITOR);
        server.run("join Alex op", "as Alex questadmin gui");
        clicks("Quest Editor", "Edit tiers", "Miner");
        assertEquals("TierEditor > Miner", title());
        // A right click on Smelt and then a left click on Break reorder the list, and the tiers
        // are numbered again from 1 in the new order.
        click("Smelt — Tier 2", "right");
        click("Break — Tier 2");
        assertEquals(List.of("Smelt — Tier 1", "Place — Tier 2", "Break — Tier 3", "Back", "Save + reload", "Close"), names());
        List<String> saved = click("Save + reload");
        assertTrue(saved.contains("[INFO] [QuestCitizens] Quest Tier Editor saved category 'miner' (3 tiers)."), saved.toString());
        assertTrue(saved.contains("-> Alex: Saved tier ordering and reloaded config."));
        assertEquals(List.of("1 SMELT_ITEMS [IRON_INGOT]", "2 BLOCK_PLACE [STONE_BRICKS]", "3 BLOCK_BREAK [STONE]"), minerTiers());
        server.run("questadmin rotationdump");
        // The rotation report reads the saved file and shows smelt as tier 1.
        assertTrue(Files.readString(server.dataFolder().resolve("quest-rotation-report_1.0.0.txt")).contains("- SMELT_ITEMS tiers=[1]\n"));
    }

    @Test
    void questEditorSavesSilkTouchAndPlainBreakTiersApartUnderTheCategorysOwnKey() {
        // Renames the category key to "Miner", so the editor must write under that key and not
        // under the lowercase id.
        start("  miner:\n    enabled: true", "  Miner:\n    enabled: true",
                MINER, MINER.replace("[]", "[BLOCK_BREAK, BLOCK_BREAK_SILK_TOUCH, SMELT_ITEMS, BLOCK_PLACE]"));
        server.run("join Alex op", "give Alex GRAVEL 1", "as Alex questadmin gui");
        clicks("Quest Editor", "Edit types + materials + rewards", "Miner", "Kill", "Save + reload");
        YamlConfiguration c = config();
        assertEquals(List.of("BLOCK_BREAK", "BLOCK_BREAK_SILK_TOUCH", "BLOCK_PLACE", "KILL_MOBS", "SMELT_ITEMS"),
                c.getStringList("categories.Miner.allowed-objective-types"));
        // No lowercase "miner" section was created beside it.
        assertNull(c.get("categories.miner"));

        click("Break (Silk Touch)", "right");
        // The silk-touch type edits only tier 2, apart from the plain break tier 1.
        assertEquals("EMERALD x1 \"Save + reload\" | Applies to tiers: [2]", item("Save + reload"));
        server.run("click Alex 81"); // GRAVEL, hotbar slot 0
        assertTrue(click("Save + reload").contains("-> Alex: Saved tier + materials and reloaded config."));
        click("Back");
        click("Break", "right");
        assertEquals("EMERALD x1 \"Save + reload\" | Applies to tiers: [1]", item("Save + reload"));
        click("Save + reload");
        c = config();
        assertEquals(List.of("STONE"), c.getStringList("categories.Miner.tiers.1.objective.materials"));
        // GRAVEL is added to tier 2 only; tier 1 keeps its STONE.
        assertEquals(List.of("GLASS", "GRAVEL"), c.getStringList("categories.Miner.tiers.2.objective.materials"));
        // BLOCK_BREAK_SILK_TOUCH gets no reward-chest key of its own, while the newly enabled
        // KILL_MOBS does.
        assertEquals(Set.of("BLOCK_BREAK", "SMELT_ITEMS", "BLOCK_PLACE", "KILL_MOBS"),
                c.getConfigurationSection("categories.Miner.reward-chests").getKeys(false));
    }

    @Test
    void rewardChestEditorEditsPicksItemsAndChatCommands() {
        start(EDITOR);
        // Config path prefix of the smelt reward chest in the miner category.
        String chest = "categories.miner.reward-chests.SMELT_ITEMS.";
        server.run("join Alex op", "give Alex GOLD_INGOT 5", "as Alex questadmin gui");
        clicks("Quest Editor", "Edit types + materials + rewards", "Miner");
        click("Smelt", "right");
        click("Reward chest");
        assertEquals("QE · miner · SMELT_ITEMS", title());
        // Before any edit, the chest has one line of 2 emeralds.
        assertEquals("EMERALD x2 \"EMERALD × 2\" | Amount granted when this line is rolled | Click to remove this line", item("EMERALD × 2"));

        click("More random picks");
        assertTrue(item("Random picks per quest: 2").startsWith("PAPER x1 "));
        // Clicking hotbar slot 0 adds the held stack of 5 gold ingots as a new item line.
        assertTrue(server.run("click Alex 81").contains("-> Alex: Item line added."));
        assertTrue(click("EMERALD × 2").contains("-> Alex: Item line removed."));
        assertEquals(2, config().get(chest + "pick-count"));
        // Saved at once: the pick count is 2 and only the gold line is left.
        assertEquals(List.of(Map.of("material", "GOLD_INGOT", "amount", 5)), config().getMapList(chest + "items"));

        click("Edit commands");
        assertEquals("QE cmd · miner · SMELT_ITEMS", title());
        assertEquals("PAPER x1 \"Cmd 1\" | give %player% iron_ingot 2 | Click to remove", item("Cmd 1"));
        List<String> prompt = click("Add command (chat)");
        // The chat prompt closes the menu so the admin can type.
        assertEquals(List.of("Alex closed \"QE cmd · miner · SMELT_ITEMS\".",
                "-> Alex: Type a console command line for this chest. Say cancel to abort."), prompt.subList(2, 4));
        List<String> added = server.run("chat Alex say well done %player%");
        assertTrue(added.contains("-> Alex: Command line added to reward chest."), added.toString());
        // The typed line is used for the chest and is not shown in chat.
        assertFalse(added.stream().anyMatch(line -> line.startsWith("<Alex>")));
        assertEquals("PAPER x1 \"Cmd 2\" | say well done %player% | Click to remove", item("Cmd 2"));

        click("Add command (chat)");
        assertTrue(server.run("chat Alex cancel").contains("-> Alex: Cancelled."));
        // After cancel, chat works as normal again.
        assertEquals("<Alex> hello", last("chat Alex hello"));
        assertEquals(List.of("give %player% iron_ingot 2", "say well done %player%"), config().getStringList(chest + "command-rewards"));
        assertTrue(click("Cmd 1").contains("-> Alex: Command removed."));
        assertEquals(List.of("say well done %player%"), config().getStringList(chest + "command-rewards"));
        clicks("Back", "Back");
        assertEquals("QuestEditor > Smelt", title());
    }

    @Test
    void npcBindingsFromTheCitizensRegistryAreWrittenToTheConfig() {
        start();
        // NPC 8 has a skin owner, which its head button shows.
        server.run("npc create 7 Bob", "npc create 8 Ann Notch", "join Alex op", "join Steve", "as Alex questadmin gui");
        clicks("Bind NPCs", "Quest Menu NPCs");
        assertEquals("QuestAdmin > NPCs", title());
        assertEquals("PLAYER_HEAD x1 \"Ann\" {owner: Notch} | ID: 8 | Left-click: toggle quest menu", item("Ann"));
        // Clicking NPC 7 adds it to quest-menu-npcs.
        assertTrue(click("Bob").contains("-> Alex: Updated quest-menu-npcs."));
        assertEquals(List.of(7), config().getIntegerList("quest-menu-npcs"));

        clicks("Back", "Category NPC bindings", "Miner");
        assertTrue(click("Ann").contains("-> Alex: Bound NPC #8 -> miner."));
        // A left click binds NPC 7 to the miner; the right click after it removes the binding
        // again.
        click("Bob");
        assertTrue(click("Bob", "right").contains("-> Alex: Unbound NPC #7."));
        YamlConfiguration c = config();
        assertEquals("miner", c.get("npc-bindings.8"));
        assertNull(c.get("npc-bindings.7"));
        click("Back");
        assertTrue(item("Current").startsWith("PAPER x1 \"Current\" | Quest Menu NPCs: 1 | Category bindings: 1 |"), item("Current"));
        assertTrue(click("Save + reload config").contains("-> Alex: Saved npc bindings and reloaded config."));

        // After saving, NPC 8 opens the miner's quest menu directly, while NPC 7 opens the
        // category list.
        assertTrue(server.run("npc click Steve 8").contains("Steve opened \"Quest: Miner\" (27 slots):"));
        assertTrue(server.run("npc click Steve 7").contains("Steve opened \"Quest Categories\" (54 slots):"));
    }

    @Test
    void tabCompletionOffersSubCommandsPlayersCategoriesAndModes() {
        start();
        server.run("join Alex op", "join Steve");
        // The six category ids, in config order.
        String categories = "miner, farmer, fisher, monster_slayer, explorer, crafter";
        assertEquals("Completions: [gui, open, reload, rotationdump, audit, db, debug, reset, forcecomplete, skip, stats, leaderboard, progressdebug]",
                last("complete Alex questadmin \"\""));
        // Player names are offered for the argument after a subcommand.
        assertEquals("Completions: [Alex, Steve]", last("complete Alex questadmin skip \"\""));
        assertEquals("Completions: [" + categories + "]", last("complete Alex questadmin open Steve \"\""));
        assertEquals("Completions: [standard, timed]", last("complete Alex questadmin forcecomplete Steve miner \"\""));
        assertEquals("Completions: [reset]", last("complete Alex questadmin leaderboard \"\""));
        assertEquals("Completions: [" + categories + ", all]", last("complete Alex questadmin leaderboard reset \"\""));
        assertEquals("Completions: [backup, vacuum, stats]", last("complete Alex questadmin db \"\""));
        assertEquals("Completions: [on, off]", last("complete Alex questadmin progressdebug \"\""));
        // reload takes no arguments, so nothing is offered.
        assertEquals("Completions: []", last("complete Alex questadmin reload \"\""));
    }
}
