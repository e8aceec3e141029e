/*
 * Stores the quest plugin's state in one SQLite file in the plugin's data folder, all through a
 * single shared JDBC connection. The state covers per-category progress, active quests keyed by
 * player, category and quest kind, completion history, leaderboard counters, last completed tiers
 * and per-player HUD and chat settings. open must run before any other method, because every query
 * uses the connection field it sets. It creates missing tables, applies column migrations and
 * builds indexes, and if the first attempt fails it moves the file aside and tries once more. Most
 * writes are single-statement upserts built on SQLite ON CONFLICT, so callers can save without
 * first checking whether a row exists, and reads turn stored enum names back into model values
 * with fallbacks for unknown names.
 */
package com.sydedex.minecraft.questcitizens.data;

import com.sydedex.minecraft.questcitizens.model.LeaderboardRow;
import com.sydedex.minecraft.questcitizens.model.LeaderboardSort;
import com.sydedex.minecraft.questcitizens.model.QuestModels;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps no pool and no lock: every method runs on the one Connection held in the field below,
 * which openAndInit assigns and close closes.
 */
public class DatabaseManager {
    /**
     * Supplies the data folder that holds the database file and the logger used for recovery
     * warnings.
     */
    private final JavaPlugin plugin;
    /**
     * Null until openAndInit runs, so every query method except getJournalMode needs open to have
     * been called first. getJournalMode catches the resulting exception and returns "unknown".
     */
    private Connection connection;
    /**
     * Remembered so that getDatabaseFileBytes and the copy fallback in backupDatabase can reach
     * the file path without recomputing it.
     */
    private File dbFile;

    public DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens in two stages: a normal attempt, then a single recovery attempt. Only an SQLException
     * from the second openAndInit reaches the caller; a failure in the first is logged as a
     * warning and triggers the file rename.
     */
    public void open() throws SQLException {
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there, which would otherwise look like a failure.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new SQLException("Could not create plugin data folder: " + plugin.getDataFolder().getAbsolutePath());
        }

        // The local shadows the field and is copied into it before the first attempt, so the path
        // stays known even if both opens fail.
        File dbFile = new File(plugin.getDataFolder(), "questcitizens.db");
        this.dbFile = dbFile;
        try {
            openAndInit(dbFile);
            return;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Initial database open failed, attempting database recovery.", e);
        }

