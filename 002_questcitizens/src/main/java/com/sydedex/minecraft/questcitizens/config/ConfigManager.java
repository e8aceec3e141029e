/*
 * Loads the plugin's version-named YAML config into typed settings and per-category quest models,
 * and writes admin edits back to that same file. reloadInternal parses everything, swaps in
 * freshly built maps, records validation messages and stores the file's modified time.
 * reloadIfChanged compares that time to decide whether to parse again. Read helpers for the
 * editors reopen the file on each call, so they also see categories that are disabled or failed to
 * load. Persist methods edit a freshly read copy, many validate it, then save and reload so memory
 * follows disk; NPC bindings are instead patched as raw text lines. loadInitial creates the data
 * folder and the versioned file before the first parse.
 */
package com.sydedex.minecraft.questcitizens.config;

import com.sydedex.minecraft.questcitizens.model.QuestModels;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps one parsed snapshot of settings in plain mutable fields. Getters return whatever the
 * latest reloadInternal stored. The category, binding, override and cooldown maps are replaced
 * with new objects on each reload rather than edited in place.
 */
public class ConfigManager {
    private final JavaPlugin plugin;
    /**
     * Points at config_<plugin version>.yml in the data folder; every config read, save and text
     * patch in this class goes through this path.
     */
    private File configFile;
    /**
     * Modified time recorded at the end of the last completed parse; the initial -1 stands for
     * "never loaded".
     */
    private long lastModified = -1L;

    /**
     * These initial values last only until the first reloadInternal, which assigns every field
     * from here down from the file or from its own default, with clamping.
     */
    private int baseXpRequired = 100;
    private int xpPerLevel = 50;
    /**
     * Level-to-XP overrides sorted by level, filled by parseXpRequiredOverrides;
     * xpRequiredForNextLevel consults them before its linear formula.
     */
    private Map<Integer, Integer> xpRequiredByLevel = new TreeMap<>();
    private int autoReloadSeconds = 5;

    private boolean timedQuestsEnabled = true;
    /**
     * Load clamps the minimum to at least 30 and then the maximum to at least that minimum, so a
     * file with min 10 and max 20 loads as 30 and 30.
     */
    private int timedMinDurationSeconds = 300;
    private int timedMaxDurationSeconds = 900;
    private double timedXpMultiplier = 1.5D;
    private int timedRewardRolls = 2;

    private boolean hudEnabled = true;
    private int hudIntervalSeconds = 3;
    private boolean hudTabListEnabled = true;

    private boolean economyIntegrationEnabled = false;
    private double economyBaseReward = 0.0D;
    private double economyPerTier = 0.0D;
    private double economyPerLevel = 0.0D;
    private double economyMaxPerCompletion = 0.0D;
    /** Max stack size for generated or configured reward items (1-64). */
    private int maxRewardItemStackSize = 64;
    /**
     * Weight multiplier for {@link QuestModels.ObjectiveType#ITEM_TURN_IN} tiers, clamped to 0.05–1 on load.
     */
    private double itemTurnInTierWeightMultiplier = 0.7D;

    private boolean antiExploitSurvivalOnly = true;
    private boolean antiExploitFishStateOnly = true;
    private boolean antiExploitCraftResultSlotOnly = true;
    private boolean allowCraftObjectivesInCreative = true;
    private long itemUseCooldownDefaultMs = 0L;
    /**
     * Per-material item-use cooldowns in milliseconds; materials absent here fall back to
     * itemUseCooldownDefaultMs in getItemUseCooldownMs.
     */
    private Map<Material, Long> itemUseCooldownMsByMaterial = new EnumMap<>(Material.class);
    /** Populated after each load; empty means last load validated clean. */
    private List<String> lastConfigValidationErrors = List.of();
    /**
     * Warnings from the same validation pass, kept as an immutable copy beside the errors.
     */
    private List<String> lastConfigValidationWarnings = List.of();

    private boolean questCompleteMessagesEnabled = true;
    private boolean serverAnnouncerEnabled = false;

    /**
     * NPC id to lowercased category id, built from npc-bindings; entries with non-numeric keys or
     * blank values are dropped on load.
     */
    private Map<Integer, String> npcBindings = new HashMap<>();
    /**
     * NPC ids listed in quest-menu-npcs; list items that do not parse as integers are skipped.
     */
    private Set<Integer> questMenuNpcs = new HashSet<>();
    /**
     * Holds only enabled categories that kept at least one usable tier, keyed by lowercased id in
     * the order the file lists them.
     */
    private Map<String, QuestModels.CategoryConfig> categories = new LinkedHashMap<>();
    /** Allowed objective types per category (from config, with safe defaults). */
    private Map<String, Set<QuestModels.ObjectiveType>> allowedObjectiveTypesByCategory = new LinkedHashMap<>();

    /**
     * The file name depends on the plugin version, so a new version points this instance at a new
     * file, which ensureVersionedConfigPresent creates on the first load.
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config_" + plugin.getDescription().getVersion() + ".yml");
    }

    /** Bukkit JavaPlugin (for datafolder / logging typed features). */
    public JavaPlugin getPlugin() {
        return plugin;
    }

    /**
     * Tier numbers defined under {@code categories.&lt;categoryId&gt;.tiers} in {@code config_VERSION.yml}, sorted ascending.
     * Reads the file on disk.
     */
    public List<Integer> listTierNumbersForCategory(String categoryId) {
        // Null or blank ids return an empty list without touching the disk.
        if (categoryId == null || categoryId.isBlank()) {
            return List.of();
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        try {
            // Reads the file fresh, so tiers of disabled categories or of categories that failed
            // to load still appear.
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, cat);
            if (catSec == null) {
                return List.of();
            }
            ConfigurationSection tiersSec = catSec.getConfigurationSection("tiers");
            if (tiersSec == null) {
                return List.of();
            }
            ArrayList<Integer> nums = new ArrayList<>();
            // Non-numeric tier keys are dropped; keys 3, 1, x and 2 give [1, 2, 3].
            for (String k : tiersSec.getKeys(false)) {
                try {
                    nums.add(Integer.parseInt(k));
                } catch (NumberFormatException ignored) {
                    // skip non-numeric tier keys
                }
            }
            Collections.sort(nums);
            // The returned list is unmodifiable; any exception while reading yields an empty list
            // instead.
            return List.copyOf(nums);
        } catch (Exception ex) {
            return List.of();
        }
    }

    /**
     * Maps a tier section to the objective type whose reward chest it draws from. Missing or
     * unknown type names fall back to ITEM_TURN_IN, and BLOCK_BREAK_SILK_TOUCH folds into
     * BLOCK_BREAK, the same folding reloadInternal applies to tiers.
     */
    private static QuestModels.ObjectiveType resolvedObjectiveTypeForRewardKey(ConfigurationSection tierSec) {
        if (tierSec == null) {
            return QuestModels.ObjectiveType.ITEM_TURN_IN;
        }
        // An absent objective.type reads as ITEM_TURN_IN, matching the loader's default.
        String objectiveTypeRaw = tierSec.getString("objective.type", "ITEM_TURN_IN");
        QuestModels.ObjectiveType objectiveType;
        try {
            objectiveType = QuestModels.ObjectiveType.valueOf(objectiveTypeRaw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            objectiveType = QuestModels.ObjectiveType.ITEM_TURN_IN;
        }
        if (objectiveType == QuestModels.ObjectiveType.BLOCK_BREAK_SILK_TOUCH) {
            objectiveType = QuestModels.ObjectiveType.BLOCK_BREAK;
        }
        return objectiveType;
    }

    /** Silk-touch tiers load as BLOCK_BREAK tiers and share its reward chest. */
    private static String rewardChestKey(QuestModels.ObjectiveType objectiveType) {
        // BLOCK_BREAK_SILK_TOUCH gives the key BLOCK_BREAK; every other type gives its own enum
        // name, for example KILL_MOBS.
        return (objectiveType == QuestModels.ObjectiveType.BLOCK_BREAK_SILK_TOUCH
                ? QuestModels.ObjectiveType.BLOCK_BREAK : objectiveType).name();
    }

    /**
     * Combines two chests for tiers of the same objective. A null or empty side yields the other
     * unchanged. Otherwise items and command rewards are concatenated a then b, and the larger
     * pick count wins, so pick 1 with two items plus pick 2 with one item gives pick 2 over three
     * items.
     */
    private static QuestModels.RewardChest mergeRewardChests(QuestModels.RewardChest a, QuestModels.RewardChest b) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        ArrayList<QuestModels.RewardEntry> items = new ArrayList<>(a.items());
        items.addAll(b.items());
        ArrayList<String> cmds = new ArrayList<>(a.commandRewards());
        cmds.addAll(b.commandRewards());
        return new QuestModels.RewardChest(Math.max(a.pickCount(), b.pickCount()), items, cmds);
    }

    /**
     * Reads categories.<id>.reward-chests and keeps one chest per key that names an objective
     * type, ignoring case, so block_break and BLOCK_BREAK both map to BLOCK_BREAK. Keys that are
     * not type names are skipped silently. Empty chests are left out, so the tier loader falls
     * through to per-tier chests for that type.
     */
    private EnumMap<QuestModels.ObjectiveType, QuestModels.RewardChest> parseCategoryLevelRewardChests(
            ConfigurationSection rewardChestsRoot,
            String categoryId
    ) {
        EnumMap<QuestModels.ObjectiveType, QuestModels.RewardChest> out = new EnumMap<>(QuestModels.ObjectiveType.class);
        if (rewardChestsRoot == null) {
            return out;
        }
        for (String key : rewardChestsRoot.getKeys(false)) {
            if (key == null || key.isBlank()) {
                continue;
            }
            try {
                QuestModels.ObjectiveType t = QuestModels.ObjectiveType.valueOf(key.toUpperCase(Locale.ROOT));
                ConfigurationSection sec = rewardChestsRoot.getConfigurationSection(key);
                QuestModels.RewardChest c = RewardChestYamlParser.parseRewardChestSection(
                        sec,
                        plugin.getLogger(),
                        "Category '" + categoryId + "' reward-chests." + key
                );
                if (c != null && !c.isEmpty()) {
                    out.put(t, c);
                }
            } catch (IllegalArgumentException ignored) {
                // not an objective key
            }
        }
        return out;
    }

    /**
     * Collects reward-chest blocks nested inside individual tiers and merges them per folded
     * objective type with mergeRewardChests. Every tier of that type then shares one combined
     * chest when no category-level chest exists. Tier keys need not be numeric here, and the
     * allowed-type filter is not applied.
     */
    private EnumMap<QuestModels.ObjectiveType, QuestModels.RewardChest> mergeInlineTierRewardChestsByObjective(
            ConfigurationSection tiersSec,
            String categoryId
    ) {
        EnumMap<QuestModels.ObjectiveType, QuestModels.RewardChest> inlineMerged = new EnumMap<>(QuestModels.ObjectiveType.class);
        if (tiersSec == null) {
            return inlineMerged;
        }
        for (String tierKey : tiersSec.getKeys(false)) {
            ConfigurationSection tierSec = tiersSec.getConfigurationSection(tierKey);
            if (tierSec == null) {
                continue;
            }
            ConfigurationSection tierChestSec = tierSec.getConfigurationSection("reward-chest");
            if (tierChestSec == null) {
                continue;
            }
            QuestModels.RewardChest parsed = RewardChestYamlParser.parseRewardChestSection(
                    tierChestSec,
                    plugin.getLogger(),
                    "Category '" + categoryId + "' tier " + tierKey + " (legacy per-tier reward-chest)"
            );
            if (parsed == null || parsed.isEmpty()) {
                continue;
            }
            // Uses the folded type, so a silk-touch tier's chest merges into the BLOCK_BREAK
            // entry.
            QuestModels.ObjectiveType ot = resolvedObjectiveTypeForRewardKey(tierSec);
            inlineMerged.merge(ot, parsed, ConfigManager::mergeRewardChests);
        }
        return inlineMerged;
    }

