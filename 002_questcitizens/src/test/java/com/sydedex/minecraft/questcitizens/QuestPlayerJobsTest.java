/*
 * Drives the QuestCitizens plugin end to end by sending console lines to a server and asserting on
 * the log and chat lines that come back. Most tests build a QuestServer through start, which
 * narrows the bundled config with text edits given as find-and-replace pairs. Every server made
 * that way is kept in servers and closed after the test. The helpers said, assertQuests and roll
 * cover the common steps: filtering one player's chat, comparing the /quest list output, and
 * opening every category so quests get rolled. Some tests go past the console to edit the config
 * file on disk or to write to the SQLite database directly.
 */
package com.sydedex.minecraft.questcitizens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The player jobs of QuestCitizens, driven through console lines in the stand-in server. */
class QuestPlayerJobsTest {
    /**
     * The six category ids, which roll opens in this order. The /quest list assertions expect the
     * categories in alphabetical order instead, so the listed order comes from the plugin and not
     * from this list.
     */
    private static final List<String> CATEGORIES = List.of("miner", "farmer", "fisher", "monster_slayer", "explorer", "crafter");
    /** The config edit switching Vault money on. */
    private static final String[] ECONOMY_ON = {
            "# Pays money through Vault on each completion.\n    enabled: false", "enabled: true"};

    /**
     * JUnit gives each test a fresh directory. Every server lives in its own subfolder, so no two
     * tests share config or database files.
     */
    @TempDir
    Path dir;
    /**
     * Every server a test starts is kept here so that stop can close each one, even when an
     * assertion fails partway through. The list's size also numbers the next server folder.
     */
    private final List<QuestServer> servers = new ArrayList<>();

    /**
     * Runs after each test, whether it passed or failed, so no server outlives its test.
     */
    @AfterEach
    void stop() {
        servers.forEach(QuestServer::close);
    }

    /**
     * Starts a server in which every category keeps only its tiers of the given objective types (so each category
     * rolls one known quest) and timed quests are off unless {@code timed}; {@code edits} are further config edits.
     */
    private QuestServer start(String types, boolean timed, String... edits) {
        // The first pair replaces the empty allowed list, so only the listed types are kept. For
        // example, types "BLOCK_BREAK, FISH_CATCH" gives allowed-objective-types: [BLOCK_BREAK,
        // FISH_CATCH]. Categories with no matching tier drop out: with BLOCK_BREAK alone, the
        // config reports one category.
        List<String> all = new ArrayList<>(List.of("allowed-objective-types: []", "allowed-objective-types: [" + types + "]"));
        // With timed quests off, a rolled category holds one standard quest, so assertQuests
        // expects exactly one line per category.
        if (!timed) {
            all.addAll(List.of("timed-quests:\n  enabled: true", "timed-quests:\n  enabled: false"));
        }
        // Caller edits follow the built-in pairs and, like them, come as find-and-replace pairs in
        // every call here.
        all.addAll(List.of(edits));
        // Folders are named server0, server1 and so on after the number already started, so a test
        // that starts two servers gives them separate data.
        QuestServer server = new QuestServer(dir.resolve("server" + servers.size()), all.toArray(String[]::new));
        servers.add(server);
        return server;
    }