        // Reached only when the first open or table setup threw: the broken file is moved aside so
        // the retry can start from an empty database.
        recoverDatabaseFile(dbFile);
        // Not wrapped in a try: if the rename failed this reopens the same file, and any second
        // error propagates out of open.
        openAndInit(dbFile);
    }

    /**
     * Connects, tries to switch to write-ahead logging, then creates and migrates the schema on
     * the new connection.
     */
    private void openAndInit(File dbFile) throws SQLException {
        // The SQLite driver creates the file when it does not exist, so a first run needs no
        // separate create step.
        String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        connection = DriverManager.getConnection(url);
        // A failure here is swallowed on purpose, so a file that refuses WAL still opens in its
        // current journal mode rather than going through recovery.
        try (Statement st = connection.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL;");
        } catch (SQLException ignored) {
            // WAL is optional; keep the default journal mode if it cannot be set.
        }
        // Any SQLException from schema creation or migration propagates, which is what sends open
        // into its recovery path on the first attempt.
        createTables();
    }

    /**
     * Closes the failed connection and renames the database file to a timestamped backup. If the
     * rename fails it only logs, leaving the original file for the retry to reuse.
     */
    private void recoverDatabaseFile(File dbFile) {
        // Releases the connection from the failed attempt so it does not still hold the file while
        // the file is renamed.
        close();
        if (dbFile.exists()) {
            // The millisecond timestamp in the name keeps repeated recoveries from overwriting one
            // another's backup files.
            File backup = new File(dbFile.getParentFile(), "questcitizens-corrupt-" + System.currentTimeMillis() + ".db");
            // File.renameTo reports failure by returning false rather than by throwing, so both
            // outcomes are handled here and neither stops open.
            if (!dbFile.renameTo(backup)) {
                plugin.getLogger().warning("Could not rename broken database file; attempting to reuse existing file.");
            } else {
                plugin.getLogger().warning("Backed up previous database to: " + backup.getName());
            }
        }
    }

    /**
     * Runs on every open; CREATE TABLE IF NOT EXISTS makes the statements no-ops on an existing
     * file. Schema changes to older files happen afterwards in the migrate methods.
     */
    private void createTables() throws SQLException {
        try (Statement st = connection.createStatement()) {
            // One row per player and category; the column defaults of xp 0, level 1 and completed
            // 0 match the fallback that getProgress returns when no row exists.
            st.execute("""
                CREATE TABLE IF NOT EXISTS player_progress (
                  player_uuid TEXT NOT NULL,
                  category_id TEXT NOT NULL,
                  xp INTEGER NOT NULL DEFAULT 0,
                  level INTEGER NOT NULL DEFAULT 1,
                  completed INTEGER NOT NULL DEFAULT 0,
                  PRIMARY KEY (player_uuid, category_id)
                )
                """);
            // The three-column key allows at most one active quest per quest kind per category per
            // player, and saveActiveQuest's ON CONFLICT relies on exactly this key.
            st.execute("""
                CREATE TABLE IF NOT EXISTS active_quests_v2 (
                  player_uuid TEXT NOT NULL,
                  category_id TEXT NOT NULL,
                  quest_kind TEXT NOT NULL,
                  tier INTEGER NOT NULL,
                  objective_type TEXT NOT NULL DEFAULT 'ITEM_TURN_IN',
                  material TEXT NOT NULL,
                  amount INTEGER NOT NULL,
                  progress INTEGER NOT NULL DEFAULT 0,
                  npc_id INTEGER NOT NULL,
                  expires_at INTEGER NOT NULL DEFAULT 0,
                  created_at INTEGER NOT NULL,
                  PRIMARY KEY (player_uuid, category_id, quest_kind)
                )
                """);
            // Has no primary key, so each completion appends a new row. quest_kind and duration_ms
            // are not declared here; migrateQuestHistoryColumns adds them, so new and old files
            // gain them the same way.
            st.execute("""
                CREATE TABLE IF NOT EXISTS quest_history (
                  player_uuid TEXT NOT NULL,
                  category_id TEXT NOT NULL,
                  tier INTEGER NOT NULL,
                  objective_type TEXT NOT NULL,
                  material TEXT NOT NULL,
                  amount INTEGER NOT NULL,
                  reward_group_id TEXT NOT NULL,
                  completed_at INTEGER NOT NULL
                )
                """);
            // One row per player. tracked_category holds up to three category ids joined by
            // commas, or NULL when none are tracked.
            st.execute("""
                CREATE TABLE IF NOT EXISTS player_settings (
                  player_uuid TEXT NOT NULL PRIMARY KEY,
                  hud_enabled INTEGER NOT NULL DEFAULT 0,
                  tracked_category TEXT,
                  hud_slot TEXT NOT NULL DEFAULT 'SIDEBAR',
                  hud_style TEXT NOT NULL DEFAULT 'compact',
                  tab_hud_enabled INTEGER NOT NULL DEFAULT 1,
                  quest_progress_chat_enabled INTEGER NOT NULL DEFAULT 1
                )
                """);
            // best_timed_duration_ms stays NULL until a timed completion with a positive duration
            // is recorded; the upsert in recordLeaderboardCompletion keeps the smallest value
            // seen.
            st.execute("""
                CREATE TABLE IF NOT EXISTS leaderboard_stats (
                  player_uuid TEXT NOT NULL,
                  category_id TEXT NOT NULL,
                  random_completed INTEGER NOT NULL DEFAULT 0,
                  timed_completed INTEGER NOT NULL DEFAULT 0,
                  best_timed_duration_ms INTEGER,
                  PRIMARY KEY (player_uuid, category_id)
                )
                """);
            // Keyed like active quests, so each player, category and quest kind remembers a single
            // tier together with the time it was last written.
            st.execute("""
                CREATE TABLE IF NOT EXISTS last_completed_tier (
                  player_uuid TEXT NOT NULL,
                  category_id TEXT NOT NULL,
                  quest_kind TEXT NOT NULL,
                  tier INTEGER NOT NULL,
                  updated_at INTEGER NOT NULL,
                  PRIMARY KEY (player_uuid, category_id, quest_kind)
                )
                """);
        }

        // The migrations must follow table creation because they copy into or alter these tables.
        // Indexes are built last, once all tables and columns are in place.
        migrateLegacyActiveQuests();
        migratePlayerSettings();
        migrateQuestHistoryColumns();
        ensureIndexes();
    }

    /**
     * Every index uses IF NOT EXISTS, so this is repeatable on each open. The indexes match the
     * filters the queries below use: player lookups, active quests by player and expiry, history
     * ordered newest first, and leaderboard scans by category.
     */
    private void ensureIndexes() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("CREATE INDEX IF NOT EXISTS idx_active_quests_player ON active_quests_v2(player_uuid)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_active_quests_player_expires ON active_quests_v2(player_uuid, expires_at)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_quest_history_player_cat_completed ON quest_history(player_uuid, category_id, completed_at DESC)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_quest_history_player_completed ON quest_history(player_uuid, completed_at DESC)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_leaderboard_category ON leaderboard_stats(category_id)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_leaderboard_player ON leaderboard_stats(player_uuid)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_player_progress_player ON player_progress(player_uuid)");
            st.execute("CREATE INDEX IF NOT EXISTS idx_last_completed_tier_player ON last_completed_tier(player_uuid)");
        }
    }

    /**
     * Returns null when any argument is null or no row exists. The category is lowercased exactly
     * as setLastCompletedTier stores it, so "Mining" and "mining" refer to the same row.
     */
    public Integer getLastCompletedTier(UUID playerId, String categoryId, QuestModels.QuestKind kind) throws SQLException {
        if (playerId == null || categoryId == null || kind == null) {
            return null;
        }
        String sql = """
            SELECT tier FROM last_completed_tier WHERE player_uuid = ? AND category_id = ? AND quest_kind = ?
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId.toLowerCase());
            ps.setString(3, kind.name());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // The tier column is NOT NULL, so getInt never has to stand in for a SQL NULL
                    // here.
                    return rs.getInt("tier");
                }
            }
        }
        return null;
    }

    /**
     * Upserts the tier for one player, category and kind, and silently does nothing when any
     * identifying argument is null.
     */
    public void setLastCompletedTier(UUID playerId, String categoryId, QuestModels.QuestKind kind, int tier) throws SQLException {
        if (playerId == null || categoryId == null || kind == null) {
            return;
        }
        String sql = """
            INSERT INTO last_completed_tier(player_uuid, category_id, quest_kind, tier, updated_at)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(player_uuid, category_id, quest_kind)
            DO UPDATE SET tier=excluded.tier, updated_at=excluded.updated_at
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId.toLowerCase());
            ps.setString(3, kind.name());
            // Stored tiers are never below 1: a tier of 0 or -3 is written as 1, while 4 stays 4.
            ps.setInt(4, Math.max(1, tier));
            // updated_at is refreshed both when the row is inserted and when an existing row's
            // tier is replaced.
            ps.setLong(5, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    /** SQLite journal mode, e.g. wal, delete, truncate. */
    public String getJournalMode() {
        // Asks SQLite for the mode in effect, so it reports the result of the WAL attempt in
        // openAndInit rather than what was requested.
        try (Statement st = connection.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA journal_mode;")) {
            return rs.next() ? rs.getString(1) : "unknown";
        } catch (Exception e) {
            // Any failure, including a connection that was never opened, produces the text
            // "unknown" instead of an exception.
            return "unknown";
        }
    }

    /** Main DB file size in bytes, or -1 when unavailable. */
    public long getDatabaseFileBytes() {
        // Reads only the main database file. With WAL enabled, recent writes can sit in a separate
        // -wal file that this size does not include.
        try {
            if (dbFile == null || !dbFile.exists()) {
                return -1L;
            }
            return dbFile.length();
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * COUNT(*) always returns exactly one row, so the 0 fallback is only a guard. The same shape
     * is used for the other two table counts below.
     */
    public int countActiveQuestsAll() throws SQLException {
        String sql = "SELECT COUNT(*) AS c FROM active_quests_v2\n";
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt("c") : 0;
        }
    }

    /**
     * Counts every completion row for all players, since history rows are never merged or
     * deduplicated.
     */
    public int countQuestHistoryAll() throws SQLException {
        String sql = "SELECT COUNT(*) AS c FROM quest_history\n";
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt("c") : 0;
        }
    }

    /**
     * Counts one row per player, category and quest kind that has ever been given a last completed
     * tier.
     */
    public int countLastCompletedTierRows() throws SQLException {
        String sql = "SELECT COUNT(*) AS c FROM last_completed_tier\n";
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt("c") : 0;
        }
    }

    /**
     * Creates a consistent backup snapshot using SQLite {@code VACUUM INTO}.
     * Falls back to copying the current DB file if VACUUM INTO fails.
     */
    public File backupDatabase(File backupFile) throws SQLException {
        // Returns the same File it was given once either the VACUUM INTO snapshot or the plain
        // file copy succeeds. Otherwise it throws the VACUUM error.
        if (backupFile == null) {
            throw new SQLException("backupFile is null");
        }
        File parent = backupFile.getParentFile();
        // getParentFile is null for a bare file name, in which case no folder is created and the
        // path resolves against the working directory.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new SQLException("Could not create backup folder: " + parent.getAbsolutePath());
        }

        try (Statement st = connection.createStatement()) {
            // The target goes into the SQL as a string literal rather than a bound parameter, so
            // single quotes are doubled: /srv/o'k/b.db becomes '/srv/o''k/b.db'.
            String path = backupFile.getAbsolutePath().replace("'", "''");
            // VACUUM INTO writes a complete, compacted copy of the live database through the open
            // connection. If SQLite rejects it, for example because the target file already holds
            // data, control moves to the fallback.
            st.execute("VACUUM INTO '" + path + "';");
            return backupFile;
        } catch (SQLException vacuumIntoFailed) {
            try {
                if (dbFile != null && dbFile.exists()) {
                    // REPLACE_EXISTING lets the raw copy overwrite a target that would make VACUUM
                    // INTO fail.
                    Files.copy(dbFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return backupFile;
                }
            } catch (Exception ignored) {
                // Fall through to the original SQL failure below.
            }
            // The copy's own exception is discarded, so the caller always sees why VACUUM INTO
            // failed, even when the copy was then attempted and also failed.
            throw vacuumIntoFailed;
        }
    }

    /**
     * Rebuilds the whole database file to reclaim free pages; SQLite refuses to run it inside an
     * open transaction.
     */
    public void vacuum() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("VACUUM;");
        }
    }

    /**
     * Moves rows from the older single-kind table into active_quests_v2, then drops the old table
     * so this step is skipped on every later open.
     */
    private void migrateLegacyActiveQuests() throws SQLException {
        if (!tableExists("active_quests")) {
            return;
        }
        try (Statement st = connection.createStatement()) {
            // Every legacy row becomes a STANDARD quest with no expiry (expires_at 0). A missing
            // objective_type becomes ITEM_TURN_IN and missing progress becomes 0. INSERT OR IGNORE
            // keeps any row that already exists in v2 under the same key.
            st.execute("""
                INSERT OR IGNORE INTO active_quests_v2(player_uuid, category_id, quest_kind, tier, objective_type, material, amount, progress, npc_id, expires_at, created_at)
                SELECT player_uuid, category_id, 'STANDARD', tier,
                       COALESCE(objective_type, 'ITEM_TURN_IN'),
                       material, amount, COALESCE(progress, 0), npc_id, 0, created_at
                FROM active_quests
                """);
            st.execute("DROP TABLE active_quests");
        }
    }

    /**
     * Each step checks the column first, so running this on an already current file changes
     * nothing. The ADD COLUMN steps for NOT NULL columns supply a DEFAULT, which SQLite requires
     * when adding such a column to a table that already has rows.
     */
    private void migratePlayerSettings() throws SQLException {
        // tracked_category is added without a default, so existing players start with NULL, which
        // parseTrackedCategories reads as an empty list.
        if (!columnExists("player_settings", "tracked_category")) {
            try (Statement st = connection.createStatement()) {
                st.execute("ALTER TABLE player_settings ADD COLUMN tracked_category TEXT");
            }
        }
        if (!columnExists("player_settings", "hud_slot")) {
            try (Statement st = connection.createStatement()) {
                st.execute("ALTER TABLE player_settings ADD COLUMN hud_slot TEXT NOT NULL DEFAULT 'SIDEBAR'");
            }
        }
        if (!columnExists("player_settings", "hud_style")) {
            try (Statement st = connection.createStatement()) {
                st.execute("ALTER TABLE player_settings ADD COLUMN hud_style TEXT NOT NULL DEFAULT 'compact'");
            }
        }
        // Removes a column that only older files carry; new files never create it.
        if (columnExists("player_settings", "tab_footer_layout")) {
            try (Statement st = connection.createStatement()) {
                st.execute("ALTER TABLE player_settings DROP COLUMN tab_footer_layout");
            }
        }
        // Existing rows get 1, so the tab HUD and the progress chat added next both start enabled
        // for players who already have settings.
        if (!columnExists("player_settings", "tab_hud_enabled")) {
            try (Statement st = connection.createStatement()) {
                st.execute("ALTER TABLE player_settings ADD COLUMN tab_hud_enabled INTEGER NOT NULL DEFAULT 1");
            }
        }
        if (!columnExists("player_settings", "quest_progress_chat_enabled")) {
            try (Statement st = connection.createStatement()) {
                st.execute("ALTER TABLE player_settings ADD COLUMN quest_progress_chat_enabled INTEGER NOT NULL DEFAULT 1");
            }
        }
    }

    /**
     * Older history rows receive quest_kind STANDARD and duration_ms 0 through the column
     * defaults.
     */
    private void migrateQuestHistoryColumns() throws SQLException {
        if (!columnExists("quest_history", "quest_kind")) {
            try (Statement st = connection.createStatement()) {
                st.execute("ALTER TABLE quest_history ADD COLUMN quest_kind TEXT NOT NULL DEFAULT 'STANDARD'");
            }
        }
        if (!columnExists("quest_history", "duration_ms")) {
            try (Statement st = connection.createStatement()) {
                st.execute("ALTER TABLE quest_history ADD COLUMN duration_ms INTEGER NOT NULL DEFAULT 0");
            }
        }
    }

    /**
     * Looks the name up in sqlite_master with a bound parameter and returns true when at least one
     * row matches.
     */
    private boolean tableExists(String table) throws SQLException {
        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private boolean columnExists(String table, String column) throws SQLException {
        String sql = "PRAGMA table_info(" + table + ")";
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // The match ignores case, so a column stored as "HUD_SLOT" still counts as present
                // and is not added a second time.
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The category id is used as given, not lowercased. A missing row yields xp 0, level 1 and
     * completed 0 without writing anything, so the row only appears once saveProgress runs.
     */
    public QuestModels.Progress getProgress(UUID playerId, String categoryId) throws SQLException {
        String sql = """
            SELECT xp, level, completed FROM player_progress WHERE player_uuid = ? AND category_id = ?
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return new QuestModels.Progress(playerId, categoryId, rs.getInt("xp"), rs.getInt("level"),
                            rs.getInt("completed"));
                }
            }
        }
        return new QuestModels.Progress(playerId, categoryId, 0, 1, 0);
    }

    /**
     * Inserts or overwrites all three counters at once, so the caller's Progress must already hold
     * the final values rather than increments.
     */
    public void saveProgress(QuestModels.Progress progress) throws SQLException {
        String sql = """
            INSERT INTO player_progress(player_uuid, category_id, xp, level, completed)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(player_uuid, category_id)
            DO UPDATE SET xp=excluded.xp, level=excluded.level, completed=excluded.completed
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, progress.playerId().toString());
            ps.setString(2, progress.categoryId());
            ps.setInt(3, progress.xp());
            ps.setInt(4, progress.level());
            ps.setInt(5, progress.completed());
            ps.executeUpdate();
        }
    }

    /**
     * Returns null both when no row exists and when the stored material name no longer resolves to
     * a Material, so callers cannot tell these two cases apart.
     */
    public QuestModels.ActiveQuest getActiveQuest(UUID playerId, String categoryId, QuestModels.QuestKind kind) throws SQLException {
        String sql = """
            SELECT tier, objective_type, material, amount, progress, npc_id, expires_at, created_at
            FROM active_quests_v2
            WHERE player_uuid = ? AND category_id = ? AND quest_kind = ?
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId);
            ps.setString(3, kind.name());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                QuestModels.ObjectiveType objectiveType;
                try {
                    // An objective name that no longer matches the enum falls back to ITEM_TURN_IN
                    // rather than failing the whole lookup.
                    objectiveType = QuestModels.ObjectiveType.valueOf(rs.getString("objective_type"));
                } catch (IllegalArgumentException ignored) {
                    objectiveType = QuestModels.ObjectiveType.ITEM_TURN_IN;
                }
                // matchMaterial resolves the stored Material.name() text; a name it cannot resolve
                // makes the quest unreadable here.
                Material material = Material.matchMaterial(rs.getString("material"));
                if (material == null) {
                    return null;
                }
                return new QuestModels.ActiveQuest(
                    playerId,
                    categoryId,
                    kind,
                    rs.getInt("tier"),
                    objectiveType,
                    material,
                    rs.getInt("amount"),
                    rs.getInt("progress"),
                    rs.getInt("npc_id"),
                    rs.getLong("expires_at"),
                    rs.getLong("created_at")
                );
            }
        }
    }

    /**
     * Lists every active quest of one player, ordered by category id and then by quest kind name.
     * Rows whose material no longer resolves are left out, so the list can be shorter than the
     * stored rows and is empty when none remain.
     */
    public List<QuestModels.ActiveQuest> getActiveQuests(UUID playerId) throws SQLException {
        String sql = """
            SELECT category_id, quest_kind, tier, objective_type, material, amount, progress, npc_id, expires_at, created_at
            FROM active_quests_v2
            WHERE player_uuid = ?
            ORDER BY category_id, quest_kind
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                List<QuestModels.ActiveQuest> out = new ArrayList<>();
                while (rs.next()) {
                    QuestModels.ObjectiveType objectiveType;
                    try {
                        objectiveType = QuestModels.ObjectiveType.valueOf(rs.getString("objective_type"));
                    } catch (IllegalArgumentException ignored) {
                        objectiveType = QuestModels.ObjectiveType.ITEM_TURN_IN;
                    }
                    QuestModels.QuestKind kind;
                    try {
                        // An unknown stored kind becomes STANDARD, so two rows in one category can
                        // both come back as STANDARD.
                        kind = QuestModels.QuestKind.valueOf(rs.getString("quest_kind"));
                    } catch (IllegalArgumentException ignored) {
                        kind = QuestModels.QuestKind.STANDARD;
                    }
                    Material material = Material.matchMaterial(rs.getString("material"));
                    if (material != null) {
                        out.add(new QuestModels.ActiveQuest(
                            playerId,
                            rs.getString("category_id"),
                            kind,
                            rs.getInt("tier"),
                            objectiveType,
                            material,
                            rs.getInt("amount"),
                            rs.getInt("progress"),
                            rs.getInt("npc_id"),
                            rs.getLong("expires_at"),
                            rs.getLong("created_at")
                        ));
                    }
                }
                return out;
            }
        }
    }

    /**
     * Upserts one quest. An update replaces every column except created_at, which keeps the first
     * stored value, so saving the same quest again does not restart the time it was created.
     */
    public void saveActiveQuest(QuestModels.ActiveQuest quest) throws SQLException {
        String sql = """
            INSERT INTO active_quests_v2(player_uuid, category_id, quest_kind, tier, objective_type, material, amount, progress, npc_id, expires_at, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(player_uuid, category_id, quest_kind)
            DO UPDATE SET tier=excluded.tier, objective_type=excluded.objective_type, material=excluded.material, amount=excluded.amount, progress=excluded.progress, npc_id=excluded.npc_id, expires_at=excluded.expires_at, created_at=active_quests_v2.created_at
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // createdAtMillis of 0 or below is replaced with the current time. The value only
            // matters on insert, because the conflict branch keeps the stored created_at.
            long created = quest.createdAtMillis() > 0 ? quest.createdAtMillis() : System.currentTimeMillis();
            ps.setString(1, quest.playerId().toString());
            ps.setString(2, quest.categoryId());
            ps.setString(3, quest.questKind().name());
            ps.setInt(4, quest.tier());
            ps.setString(5, quest.objectiveType().name());
            ps.setString(6, quest.material().name());
            ps.setInt(7, quest.amount());
            ps.setInt(8, quest.progress());
            ps.setInt(9, quest.npcId());
            ps.setLong(10, quest.expiresAtMillis());
            ps.setLong(11, created);
            ps.executeUpdate();
        }
    }

    /**
     * Sets progress to the given value with no clamping. When no matching quest row exists the
     * UPDATE changes nothing and raises no error.
     */
    public void updateQuestProgress(UUID playerId, String categoryId, QuestModels.QuestKind kind, int progress) throws SQLException {
        String sql = "UPDATE active_quests_v2 SET progress = ? WHERE player_uuid = ? AND category_id = ? AND quest_kind = ?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setInt(1, progress);
            ps.setString(2, playerId.toString());
            ps.setString(3, categoryId);
            ps.setString(4, kind.name());
            ps.executeUpdate();
        }
    }

    /**
     * Replaces only the material of an existing quest, leaving progress and amount unchanged.
     */
    public void updateQuestMaterial(UUID playerId, String categoryId, QuestModels.QuestKind kind, Material material) throws SQLException {
        String sql = "UPDATE active_quests_v2 SET material = ? WHERE player_uuid = ? AND category_id = ? AND quest_kind = ?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, material.name());
            ps.setString(2, playerId.toString());
            ps.setString(3, categoryId);
            ps.setString(4, kind.name());
            ps.executeUpdate();
        }
    }

    /**
     * Deletes the quest of a single kind in one category; deleting a quest that is not there is
     * not an error.
     */
    public void clearActiveQuest(UUID playerId, String categoryId, QuestModels.QuestKind kind) throws SQLException {
        String sql = "DELETE FROM active_quests_v2 WHERE player_uuid = ? AND category_id = ? AND quest_kind = ?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId);
            ps.setString(3, kind.name());
            ps.executeUpdate();
        }
    }

    /**
     * Deletes a player's active quests of every kind, either in one category or, with a null
     * categoryId, in all of them.
     */
    public void clearAllActiveQuests(UUID playerId, String categoryId) throws SQLException {
        // A null categoryId deletes every active quest the player has, in every category.
        if (categoryId == null) {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM active_quests_v2 WHERE player_uuid = ?\n")) {
                ps.setString(1, playerId.toString());
                ps.executeUpdate();
            }
        }
        // For a given category this removes that category's quests of all kinds at once.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM active_quests_v2 WHERE player_uuid = ? AND category_id = ?\n")) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId);
            ps.executeUpdate();
        }
    }

    /**
     * Appends one completion row. completed_at comes from the clock at insert time rather than
     * from the caller, and the quest_kind and duration_ms columns exist once
     * migrateQuestHistoryColumns has run.
     */
    public void addHistory(UUID playerId, String categoryId, int tier, QuestModels.ObjectiveType objectiveType,
                           Material material, int amount, String rewardGroupId, QuestModels.QuestKind questKind,
                           long durationMs) throws SQLException {
        String sql = """
            INSERT INTO quest_history(player_uuid, category_id, tier, objective_type, material, amount, reward_group_id, completed_at, quest_kind, duration_ms)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId);
            ps.setInt(3, tier);
            ps.setString(4, objectiveType.name());
            ps.setString(5, material.name());
            ps.setInt(6, amount);
            ps.setString(7, rewardGroupId);
            ps.setLong(8, System.currentTimeMillis());
            ps.setString(9, questKind.name());
            ps.setLong(10, durationMs);
            ps.executeUpdate();
        }
    }

    /**
     * Adds one completion to the player's row for the category and keeps the fastest timed
     * duration seen so far.
     */
    public void recordLeaderboardCompletion(UUID playerId, String categoryId, QuestModels.QuestKind kind, Long timedDurationMs) throws SQLException {
        // STANDARD completions are counted in random_completed and TIMED ones in timed_completed;
        // any other kind adds 0 to both columns but still creates the row.
        int randomInc = kind == QuestModels.QuestKind.STANDARD ? 1 : 0;
        int timedInc = kind == QuestModels.QuestKind.TIMED ? 1 : 0;
        // Only a TIMED completion with a positive duration can change the best time; a null, zero
        // or negative duration passes NULL instead.
        Long bestUpdate = kind == QuestModels.QuestKind.TIMED && timedDurationMs != null && timedDurationMs > 0L
            ? timedDurationMs
            : null;
        // On an existing row both counters add the new increments, and the CASE keeps the smaller
        // non-null duration. For a stored best of 90000, a timed run of 75000 gives 75000, a run
        // of 120000 keeps 90000, and a STANDARD completion passes NULL, keeping 90000 while
        // random_completed grows by 1.
        String sql = """
            INSERT INTO leaderboard_stats(player_uuid, category_id, random_completed, timed_completed, best_timed_duration_ms)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(player_uuid, category_id) DO UPDATE SET
              random_completed = leaderboard_stats.random_completed + excluded.random_completed,
              timed_completed = leaderboard_stats.timed_completed + excluded.timed_completed,
              best_timed_duration_ms = CASE
                WHEN excluded.best_timed_duration_ms IS NULL THEN leaderboard_stats.best_timed_duration_ms
                WHEN leaderboard_stats.best_timed_duration_ms IS NULL THEN excluded.best_timed_duration_ms
                WHEN excluded.best_timed_duration_ms < leaderboard_stats.best_timed_duration_ms THEN excluded.best_timed_duration_ms
                ELSE leaderboard_stats.best_timed_duration_ms
              END
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId);
            ps.setInt(3, randomInc);
            ps.setInt(4, timedInc);
            if (bestUpdate == null) {
                // SQL NULL is bound explicitly because setLong cannot carry a missing value, and
                // the CASE above relies on NULL meaning that the best should not change.
                ps.setNull(5, Types.INTEGER);
            } else {
                ps.setLong(5, bestUpdate);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Returns one page of ranked rows. Global sorts sum each player's rows across all categories,
     * while category sorts read one row per player. Counts rank highest first, FASTEST_CATEGORY
     * ranks the shortest time first, and players with 0 or no value are left out.
     */
    public List<LeaderboardRow> fetchLeaderboard(LeaderboardSort sort, String categoryId, int limit, int offset) throws SQLException {
        // As a switch expression over the enum with no default, it must cover every
        // LeaderboardSort constant, so adding a constant stops this from compiling until a query
        // is added here.
        String sql = switch (sort) {
            case RANDOM_GLOBAL -> """
                SELECT player_uuid, SUM(random_completed) AS v FROM leaderboard_stats
                GROUP BY player_uuid HAVING v > 0 ORDER BY v DESC LIMIT ? OFFSET ?
                """;
            case TIMED_GLOBAL -> """
                SELECT player_uuid, SUM(timed_completed) AS v FROM leaderboard_stats
                GROUP BY player_uuid HAVING v > 0 ORDER BY v DESC LIMIT ? OFFSET ?
                """;
            case RANDOM_CATEGORY -> """
                SELECT player_uuid, random_completed AS v FROM leaderboard_stats
                WHERE category_id = ? AND random_completed > 0 ORDER BY v DESC LIMIT ? OFFSET ?
                """;
            case TIMED_CATEGORY -> """
                SELECT player_uuid, timed_completed AS v FROM leaderboard_stats
                WHERE category_id = ? AND timed_completed > 0 ORDER BY v DESC LIMIT ? OFFSET ?
                """;
            case COMBINED_GLOBAL -> """
                SELECT player_uuid, SUM(random_completed + timed_completed) AS v FROM leaderboard_stats
                GROUP BY player_uuid HAVING v > 0 ORDER BY v DESC LIMIT ? OFFSET ?
                """;
            case COMBINED_CATEGORY -> """
                SELECT player_uuid, (random_completed + timed_completed) AS v FROM leaderboard_stats
                WHERE category_id = ? AND (random_completed + timed_completed) > 0 ORDER BY v DESC LIMIT ? OFFSET ?
                """;
            case FASTEST_CATEGORY -> """
                SELECT player_uuid, best_timed_duration_ms AS v FROM leaderboard_stats
                WHERE category_id = ? AND best_timed_duration_ms IS NOT NULL ORDER BY v ASC LIMIT ? OFFSET ?
                """;
        };
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Category sorts bind three placeholders (category, limit, offset at 1, 2 and 3),
            // while global sorts bind only limit and offset at 1 and 2.
            int idx = 1;
            if (sort == LeaderboardSort.RANDOM_CATEGORY || sort == LeaderboardSort.TIMED_CATEGORY
                || sort == LeaderboardSort.COMBINED_CATEGORY || sort == LeaderboardSort.FASTEST_CATEGORY) {
                ps.setString(idx++, categoryId);
            }
            // The limit is at least 1 and the offset at least 0, so limit 0 with offset -5 runs as
            // limit 1 with offset 0.
            ps.setInt(idx++, Math.max(1, limit));
            ps.setInt(idx, Math.max(0, offset));
            try (ResultSet rs = ps.executeQuery()) {
                List<LeaderboardRow> out = new ArrayList<>();
                while (rs.next()) {
                    // v is a completion count for every sort except FASTEST_CATEGORY, where it
                    // holds the best duration in milliseconds.
                    out.add(new LeaderboardRow(
                        UUID.fromString(rs.getString("player_uuid")),
                        rs.getLong("v")
                    ));
                }
                return out;
            }
        }
    }

    /**
     * Applies the same filters as fetchLeaderboard, so the count equals the number of rows that
     * method could return across all offsets. Global sorts count distinct players through a
     * grouped subquery.
     */
    public int countLeaderboardEntries(LeaderboardSort sort, String categoryId) throws SQLException {
        String sql = switch (sort) {
            case RANDOM_GLOBAL -> """
                SELECT COUNT(*) AS c FROM (
                  SELECT player_uuid FROM leaderboard_stats GROUP BY player_uuid HAVING SUM(random_completed) > 0
                )
                """;
            case TIMED_GLOBAL -> """
                SELECT COUNT(*) AS c FROM (
                  SELECT player_uuid FROM leaderboard_stats GROUP BY player_uuid HAVING SUM(timed_completed) > 0
                )
                """;
            case RANDOM_CATEGORY -> "SELECT COUNT(*) AS c FROM leaderboard_stats WHERE category_id = ? AND random_completed > 0";
            case TIMED_CATEGORY -> "SELECT COUNT(*) AS c FROM leaderboard_stats WHERE category_id = ? AND timed_completed > 0";
            case COMBINED_GLOBAL -> """
                SELECT COUNT(*) AS c FROM (
                  SELECT player_uuid FROM leaderboard_stats GROUP BY player_uuid HAVING SUM(random_completed + timed_completed) > 0
                )
                """;
            case COMBINED_CATEGORY -> "SELECT COUNT(*) AS c FROM leaderboard_stats WHERE category_id = ? AND (random_completed + timed_completed) > 0";
            case FASTEST_CATEGORY -> "SELECT COUNT(*) AS c FROM leaderboard_stats WHERE category_id = ? AND best_timed_duration_ms IS NOT NULL";
        };
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Only the category sorts contain a placeholder; the global statements have none, so
            // nothing is bound for them.
            if (sort == LeaderboardSort.RANDOM_CATEGORY || sort == LeaderboardSort.TIMED_CATEGORY
                || sort == LeaderboardSort.COMBINED_CATEGORY || sort == LeaderboardSort.FASTEST_CATEGORY) {
                ps.setString(1, categoryId);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("c");
                }
            }
        }
        return 0;
    }

    /**
     * Removes one player's counters and best time in one category, so that player drops out of
     * that category's boards.
     */
    public void deleteLeaderboardStats(UUID playerId, String categoryId) throws SQLException {
        String sql = "DELETE FROM leaderboard_stats WHERE player_uuid = ? AND category_id = ?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId);
            ps.executeUpdate();
        }
    }

    /**
     * Removes one player's leaderboard rows in every category, which also clears their totals from
     * fetchLeaderboardTotals.
     */
    public void deleteAllLeaderboardStats(UUID playerId) throws SQLException {
        String sql = "DELETE FROM leaderboard_stats WHERE player_uuid = ?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Clears every player's stats for one category; global sorts then lose that category's share
     * of each player's sum.
     */
    public void clearLeaderboardCategory(String categoryId) throws SQLException {
        String sql = "DELETE FROM leaderboard_stats WHERE category_id = ?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, categoryId);
            ps.executeUpdate();
        }
    }

    /**
     * Deletes every leaderboard row for every player; quest_history and player_progress are not
     * touched.
     */
    public void clearLeaderboardAll() throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("DELETE FROM leaderboard_stats");
        }
    }

    /**
     * Aggregates without GROUP BY always return one row, so a player without stats gets totals of
     * 0 through COALESCE. MIN skips NULL bests, and the best is NULL only when no category has
     * one.
     */
    public LeaderboardTotalsRow fetchLeaderboardTotals(UUID playerId) throws SQLException {
        String sql = """
            SELECT COALESCE(SUM(random_completed), 0) AS r, COALESCE(SUM(timed_completed), 0) AS t,
                   MIN(best_timed_duration_ms) AS best
            FROM leaderboard_stats WHERE player_uuid = ?
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // getLong returns 0 for SQL NULL, so wasNull must be checked right after it to
                    // tell "no best time" apart from a stored 0.
                    long best = rs.getLong("best");
                    if (rs.wasNull()) {
                        return new LeaderboardTotalsRow(rs.getLong("r"), rs.getLong("t"), null);
                    }
                    return new LeaderboardTotalsRow(rs.getLong("r"), rs.getLong("t"), best);
                }
            }
        }
        return new LeaderboardTotalsRow(0, 0, null);
    }

    /**
     * Deletes progress rows for one category, or for every category when categoryId is null,
     * leaving active quests and history in place.
     */
    public void deleteProgress(UUID playerId, String categoryId) throws SQLException {
        if (categoryId == null) {
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM player_progress WHERE player_uuid = ?\n")) {
                ps.setString(1, playerId.toString());
                ps.executeUpdate();
            }
        }
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM player_progress WHERE player_uuid = ? AND category_id = ?\n")) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId);
            ps.executeUpdate();
        }
    }

    /**
     * Returns up to limit completions in one category, newest first. Rows whose material no longer
     * resolves are skipped, so fewer than limit may come back.
     */
    public List<QuestModels.QuestHistoryEntry> getRecentHistory(UUID playerId, String categoryId, int limit) throws SQLException {
        String sql = """
            SELECT tier, objective_type, material, amount, reward_group_id, completed_at,
                   COALESCE(quest_kind, 'STANDARD') AS qk, COALESCE(duration_ms, 0) AS dur
            FROM quest_history
            WHERE player_uuid = ? AND category_id = ?
            ORDER BY completed_at DESC
            LIMIT ?
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, categoryId);
            // A limit of 0 or below still returns up to one entry.
            ps.setInt(3, Math.max(1, limit));
            try (ResultSet rs = ps.executeQuery()) {
                List<QuestModels.QuestHistoryEntry> out = new ArrayList<>();
                while (rs.next()) {
                    QuestModels.ObjectiveType objectiveType;
                    try {
                        objectiveType = QuestModels.ObjectiveType.valueOf(rs.getString("objective_type"));
                    } catch (IllegalArgumentException ignored) {
                        objectiveType = QuestModels.ObjectiveType.ITEM_TURN_IN;
                    }
                    Material material = Material.matchMaterial(rs.getString("material"));
                    if (material != null) {
                        QuestModels.QuestKind questKind;
                        try {
                            questKind = QuestModels.QuestKind.valueOf(rs.getString("qk"));
                        } catch (IllegalArgumentException ignored) {
                            questKind = QuestModels.QuestKind.STANDARD;
                        }
                        out.add(new QuestModels.QuestHistoryEntry(
                            categoryId,
                            rs.getInt("tier"),
                            objectiveType,
                            material,
                            rs.getInt("amount"),
                            rs.getString("reward_group_id"),
                            rs.getLong("completed_at"),
                            questKind,
                            rs.getLong("dur")
                        ));
                    }
                }
                return out;
            }
        }
    }

    /**
     * Without a settings row the HUD counts as off, and only a stored 1 counts as on.
     */
    public boolean isHudEnabled(UUID playerId) throws SQLException {
        String sql = """
            SELECT hud_enabled FROM player_settings WHERE player_uuid = ?
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("hud_enabled") == 1;
                }
            }
        }
        return false;
    }

    /**
     * Returns the parsed tracked list, or an empty list when the player has no settings row or the
     * column is NULL or blank.
     */
    public List<String> getTrackedCategories(UUID playerId) throws SQLException {
        String sql = """
            SELECT tracked_category FROM player_settings WHERE player_uuid = ?
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return parseTrackedCategories(rs.getString("tracked_category"));
                }
            }
        }
        return List.of();
    }

    /**
     * A new row gets the same defaults as the table definition; for an existing row only
     * hud_enabled changes.
     */
    public void setHudEnabled(UUID playerId, boolean enabled) throws SQLException {
        String sql = """
            INSERT INTO player_settings(player_uuid, hud_enabled, tracked_category, hud_slot, hud_style, tab_hud_enabled, quest_progress_chat_enabled)
            VALUES (?, ?, NULL, 'SIDEBAR', 'compact', 1, 1)
            ON CONFLICT(player_uuid)
            DO UPDATE SET hud_enabled=excluded.hud_enabled
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setInt(2, enabled ? 1 : 0);
            ps.executeUpdate();
        }
    }

    /**
     * The subselects copy the player's current values into the insert so that a new row gets the
     * defaults through COALESCE. On conflict only tracked_category is replaced, and a null blob
     * clears it.
     */
    public void setTrackedCategories(UUID playerId, List<String> categoryIds) throws SQLException {
        String sql = """
            INSERT INTO player_settings(player_uuid, hud_enabled, tracked_category, hud_slot, hud_style, tab_hud_enabled, quest_progress_chat_enabled)
            VALUES (?, COALESCE((SELECT hud_enabled FROM player_settings WHERE player_uuid = ?), 0), ?,\
                    COALESCE((SELECT hud_slot FROM player_settings WHERE player_uuid = ?), 'SIDEBAR'),\
                    COALESCE((SELECT hud_style FROM player_settings WHERE player_uuid = ?), 'compact'),\
                    COALESCE((SELECT tab_hud_enabled FROM player_settings WHERE player_uuid = ?), 1),\
                    COALESCE((SELECT quest_progress_chat_enabled FROM player_settings WHERE player_uuid = ?), 1))
            ON CONFLICT(player_uuid)
            DO UPDATE SET tracked_category=excluded.tracked_category
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // serializeTrackedCategories returns null for an empty result, so passing an empty or
            // blank-only list stores NULL.
            String blob = serializeTrackedCategories(categoryIds);
            // The seven placeholders are the key, six subselect keys and the blob at index 3;
            // every subselect needs the same player id.
            ps.setString(1, playerId.toString());
            ps.setString(2, playerId.toString());
            ps.setString(3, blob);
            ps.setString(4, playerId.toString());
            ps.setString(5, playerId.toString());
            ps.setString(6, playerId.toString());
            ps.setString(7, playerId.toString());
            ps.executeUpdate();
        }
    }

    /**
     * Falls back to SIDEBAR, the column default, when the player has no settings row.
     */
    public String getHudSlot(UUID playerId) throws SQLException {
        String sql = "SELECT hud_slot FROM player_settings WHERE player_uuid = ?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("hud_slot");
                }
            }
        }
        return "SIDEBAR";
    }

    /**
     * The value is stored as given, without checking it against known slots; other columns get
     * their defaults only when the row is new.
     */
    public void setHudSlot(UUID playerId, String hudSlot) throws SQLException {
        String sql = """
            INSERT INTO player_settings(player_uuid, hud_enabled, tracked_category, hud_slot, hud_style, tab_hud_enabled, quest_progress_chat_enabled)
            VALUES (?, 0, NULL, ?, 'compact', 1, 1)
            ON CONFLICT(player_uuid)
            DO UPDATE SET hud_slot=excluded.hud_slot
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, hudSlot);
            ps.executeUpdate();
        }
    }

    /**
     * Falls back to "compact", the column default, when the player has no settings row.
     */
    public String getHudStyle(UUID playerId) throws SQLException {
        String sql = "SELECT hud_style FROM player_settings WHERE player_uuid = ?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("hud_style");
                }
            }
        }
        return "compact";
    }

    /**
     * Same pattern as setHudSlot: insert with defaults, or replace only hud_style on an existing
     * row.
     */
    public void setHudStyle(UUID playerId, String hudStyle) throws SQLException {
        String sql = """
            INSERT INTO player_settings(player_uuid, hud_enabled, tracked_category, hud_slot, hud_style, tab_hud_enabled, quest_progress_chat_enabled)
            VALUES (?, 0, NULL, 'SIDEBAR', ?, 1, 1)
            ON CONFLICT(player_uuid)
            DO UPDATE SET hud_style=excluded.hud_style
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            ps.setString(2, hudStyle);
            ps.executeUpdate();
        }
    }

    /**
     * Defaults to true without a row, and any nonzero stored value counts as enabled.
     */
    public boolean isTabHudEnabled(UUID playerId) throws SQLException {
        String sql = "SELECT tab_hud_enabled FROM player_settings WHERE player_uuid = ?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("tab_hud_enabled") != 0;
                }
            }
        }
        return true;
    }

    /**
     * Upserts only tab_hud_enabled. The tracked_category subselect has no COALESCE because that
     * column may be NULL; placeholder 6 carries the new value and the other six carry the player
     * id.
     */
    public void setTabHudEnabled(UUID playerId, boolean enabled) throws SQLException {
        int v = enabled ? 1 : 0;
        String sql = """
            INSERT INTO player_settings(player_uuid, hud_enabled, tracked_category, hud_slot, hud_style, tab_hud_enabled, quest_progress_chat_enabled)
            VALUES (?, COALESCE((SELECT hud_enabled FROM player_settings WHERE player_uuid = ?), 0),\
                    (SELECT tracked_category FROM player_settings WHERE player_uuid = ?),\
                    COALESCE((SELECT hud_slot FROM player_settings WHERE player_uuid = ?), 'SIDEBAR'),\
                    COALESCE((SELECT hud_style FROM player_settings WHERE player_uuid = ?), 'compact'),\
                    ?,\
                    COALESCE((SELECT quest_progress_chat_enabled FROM player_settings WHERE player_uuid = ?), 1))
            ON CONFLICT(player_uuid)
            DO UPDATE SET tab_hud_enabled=excluded.tab_hud_enabled
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            String uuid = playerId.toString();
            ps.setString(1, uuid);
            ps.setString(2, uuid);
            ps.setString(3, uuid);
            ps.setString(4, uuid);
            ps.setString(5, uuid);
            ps.setInt(6, v);
            ps.setString(7, uuid);
            ps.executeUpdate();
        }
    }

    /**
     * Defaults to true without a row, matching the column default of 1.
     */
    public boolean isQuestProgressChatEnabled(UUID playerId) throws SQLException {
        String sql = "SELECT quest_progress_chat_enabled FROM player_settings WHERE player_uuid = ?\n";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, playerId.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("quest_progress_chat_enabled") != 0;
                }
            }
        }
        return true;
    }

    /**
     * Mirrors setTabHudEnabled, with the new value at placeholder 7 and the tab HUD flag copied or
     * defaulted to 1.
     */
    public void setQuestProgressChatEnabled(UUID playerId, boolean enabled) throws SQLException {
        int v = enabled ? 1 : 0;
        String sql = """
            INSERT INTO player_settings(player_uuid, hud_enabled, tracked_category, hud_slot, hud_style, tab_hud_enabled, quest_progress_chat_enabled)
            VALUES (?, COALESCE((SELECT hud_enabled FROM player_settings WHERE player_uuid = ?), 0),\
                    (SELECT tracked_category FROM player_settings WHERE player_uuid = ?),\
                    COALESCE((SELECT hud_slot FROM player_settings WHERE player_uuid = ?), 'SIDEBAR'),\
                    COALESCE((SELECT hud_style FROM player_settings WHERE player_uuid = ?), 'compact'),\
                    COALESCE((SELECT tab_hud_enabled FROM player_settings WHERE player_uuid = ?), 1),\
                    ?)
            ON CONFLICT(player_uuid)
            DO UPDATE SET quest_progress_chat_enabled=excluded.quest_progress_chat_enabled
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            String uuid = playerId.toString();
            ps.setString(1, uuid);
            ps.setString(2, uuid);
            ps.setString(3, uuid);
            ps.setString(4, uuid);
            ps.setString(5, uuid);
            ps.setString(6, uuid);
            ps.setInt(7, v);
            ps.executeUpdate();
        }
    }

    /**
     * Splits on commas, trims each part, drops blanks and duplicates while keeping first-seen
     * order, then keeps at most three entries. For example " a, b ,a,,c,d" gives [a, b, c],
     * returned as a read-only list.
     */
    private List<String> parseTrackedCategories(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String part : raw.split(",")) {
            String t = part.trim();
            if (!t.isBlank()) {
                unique.add(t);
            }
        }
        List<String> categories = new ArrayList<>(unique);
        // subList views the first three entries, and the unmodifiable wrapper stops callers from
        // changing the list they are given.
        return categories.size() > 3
            ? Collections.unmodifiableList(categories.subList(0, 3))
            : Collections.unmodifiableList(categories);
    }

    /**
     * Builds the stored form with the same rules as parseTrackedCategories: [" a ", null, "b",
     * "a", "", "c", "d"] becomes "a,b,c". Null, empty or all-blank input returns null, which
     * clears the column.
     */
    private String serializeTrackedCategories(List<String> categoryIds) {
        if (categoryIds == null || categoryIds.isEmpty()) {
            return null;
        }
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String id : categoryIds) {
            if (id == null) {
                continue;
            }
            String t = id.trim();
            if (!t.isBlank()) {
                unique.add(t);
            }
        }
        return unique.isEmpty() ? null : unique.stream().limit(3).collect(Collectors.joining(","));
    }

    /**
     * Does nothing when no connection was ever assigned, and ignores errors from closing so
     * recovery and shutdown can go on.
     */
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Totals summed across all of a player's categories. bestTimedMsAnyCategory is null when no
     * category holds a best timed duration.
     */
    public record LeaderboardTotalsRow(long randomTotal, long timedTotal, Long bestTimedMsAnyCategory) {
    }
}