    /**
     * Reads the current disk contents for this objective's {@code reward-chest}, or {@code null} if missing.
     */
    public QuestModels.RewardChest readObjectiveRewardChestFromDisk(String categoryId, QuestModels.ObjectiveType objectiveType) {
        if (categoryId == null || categoryId.isBlank() || objectiveType == null) {
            return null;
        }
        try {
            // Reads the current file rather than the loaded maps, so the chest editor sees chests
            // even for categories that failed to load; silk-touch lookups resolve to the
            // BLOCK_BREAK section through rewardChestKey.
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, categoryId.toLowerCase(Locale.ROOT));
            if (catSec == null) {
                return null;
            }
            ConfigurationSection rcRoot = catSec.getConfigurationSection("reward-chests");
            if (rcRoot == null) {
                return null;
            }
            ConfigurationSection chestSec = rcRoot.getConfigurationSection(rewardChestKey(objectiveType));
            return RewardChestYamlParser.parseRewardChestSection(
                    chestSec,
                    plugin.getLogger(),
                    "readObjectiveRewardChest category " + categoryId + " " + objectiveType.name()
            );
        } catch (Exception ex) {
            // Any read or parse exception is reported as null, the same as a missing chest, so
            // callers treat both as no chest.
            return null;
        }
    }

    /**
     * Checks only that the section exists, not that it parses to a non-empty chest, so a present
     * but empty section still counts.
     */
    public boolean objectiveRewardChestExistsOnDisk(String categoryId, QuestModels.ObjectiveType objectiveType) {
        if (categoryId == null || categoryId.isBlank() || objectiveType == null) {
            return false;
        }
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, categoryId.toLowerCase(Locale.ROOT));
            if (catSec == null) {
                return false;
            }
            ConfigurationSection rcRoot = catSec.getConfigurationSection("reward-chests");
            return rcRoot != null && rcRoot.getConfigurationSection(rewardChestKey(objectiveType)) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Rewrites the category-level chest for the folded objective type inside an in-memory config;
     * nothing reaches disk until the caller saves.
     */
    private void writeRewardChestOntoCategoryObjective(
            ConfigurationSection catSec,
            QuestModels.ObjectiveType objectiveType,
            QuestModels.RewardChest chest
    ) {
        if (catSec == null || objectiveType == null || chest == null) {
            return;
        }
        ConfigurationSection rcRoot = catSec.getConfigurationSection("reward-chests");
        // Creates reward-chests, and below the type section, when absent, so the first chest for a
        // category can be written.
        if (rcRoot == null) {
            rcRoot = catSec.createSection("reward-chests");
        }
        ConfigurationSection chestSec = rcRoot.getConfigurationSection(rewardChestKey(objectiveType));
        if (chestSec == null) {
            chestSec = rcRoot.createSection(rewardChestKey(objectiveType));
        } else {
            // Clears every existing key so fields of the previous chest do not linger beside the
            // new ones. The key set is copied first because set(k, null) removes entries from the
            // section being iterated.
            for (String k : new ArrayList<>(chestSec.getKeys(false))) {
                chestSec.set(k, null);
            }
        }
        chestSec.set("pick-count", chest.pickCount());
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        for (QuestModels.RewardEntry e : chest.items()) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("material", e.material().name());
            // Amounts are written clamped to 1..maxRewardItemStackSize; with the default 64, an
            // amount of 100 is saved as 64 and 0 as 1.
            row.put("amount", Math.min(maxRewardItemStackSize, Math.max(1, e.amount())));
            // Enchantments are written only when present, so plain items keep just material and
            // amount.
            if (!e.enchantments().isEmpty()) {
                row.put("enchantments", new LinkedHashMap<>(e.enchantments()));
            }
            rows.add(row);
        }
        chestSec.set("items", rows);
        // Command rewards are written as a list even when empty.
        chestSec.set("command-rewards", new ArrayList<>(chest.commandRewards()));
    }

    /**
     * Shared tail of every chest edit: reads the file fresh, overwrites one chest, saves and
     * reloads. Returns null on success or a short message; exceptions are logged and turned into
     * their message.
     */
    private String persistObjectiveRewardChestAndSaveReload(
            String categoryId,
            QuestModels.ObjectiveType objectiveType,
            QuestModels.RewardChest chest
    ) {
        String cat = categoryId.toLowerCase(Locale.ROOT);
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, cat);
            if (catSec == null) {
                return "Unknown category '" + cat + "'";
            }
            writeRewardChestOntoCategoryObjective(catSec, objectiveType, chest);
            cfg.save(configFile);
            // Reloads directly instead of through forceReload; a failing reload still leaves the
            // save on disk, as the message says.
            return reloadInternal(false) ? null : "Saved config but reload failed";
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "persistObjectiveRewardChest failed", ex);
            // Exceptions without a message become a generic text, so this failure path never
            // returns null.
            return ex.getMessage() == null ? "Save failed" : ex.getMessage();
        }
    }

    /** Sets pick-count=1 and a minimal stack (iron ingot ×2). */
    public String persistObjectiveInitializeRewardChestAndReload(String categoryId, QuestModels.ObjectiveType objectiveType) {
        // Overwrites any existing chest for this objective, not only a missing one, because
        // writeRewardChestOntoCategoryObjective clears the section first.
        QuestModels.RewardChest chest = new QuestModels.RewardChest(
                1,
                List.of(new QuestModels.RewardEntry(Material.IRON_INGOT, 2)),
                List.of()
        );
        return persistObjectiveRewardChestAndSaveReload(categoryId, objectiveType, chest);
    }

    /**
     * @return null if OK, otherwise a short error string
     */
    public String persistObjectiveChestAdjustPickCountAndReload(String categoryId, QuestModels.ObjectiveType objectiveType, int delta) {
        // Chest edits start from the on-disk chest, so changes made to the file since the last
        // reload are kept instead of being replaced by the loaded copy.
        QuestModels.RewardChest c = readObjectiveRewardChestFromDisk(categoryId, objectiveType);
        if (c == null) {
            return "No reward-chest for " + objectiveType.name() + " in this category";
        }
        // Pick count stays at least 1: from 2 with delta -5 the result is 1, and from 2 with delta
        // +1 it is 3.
        int next = Math.max(1, c.pickCount() + delta);
        return persistObjectiveRewardChestAndSaveReload(
                categoryId,
                objectiveType,
                new QuestModels.RewardChest(next, c.items(), c.commandRewards())
        );
    }

    public String persistObjectiveChestAddItemAndReload(
            String categoryId,
            QuestModels.ObjectiveType objectiveType,
            Material material,
            int amount
    ) {
        // Air and null are rejected before any disk access.
        if (material == null || material.isAir()) {
            return "Invalid item";
        }
        QuestModels.RewardChest c = readObjectiveRewardChestFromDisk(categoryId, objectiveType);
        // Adding requires an existing chest; the Initialize action creates one first.
        if (c == null) {
            return "No reward-chest (use Initialize)";
        }
        ArrayList<QuestModels.RewardEntry> items = new ArrayList<>(c.items());
        // The amount is clamped here and again when written, so an amount of 0 is stored as 1.
        items.add(new QuestModels.RewardEntry(material, Math.min(maxRewardItemStackSize, Math.max(1, amount))));
        return persistObjectiveRewardChestAndSaveReload(
                categoryId,
                objectiveType,
                new QuestModels.RewardChest(c.pickCount(), items, c.commandRewards())
        );
    }

    public String persistObjectiveChestRemoveItemAtAndReload(String categoryId, QuestModels.ObjectiveType objectiveType, int index) {
        QuestModels.RewardChest c = readObjectiveRewardChestFromDisk(categoryId, objectiveType);
        if (c == null) {
            return "No reward-chest for this objective";
        }
        // The index is zero-based into the on-disk item list; out-of-range values are rejected
        // without writing.
        if (index < 0 || index >= c.items().size()) {
            return "Invalid item index";
        }
        ArrayList<QuestModels.RewardEntry> items = new ArrayList<>(c.items());
        items.remove(index);
        return persistObjectiveRewardChestAndSaveReload(
                categoryId,
                objectiveType,
                new QuestModels.RewardChest(c.pickCount(), items, c.commandRewards())
        );
    }

    public String persistObjectiveChestAddCommandAndReload(String categoryId, QuestModels.ObjectiveType objectiveType, String line) {
        if (line == null || line.isBlank()) {
            return "Empty command";
        }
        QuestModels.RewardChest c = readObjectiveRewardChestFromDisk(categoryId, objectiveType);
        if (c == null) {
            return "No reward-chest for this objective";
        }
        ArrayList<String> cmds = new ArrayList<>(c.commandRewards());
        // The command text is stored trimmed; blank input was rejected above.
        cmds.add(line.trim());
        return persistObjectiveRewardChestAndSaveReload(
                categoryId,
                objectiveType,
                new QuestModels.RewardChest(c.pickCount(), c.items(), cmds)
        );
    }

    public String persistObjectiveChestRemoveCommandAtAndReload(
            String categoryId,
            QuestModels.ObjectiveType objectiveType,
            int index
    ) {
        QuestModels.RewardChest c = readObjectiveRewardChestFromDisk(categoryId, objectiveType);
        if (c == null) {
            return "No reward-chest for this objective";
        }
        // Zero-based index into the on-disk command list, checked before the list is copied.
        if (index < 0 || index >= c.commandRewards().size()) {
            return "Invalid command index";
        }
        ArrayList<String> cmds = new ArrayList<>(c.commandRewards());
        cmds.remove(index);
        return persistObjectiveRewardChestAndSaveReload(
                categoryId,
                objectiveType,
                new QuestModels.RewardChest(c.pickCount(), c.items(), cmds)
        );
    }

    /**
     * Creates the data folder if needed, makes sure the versioned file exists, then parses it. A
     * folder that cannot be created is only logged, and the following steps still run.
     */
    public void loadInitial() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("Could not create plugin data directory.");
        }
        ensureVersionedConfigPresent();
        reloadInternal(false);
    }

    /**
     * Makes the versioned file exist before parsing. An existing file is used as is. Otherwise the
     * newest other config_*.yml is copied over and stamped with config-version. Only if there is
     * none, or the copy fails, is the bundled config.yml written out with the version stamped. A
     * missing or unreadable bundled resource returns with no file created.
     */
    private void ensureVersionedConfigPresent() {
        String pluginVersion = plugin.getDescription().getVersion();
        File target = new File(plugin.getDataFolder(), "config_" + pluginVersion + ".yml");
        // configFile is set before the existence check, so it names the versioned file on every
        // exit path.
        this.configFile = target;
        if (target.exists()) {
            return;
        }

        File previous = findLatestVersionedConfigExcept(pluginVersion);
        if (previous != null) {
            try {
                // The copy brings over the previous file's settings; the load and save that follow
                // change config-version to the running version.
                Files.copy(previous.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                YamlConfiguration migrated = YamlConfiguration.loadConfiguration(target);
                migrated.set("config-version", pluginVersion);
                migrated.save(target);
                plugin.getLogger().info("Created " + target.getName() + " by copying " + previous.getName() + " (upgrade migration).");
                return;
            } catch (Exception migrateEx) {
                plugin.getLogger().log(Level.WARNING, "Could not migrate config from " + previous.getName() + "; using bundled defaults.", migrateEx);
            }
        }

        YamlConfiguration defaults;
        // try-with-resources closes the resource stream; the YAML is read as UTF-8 regardless of
        // the platform charset.
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) {
                plugin.getLogger().warning("Missing bundled config.yml; cannot create default config.");
                return;
            }
            defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception readEx) {
            plugin.getLogger().log(Level.WARNING, "Could not read bundled config.yml.", readEx);
            return;
        }

        try {
            defaults.set("config-version", pluginVersion);
            defaults.save(target);
            plugin.getLogger().info("Created " + target.getName() + " from bundled defaults.");
        } catch (Exception saveEx) {
            plugin.getLogger().log(Level.SEVERE, "Failed to write default config to " + target.getName(), saveEx);
        }
    }

    /**
     * Picks the most recently modified config_*.yml other than the current version's, by file time
     * rather than by the version in the name: if config_old.yml was touched after
     * config_newer.yml, config_old.yml is chosen.
     */
    private File findLatestVersionedConfigExcept(String currentVersion) {
        File dataFolder = plugin.getDataFolder();
        if (dataFolder == null || !dataFolder.isDirectory()) {
            return null;
        }
        String currentName = "config_" + currentVersion + ".yml";
        // listFiles returns null on an I/O error, which the next check treats the same as no
        // match.
        File[] files = dataFolder.listFiles((dir, name) ->
                name.startsWith("config_") && name.endsWith(".yml") && !name.equals(currentName));
        if (files == null || files.length == 0) {
            return null;
        }
        return Arrays.stream(files)
                .max(Comparator.comparingLong(File::lastModified))
                .orElse(null);
    }

    /**
     * Cheap poll: only a changed modified time triggers a full parse. A missing file returns false
     * and leaves the loaded settings as they are.
     */
    public boolean reloadIfChanged() {
        if (!configFile.exists()) return false;
        long cfgMod = configFile.lastModified();
        // Equality, not ordering, is compared, so a file restored with an older time still
        // reloads.
        if (cfgMod == lastModified) return false;
        return reloadInternal(true);
    }

    /**
     * Parses unconditionally, ignoring the recorded modified time; the persist methods call it
     * after saving.
     */
    public boolean forceReload() {
        return reloadInternal(true);
    }

    /**
     * Parses the whole file into settings and category models. Scalars are assigned field by field
     * as they are read, while categories and allowed types are built in local maps and swapped in
     * at the end. Exceptions are not caught here, so a failure partway leaves earlier scalar
     * fields updated and lastModified unchanged, and reloadIfChanged then tries again on its next
     * call.
     */
    private boolean reloadInternal(boolean snapshotBeforeParse) {
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);

        // Each numeric setting is clamped as it is read: a base-xp-required of 0 loads as 1, and a
        // negative xp-per-level as 0.
        baseXpRequired = Math.max(1, cfg.getInt("progression.base-xp-required", 100));
        xpPerLevel = Math.max(0, cfg.getInt("progression.xp-per-level", 50));
        xpRequiredByLevel = parseXpRequiredOverrides(cfg);
        autoReloadSeconds = Math.max(1, cfg.getInt("auto-reload-seconds", 5));

        timedQuestsEnabled = cfg.getBoolean("timed-quests.enabled", true);
        timedMinDurationSeconds = Math.max(30, cfg.getInt("timed-quests.min-duration-seconds", 300));
        // Has to follow the minimum, since the maximum is clamped against the value just computed.
        timedMaxDurationSeconds = Math.max(timedMinDurationSeconds, cfg.getInt("timed-quests.max-duration-seconds", 900));
        // The multiplier is clamped to at least 1.0, and reward rolls to at least 1.
        timedXpMultiplier = Math.max(1.0D, cfg.getDouble("timed-quests.xp-multiplier", 1.5D));
        timedRewardRolls = Math.max(1, cfg.getInt("timed-quests.reward-rolls", 2));

        hudEnabled = cfg.getBoolean("hud.enabled", false);
        hudIntervalSeconds = Math.max(1, cfg.getInt("hud.interval-seconds", 3));
        hudTabListEnabled = cfg.getBoolean("hud.tab-list.enabled", true);

        economyIntegrationEnabled = cfg.getBoolean("integrations.economy.enabled", false);
        economyBaseReward = Math.max(0.0D, cfg.getDouble("integrations.economy.base-reward", 0.0D));
        economyPerTier = Math.max(0.0D, cfg.getDouble("integrations.economy.per-tier", 0.0D));
        economyPerLevel = Math.max(0.0D, cfg.getDouble("integrations.economy.per-level", 0.0D));
        economyMaxPerCompletion = Math.max(0.0D, cfg.getDouble("integrations.economy.max-per-completion", 0.0D));
        // Stack size is clamped to 1..64 and the turn-in weight multiplier to 0.05..1, so 200
        // loads as 64 and 0.01 as 0.05.
        maxRewardItemStackSize = Math.max(1, Math.min(64, cfg.getInt("balance.max-reward-item-stack-size", 64)));
        itemTurnInTierWeightMultiplier = Math.min(1.0D, Math.max(0.05D, cfg.getDouble("balance.item-turn-in-tier-weight-multiplier", 0.7D)));

        antiExploitSurvivalOnly = cfg.getBoolean("anti-exploit.track-objectives-survival-only", true);
        antiExploitFishStateOnly = cfg.getBoolean("anti-exploit.fish-require-caught-fish-state", true);
        antiExploitCraftResultSlotOnly = cfg.getBoolean("anti-exploit.craft-only-on-result-click", true);
        allowCraftObjectivesInCreative = cfg.getBoolean("anti-exploit.allow-craft-objectives-in-creative", true);
        itemUseCooldownDefaultMs = Math.max(0L, cfg.getLong("anti-exploit.item-use.cooldown-default-ms", 0L));
        itemUseCooldownMsByMaterial = parseItemUseCooldowns(cfg);

        questCompleteMessagesEnabled = cfg.getBoolean("messages.quest-complete.enabled", true);
        serverAnnouncerEnabled = cfg.getBoolean("messages.server-announcer.enabled", false);

        // npc-bindings keys are NPC ids written as text. Values are trimmed and lowercased to
        // match category ids, and a non-numeric key is skipped silently.
        Map<Integer, String> newBindings = new HashMap<>();
        ConfigurationSection bindSec = cfg.getConfigurationSection("npc-bindings");
        if (bindSec != null) {
            for (String key : bindSec.getKeys(false)) {
                try {
                    int npcId = Integer.parseInt(key);
                    String categoryId = bindSec.getString(key, "").trim().toLowerCase();
                    if (!categoryId.isEmpty()) {
                        newBindings.put(npcId, categoryId);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        npcBindings = newBindings;

        Set<Integer> menuNpcs = new HashSet<>();
        // Accepts list entries of any YAML type by parsing their string form, so both 5 and "5"
        // become the id 5.
        for (Object o : cfg.getList("quest-menu-npcs", List.of())) {
            if (o == null) continue;
            try {
                menuNpcs.add(Integer.parseInt(o.toString()));
            } catch (NumberFormatException ignored) {
            }
        }
        questMenuNpcs = menuNpcs;

        // Built locally and assigned only after the loop, so getters keep returning the previous
        // categories while new ones are parsed.
        LinkedHashMap<String, QuestModels.CategoryConfig> loadedCategories = new LinkedHashMap<>();
        LinkedHashMap<String, Set<QuestModels.ObjectiveType>> loadedAllowed = new LinkedHashMap<>();
        ConfigurationSection categoriesSection = cfg.getConfigurationSection("categories");
        if (categoriesSection != null) {
            for (String categoryIdRaw : categoriesSection.getKeys(false)) {
                // Category ids are lowercased, so getCategory matches whatever case the file uses.
                String categoryId = categoryIdRaw.toLowerCase();
                ConfigurationSection catSec = categoriesSection.getConfigurationSection(categoryIdRaw);
                if (catSec == null) continue;

                // Disabled categories are skipped before their allowed types are stored, so the
                // Quest Editor reads those from disk instead.
                boolean enabled = catSec.getBoolean("enabled", true);
                if (!enabled) {
                    plugin.getLogger().info("Category '" + categoryId + "' is disabled in config and will be skipped.");
                    continue;
                }

                String displayName = catSec.getString("display-name", categoryId);
                Set<QuestModels.ObjectiveType> allowedObjectiveTypes = parseAllowedObjectiveTypes(catSec, categoryId);
                // Allowed types are stored for every enabled category, even one that later loads
                // no tiers.
                loadedAllowed.put(categoryId, Set.copyOf(allowedObjectiveTypes));

                // Scaling bonuses are clamped to zero or more; an absent
                // economy-max-per-completion reads as -1.
                int objectiveBaseAmountBonus = Math.max(0, catSec.getInt("scaling.objective-base-amount-bonus", 0));
                int objectiveAmountPerLevel = Math.max(0, catSec.getInt("scaling.objective-amount-per-level", 0));
                int xpBaseBonus = Math.max(0, catSec.getInt("scaling.xp-base-bonus", 0));
                int xpPerLevelBonus = Math.max(0, catSec.getInt("scaling.xp-per-level-bonus", 0));
                double economyMaxOverride = catSec.getDouble("economy-max-per-completion", -1.0D);

                ConfigurationSection tiersSec = catSec.getConfigurationSection("tiers");
                // A category without a tiers section is dropped with no warning, before the
                // no-usable-tiers logging below.
                if (tiersSec == null) continue;

                LinkedHashMap<Integer, QuestModels.TierConfig> tiers = new LinkedHashMap<>();
                int skippedMismatchedTypes = 0;
                ConfigurationSection rewardChestsRoot = catSec.getConfigurationSection("reward-chests");
                // Category-level chests take priority; chests nested in tiers are only a per-type
                // fallback.
                EnumMap<QuestModels.ObjectiveType, QuestModels.RewardChest> explicitChestByType =
                        parseCategoryLevelRewardChests(rewardChestsRoot, categoryId);
                EnumMap<QuestModels.ObjectiveType, QuestModels.RewardChest> inlineMergedByType =
                        mergeInlineTierRewardChestsByObjective(tiersSec, categoryId);
                for (String tierKey : tiersSec.getKeys(false)) {
                    int tier;
                    try {
                        // Non-numeric tier keys are skipped silently.
                        tier = Integer.parseInt(tierKey);
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                    ConfigurationSection tierSec = tiersSec.getConfigurationSection(tierKey);
                    if (tierSec == null) continue;

                    // unlock-level, weight and xp-reward are each clamped to at least 1; xp-reward
                    // is 25 when absent.
                    int unlockLevel = Math.max(1, tierSec.getInt("unlock-level", 1));
                    int tierWeight = Math.max(1, tierSec.getInt("weight", 1));
                    int xpReward = Math.max(1, tierSec.getInt("xp-reward", 25));

                    String objectiveTypeRaw = tierSec.getString("objective.type", "ITEM_TURN_IN");
                    QuestModels.ObjectiveType objectiveType;
                    try {
                        // Unknown type names load as ITEM_TURN_IN instead of failing the tier.
                        objectiveType = QuestModels.ObjectiveType.valueOf(objectiveTypeRaw.toUpperCase());
                    } catch (IllegalArgumentException ex) {
                        objectiveType = QuestModels.ObjectiveType.ITEM_TURN_IN;
                    }
                    boolean requireSilkTouch = tierSec.getBoolean("objective.require-silk-touch", false);
                    // A BLOCK_BREAK_SILK_TOUCH tier loads as BLOCK_BREAK with requireSilkTouch
                    // set, so the allowed-type check and the chest lookup below both use
                    // BLOCK_BREAK.
                    if (objectiveType == QuestModels.ObjectiveType.BLOCK_BREAK_SILK_TOUCH) {
                        objectiveType = QuestModels.ObjectiveType.BLOCK_BREAK;
                        requireSilkTouch = true;
                    }
                    // Tiers whose loaded type is outside the category's allowed set are skipped
                    // and counted. The count selects the warning text used when the category ends
                    // up empty.
                    if (!allowedObjectiveTypes.contains(objectiveType)) {
                        plugin.getLogger().warning(
                                "Skipping tier " + tier + " in category '" + categoryId
                                        + "' due to disallowed objective type: " + objectiveType
                        );
                        skippedMismatchedTypes++;
                        continue;
                    }

                    List<String> materialsRaw = tierSec.getStringList("objective.materials");
                    ArrayList<Material> materials = new ArrayList<>();
                    for (String m : materialsRaw) {
                        // Names that do not resolve are tried once more by objective: for
                        // KILL_MOBS, ZOMBIE becomes ZOMBIE_SPAWN_EGG, and for FISH_CATCH the
                        // uppercased name gets a RAW_ prefix. Names that still do not resolve are
                        // dropped without a warning.
                        Material material = Material.matchMaterial(m);
                        if (material == null && objectiveType == QuestModels.ObjectiveType.KILL_MOBS) {
                            material = Material.matchMaterial(m + "_SPAWN_EGG");
                        }
                        if (material == null && objectiveType == QuestModels.ObjectiveType.FISH_CATCH) {
                            material = Material.matchMaterial("RAW_" + m.toUpperCase(Locale.ROOT));
                        }
                        if (material != null) materials.add(material);
                    }
                    // With no resolved materials, EXPLORE_BIOMES gets AIR as a single placeholder,
                    // TRAVEL_DISTANCE keeps an empty list, and any other type drops the tier.
                    if (materials.isEmpty()) {
                        if (objectiveType == QuestModels.ObjectiveType.EXPLORE_BIOMES) {
                            materials.add(Material.AIR);
                        } else if (objectiveType != QuestModels.ObjectiveType.TRAVEL_DISTANCE) {
                            continue;
                        }
                    }

                    int minAmount = Math.max(1, tierSec.getInt("objective.min-amount", 1));
                    // max-amount defaults to, and is raised to, min-amount, so min 5 with max 3
                    // loads as 5..5.
                    int maxAmount = Math.max(minAmount, tierSec.getInt("objective.max-amount", minAmount));
                    QuestModels.ObjectiveConfig objective = new QuestModels.ObjectiveConfig(
                            objectiveType,
                            materials,
                            minAmount,
                            maxAmount,
                            requireSilkTouch
                    );

                    // Tiers still using legacy reward-pools/reward-groups are skipped; rewards come from reward-chests only.
                    List<Map<?, ?>> rewardPoolsRaw = tierSec.getMapList("reward-pools");
                    List<Map<?, ?>> rewardGroupsRaw = tierSec.getMapList("reward-groups");
                    if ((rewardPoolsRaw != null && !rewardPoolsRaw.isEmpty())
                            || (rewardGroupsRaw != null && !rewardGroupsRaw.isEmpty())) {
                        plugin.getLogger().warning(
                                "Category '" + categoryId + "' tier " + tier + " still uses reward-pools/reward-groups; "
                                        + "remove them and use reward-chest / categories.<id>.reward-chests.<OBJECTIVE_TYPE> only. Tier skipped."
                        );
                        continue;
                    }

                    // Resolution order: categories.<id>.reward-chests.<TYPE> when non-empty, else
                    // the merged per-tier chests of that type; a tier with neither is skipped.
                    QuestModels.RewardChest rewardChest = explicitChestByType.get(objectiveType);
                    if (rewardChest == null || rewardChest.isEmpty()) {
                        rewardChest = inlineMergedByType.get(objectiveType);
                    }
                    if (rewardChest == null || rewardChest.isEmpty()) {
                        plugin.getLogger().warning(
                                "Category '" + categoryId + "' tier " + tier + " objective " + objectiveType
                                        + " has no reward-chest; add categories." + categoryId + ".reward-chests."
                                        + objectiveType.name() + " (see Gradle consolidateRewardChestsByObjective)."
                        );
                        continue;
                    }

                    List<String> questLoreRaw = tierSec.getStringList("quest-lore");
                    // Lore is copied into an immutable list; an absent key gives an empty list.
                    List<String> questLore = questLoreRaw.isEmpty() ? List.of() : List.copyOf(questLoreRaw);
                    tiers.put(
                            tier,
                            new QuestModels.TierConfig(
                                    tier,
                                    tierWeight,
                                    unlockLevel,
                                    xpReward,
                                    objective,
                                    rewardChest,
                                    questLore
                            )
                    );
                }

                // A category enters the loaded map only with at least one usable tier; otherwise
                // the warning says whether type filtering caused the loss.
                if (!tiers.isEmpty()) {
                    loadedCategories.put(categoryId, new QuestModels.CategoryConfig(
                            categoryId,
                            displayName,
                            objectiveBaseAmountBonus,
                            objectiveAmountPerLevel,
                            xpBaseBonus,
                            xpPerLevelBonus,
                            economyMaxOverride,
                            tiers
                    ));
                } else {
                    if (skippedMismatchedTypes > 0) {
                        plugin.getLogger().warning(
                                "Category '" + categoryId + "' has no usable tiers after objective-type validation. "
                                        + "Check 'allowed-objective-types' and each tier objective.type."
                        );
                    } else {
                        plugin.getLogger().warning("Category '" + categoryId + "' has no usable tiers and was skipped.");
                    }
                }
            }
        }

        // Both maps are swapped in before validation, which checks the same loaded categories
        // passed beside them.
        this.categories = loadedCategories;
        this.allowedObjectiveTypesByCategory = loadedAllowed;
        // Validation only logs and records messages; it does not remove any category just loaded.
        validateLoadedConfig(cfg, loadedCategories);

        // Recording the time last means only a parse that got this far updates it.
        lastModified = configFile.lastModified();
        plugin.getLogger().info("Config loaded. Categories: " + categories.size() + ", NPC bindings: " + npcBindings.size());
        return true;
    }

    /**
     * Looks up the set cached at the last load; disabled or unknown categories give an empty set,
     * not all types.
     */
    public Set<QuestModels.ObjectiveType> getAllowedObjectiveTypesForCategory(String categoryId) {
        if (categoryId == null) return Set.of();
        // The stored set is already immutable, so it is returned without copying.
        Set<QuestModels.ObjectiveType> set = allowedObjectiveTypesByCategory.get(categoryId.toLowerCase(Locale.ROOT));
        return set == null ? Set.of() : set;
    }

    /** Category ids present under {@code categories:} in the YAML (any case), for Quest Editor—does not require successful parse into {@link #categories}. */
    public List<String> getQuestEditorCategoryIds() {
        // Reads the file on each call, so disabled or broken categories are listed too; keys
        // differing only in case, such as Farm and farm, both come out as farm.
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection root = cfg.getConfigurationSection("categories");
            if (root == null) {
                return List.of();
            }
            ArrayList<String> ids = new ArrayList<>(root.getKeys(false));
            // The original keys are sorted ignoring case before lowercasing, so the order equals
            // that of the lowercased ids.
            ids.sort(String.CASE_INSENSITIVE_ORDER);
            ArrayList<String> out = new ArrayList<>(ids.size());
            for (String id : ids) {
                if (id != null && !id.isBlank()) {
                    out.add(id.toLowerCase(Locale.ROOT));
                }
            }
            return out;
        } catch (Exception ex) {
            return List.of();
        }
    }

    /** True if {@code categoryId} exists as a key under {@code categories:} in the YAML file (case-insensitive lookup). */
    public boolean categoryExistsInConfig(String categoryId) {
        if (categoryId == null || categoryId.isBlank()) {
            return false;
        }
        try {
            // Only the key's presence matters; a disabled category or one with no tiers still
            // counts.
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            return findCategorySectionCaseInsensitive(cfg, categoryId.toLowerCase(Locale.ROOT)) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Allowed objective types for Quest Editor: prefers values parsed at last {@link #reloadInternal},
     * and falls back to reading that category from disk when it is not cached.
     */
    public Set<QuestModels.ObjectiveType> getAllowedObjectiveTypesForQuestEditor(String categoryId) {
        if (categoryId == null) {
            return Set.of();
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        // The cache covers every enabled category from the last load; other categories are parsed
        // from disk with the same empty-means-all rule.
        Set<QuestModels.ObjectiveType> cached = allowedObjectiveTypesByCategory.get(cat);
        if (cached != null) {
            // Returns a copy, leaving the cached set untouched.
            return Set.copyOf(cached);
        }
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, cat);
            if (catSec == null) {
                return Set.of();
            }
            return Set.copyOf(parseAllowedObjectiveTypes(catSec, cat));
        } catch (Exception ex) {
            return Set.of();
        }
    }

    /**
     * Distinct objective types of the on-disk tiers, in ascending numeric tier order.
     */
    public List<QuestModels.ObjectiveType> readTierObjectiveTypeOrderFromConfig(String categoryId) {
        if (categoryId == null) {
            return List.of();
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, cat);
            if (catSec == null) {
                return List.of();
            }
            ConfigurationSection tiers = catSec.getConfigurationSection("tiers");
            if (tiers == null) {
                return List.of();
            }
            ArrayList<Integer> nums = new ArrayList<>();
            for (String k : tiers.getKeys(false)) {
                try {
                    nums.add(Integer.parseInt(k));
                } catch (NumberFormatException ignored) {
                    // skip invalid tier keys
                }
            }
            Collections.sort(nums);
            ArrayList<QuestModels.ObjectiveType> out = new ArrayList<>();
            for (int n : nums) {
                // Sorting numbers before lookup puts tier 10 after tier 9, not after tier 1 as a
                // string sort would.
                ConfigurationSection t = tiers.getConfigurationSection(String.valueOf(n));
                if (t != null) {
                    // Uses the editor reading of types, so tiers 1 BLOCK_BREAK, 2 KILL_MOBS, 3
                    // BLOCK_BREAK with require-silk-touch and 4 KILL_MOBS give [BLOCK_BREAK,
                    // KILL_MOBS, BLOCK_BREAK_SILK_TOUCH].
                    QuestModels.ObjectiveType ot = parseObjectiveTypeFromTierYaml(t);
                    // Keeps only the first occurrence of each type, at the position of its lowest
                    // tier.
                    if (!out.contains(ot)) {
                        out.add(ot);
                    }
                }
            }
            return out;
        } catch (Exception ex) {
            return List.of();
        }
    }

    /** Union of materials from tiers whose objective type matches {@code objectiveType} (from on-disk config). */
    public Set<Material> collectMaterialsForObjectiveTypeFromConfig(String categoryId, QuestModels.ObjectiveType objectiveType) {
        HashSet<Material> out = new HashSet<>();
        if (categoryId == null || objectiveType == null) {
            return out;
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, cat);
            if (catSec == null) {
                return out;
            }
            ConfigurationSection tiers = catSec.getConfigurationSection("tiers");
            if (tiers == null) {
                return out;
            }
            for (String k : tiers.getKeys(false)) {
                ConfigurationSection t = tiers.getConfigurationSection(k);
                if (t == null) {
                    continue;
                }
                // Matches on the editor type, so BLOCK_BREAK and BLOCK_BREAK_SILK_TOUCH tiers are
                // collected separately.
                if (parseObjectiveTypeFromTierYaml(t) != objectiveType) {
                    continue;
                }
                for (String m : t.getStringList("objective.materials")) {
                    if (m == null || m.isBlank()) {
                        continue;
                    }
                    // Names are resolved with matchMaterial alone, without the spawn-egg or RAW_
                    // retries the loader uses, so unresolved names and AIR are left out.
                    Material mat = Material.matchMaterial(m.trim());
                    if (mat != null && !mat.isAir()) {
                        out.add(mat);
                    }
                }
            }
        } catch (Exception ignored) {
            // return what was collected so far
        }
        return out;
    }

    /** Sorted tier numbers (from YAML) that use this objective type. */
    public List<Integer> tiersUsingObjectiveTypeInConfig(String categoryId, QuestModels.ObjectiveType objectiveType) {
        if (categoryId == null || objectiveType == null) {
            return List.of();
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, cat);
            if (catSec == null) {
                return List.of();
            }
            ConfigurationSection tiers = catSec.getConfigurationSection("tiers");
            if (tiers == null) {
                return List.of();
            }
            ArrayList<Integer> hit = new ArrayList<>();
            for (String k : tiers.getKeys(false)) {
                ConfigurationSection t = tiers.getConfigurationSection(k);
                if (t == null) {
                    continue;
                }
                // Compares editor types, so a silk-touch tier matches BLOCK_BREAK_SILK_TOUCH and
                // not BLOCK_BREAK; matching tiers with non-numeric keys are left out of the
                // result.
                if (parseObjectiveTypeFromTierYaml(t) == objectiveType) {
                    try {
                        hit.add(Integer.parseInt(k));
                    } catch (NumberFormatException ignored) {
                        // skip invalid tier keys
                    }
                }
            }
            Collections.sort(hit);
            return hit;
        } catch (Exception ex) {
            return List.of();
        }
    }

    /**
     * Returns the section of the first categories key equal to the id ignoring case, in the file's
     * key order.
     */
    private static ConfigurationSection findCategorySectionCaseInsensitive(YamlConfiguration cfg, String categoryIdLower) {
        if (cfg == null || categoryIdLower == null) {
            return null;
        }
        ConfigurationSection categories = cfg.getConfigurationSection("categories");
        if (categories == null) {
            return null;
        }
        for (String key : categories.getKeys(false)) {
            if (key != null && key.equalsIgnoreCase(categoryIdLower)) {
                return categories.getConfigurationSection(key);
            }
        }
        return null;
    }

    /**
     * Editor-facing counterpart of the loader's folding. Instead of merging silk touch into
     * BLOCK_BREAK, it turns a BLOCK_BREAK tier with require-silk-touch true into
     * BLOCK_BREAK_SILK_TOUCH, so the editor can treat them as separate types. Missing or unknown
     * type names read as ITEM_TURN_IN.
     */
    private static QuestModels.ObjectiveType parseObjectiveTypeFromTierYaml(ConfigurationSection tierSec) {
        if (tierSec == null) {
            return QuestModels.ObjectiveType.ITEM_TURN_IN;
        }
        String raw = tierSec.getString("objective.type", "ITEM_TURN_IN");
        QuestModels.ObjectiveType t;
        try {
            t = QuestModels.ObjectiveType.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return QuestModels.ObjectiveType.ITEM_TURN_IN;
        }
        return t == QuestModels.ObjectiveType.BLOCK_BREAK && tierSec.getBoolean("objective.require-silk-touch", false)
                ? QuestModels.ObjectiveType.BLOCK_BREAK_SILK_TOUCH
                : t;
    }

    /**
     * Wrapper that keeps only success or failure; the error text from
     * persistQuestEditorChangesAndReload is discarded.
     */
    public boolean persistAllowedObjectiveTypesAndReload(String categoryId, Set<QuestModels.ObjectiveType> allowedTypes) {
        String err = persistQuestEditorChangesAndReload(categoryId, allowedTypes, null, null);
        return err == null;
    }

    /**
     * Same kind of wrapper for tier materials; passing null allowed types leaves
     * allowed-objective-types as it is on disk.
     */
    public boolean persistTierMaterialsForObjectiveTypeAndReload(
            String categoryId,
            QuestModels.ObjectiveType objectiveType,
            List<Material> materials
    ) {
        String err = persistQuestEditorChangesAndReload(categoryId, null, objectiveType, materials);
        return err == null;
    }

    /**
     * Applies Quest Editor changes (allowed types and/or tier materials) to disk, then reloads config.
     * Returns {@code null} on success, or a short error reason on failure.
     */
    public String persistQuestEditorChangesAndReload(
            String categoryId,
            Set<QuestModels.ObjectiveType> allowedTypes,
            QuestModels.ObjectiveType objectiveType,
            List<Material> materials
    ) {
        if (categoryId == null) {
            return "Missing categoryId";
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        // The edit is made on a freshly read copy of the file. A null allowedTypes or a null
        // objectiveType each leave that part of the file untouched.
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, cat);
            if (catSec == null) {
                // An unknown category is created as an empty section. Both the tiers check and the
                // validation below reject a section without tiers, so this method never saves a
                // newly created category.
                catSec = cfg.createSection("categories." + cat);
            }

            if (allowedTypes != null) {
                List<String> out = new ArrayList<>();
                // Types are written sorted by name, so the same set always gives the same list.
                allowedTypes.stream()
                        .sorted(Comparator.comparing(Enum::name))
                        .forEach(t -> out.add(t.name()));
                catSec.set("allowed-objective-types", out);
            }

            if (objectiveType != null) {
                ConfigurationSection tiersSec = catSec.getConfigurationSection("tiers");
                if (tiersSec == null) {
                    return "Category '" + cat + "' has no tiers section";
                }
                // Materials are deduplicated by name, with air and nulls dropped, then sorted
                // ignoring case: [STONE, DIRT, STONE, AIR] is written as [DIRT, STONE].
                List<String> matsOut = new ArrayList<>();
                if (materials != null) {
                    for (Material m : materials) {
                        if (m == null || m.isAir()) continue;
                        String name = m.name();
                        if (!matsOut.contains(name)) {
                            matsOut.add(name);
                        }
                    }
                }
                matsOut.sort(String.CASE_INSENSITIVE_ORDER);

                for (String tierKey : tiersSec.getKeys(false)) {
                    ConfigurationSection tierSec = tiersSec.getConfigurationSection(tierKey);
                    if (tierSec == null) continue;
                    String raw = tierSec.getString("objective.type", "ITEM_TURN_IN");
                    // Tiers whose type text is not a known enum name are skipped.
                    // parseObjectiveTypeFromTierYaml would read them as ITEM_TURN_IN, and an
                    // ITEM_TURN_IN edit would otherwise overwrite their materials.
                    try {
                        QuestModels.ObjectiveType.valueOf(raw.toUpperCase(Locale.ROOT));
                    } catch (Exception ignored) {
                        continue;
                    }
                    if (parseObjectiveTypeFromTierYaml(tierSec) != objectiveType) continue;
                    // Every tier with the same editor type receives the same material list.
                    tierSec.set("objective.materials", matsOut);
                }
            }

            // Validation runs on the edited in-memory copy before saving, so a rejected edit
            // leaves the file unchanged.
            String err = preValidateQuestEditorCategory(cfg, cat);
            if (err != null) {
                plugin.getLogger().warning("Quest Editor save blocked: " + err);
                return err;
            }

            cfg.save(configFile);

            // Verify write by reading the file back.
            YamlConfiguration verify = YamlConfiguration.loadConfiguration(configFile);
            // Allowed types must match as sets; the order in the file is ignored.
            if (allowedTypes != null) {
                Set<QuestModels.ObjectiveType> afterAllowed = parseAllowedObjectiveTypes(
                        findCategorySectionCaseInsensitive(verify, cat),
                        cat
                );
                // Saving {KILL_MOBS} but reading back {KILL_MOBS, BLOCK_BREAK} fails, because the
                // second containsAll is false.
                if (!afterAllowed.containsAll(allowedTypes) || !allowedTypes.containsAll(afterAllowed)) {
                    return "Save verification failed (allowed-objective-types did not persist). File: " + configFile.getName();
                }
            }
            if (objectiveType != null) {
                ConfigurationSection tiersSec = findCategorySectionCaseInsensitive(verify, cat).getConfigurationSection("tiers");
                if (tiersSec == null) {
                    return "Save verification failed (missing tiers after save).";
                }
                // The expected list is rebuilt with the same dedupe and sort used for writing, and
                // read-back values are sorted the same way before the comparison.
                List<String> expected = new ArrayList<>();
                if (materials != null) {
                    for (Material m : materials) {
                        if (m == null || m.isAir()) continue;
                        String name = m.name();
                        if (!expected.contains(name)) expected.add(name);
                    }
                }
                expected.sort(String.CASE_INSENSITIVE_ORDER);
                for (String tierKey : tiersSec.getKeys(false)) {
                    ConfigurationSection tierSec = tiersSec.getConfigurationSection(tierKey);
                    if (tierSec == null) continue;
                    String raw = tierSec.getString("objective.type", "ITEM_TURN_IN");
                    try {
                        QuestModels.ObjectiveType.valueOf(raw.toUpperCase(Locale.ROOT));
                    } catch (Exception ignored) {
                        continue;
                    }
                    if (parseObjectiveTypeFromTierYaml(tierSec) != objectiveType) continue;
                    List<String> got = tierSec.getStringList("objective.materials");
                    List<String> gotSorted = new ArrayList<>(got == null ? List.of() : got);
                    gotSorted.sort(String.CASE_INSENSITIVE_ORDER);
                    if (!gotSorted.equals(expected)) {
                        return "Save verification failed (materials did not persist). File: " + configFile.getName();
                    }
                }
            }

            // A verification failure returns after the save but before this reload, so disk and
            // memory can differ until the next reload.
            boolean ok = forceReload();
            return ok ? null : "Reload failed (file saved to " + configFile.getName() + ")";
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Quest Editor save failed.", ex);
            return ex.getMessage() == null ? "Save failed" : ex.getMessage();
        }
    }

    /**
     * Writes {@code categories.&lt;id&gt;.tiers} so tier numbers 1..n map to {@code orderedEnabledTypes}.
     * Existing tier blocks for the same objective type are reused (first wins); new slots copy from the first tier,
     * less its materials.
     */
    public String persistQuestEditorTierOrderingAndReload(
            String categoryId,
            List<QuestModels.ObjectiveType> orderedEnabledTypes
    ) {
        if (categoryId == null) {
            return "Missing categoryId";
        }
        if (orderedEnabledTypes == null || orderedEnabledTypes.isEmpty()) {
            return "No objective types to save";
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, cat);
            if (catSec == null) {
                return "Unknown category '" + cat + "' in config file";
            }
            ConfigurationSection tiersSec = catSec.getConfigurationSection("tiers");
            // A category with no tiers, or an empty tiers section, is first seeded with one
            // minimal tier of the first requested type, giving the loop below a template.
            if (tiersSec == null || tiersSec.getKeys(false).isEmpty()) {
                seedMinimalTierOneTemplate(catSec, orderedEnabledTypes.get(0));
                tiersSec = catSec.getConfigurationSection("tiers");
            }
            if (tiersSec == null) {
                return "Category '" + cat + "' has no tiers section (seed failed)";
            }
            // Maps each editor type to its first tier in file order, and keeps the very first tier
            // as the template for types that have none. These sections are gathered before the old
            // tiers are cleared and serve as the copy sources afterwards.
            Map<QuestModels.ObjectiveType, ConfigurationSection> existingByType = new EnumMap<>(QuestModels.ObjectiveType.class);
            ConfigurationSection templateTier = null;
            for (String tierKey : tiersSec.getKeys(false)) {
                ConfigurationSection tier = tiersSec.getConfigurationSection(tierKey);
                if (tier == null) continue;
                if (templateTier == null) {
                    templateTier = tier;
                }
                QuestModels.ObjectiveType t = parseObjectiveTypeFromTierYaml(tier);
                existingByType.putIfAbsent(t, tier);
            }
            if (templateTier == null) {
                return "Category '" + cat + "' has no tier templates to copy from";
            }
            // Clearing and recreating tiers renumbers them from 1 in list order; tiers of types
            // not in the list are dropped.
            catSec.set("tiers", null);
            ConfigurationSection newTiers = catSec.createSection("tiers");
            for (int i = 0; i < orderedEnabledTypes.size(); i++) {
                int tierNum = i + 1;
                QuestModels.ObjectiveType t = orderedEnabledTypes.get(i);
                // A null entry is skipped but still uses up its number, so [BLOCK_BREAK, null,
                // KILL_MOBS] writes tiers 1 and 3.
                if (t == null) continue;
                ConfigurationSection src = existingByType.getOrDefault(t, templateTier);
                ConfigurationSection dst = newTiers.createSection(String.valueOf(tierNum));
                copySectionRecursive(src, dst);
                // A type with no existing tier starts from the template minus its materials, so
                // ensureObjectiveMaterialsForEditorYaml fills in that type's defaults instead of
                // keeping the template's items.
                if (!existingByType.containsKey(t)) dst.set("objective.materials", null);
                // Per-tier reward-chest blocks are removed from every rebuilt tier;
                // applyQuestEditorObjectiveTypeToTier creates the category-level chest for each
                // type if it is missing.
                dst.set("reward-chest", null);
                applyQuestEditorObjectiveTypeToTier(catSec, dst, t);
            }

            // Validated before saving like the other editor writes, so a rejected ordering leaves
            // the file unchanged.
            String err = preValidateQuestEditorCategory(cfg, cat);
            if (err != null) {
                plugin.getLogger().warning("Quest Tier Editor save blocked: " + err);
                return err;
            }
            cfg.save(configFile);
            plugin.getLogger().info("Quest Tier Editor saved category '" + cat + "' (" + orderedEnabledTypes.size() + " tiers).");
            boolean ok = forceReload();
            return ok ? null : "Reload failed (file saved to " + configFile.getName() + ")";
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Quest Tier Editor save failed.", ex);
            return ex.getMessage() == null ? "Save failed" : ex.getMessage();
        }
    }

    /** Replaces the category's tiers with a single minimal tier 1 of {@code seedType}. */
    private void seedMinimalTierOneTemplate(ConfigurationSection catSec, QuestModels.ObjectiveType seedType) {
        if (catSec == null) {
            return;
        }
        catSec.set("tiers", null);
        ConfigurationSection tiers = catSec.createSection("tiers");
        ConfigurationSection t1 = tiers.createSection("1");
        // unlock-level 1, weight 1 and xp-reward 25 match the defaults reloadInternal uses when
        // these keys are absent.
        t1.set("unlock-level", 1);
        t1.set("weight", 1);
        t1.set("xp-reward", 25);
        // Fills in type, default materials and amounts, and creates the category-level chest for
        // seedType if absent.
        applyQuestEditorObjectiveTypeToTier(catSec, t1, seedType);
    }

    /**
     * Merges {@code objectiveType} into allowed list (if needed), appends a new tier at the end if missing,
     * then writes tier ordering + materials. Safe to call from the Quest Editor when config has no matching tier yet.
     */
    public String persistQuestEditorAutoCreateTierForObjectiveTypeAndReload(
            String categoryId,
            Set<QuestModels.ObjectiveType> allowedTypes,
            QuestModels.ObjectiveType objectiveType,
            List<Material> materials
    ) {
        if (categoryId == null) {
            return "Missing categoryId";
        }
        if (objectiveType == null) {
            return "Missing objectiveType";
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        try {
            // The allowed set comes from the argument when given, otherwise from disk with the
            // empty-means-all rule, and objectiveType is then added to it.
            Set<QuestModels.ObjectiveType> allowed;
            if (allowedTypes != null) {
                allowed = new HashSet<>(allowedTypes);
            } else {
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
                ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, cat);
                allowed = catSec == null ? new HashSet<>() : parseAllowedObjectiveTypes(catSec, cat);
            }
            if (allowed == null) {
                allowed = new HashSet<>();
            }
            allowed.add(objectiveType);
            Set<QuestModels.ObjectiveType> allowedFinal = allowed;
            // Preserve current tier ordering.
            ArrayList<QuestModels.ObjectiveType> current = new ArrayList<>(readTierObjectiveTypeOrderFromConfig(categoryId));
            // Starts from the on-disk tier order and removes types no longer allowed, so existing
            // tiers keep their relative positions.
            current.removeIf(tx -> tx == null || !allowedFinal.contains(tx));
            ArrayList<QuestModels.ObjectiveType> ordering = new ArrayList<>(current);
            // Append the remaining allowed types in sort-key order.
            for (QuestModels.ObjectiveType t : allowed.stream().sorted(Comparator.comparingInt(ConfigManager::objectiveTypeSortKey)).toList()) {
                // Current [BLOCK_BREAK, KILL_MOBS] with allowed {ITEM_TURN_IN, BLOCK_BREAK,
                // KILL_MOBS, FISH_CATCH} becomes [BLOCK_BREAK, KILL_MOBS, ITEM_TURN_IN,
                // FISH_CATCH], keys 10 and 50 ordering the appended pair; every allowed type thus
                // ends up with a tier.
                if (!ordering.contains(t)) {
                    ordering.add(t);
                }
            }
            if (!ordering.contains(objectiveType)) {
                ordering.add(objectiveType);
            }
            // Two saves and reloads happen: the ordering write comes first, so the tier for
            // objectiveType exists before the second call writes the allowed list and its
            // materials.
            String err = persistQuestEditorTierOrderingAndReload(categoryId, ordering);
            if (err != null) {
                return err;
            }
            return persistQuestEditorChangesAndReload(categoryId, allowed, objectiveType, materials);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Quest Editor auto-create tier save failed.", ex);
            return ex.getMessage() == null ? "Save failed" : ex.getMessage();
        }
    }

    /**
     * Ordering weights for appended tiers, lowest first: ITEM_TURN_IN 10, ITEM_USE 12,
     * TRAVEL_DISTANCE 15, EXPLORE_BIOMES 16, BLOCK_BREAK 20, and so on up to KILL_MOBS 60. The
     * switch has no default, so a new ObjectiveType constant does not compile until it gets a key
     * here.
     */
    private static int objectiveTypeSortKey(QuestModels.ObjectiveType t) {
        return switch (t) {
            case ITEM_TURN_IN -> 10;
            case CRAFT_ITEMS -> 30;
            case SMELT_ITEMS -> 40;
            case FISH_CATCH -> 50;
            case KILL_MOBS -> 60;
            case BLOCK_BREAK -> 20;
            case BLOCK_BREAK_SILK_TOUCH -> 25;
            case TRAVEL_DISTANCE -> 15;
            case PLANT_CROPS -> 35;
            case HARVEST_MATURE_CROPS -> 36;
            case BREED_ANIMALS -> 55;
            case SHEAR_ANIMALS -> 56;
            case TAME_ANIMALS -> 57;
            case ITEM_USE -> 12;
            case BLOCK_PLACE -> 22;
            case BREW_POTIONS -> 45;
            case ENCHANT_ITEM -> 46;
            case FISH_TREASURE -> 51;
            case TRADE_VILLAGER -> 47;
            case SMITHING_UPGRADE -> 48;
            case EXPLORE_BIOMES -> 16;
        };
    }

    /**
     * Points a tier at objective type t. It clears the tier's own chest and writes type and
     * require-silk-touch, storing silk touch as BLOCK_BREAK plus the flag. It then fills missing
     * materials and amounts and creates the category's reward chest for the type if absent.
     */
    private static void applyQuestEditorObjectiveTypeToTier(
            ConfigurationSection catSec,
            ConfigurationSection tierRoot,
            QuestModels.ObjectiveType t
    ) {
        if (tierRoot == null || t == null) {
            return;
        }
        tierRoot.set("reward-chest", null);
        ConfigurationSection obj = tierRoot.getConfigurationSection("objective");
        if (obj == null) {
            tierRoot.createSection("objective");
            obj = tierRoot.getConfigurationSection("objective");
        }
        if (t == QuestModels.ObjectiveType.BLOCK_BREAK_SILK_TOUCH) {
            obj.set("type", "BLOCK_BREAK");
            obj.set("require-silk-touch", true);
        } else {
            obj.set("type", t.name());
            obj.set("require-silk-touch", false);
        }
        ensureObjectiveMaterialsForEditorYaml(obj, t);
        ensureObjectiveRewardChestForCategory(catSec, t);
    }

    /**
     * TRAVEL_DISTANCE and EXPLORE_BIOMES always get an empty materials list and their own amount
     * defaults when unset: 500..1200 for travel and 3..6 for biomes.
     */
    private static void ensureObjectiveMaterialsForEditorYaml(ConfigurationSection obj, QuestModels.ObjectiveType type) {
        if (obj == null || type == null) {
            return;
        }
        if (type == QuestModels.ObjectiveType.TRAVEL_DISTANCE || type == QuestModels.ObjectiveType.EXPLORE_BIOMES) {
            obj.set("materials", List.of());
            int defMin = type == QuestModels.ObjectiveType.TRAVEL_DISTANCE ? 500 : 3;
            int defMax = type == QuestModels.ObjectiveType.TRAVEL_DISTANCE ? 1200 : 6;
            int min = Math.max(1, obj.getInt("min-amount", defMin));
            // An existing min-amount above the default maximum raises the maximum default too: min
            // 2000 with no max gives 2000..2000.
            int max = Math.max(min, obj.getInt("max-amount", Math.max(defMax, min)));
            obj.set("min-amount", min);
            obj.set("max-amount", max);
            return;
        }
        List<String> mats = obj.getStringList("materials");
        // A list holding only blank strings counts as empty and is replaced with the type's
        // defaults; a list with any real entry is left as it is.
        boolean empty = mats == null || mats.isEmpty() || mats.stream().allMatch(s -> s == null || s.isBlank());
        if (empty) {
            obj.set("materials", defaultMaterialsYamlForObjectiveType(type));
        }
        fixObjectiveAmountDefaults(obj, type);
    }

    /**
     * Clamps min-amount to at least 1 and max-amount to at least min, writing both back: absent
     * keys become 1..1, and min 4 with max 2 becomes 4..4.
     */
    private static void fixObjectiveAmountDefaults(ConfigurationSection obj, QuestModels.ObjectiveType type) {
        if (obj == null) {
            return;
        }
        int min = Math.max(1, obj.getInt("min-amount", 1));
        int max = Math.max(min, obj.getInt("max-amount", min));
        obj.set("min-amount", min);
        obj.set("max-amount", max);
    }

    /**
     * Starter material names for a tier that has none. The switch must cover every ObjectiveType,
     * and the travel and biome types get empty lists.
     */
    private static List<String> defaultMaterialsYamlForObjectiveType(QuestModels.ObjectiveType type) {
        return switch (type) {
            case ITEM_TURN_IN -> List.of("COBBLESTONE");
            case BLOCK_BREAK, BLOCK_BREAK_SILK_TOUCH -> List.of("STONE");
            case CRAFT_ITEMS -> List.of("STICK");
            case SMELT_ITEMS -> List.of("IRON_ORE");
            case FISH_CATCH -> List.of("COD");
            case KILL_MOBS -> List.of("ZOMBIE");
            case TRAVEL_DISTANCE, EXPLORE_BIOMES -> List.of();
            case PLANT_CROPS -> List.of("WHEAT_SEEDS");
            case HARVEST_MATURE_CROPS -> List.of("WHEAT");
            case BREED_ANIMALS -> List.of("COW_SPAWN_EGG");
            case SHEAR_ANIMALS -> List.of("SHEARS");
            case TAME_ANIMALS -> List.of("BONE");
            case ITEM_USE -> List.of("COMPASS");
            case BLOCK_PLACE -> List.of("COBBLESTONE");
            case BREW_POTIONS -> List.of("POTION");
            case ENCHANT_ITEM -> List.of("BOOK");
            case FISH_TREASURE -> List.of("SADDLE");
            case TRADE_VILLAGER -> List.of("EMERALD");
            case SMITHING_UPGRADE -> List.of("IRON_CHESTPLATE");
        };
    }

    /**
     * Creates the reward-chests entry under the folded key, with pick-count 1 and two iron ingots,
     * only when that section is absent; an existing chest, even an empty one, is kept.
     */
    private static void ensureObjectiveRewardChestForCategory(ConfigurationSection catSec, QuestModels.ObjectiveType t) {
        if (catSec == null || t == null) {
            return;
        }
        ConfigurationSection rcRoot = catSec.getConfigurationSection("reward-chests");
        if (rcRoot == null) {
            rcRoot = catSec.createSection("reward-chests");
        }
        String key = rewardChestKey(t);
        if (rcRoot.getConfigurationSection(key) != null) {
            return;
        }
        ConfigurationSection created = rcRoot.createSection(key);
        created.set("pick-count", 1);
        ArrayList<Map<String, Object>> items = new ArrayList<>();
        LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
        entry.put("material", "IRON_INGOT");
        entry.put("amount", 2);
        items.add(entry);
        created.set("items", items);
        created.set("command-rewards", List.of());
    }

    /**
     * Copies a section key by key, recreating nested sections under the destination rather than
     * storing the source section object as a value, so the copied tier gets its own children; leaf
     * values are set as read.
     */
    private static void copySectionRecursive(ConfigurationSection from, ConfigurationSection to) {
        if (from == null || to == null) {
            return;
        }
        for (String key : from.getKeys(false)) {
            Object v = from.get(key);
            if (v instanceof ConfigurationSection section) {
                ConfigurationSection child = to.createSection(key);
                copySectionRecursive(section, child);
            } else {
                to.set(key, v);
            }
        }
    }

    /**
     * Checks an edited in-memory config before it is saved, using the loader's type folding and
     * allowed-type filter. Returns the first problem as text, or null when at least one tier would
     * load. Tiers outside the allowed set are skipped, not reported.
     */
    private String preValidateQuestEditorCategory(YamlConfiguration cfg, String categoryId) {
        if (cfg == null || categoryId == null) {
            return "Missing config/category";
        }
        ConfigurationSection catSec = findCategorySectionCaseInsensitive(cfg, categoryId.toLowerCase(Locale.ROOT));
        if (catSec == null) {
            return "Unknown category '" + categoryId + "'";
        }
        ConfigurationSection tiers = catSec.getConfigurationSection("tiers");
        if (tiers == null) {
            return "Category '" + categoryId + "' has no tiers section";
        }
        Set<QuestModels.ObjectiveType> allowed = parseAllowedObjectiveTypes(catSec, categoryId);

        int usableTiers = 0;
        for (String tierKey : tiers.getKeys(false)) {
            ConfigurationSection tierSec = tiers.getConfigurationSection(tierKey);
            if (tierSec == null) continue;
            String rawType = tierSec.getString("objective.type", "ITEM_TURN_IN");
            QuestModels.ObjectiveType type;
            try {
                type = QuestModels.ObjectiveType.valueOf(rawType.toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                type = QuestModels.ObjectiveType.ITEM_TURN_IN;
            }
            if (type == QuestModels.ObjectiveType.BLOCK_BREAK_SILK_TOUCH) {
                type = QuestModels.ObjectiveType.BLOCK_BREAK;
            }
            if (!allowed.contains(type)) {
                continue;
            }

            List<String> mats = tierSec.getStringList("objective.materials");
            // Material names are counted as written, without resolving them, so an unknown name
            // still passes here.
            boolean hasMaterials = mats != null && !mats.isEmpty();
            boolean canBeEmpty = type == QuestModels.ObjectiveType.TRAVEL_DISTANCE || type == QuestModels.ObjectiveType.EXPLORE_BIOMES;
            if (!hasMaterials && !canBeEmpty) {
                return "Tier " + tierKey + " in '" + categoryId + "' has no materials for type " + type.name();
            }

            List<Map<?, ?>> rewardPoolsRaw = tierSec.getMapList("reward-pools");
            List<Map<?, ?>> rewardGroupsRaw = tierSec.getMapList("reward-groups");
            if ((rewardPoolsRaw != null && !rewardPoolsRaw.isEmpty())
                    || (rewardGroupsRaw != null && !rewardGroupsRaw.isEmpty())) {
                return "Tier " + tierKey + " in '" + categoryId
                        + "' must not use reward-pools/reward-groups";
            }
            ConfigurationSection rcRoot = catSec.getConfigurationSection("reward-chests");
            // The category chest is looked up under the folded type name, so silk-touch tiers use
            // the BLOCK_BREAK chest. Either a non-empty category chest or a non-empty chest in
            // this tier satisfies the check.
            ConfigurationSection typeChestSec = rcRoot == null ? null : rcRoot.getConfigurationSection(type.name());
            QuestModels.RewardChest chestFromCategory = RewardChestYamlParser.parseRewardChestSection(
                    typeChestSec,
                    plugin.getLogger(),
                    "Category '" + categoryId + "' reward-chests." + type.name() + " prevalidate"
            );
            ConfigurationSection legacyTierChest = tierSec.getConfigurationSection("reward-chest");
            QuestModels.RewardChest chestFromTier = RewardChestYamlParser.parseRewardChestSection(
                    legacyTierChest,
                    plugin.getLogger(),
                    "Category '" + categoryId + "' tier " + tierKey + " legacy chest"
            );
            if ((chestFromCategory == null || chestFromCategory.isEmpty())
                    && (chestFromTier == null || chestFromTier.isEmpty())) {
                return "Category '" + categoryId + "' missing reward-chests." + type.name()
                        + " (or legacy per-tier reward-chest on a tier with this objective)";
            }
            int minAmount = Math.max(1, tierSec.getInt("objective.min-amount", 1));
            // Unlike the loader, max-amount is not raised to min-amount here, so min 5 with max 3
            // is rejected instead of loading as 5..5.
            int maxAmount = Math.max(1, tierSec.getInt("objective.max-amount", minAmount));
            if (maxAmount < minAmount) {
                return "Tier " + tierKey + " in '" + categoryId + "' has max-amount < min-amount";
            }
            usableTiers++;
        }
        // At least one tier must pass every check, or the edit is refused.
        if (usableTiers <= 0) {
            return "Category '" + categoryId + "' would have 0 usable tiers after validation";
        }
        return null;
    }

    /**
     * Reads material-to-milliseconds pairs; unknown material names are logged and skipped, and
     * negative values load as 0.
     */
    private Map<Material, Long> parseItemUseCooldowns(YamlConfiguration cfg) {
        EnumMap<Material, Long> out = new EnumMap<>(Material.class);
        ConfigurationSection sec = cfg.getConfigurationSection("anti-exploit.item-use.cooldowns-ms");
        if (sec == null) {
            return out;
        }
        for (String key : sec.getKeys(false)) {
            if (key == null || key.isBlank()) continue;
            Material m = Material.matchMaterial(key.trim());
            if (m == null) {
                plugin.getLogger().warning("Unknown material in anti-exploit.item-use.cooldowns-ms: '" + key + "'");
                continue;
            }
            long v = Math.max(0L, sec.getLong(key, 0L));
            out.put(m, v);
        }
        return out;
    }

    /**
     * Re-checks the loaded categories and records the findings: errors are logged as severe and
     * warnings as warnings, but neither blocks the load. The results replace the previous lists,
     * so the getters reflect only the latest load.
     */
    private void validateLoadedConfig(YamlConfiguration cfg, Map<String, QuestModels.CategoryConfig> loadedCategories) {
        ArrayList<String> errors = new ArrayList<>();
        ArrayList<String> warnings = new ArrayList<>();

        if (timedMinDurationSeconds > timedMaxDurationSeconds) {
            errors.add("timed-quests.min-duration-seconds > timed-quests.max-duration-seconds");
        }
        if (loadedCategories.isEmpty()) {
            errors.add("No enabled categories loaded. Check config categories.enabled and tiers.");
        }

        for (QuestModels.CategoryConfig cat : loadedCategories.values()) {
            if (cat.tiers() == null || cat.tiers().isEmpty()) {
                errors.add("Category '" + cat.id() + "' has no tiers.");
                continue;
            }
            for (QuestModels.TierConfig tier : cat.tiers().values()) {
                if (tier == null || tier.objective() == null) {
                    errors.add("Category '" + cat.id() + "' tier has null objective.");
                    continue;
                }
                QuestModels.ObjectiveType t = tier.objective().type();
                if (t == null) {
                    errors.add("Category '" + cat.id() + "' tier " + tier.tier() + " has null objective.type");
                    continue;
                }
                if (tier.objective().minAmount() <= 0 || tier.objective().maxAmount() <= 0) {
                    errors.add("Category '" + cat.id() + "' tier " + tier.tier() + " has non-positive objective amount range.");
                }
                if (tier.objective().maxAmount() < tier.objective().minAmount()) {
                    errors.add("Category '" + cat.id() + "' tier " + tier.tier() + " has objective.max-amount < min-amount.");
                }
                List<Material> mats = tier.objective().materials();
                if ((mats == null || mats.isEmpty())
                        && t != QuestModels.ObjectiveType.TRAVEL_DISTANCE
                        && t != QuestModels.ObjectiveType.EXPLORE_BIOMES) {
                    errors.add("Category '" + cat.id() + "' tier " + tier.tier() + " has no objective.materials for type " + t.name());
                }
                // AIR among the materials is only a warning, and EXPLORE_BIOMES is exempt because
                // the loader inserts AIR as its placeholder.
                if (mats != null && mats.contains(Material.AIR)
                        && t != QuestModels.ObjectiveType.TRAVEL_DISTANCE
                        && t != QuestModels.ObjectiveType.EXPLORE_BIOMES) {
                    warnings.add("Category '" + cat.id() + "' tier " + tier.tier() + " contains AIR in objective.materials for type " + t.name());
                }
                if (tier.rewardChest() == null || tier.rewardChest().isEmpty()) {
                    errors.add(
                            "Category '" + cat.id() + "' tier " + tier.tier()
                                    + " (" + t.name() + ") has no resolved reward-chest for that objective type."
                    );
                } else {
                    // A non-empty chest must also have outcomes and a pick count of at least 1.
                    if (tier.rewardChest().totalOutcomes() <= 0) {
                        errors.add("Category '" + cat.id() + "' tier " + tier.tier() + " " + t.name() + " reward-chest has no item or command outcomes.");
                    }
                    if (tier.rewardChest().pickCount() < 1) {
                        errors.add("Category '" + cat.id() + "' tier " + tier.tier() + " " + t.name() + " reward-chest pick-count must be at least 1.");
                    }
                }
            }
        }

        if (!warnings.isEmpty()) {
            plugin.getLogger().warning("Config validation warnings (" + warnings.size() + "):");
            for (String w : warnings) {
                plugin.getLogger().warning("- " + w);
            }
        }
        if (!errors.isEmpty()) {
            plugin.getLogger().severe("Config validation errors (" + errors.size() + "):");
            for (String e : errors) {
                plugin.getLogger().severe("- " + e);
            }
            plugin.getLogger().severe("Fix config issues above. Plugin may behave unexpectedly until corrected.");
        } else {
            plugin.getLogger().info("Config validation: OK");
        }
        this.lastConfigValidationErrors = List.copyOf(errors);
        this.lastConfigValidationWarnings = List.copyOf(warnings);
    }

    /**
     * An absent or empty list allows every objective type. Names match ignoring case; unknown
     * names are warned about and skipped, and if none remain the category allows all types again.
     * [block_break, nope] gives {BLOCK_BREAK} plus one warning, while [nope] alone gives all
     * types.
     */
    private Set<QuestModels.ObjectiveType> parseAllowedObjectiveTypes(ConfigurationSection catSec, String categoryId) {
        List<String> raw = catSec.getStringList("allowed-objective-types");
        if (raw.isEmpty()) {
            return Arrays.stream(QuestModels.ObjectiveType.values()).collect(Collectors.toSet());
        }

        HashSet<QuestModels.ObjectiveType> out = new HashSet<>();
        for (String value : raw) {
            try {
                out.add(QuestModels.ObjectiveType.valueOf(value.toUpperCase()));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Unknown objective type '" + value + "' in allowed-objective-types for category '" + categoryId + "'.");
            }
        }
        if (out.isEmpty()) {
            plugin.getLogger().warning("Category '" + categoryId + "' has no valid allowed-objective-types; defaulting to all objective types.");
            return Arrays.stream(QuestModels.ObjectiveType.values()).collect(Collectors.toSet());
        }
        return out;
    }

    /**
     * A positive override for the level wins; otherwise XP grows linearly. With base 100 and 50
     * per level, level 1 needs 100 and level 3 needs 100 + 2 × 50 = 200. Levels below 1 are
     * treated as 1.
     */
    public int xpRequiredForNextLevel(int currentLevel) {
        int level = Math.max(1, currentLevel);

        Integer override = xpRequiredByLevel.get(level);
        if (override != null && override > 0) {
            return override;
        }

        return baseXpRequired + Math.max(0, level - 1) * xpPerLevel;
    }

    /**
     * Builds level overrides from two sources: a list whose index i sets level i + 1, then a map
     * keyed by level number, applied second so it wins for the same level. Non-positive values are
     * ignored, so list [120, 0, 300] with map {3: 250} yields {1: 120, 3: 250}.
     */
    private Map<Integer, Integer> parseXpRequiredOverrides(YamlConfiguration cfg) {
        Map<Integer, Integer> out = new TreeMap<>();

        List<Integer> list = cfg.getIntegerList("progression.xp-required-per-level");
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                int level = i + 1;
                int v = list.get(i) == null ? 0 : list.get(i);
                if (v > 0) {
                    out.put(level, v);
                }
            }
        }

        ConfigurationSection sec = cfg.getConfigurationSection("progression.xp-required-overrides");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                try {
                    int level = Integer.parseInt(key);
                    int v = Math.max(0, sec.getInt(key, 0));
                    if (level > 0 && v > 0) {
                        out.put(level, v);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }

        return out;
    }

    public int getAutoReloadSeconds() {
        return autoReloadSeconds;
    }

    /**
     * Returns null for NPCs without a binding.
     */
    public String getCategoryForNpc(int npcId) {
        return npcBindings.get(npcId);
    }

    public boolean isQuestMenuNpc(int npcId) {
        return questMenuNpcs.contains(npcId);
    }

    public Map<Integer, String> getNpcBindings() {
        // Returns an immutable copy, so callers cannot alter the loaded bindings.
        return Map.copyOf(npcBindings);
    }

    public Set<Integer> getQuestMenuNpcs() {
        return Set.copyOf(questMenuNpcs);
    }

    /** Any quest NPC id that is allowed to open the quest menu (i.e., marked in {@code quest-menu-npcs}). */
    public Integer getAnyQuestMenuNpcId() {
        // Picks from a HashSet, so which id comes back is unspecified when several are listed;
        // null when none are.
        return questMenuNpcs.stream().findFirst().orElse(null);
    }

    /** Any NPC id bound to a quest category in {@code npc-bindings}. */
    public Integer getAnyBoundQuestNpcId() {
        // Same unspecified choice among bound NPCs; null when there are no bindings.
        return npcBindings.keySet().stream().findFirst().orElse(null);
    }

    /**
     * Scans bindings in order and returns the first NPC bound to the category, ignoring case and
     * surrounding spaces. When several NPCs share a category, which one is returned follows
     * HashMap iteration order.
     */
    public Integer findNpcIdForCategory(String categoryId) {
        if (categoryId == null) return null;
        String cat = categoryId.trim().toLowerCase();
        for (Map.Entry<Integer, String> e : npcBindings.entrySet()) {
            if (e.getValue() == null) continue;
            if (e.getValue().trim().toLowerCase().equals(cat)) return e.getKey();
        }
        return null;
    }

    /**
     * Write failures are logged and reported as false without reloading; on success the result is
     * the reload's result.
     */
    public boolean persistNpcBindingsAndReload(Map<Integer, String> newNpcBindings, Set<Integer> newQuestMenuNpcs) {
        try {
            persistNpcBindings(newNpcBindings, newQuestMenuNpcs);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to write config.yml npc bindings.", ex);
            return false;
        }
        return forceReload();
    }

    /**
     * Minimal YAML patch: ensures `npc-bindings:` and `quest-menu-npcs:` exist and updates their top-level blocks.
     * Saves into the versioned config file.
     */
    private void persistNpcBindings(Map<Integer, String> newNpcBindings, Set<Integer> newQuestMenuNpcs) throws IOException {
        // Null inputs are written as an empty bindings block and an empty menu list.
        if (newNpcBindings == null) newNpcBindings = Map.of();
        if (newQuestMenuNpcs == null) newQuestMenuNpcs = Set.of();

        Path path = configFile.toPath();
        // Works on raw lines rather than YamlConfiguration, so the rest of the file is written
        // back line for line as it was read; a missing file starts from no lines.
        List<String> lines = Files.exists(path) ? Files.readAllLines(path) : new ArrayList<>();

        List<String> npcBlock = new ArrayList<>();
        npcBlock.add("npc-bindings:");
        List<Integer> npcIds = new ArrayList<>(newNpcBindings.keySet());
        // Bindings are written sorted by NPC id, skipping blank categories, with each category
        // trimmed and lowercased.
        npcIds.sort(Integer::compareTo);
        for (Integer id : npcIds) {
            String cat = newNpcBindings.get(id);
            if (cat == null || cat.isBlank()) continue;
            // Quote the npc id so it stays a string key.
            npcBlock.add("  \"" + id + "\": " + cat.trim().toLowerCase(Locale.ROOT));
        }

        // A set {7, 3} is written as quest-menu-npcs: [3, 7].
        String menuLine = "quest-menu-npcs: " + formatInlineIntList(newQuestMenuNpcs);

        // Replace or append the bindings block; replace the menu line, or add it after the block.
        lines = upsertTopLevelBlock(lines, "npc-bindings:", npcBlock);
        lines = upsertTopLevelKeyLine(lines, "quest-menu-npcs:", menuLine, "npc-bindings:");

        // Writes the full new text to a sibling temp file, then moves it over the config in one
        // atomic step instead of rewriting the config in place. A file system without atomic moves
        // makes the move throw, which the caller logs and reports as false.
        Path tmp = path.resolveSibling("config.yml.qc-tmp");
        Files.write(tmp, lines, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Empty or null sets give [], and values are sorted ascending.
     */
    private static String formatInlineIntList(Set<Integer> values) {
        if (values == null || values.isEmpty()) return "[]";
        List<Integer> sorted = new ArrayList<>(values);
        sorted.sort(Integer::compareTo);
        String inner = sorted.stream().map(String::valueOf).collect(Collectors.joining(", "));
        return "[" + inner + "]";
    }

    /**
     * Replaces the first line whose trimmed text starts with keyPrefix, indented or not. When none
     * exists, the new line goes after the end of insertAfterKey's block, or at the top if that key
     * is absent. A blank line follows it, and one precedes it when the line before is not blank.
     */
    private static List<String> upsertTopLevelKeyLine(List<String> lines, String keyPrefix, String newLine, String insertAfterKey) {
        // If already present, replace.
        int idx = -1;
        for (int i = 0; i < lines.size(); i++) {
            String t = lines.get(i).trim();
            if (t.startsWith(keyPrefix)) { idx = i; break; }
        }
        if (idx >= 0) {
            lines.set(idx, newLine);
            return lines;
        }

        // Insert after a block if possible.
        int insertAt = 0;
        if (insertAfterKey != null) {
            int after = findTopLevelKeyIndex(lines, insertAfterKey);
            if (after >= 0) {
                insertAt = findTopLevelBlockEnd(lines, after);
            }
        }
        ArrayList<String> out = new ArrayList<>(lines.size() + 2);
        out.addAll(lines.subList(0, insertAt));
        if (insertAt > 0 && !out.get(out.size() - 1).isBlank()) out.add("");
        out.add(newLine);
        out.add("");
        out.addAll(lines.subList(insertAt, lines.size()));
        return out;
    }

    /**
     * Replaces the lines from header through the end of its block with block, or appends block at
     * the end when the header is missing. For lines a: 1, npc-bindings:, an indented entry, a
     * blank and b: 2, start is index 1 and end index 4. Indices 1 to 3, blank included, are
     * replaced, and b: 2 follows the new block directly.
     */
    private static List<String> upsertTopLevelBlock(List<String> lines, String header, List<String> block) {
        int start = findTopLevelKeyIndex(lines, header);
        if (start < 0) {
            ArrayList<String> out = new ArrayList<>(lines.size() + block.size() + 2);
            out.addAll(lines);
            if (!out.isEmpty() && !out.get(out.size() - 1).isBlank()) out.add("");
            out.addAll(block);
            out.add("");
            return out;
        }
        int end = findTopLevelBlockEnd(lines, start);
        ArrayList<String> out = new ArrayList<>(lines.size() - (end - start) + block.size());
        out.addAll(lines.subList(0, start));
        out.addAll(block);
        out.addAll(lines.subList(end, lines.size()));
        return out;
    }

    /**
     * Matches only lines that begin with the header at column 0, so an indented key of the same
     * name is not taken for the top-level one.
     */
    private static int findTopLevelKeyIndex(List<String> lines, String header) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith(header)) return i;
        }
        return -1;
    }

    /**
     * Returns the index of the next line that starts at column 0 and is not a comment, or the list
     * size. Blank lines, indented lines and column-0 # lines all count as part of the block, so a
     * comment right after the block is replaced along with it.
     */
    private static int findTopLevelBlockEnd(List<String> lines, int startIdx) {
        for (int i = startIdx + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank()) continue;
            // Next top-level key ends the block. Indented lines are part.
            if (!line.startsWith(" ") && !line.startsWith("\t") && !line.startsWith("#")) {
                return i;
            }
        }
        return lines.size();
    }

    public boolean isTimedQuestsEnabled() {
        return timedQuestsEnabled;
    }

    public int getTimedMinDurationSeconds() {
        return timedMinDurationSeconds;
    }

    public int getTimedMaxDurationSeconds() {
        return timedMaxDurationSeconds;
    }

    public boolean isHudEnabled() {
        return hudEnabled;
    }

    public int getHudIntervalSeconds() {
        return hudIntervalSeconds;
    }

    public boolean isHudTabListEnabled() {
        return hudTabListEnabled;
    }

    public double getTimedXpMultiplier() {
        return timedXpMultiplier;
    }

    public int getTimedRewardRolls() {
        return timedRewardRolls;
    }

    public boolean isEconomyIntegrationEnabled() {
        return economyIntegrationEnabled;
    }

    public double getEconomyBaseReward() {
        return economyBaseReward;
    }

    public double getEconomyPerTier() {
        return economyPerTier;
    }

    public double getEconomyPerLevel() {
        return economyPerLevel;
    }

    public double getEconomyMaxPerCompletion() {
        return economyMaxPerCompletion;
    }

    public int getMaxRewardItemStackSize() {
        return maxRewardItemStackSize;
    }

    /** @see #itemTurnInTierWeightMultiplier */
    public double getItemTurnInTierWeightMultiplier() {
        return itemTurnInTierWeightMultiplier;
    }

    public boolean isAntiExploitSurvivalOnly() {
        return antiExploitSurvivalOnly;
    }

    public boolean isAntiExploitFishStateOnly() {
        return antiExploitFishStateOnly;
    }

    public boolean isAntiExploitCraftResultSlotOnly() {
        return antiExploitCraftResultSlotOnly;
    }

    public boolean isAllowCraftObjectivesInCreative() {
        return allowCraftObjectivesInCreative;
    }

    /**
     * A null material, or one without an override, gets the default cooldown.
     */
    public long getItemUseCooldownMs(Material material) {
        if (material == null) {
            return itemUseCooldownDefaultMs;
        }
        Long v = itemUseCooldownMsByMaterial.get(material);
        return v != null ? v : itemUseCooldownDefaultMs;
    }

    public long getItemUseCooldownDefaultMs() {
        return itemUseCooldownDefaultMs;
    }

    public Map<Material, Long> getItemUseCooldownOverridesMs() {
        // Returns the map from the last load; a reload builds a new map instead of changing this
        // one.
        return itemUseCooldownMsByMaterial;
    }

    /**
     * Replaces the whole cooldowns-ms section with the given overrides, so materials left out lose
     * their override. Null values are written as 0, and negatives are clamped to 0, as is the
     * default.
     */
    public boolean persistItemUseCooldownsAndReload(long defaultMs, Map<Material, Long> overrides) {
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            cfg.set("anti-exploit.item-use.cooldown-default-ms", Math.max(0L, defaultMs));
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            if (overrides != null) {
                for (var e : overrides.entrySet()) {
                    if (e.getKey() == null) continue;
                    long v = e.getValue() == null ? 0L : Math.max(0L, e.getValue());
                    map.put(e.getKey().name(), v);
                }
            }
            cfg.set("anti-exploit.item-use.cooldowns-ms", map);
            cfg.save(configFile);
            return forceReload();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to persist item-use cooldowns.", ex);
            return false;
        }
    }

    /**
     * Writes the four flags, then saves and reloads; exceptions are logged and give false.
     */
    public boolean persistAntiExploitBooleansAndReload(
            boolean trackObjectivesSurvivalOnly,
            boolean allowCraftObjectivesInCreative,
            boolean fishRequireCaughtFishState,
            boolean craftOnlyOnResultClick
    ) {
        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(configFile);
            cfg.set("anti-exploit.track-objectives-survival-only", trackObjectivesSurvivalOnly);
            cfg.set("anti-exploit.allow-craft-objectives-in-creative", allowCraftObjectivesInCreative);
            cfg.set("anti-exploit.fish-require-caught-fish-state", fishRequireCaughtFishState);
            cfg.set("anti-exploit.craft-only-on-result-click", craftOnlyOnResultClick);
            cfg.save(configFile);
            return forceReload();
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to persist anti-exploit toggles.", ex);
            return false;
        }
    }

    public List<String> getLastConfigValidationErrors() {
        // Immutable list from the last validation; empty after a load without errors.
        return lastConfigValidationErrors;
    }

    public List<String> getLastConfigValidationWarnings() {
        return lastConfigValidationWarnings;
    }

    public String getPluginVersion() {
        return plugin.getDescription().getVersion();
    }

    public String getActiveConfigFileName() {
        return configFile == null ? "(unknown)" : configFile.getName();
    }

    public String getActiveConfigFilePath() {
        return configFile == null ? "(unknown)" : configFile.getAbsolutePath();
    }

    public boolean isQuestCompleteMessagesEnabled() {
        return questCompleteMessagesEnabled;
    }

    public boolean isServerAnnouncerEnabled() {
        return serverAnnouncerEnabled;
    }

    public QuestModels.CategoryConfig getCategory(String categoryId) {
        // The id is lowercased with the default locale, as category keys were on load; unknown or
        // disabled categories give null.
        return categories.get(categoryId.toLowerCase());
    }

    public Map<String, QuestModels.CategoryConfig> getCategories() {
        // Returns the loaded map itself; after a reload the field holds a different map object.
        return categories;
    }

    /**
     * Admin debug: builds a human-readable quest rotation report from the loaded config.
     */
    public String buildQuestRotationReport() {
        StringBuilder sb = new StringBuilder(16 * 1024);
        sb.append("QuestCitizens quest rotation report\n");
        sb.append("Generated: ").append(Instant.now()).append('\n');
        sb.append("Plugin version: ").append(plugin.getDescription().getVersion()).append('\n');
        sb.append("Config file: ").append(configFile == null ? "(unknown)" : configFile.getName()).append('\n');
        sb.append('\n');

        // Categories are sorted by id ignoring case, and within each, tiers by number. Tiers are
        // grouped by loaded objective type, with tier numbers gathered in a TreeSet and materials
        // in an EnumSet.
        for (QuestModels.CategoryConfig cat : categories.values().stream().sorted(Comparator.comparing(QuestModels.CategoryConfig::id, String.CASE_INSENSITIVE_ORDER)).toList()) {
            sb.append("== ").append(cat.id()).append(" ==\n");
            sb.append("Display: ").append(cat.displayName()).append('\n');

            Map<QuestModels.ObjectiveType, Set<Material>> matsByType = new EnumMap<>(QuestModels.ObjectiveType.class);
            Map<QuestModels.ObjectiveType, Set<Integer>> tiersByType = new EnumMap<>(QuestModels.ObjectiveType.class);

            for (QuestModels.TierConfig tier : cat.tiers().values().stream().sorted(Comparator.comparingInt(QuestModels.TierConfig::tier)).toList()) {
                if (tier == null || tier.objective() == null || tier.objective().type() == null) continue;
                QuestModels.ObjectiveType t = tier.objective().type();
                tiersByType.computeIfAbsent(t, k -> new TreeSet<>()).add(tier.tier());
                Set<Material> set = matsByType.computeIfAbsent(t, k -> EnumSet.noneOf(Material.class));
                List<Material> mats = tier.objective().materials();
                if (mats != null) {
                    for (Material m : mats) {
                        // AIR is left out, so an EXPLORE_BIOMES type, whose only material is the
                        // AIR placeholder, prints materials: [], as TRAVEL_DISTANCE does.
                        if (m == null || m.isAir()) continue;
                        set.add(m);
                    }
                }
            }

            // List objective types present in tiers
            Set<QuestModels.ObjectiveType> tierTypes = new HashSet<>(matsByType.keySet());
            sb.append("Types in tiers: ").append(tierTypes.stream().map(Enum::name).sorted().toList()).append('\n');
            // Types are printed in name order with their tier numbers, for example - KILL_MOBS
            // tiers=[2, 4].
            for (QuestModels.ObjectiveType t : matsByType.keySet().stream().sorted(Comparator.comparing(Enum::name)).toList()) {
                Set<Integer> tierNums = tiersByType.getOrDefault(t, Set.of());
                sb.append("- ").append(t.name()).append(" tiers=").append(tierNums).append('\n');
                Set<Material> mats = matsByType.getOrDefault(t, Set.of());
                if (mats.isEmpty()) {
                    sb.append("  materials: []\n");
                } else {
                    sb.append("  materials: ").append(mats.stream().map(Enum::name).sorted().toList()).append('\n');
                }
            }
            sb.append('\n');
        }

        return sb.toString();
    }

    /** Writes the report to {@code quest-rotation-report_{version}.txt} in the plugin data folder. */
    public File writeQuestRotationReport() throws IOException {
        // Unlike loadInitial, a folder that cannot be created fails the write with an IOException.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new IOException("Could not create plugin data folder: " + plugin.getDataFolder().getAbsolutePath());
        }
        File out = new File(plugin.getDataFolder(), "quest-rotation-report_" + plugin.getDescription().getVersion() + ".txt");
        // CREATE with TRUNCATE_EXISTING overwrites any earlier report for the same version.
        Files.writeString(out.toPath(), buildQuestRotationReport(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        return out;
    }
}