    /** Runs the lines and returns the chat messages {@code player} got, without the "-> player: " prefix. */
    private static List<String> said(QuestServer s, String player, String... lines) {
        // Only lines that begin with this prefix are chat to that player. For example, "-> alice:
        // No active quests." becomes "No active quests.". Log lines and the echoed command lines
        // are dropped.
        String prefix = "-> " + player + ": ";
        return s.run(lines).stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).toList();
    }

    /** alice's "/quest list": one line per category and quest, given as category, progress line, category, ... */
    private static void assertQuests(QuestServer s, String... categoryAndLine) {
        // The header comes first. Each pair then adds a bullet and an indented quest line, so
        // ("miner", "Break Stone 2/5") adds "• miner" and "  - [Default] Break Stone 2/5". The
        // argument count has to be even, because index i + 1 is read.
        List<String> expected = new ArrayList<>(List.of("Active Quests (urgent first):"));
        for (int i = 0; i < categoryAndLine.length; i += 2) {
            expected.add("• " + categoryAndLine[i]);
            expected.add("  - [Default] " + categoryAndLine[i + 1]);
        }
        // Compares the whole list, so an extra quest, a missing one or a different order all fail.
        assertEquals(expected, said(s, "alice", "as alice quest list"));
    }

    /** Opens every category's quest view for alice, which rolls her quests. */
    private static void roll(QuestServer s) {
        // The output is ignored. Only the side effect of opening a view matters, because that
        // rolls the category's quest.
        CATEGORIES.forEach(c -> s.run("questadmin open alice " + c));
    }

    /**
     * Sets expires_at to 1 on every TIMED row, straight in the plugin's SQLite file. The tests
     * then see those quests as expired without waiting in real time.
     */
    private static void expireTimedQuests(QuestServer s) throws SQLException {
        // This opens a second connection to the database file the running plugin uses.
        // Try-with-resources closes it before the next console line runs.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + s.dataFolder().resolve("questcitizens.db"));
                Statement st = c.createStatement()) {
            st.executeUpdate("UPDATE active_quests_v2 SET expires_at = 1 WHERE quest_kind = 'TIMED'");
        }
    }

    // ---- enable ----

    @Test
    void enableCreatesTheVersionedConfigOpensTheDatabaseAndDetectsOptionalPlugins() throws Exception {
        // The folder is created before any server starts, so the old-layout database is already in
        // place when the plugin enables.
        Path data = dir.resolve("plugins/QuestCitizens");
        // a database from before active_quests_v2: alice's quest is carried over once
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8));
        // Creates a table in the old active_quests layout with one miner row for alice. Her id is
        // built the way offline-mode UUIDs are, so the joining player matches it.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + Files.createDirectories(data).resolve("questcitizens.db"));
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE active_quests (player_uuid TEXT, category_id TEXT, tier INTEGER, objective_type TEXT,"
                    + " material TEXT, amount INTEGER, progress INTEGER, npc_id INTEGER, created_at INTEGER)");
            // Values traced: tier 1, BLOCK_BREAK on STONE, amount 5 and progress 2. This is why
            // the assertion below expects "Break Stone 2/5".
            st.executeUpdate("INSERT INTO active_quests VALUES ('" + alice + "', 'miner', 1, 'BLOCK_BREAK', 'STONE', 5, 2, -1, 1)");
        }
        List<String> out = new ArrayList<>();
        // StandInServer is used directly here, not through start, so the bundled default config is
        // created and the pre-made data folder is kept.
        StandInServer server = new StandInServer(dir.toFile(), out::add);
        server.startPlugins(List.of(Path.of("target/classes")), Set.of());
        // The list shows the carried-over quest, and the reset then removes it. A restart on the
        // same folder showing "No active quests." proves the old row is not carried over a second
        // time.
        for (String line : List.of("join alice", "as alice quest list", "questadmin reset alice miner")) {
            server.execute(line);
        }
        // The first instance is stopped before the second opens the same folder and database.
        server.stop();
        assertTrue(out.contains("-> alice:   - [Default] Break Stone 2/5"), String.join("\n", out));
        StandInServer again = new StandInServer(dir.toFile(), out::add);
        again.startPlugins(List.of(Path.of("target/classes")), Set.of());
        again.execute("join alice");
        again.execute("as alice quest list");
        again.stop();
        assertTrue(out.contains("-> alice: No active quests."), String.join("\n", out));
        // The config version appears both in the file name and in a config-version key.
        assertTrue(Files.readString(data.resolve("config_1.0.0.yml")).contains("config-version: 1.0.0"));
        assertTrue(Files.exists(data.resolve("questcitizens.db")));
        // containsAll ignores order and any other lines. The reported count of 6 matches
        // CATEGORIES.
        assertTrue(out.containsAll(List.of(
                "[INFO] [QuestCitizens] Created config_1.0.0.yml from bundled defaults.",
                "[INFO] [QuestCitizens] Config validation: OK",
                "[INFO] [QuestCitizens] Config loaded. Categories: 6, NPC bindings: 0",
                "[INFO] [QuestCitizens] Optional compatibility detected: Citizens",
                "[INFO] [QuestCitizens] PlaceholderAPI detected: registered QuestCitizens placeholders (%questcitizens_...%).",
                "[INFO] [QuestCitizens] QuestCitizens enabled.")), String.join("\n", out));
    }

    @Test
    void withoutAnOptionalPluginItsPartIsSkipped() {
        // ECONOMY_ON flips the economy enabled flag. With Vault present, the log names the
        // provider that was picked up.
        QuestServer with = new QuestServer(dir.resolve("with"), ECONOMY_ON);
        servers.add(with);
        assertTrue(with.out.contains("[INFO] [QuestCitizens] Economy integration enabled through Vault provider: MemoryEconomy"));
        // The set names the plugins this server starts without, so all three optional integrations
        // are missing at once.
        QuestServer s = new QuestServer(dir.resolve("without"), Set.of("Citizens", "PlaceholderAPI", "Vault"), ECONOMY_ON);
        servers.add(s);
        assertTrue(s.out.containsAll(List.of(
                "[INFO] [QuestCitizens] Vault not found. Economy integration stays disabled (optional).",
                "[WARNING] [QuestCitizens] Citizens not found. NPC quest opening is disabled; /quest and /questadmin still work.",
                "[INFO] [QuestCitizens] QuestCitizens enabled.")), String.join("\n", s.out));
        // There is no explicit message when PlaceholderAPI is absent, so its absence is checked by
        // the detection line not appearing.
        assertFalse(String.join("\n", s.out).contains("PlaceholderAPI detected"));
        s.run("join alice");
        assertEquals(List.of("No active quests."), said(s, "alice", "as alice quest list"));
    }

    @Test
    void editingTheConfigFileIsPickedUpByTheAutoReload() throws Exception {
        QuestServer s = start("BLOCK_BREAK", false);
        s.run("join alice", "npc create 7 Digger");
        // Before the binding exists, clicking NPC 7 produces only the Citizens log line and no
        // quest view.
        assertEquals(List.of("> npc click alice 7", "[INFO] [Citizens] alice right-clicked NPC #7 Digger."), s.run("npc click alice 7"));
        Path file = s.dataFolder().resolve("config_1.0.0.yml");
        // Binds NPC 7 to miner by editing the file on disk, not through a command, so only the
        // auto-reload can pick it up.
        Files.writeString(file, Files.readString(file).replace("npc-bindings: {}", "npc-bindings:\n  '7': miner"));
        // The modification time is set 5 seconds ahead, so the file is certain to look newer than
        // the one already loaded.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        // Advancing 100 ticks gives the reload check a chance to run. The log then reports one
        // category and one binding.
        List<String> ticked = s.run("tick 100");
        assertTrue(ticked.contains("[INFO] [QuestCitizens] Config loaded. Categories: 1, NPC bindings: 1"), String.join("\n", ticked));
        assertTrue(ticked.contains("[INFO] [QuestCitizens] Detected config.yml changes and reloaded configuration."));
        assertTrue(s.run("npc click alice 7").contains("alice opened \"Quest: Miner\" (27 slots):"));
    }

    // ---- /quest ----

    @Test
    void questSubCommandsAnswerPlayersAndTheConsoleGetsPlayersOnly() {
        // Four types keep four categories: miner, farmer, fisher and monster_slayer. The
        // operator's completions list exactly these.
        QuestServer s = start("BLOCK_BREAK, PLANT_CROPS, FISH_CATCH, KILL_MOBS", false);
        // The console has no player, so even /quest list is refused.
        assertEquals("Players only.", s.run("quest list").getLast());
        // alice joins as an operator and bob does not. Menu access and completions differ between
        // them for that reason.
        s.run("join bob", "join alice op");
        assertTrue(s.run("as bob quest").contains("bob opened \"Active Quests\" (54 slots):"));
        assertTrue(s.run("as alice quest menu").contains("alice opened \"Quest Categories\" (54 slots):"));
        assertEquals(List.of("The full category menu is for operators. Use quest NPCs or ask for permission. /quest always shows your active quests.",
                "Open this category from a Citizens quest NPC. Only operators can open quest menus with /quest <category>.",
                "Unknown category.", "No active quests.",
                "Top standard (global) page 1/1", "No entries yet.",
                "Specify a category for fastest times: /quest top fastest <category> [page]",
                "Top fastest (miner) page 1/1", "No entries yet."),
                said(s, "bob", "as bob quest menu", "as bob quest miner", "as bob quest nosuch", "as bob quest list",
                        "as bob quest top standard", "as bob quest top fastest", "as bob quest top fastest miner 3"));
        // Traced: three tracks fill the limit of 3, so monster_slayer is refused. Tracking miner
        // again removes it, leaving farmer and fisher at 2/3. A bare "track" after clear prints
        // the usage hint.
        assertEquals(List.of("Now tracking miner (1/3).", "Now tracking farmer (2/3).", "Now tracking fisher (3/3).",
                "You can track up to 3 categories. Use /quest track clear first.", "Stopped tracking miner.",
                "Tracked categories (2/3): farmer, fisher", "Cleared all pinned categories for /quest.",
                "No tracked categories. Use /quest track <category>."),
                said(s, "bob", "as bob quest track miner", "as bob quest track farmer", "as bob quest track fisher",
                        "as bob quest track monster_slayer", "as bob quest track miner", "as bob quest track list",
                        "as bob quest track clear", "as bob quest track"));
        // With no argument, tabhud and progresschat toggle. tabhud goes off and then back on,
        // while "on" sets it explicitly. progresschat starts on, so its first toggle turns it off.
        assertEquals(List.of("Pinned quests show in the Tab player list (header/footer). Toggle in config: hud.tab-list.enabled. "
                        + "Per player: /quest tabhud (on/off), /quest progresschat. Use /quest for the inventory GUI.",
                "Tab quest HUD is off for you.", "Tab quest HUD is on.", "Tab quest HUD is on (shown under the Tab list when you have pins).",
                "Quest progress chat is off.", "Quest progress chat is on (boxed updates for pinned categories)."),
                said(s, "bob", "as bob quest hud", "as bob quest tabhud", "as bob quest tabhud", "as bob quest tabhud on",
                        "as bob quest progresschat", "as bob quest progresschat on"));
        // The empty-string argument asks for first-word completions. Only the operator alice also
        // gets the category names.
        assertEquals(List.of("Completions: [active, list, menu, track, top, tabhud, progresschat]",
                "Completions: [active, list, menu, track, top, tabhud, progresschat, miner, farmer, fisher, monster_slayer]",
                "Completions: [standard, timed, fastest]", "Completions: [global, miner, farmer, fisher, monster_slayer]",
                "Completions: [list, clear, miner, farmer, fisher, monster_slayer]", "Completions: [on, off]"),
                s.run("complete bob quest \"\"", "complete alice quest \"\"", "complete bob quest top \"\"",
                        "complete bob quest top timed \"\"", "complete bob quest track \"\"", "complete bob quest tabhud \"\"")
                        .stream().filter(l -> l.startsWith("Completions")).toList());
    }

    // ---- NPCs ----

    @Test
    void aQuestNpcOpensItsCategoryAMenuNpcTheMenuAndTheBindingWins() {
        // NPC 9 is both bound to fisher and listed as a menu NPC. The click assertions show that
        // the binding wins.
        QuestServer s = start("BLOCK_BREAK, FISH_CATCH", false, "npc-bindings: {}", "npc-bindings:\n  '7': miner\n  '9': fisher",
                "quest-menu-npcs: []", "quest-menu-npcs: [8, 9]");
        s.run("join alice", "npc create 7 Digger", "npc create 8 Guide", "npc create 9 Angler", "npc create 10 Villager");
        assertTrue(s.run("npc click alice 7").contains("alice opened \"Quest: Miner\" (27 slots):"));
        assertTrue(s.run("npc click alice 8").contains("alice opened \"Quest Categories\" (54 slots):"));
        assertTrue(s.run("npc click alice 9").contains("alice opened \"Quest: Fisher\" (27 slots):"));
        // NPC 10 is neither bound nor a menu NPC, so the plugin adds nothing to the Citizens log
        // line.
        assertEquals(List.of("> npc click alice 10", "[INFO] [Citizens] alice right-clicked NPC #10 Villager."), s.run("npc click alice 10"));
    }

    // ---- objectives, turn-in, expiry ----

    /** One server per set of types; each event pair is a near miss (not counted) and then a matching event. */
    private void walk(String types, List<String> edits, List<String> events, String... expected) {
        // Each call starts a new server, so the progress from one set of types never leaks into
        // the next.
        QuestServer s = start(types, false, edits.toArray(String[]::new));
        s.run("join alice");
        roll(s);
        s.run(events.toArray(String[]::new));
        assertQuests(s, expected);
    }

    @Test
    void eachObjectiveTypeCountsItsEventAndNotANearMiss() {
        // Traced: DIRT, CARROT, SALMON and SKELETON miss and their partners count. Travel leaves
        // out flying and gliding, giving 7 + 4 + 3 + 2 = 16 for walking, minecart, llama and boat.
        // One OAK_PLANKS craft counts 4.
        walk("BLOCK_BREAK, PLANT_CROPS, FISH_CATCH, KILL_MOBS, TRAVEL_DISTANCE, CRAFT_ITEMS", List.of(),
                List.of("break alice DIRT", "break alice STONE", "place alice CARROT", "place alice WHEAT_SEEDS",
                        "fish alice SALMON", "fish alice COD", "kill alice SKELETON", "kill alice ZOMBIE",
                        "walk alice 7 flying", "walk alice 7 gliding", "walk alice 7", "walk alice 4 minecart", "walk alice 3 ride=LLAMA",
                        "walk alice 2 boat", "craft alice STICK", "craft alice OAK_PLANKS"),
                "crafter", "Craft Oak Planks 4/8", "explorer", "Travel any distance 16/50", "farmer", "Plant Wheat 1/5",
                "fisher", "Catch Cod 1/3", "miner", "Break Stone 1/5", "monster_slayer", "Kill Zombie 1/3");
        // The biome count is 2 because DESERT counts only once, even across quit and rejoin, and
        // FOREST adds the second. The carrot break with age=3 is the near miss. The smelt count of
        // 2 comes from a single event.
        walk("SMELT_ITEMS, HARVEST_MATURE_CROPS, FISH_TREASURE, ITEM_USE, EXPLORE_BIOMES, ENCHANT_ITEM", List.of(),
                List.of("smelt alice GOLD_INGOT 2", "smelt alice IRON_INGOT 2", "break alice CARROTS age=3", "break alice CARROTS",
                        "fish alice SADDLE", "fish alice NAME_TAG", "use alice EGG", "use alice SNOWBALL",
                        "biome alice DESERT", "quit alice", "join alice", "biome alice DESERT", "biome alice FOREST", "biome alice DESERT",
                        "enchant alice BOOK", "enchant alice IRON_SWORD"),
                "crafter", "Enchant Iron Sword 1/1", "explorer", "Visit different biomes 2/3", "farmer", "Harvest Carrots 1/5",
                "fisher", "Fish Name Tag 1/1", "miner", "Smelt Iron Ingot 2/3", "monster_slayer", "Use Snowball 1/5");
        // This edit swaps the STONE_BRICKS material for SUGAR_CANE, so placing STONE misses and
        // placing SUGAR_CANE counts.
        walk("BLOCK_PLACE, BREED_ANIMALS, TRADE_VILLAGER, BREW_POTIONS", List.of("materials: [STONE_BRICKS]", "materials: [SUGAR_CANE]"),
                List.of("place alice STONE", "place alice SUGAR_CANE", "breed alice PIG", "breed alice COW",
                        "trade alice BREAD", "trade alice EMERALD", "brew alice SPLASH_POTION", "brew alice POTION"),
                "crafter", "Brew Potion 1/3", "explorer", "Trade Emerald 1/2", "farmer", "Breed Cow 1/2",
                "miner", "Place Sugar Cane 1/5");
        // Lowers unlock-level 2 to 1 and turns a BLOCK_BREAK STONE objective into BLOCK_PLACE, so
        // tiers that normally need level 2 roll for a fresh player.
        List<String> level2Tiers = List.of("unlock-level: 2", "unlock-level: 1",
                "type: BLOCK_BREAK\n          materials: [STONE]", "type: BLOCK_PLACE\n          materials: [STONE]");
        // Breaking GLASS counts only with silk touch, shearing a MOOSHROOM misses, and the
        // netherite boots miss.
        walk("BLOCK_BREAK, SHEAR_ANIMALS, SMITHING_UPGRADE", level2Tiers,
                List.of("break alice GLASS", "break alice GLASS silk", "shear alice MOOSHROOM", "shear alice SHEEP",
                        "smith alice NETHERITE_BOOTS", "smith alice NETHERITE_SWORD"),
                "crafter", "Apply trim to Netherite Sword 1/1", "farmer", "Shear Sheep 1/2", "miner", "Break Glass 1/3");
        walk("TAME_ANIMALS", level2Tiers, List.of("tame alice CAT", "tame alice WOLF"), "farmer", "Tame Wolf 1/1");
    }

    @Test
    void antiExploitSwitchesDecideWhichGameModesAndFishStatesCount() {
        String types = "BLOCK_BREAK, CRAFT_ITEMS, FISH_CATCH, ITEM_USE";
        // Creative covers the first break and the craft, and adventure covers the second break.
        // The fish event is in the bite state, and the snowball is used twice back to back.
        List<String> events = List.of("gamemode alice creative", "break alice STONE", "craft alice OAK_PLANKS",
                "gamemode alice adventure", "break alice STONE", "fish alice COD bite", "use alice SNOWBALL", "use alice SNOWBALL");
        // Defaults with a 60-second SNOWBALL cooldown: the creative craft counts 4, the bite-state
        // fish is not counted, only one of the two breaks counts, and the cooldown blocks the
        // second snowball.
        walk(types, List.of("cooldowns-ms: {}", "cooldowns-ms: {SNOWBALL: 60000}"), events,
                "crafter", "Craft Oak Planks 4/8", "fisher", "Catch Cod 0/3", "miner", "Break Stone 1/5", "monster_slayer", "Use Snowball 1/5");
        // Turning off creative crafting and the caught-fish requirement gives craft 0/8 and fish
        // 1/3. With no cooldown, both snowballs count.
        walk(types, List.of("allow-craft-objectives-in-creative: true", "allow-craft-objectives-in-creative: false",
                        "fish-require-caught-fish-state: true", "fish-require-caught-fish-state: false"), events,
                "crafter", "Craft Oak Planks 0/8", "fisher", "Catch Cod 1/3", "miner", "Break Stone 1/5", "monster_slayer", "Use Snowball 2/5");
        // Turning off survival-only makes both breaks count, 2/5. Crafting in creative is allowed
        // again and the bite-state fish is still rejected.
        walk(types, List.of("track-objectives-survival-only: true", "track-objectives-survival-only: false",
                        "allow-craft-objectives-in-creative: true", "allow-craft-objectives-in-creative: false"), events,
                "crafter", "Craft Oak Planks 4/8", "fisher", "Catch Cod 0/3", "miner", "Break Stone 2/5", "monster_slayer", "Use Snowball 2/5");
    }

    @Test
    void progressChatBoxesOnlyPinnedCategoriesWhileSwitchedOn() {
        QuestServer s = start("BLOCK_BREAK, KILL_MOBS", false);
        s.run("join alice");
        roll(s);
        s.run("as alice quest track miner");
        // monster_slayer is not pinned, so the kill prints nothing to alice.
        assertEquals(List.of(), said(s, "alice", "kill alice ZOMBIE"));
        // While progress chat is off the break still counts, which is why the next box shows 2/5
        // and not 1/5.
        assertEquals(List.of("Quest progress chat is off."), said(s, "alice", "as alice quest progresschat off", "break alice STONE"));
        String edge = "─".repeat(24);
        assertEquals(List.of("Quest progress chat is on.", "┌" + edge, "│ Miner · Standard", "│ Break Stone 2/5", "└" + edge),
                said(s, "alice", "as alice quest progresschat", "break alice STONE"));
        // Each break prints its own box, so only the last five lines hold the box for 5/5 with its
        // ready line.
        List<String> ready = said(s, "alice", "break alice STONE", "break alice STONE", "break alice STONE");
        assertEquals(List.of("┌" + edge, "│ Miner · Standard", "│ Break Stone 5/5", "│ Ready — turn in at a quest NPC", "└" + edge),
                ready.subList(ready.size() - 5, ready.size()));
    }

    @Test
    void turnInGrantsXpLevelItemsMoneyHistoryAndALeaderboardPlace() {
        // Economy is switched on, the command rewards are emptied, and the IRON_INGOT x4 item
        // reward becomes an enchanted book.
        QuestServer s = start("BLOCK_BREAK", false, ECONOMY_ON[0], ECONOMY_ON[1],
                "\n        command-rewards:\n          - \"give %player% emerald 1\"", "\n        command-rewards: []",
                "material: IRON_INGOT\n            amount: 4", "material: ENCHANTED_BOOK\n            amount: 1\n"
                        + "            enchantments:\n              minecraft:unbreaking: 2");
        s.run("join alice", "questadmin open alice miner");
        // Slot 11 is the standard quest item. Clicking it before 5/5 is refused.
        assertEquals(List.of("The objective is not finished yet."), said(s, "alice", "click alice 11"));
        s.run("break alice STONE", "break alice STONE", "break alice STONE", "break alice STONE", "break alice STONE");
        // The turn-in grants 100 xp, which levels miner to 2, deposits 13.00 and rolls a tier 2
        // quest into the same slot.
        List<String> out = s.run("click alice 11");
        assertTrue(out.containsAll(List.of("-> alice: Quest complete: Miner (standard) +100 xp", "-> alice: Level up! Miner is now level 2",
                "[INFO] [Vault] Deposited 13.00 to alice, balance 13.00.",
                "  [0] PAPER x1 \"✓ Break 5× Stone\" | Tier 1 · Standard quest | Rewards: Reward chest",
                "  [11] MAP x1 \"Standard Quest\" | Tier: 2 | Objective: Break 3x Glass with Silk Touch | Progress: 0/3 | Click to attempt completion",
                "  [15] EXPERIENCE_BOTTLE x1 \"Category Progress\" | Level: 2 | XP: 0 / 150 | Completed: 1")), String.join("\n", out));
        // Echoed command lines begin with ">" and are filtered out. The book landed in slot 0.
        assertEquals(List.of("Inventory of alice:", "  [0] ENCHANTED_BOOK x1 {stored: unbreaking 2}", "Balance of alice: 13.00"),
                s.run("items alice", "balance alice").stream().filter(l -> !l.startsWith(">")).toList());
        assertEquals(List.of("Top standard (global) page 1/1", "#1 alice — 1"), said(s, "alice", "as alice quest top standard"));
    }

    @Test
    void itemTurnInTakesTheItemsAndRunsTheCommandReward() {
        // Emptying the EMERALD list leaves a request for three bread. Traced: slots 0 and 7 hold
        // two bread and fall short. After slot 9 adds two, the turn-in takes both single bread and
        // one from slot 9, leaving BREAD x1 there.
        QuestServer s = start("ITEM_TURN_IN", false, "      ITEM_TURN_IN:\n        pick-count: 1\n        items:\n          - material: EMERALD\n            amount: 3",
                "      ITEM_TURN_IN:\n        pick-count: 1\n        items: []");
        s.run("join alice", "questadmin open alice crafter");
        Inventory inventory = s.player("alice").getInventory();
        inventory.setItem(0, new ItemStack(Material.BREAD, 1));
        inventory.setItem(4, new ItemStack(Material.APPLE, 5));
        inventory.setItem(7, new ItemStack(Material.BREAD, 1));
        assertEquals(List.of("You do not carry the items this quest asks for."), said(s, "alice", "click alice 11"));
        inventory.setItem(9, new ItemStack(Material.BREAD, 2));
        List<String> out = s.run("click alice 11");
        // The command reward gives a CAKE, which fills the now empty slot 0.
        assertTrue(out.containsAll(List.of("-> alice: Quest complete: Crafter (standard) +50 xp", "Gave 1 CAKE to alice.")), String.join("\n", out));
        assertEquals(List.of("Inventory of alice:", "  [0] CAKE x1", "  [4] APPLE x5", "  [9] BREAD x1"), s.run("items alice").subList(1, 5));
    }

    @Test
    void anExpiredTimedQuestCannotBeTurnedInAndLapsesOnProgress() throws SQLException {
        // Timed quests stay on, so miner holds a standard quest in slot 11 and a timed quest in
        // slot 13, and one break counts for both.
        QuestServer s = start("BLOCK_BREAK", true);
        s.run("join alice", "questadmin open alice miner", "break alice STONE");
        expireTimedQuests(s);
        // Index 2 relies on the echoed command and one line coming before the message. The view
        // then shows a new timed quest at 0/5.
        List<String> out = s.run("click alice 13");
        assertEquals("-> alice: Your timed quest expired before you turned it in.", out.get(2));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  [13] CLOCK x1 \"Timed Quest\" | Tier: 1 | Objective: Break 5x Stone | Progress: 0/5 |")));
        // The replacement timed quest is expired as well, so the next break reports the lapse and
        // not a turn-in refusal.
        expireTimedQuests(s);
        assertEquals(List.of("Your timed quest in Miner expired (no rewards)."), said(s, "alice", "break alice STONE"));
        // Only the standard quest is left, at 2/5 from the two breaks.
        assertQuests(s, "miner", "Break Stone 2/5");
    }

    // ---- tab HUD ----

    @Test
    void tabHudShowsPinnedQuestsAndFollowsTabhud() throws Exception {
        QuestServer s = start("BLOCK_BREAK", false);
        s.run("join alice", "questadmin open alice miner", "break alice STONE");
        // The footer lines expected whenever miner is pinned and the HUD is on.
        List<String> shown = List.of("Tab list of alice:", "  footer: Pinned quests", "  footer: Miner", "  footer: [S] Break Stone 1/5");
        // Before anything is pinned, the tab list stays empty even after a refresh.
        assertEquals(List.of("Tab list of alice: empty"), s.run("tick 60", "tablist alice").subList(2, 3));
        // The subList offsets skip the echoed commands and the tracking message to reach the
        // tablist lines.
        assertEquals(shown, s.run("as alice quest track miner", "tick 60", "tablist alice").subList(4, 8));
        assertEquals("Tab list of alice: empty", s.run("as alice quest tabhud", "tick 60", "tablist alice").getLast());
        // Turning tabhud on refreshes the list right away, with no tick needed.
        assertEquals(shown, s.run("as alice quest tabhud on", "tablist alice").subList(3, 7));
        s.run("break alice STONE", "quit alice");
        // The pin and the progress survive quit and rejoin, and the second break shows as 2/5.
        assertEquals("  footer: [S] Break Stone 2/5", s.run("join alice", "tablist alice").getLast());
        Path file = s.dataFolder().resolve("config_1.0.0.yml");
        Files.writeString(file, Files.readString(file).replace("tab-list:\n    enabled: true", "tab-list:\n    enabled: false"));
        s.run("questadmin reload");
        // Once hud.tab-list.enabled is false, the per-player switch is refused and no HUD is
        // drawn.
        assertEquals(List.of("Tab list HUD is off (hud.tab-list.enabled)."), said(s, "alice", "as alice quest tabhud on"));
        assertEquals("Tab list of alice: empty", s.run("tick 60", "tablist alice").getLast());
    }

    @Test
    void aLockedCategoryLeavesTheMenuOpenAndBackGivesTheMenuOnlyByItsRule() {
        // The fisher tier's unlock-level is raised from 1 to 5, so only miner stays open to a new
        // player.
        QuestServer s = start("BLOCK_BREAK, FISH_CATCH", false, "npc-bindings: {}", "npc-bindings:\n  '7': miner",
                "quest-menu-npcs: []", "quest-menu-npcs: [8]", "unlock-level: 1\n        weight: 1\n        xp-reward: 50\n        objective:\n          type: FISH_CATCH",
                "unlock-level: 5\n        weight: 1\n        xp-reward: 50\n        objective:\n          type: FISH_CATCH");
        s.run("join hal op", "as hal quest menu");
        // Both clicks give the locked message, and the menu stays open because nothing opened in
        // its place.
        assertEquals(List.of("No unlocked quest tier found for this category yet."), said(s, "hal", "click hal 10", "click hal 26"));
        assertTrue(s.run("click hal 11").contains("hal opened \"Quest: Miner\" (27 slots):"));
        s.run("join bob", "npc create 7 Digger", "npc create 8 Guide", "npc click bob 7");
        // When opened from the bound NPC, back (slot 18) closes the view.
        assertEquals("bob closed \"Quest: Miner\".", s.run("click bob 18").getLast());
        s.run("npc click bob 8", "click bob 11");
        // When miner was reached through the menu NPC, back reopens the category menu.
        assertTrue(s.run("click bob 18").contains("bob opened \"Quest Categories\" (54 slots):"));
    }

    // ---- placeholders ----

    @Test
    void placeholdersReturnThePlayersQuestsPinsBoardAndTotals() {
        // Timed quests last at most 300 seconds here, so the remaining time shown is 04:xx or
        // 05:xx.
        QuestServer s = start("BLOCK_BREAK", true, "max-duration-seconds: 900", "max-duration-seconds: 300");
        s.run("join alice", "as alice quest track miner", "questadmin open alice miner");
        // Turning in the standard quest in slot 11 leaves the timed quest at 5/5 and rolls the
        // tier 2 standard quest.
        s.run("break alice STONE", "break alice STONE", "break alice STONE", "break alice STONE", "break alice STONE", "click alice 11");
        List<String> out = s.run("papi alice %questcitizens_standard_1%", "papi alice %questcitizens_timed_category_miner%",
                "papi alice %questcitizens_tracked_1_name%", "papi alice %questcitizens_lb_standard_global_top10%",
                "papi alice %questcitizens_total_combined%", "papi alice %questcitizens_lb_timed_category_monster_slayer_top10%")
                .stream().filter(l -> !l.startsWith(">")).toList();
        assertEquals("[PAPI] alice: Miner — [S] Break Glass 0/3", out.get(0));
        // The regex allows either minute digit because the clock can cross the 5:00 mark between
        // the roll and this call.
        assertTrue(out.get(1).matches("\\[PAPI] alice: Miner — \\[T 0[45]:\\d\\d] Break Stone 5/5"), out.get(1));
        assertEquals(List.of("[PAPI] alice: Miner", "[PAPI] alice: Top 10 — Standard (Global)\n#1 alice — 1", "[PAPI] alice: 1"),
                out.subList(2, 5));
        // A board with no completions still prints its header and a placeholder line.
        assertEquals("[PAPI] alice: Top 10 — Timed (monster_slayer)\n(no entries yet)", out.get(5));
    }

    // ---- GUI click routing ----

    @Test
    void clicksInTheQuestViewsAreCancelledAndRouted() {
        QuestServer s = start("BLOCK_BREAK", false);
        s.run("join alice op", "as alice quest menu");
        // Traced: 10 opens Miner, 26 pins it, 8 opens its leaderboard, 49 switches the sort, 53
        // goes back, 20 skips the standard quest and 18 returns to the menu. In Active Quests, 49
        // reopens the view, 45 opens the menu and 53 closes it.
        List<String> out = s.run("click alice 10", "click alice 26", "click alice 8", "click alice 49", "click alice 53", "click alice 20",
                "click alice 18", "as alice quest", "click alice 49", "click alice 45", "as alice quest", "click alice 53");
        List<String> opened = out.stream().filter(l -> l.startsWith("alice opened") || l.startsWith("alice closed") || l.startsWith("-> ")
                || l.startsWith("  [26]") || l.startsWith("  [49] COMPASS")).toList();
        assertEquals(List.of("alice opened \"Quest: Miner\" (27 slots):", "  [26] COMPASS x1 \"Pinned: OFF\" | Click to pin this category for /quest | "
                        + "Up to 3 pinned categories (shown first in the list) | Currently: none",
                "-> alice: Now tracking miner (1/3).", "alice opened \"Quest: Miner\" (27 slots):",
                "  [26] LODESTONE x1 \"Pinned: ON\" | Click to unpin this category for /quest | Up to 3 pinned categories (shown first in the list) | Currently: miner",
                "alice opened \"Quest Leaderboard: Miner\" (54 slots):", "  [49] COMPASS x1 \"Mode: Standard completions\" | Click to change sort",
                "alice opened \"Quest Leaderboard: Miner\" (54 slots):", "  [49] COMPASS x1 \"Mode: Timed completions\" | Click to change sort",
                "alice opened \"Quest: Miner\" (27 slots):", "  [26] LODESTONE x1 \"Pinned: ON\" | Click to unpin this category for /quest | "
                        + "Up to 3 pinned categories (shown first in the list) | Currently: miner",
                "-> alice: Skipped your standard quest (no rewards).", "alice opened \"Quest: Miner\" (27 slots):",
                "  [26] LODESTONE x1 \"Pinned: ON\" | Click to unpin this category for /quest | Up to 3 pinned categories (shown first in the list) | Currently: miner",
                "alice opened \"Quest Categories\" (54 slots):", "alice opened \"Active Quests\" (54 slots):",
                "alice opened \"Active Quests\" (54 slots):", "alice opened \"Quest Categories\" (54 slots):",
                "alice opened \"Active Quests\" (54 slots):", "alice closed \"Active Quests\"."), opened);
        // No item ever moves, because every click in these views is cancelled.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("Moved")));
        // A shift-click on slot 81 with DIRT carried is cancelled too.
        assertFalse(s.run("give alice DIRT", "as alice quest menu", "click alice 81 shift").stream().anyMatch(l -> l.startsWith("Moved")));
    }
}
