/*
 * Builds the chest-inventory screens for a quest system: a category menu, a per-category detail
 * view, a grid of pinned active quests and a paged leaderboard. Each open method reads progress,
 * active quests, history and leaderboard rows from QuestService, and category and tier settings
 * from ConfigManager. It turns them into named items with lore and opens the inventory for the
 * player. Before opening, a per-player Context (menu, detail, active grid) or LeaderboardContext
 * is stored under the player's UUID and exposed through getters, alongside the public slot
 * constants. The title checks recognise these inventories by their color-stripped titles, so
 * titles and checks must change together.
 */
package com.sydedex.minecraft.questcitizens.gui;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.model.LeaderboardRow;
import com.sydedex.minecraft.questcitizens.model.LeaderboardSort;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * A single instance serves every player; the only per-player state is kept in the two context
 * maps.
 */
public class QuestGui {

    /**
     * Slots of the 27-slot (3 rows of 9) category detail inventory: 11, 13 and 15 sit in the
     * middle row, 18 is the bottom-left corner, 26 the bottom-right, and 8 the top-right, which
     * leaves top-row slots 0 to 4 free for the history items.
     */
    public static final int SLOT_STANDARD_QUEST = 11;
    public static final int SLOT_TIMED_QUEST = 13;
    public static final int SLOT_CATEGORY_PROGRESS = 15;
    /** OP-only: skip standard quest (0 rewards). */
    public static final int SLOT_SKIP_STANDARD = 20;
    /** OP-only: skip timed quest (0 rewards). */
    public static final int SLOT_SKIP_TIMED = 22;
    public static final int SLOT_BACK = 18;
    public static final int SLOT_TRACK = 26;
    public static final int SLOT_LEADERBOARD = 8;

    /* Leaderboard GUI layout (54 slots) */
    public static final int SLOT_LB_PREV = 45;
    /**
     * These leaderboard slots share the values 45, 49 and 53 with the active-quests buttons below,
     * so a slot number alone does not identify a button without knowing which view is open.
     */
    public static final int SLOT_LB_MODE = 49;
    public static final int SLOT_LB_NEXT = 50;
    public static final int SLOT_LB_BACK = 53;

    /* Active quests grid (3 pinned categories × Standard / Timed). */
    public static final int SLOT_ACTIVE_OPEN_MENU = 45;
    /**
     * The active-quests inventory has 54 slots (6 rows of 9); 45, 49 and 53 are the left, centre
     * and right slots of the bottom row.
     */
    public static final int SLOT_ACTIVE_REFRESH = 49;
    public static final int SLOT_ACTIVE_CLOSE = 53;
    /**
     * Index c of the icon, standard and timed arrays belongs to the c-th pinned category, so
     * column 0 uses slots 12, 21 and 30. The three arrays must keep the same length, which
     * together with Math.min(3, ...) caps the grid at three columns.
     */
    public static final int[] ACTIVE_GRID_ICON_SLOTS = {12, 13, 14};
    public static final int[] ACTIVE_GRID_STANDARD_SLOTS = {21, 22, 23};
    public static final int[] ACTIVE_GRID_TIMED_SLOTS = {30, 31, 32};
    /**
     * Centre slot of the fifth row, below the grid, used for the single explanatory item when
     * nothing can be listed.
     */
    public static final int SLOT_ACTIVE_EMPTY_HINT = 40;

    /**
     * Recognises reward group ids of the form "<name>_t<tier>_pool_<set>" regardless of case.
     * Group 1 is greedy but may contain underscores, so "rail_engineer_t2_pool_1" still backtracks
     * to name "rail_engineer", tier "2", set "1".
     */
    private static final java.util.regex.Pattern REWARD_GROUP_PATTERN =
        java.util.regex.Pattern.compile("^([a-z_\\d]+)_t(\\d+)_pool_(\\d+)$", java.util.regex.Pattern.CASE_INSENSITIVE);

    private final QuestService questService;
    private final ConfigManager config;
    /**
     * One entry per player UUID for the menu, detail and active-quests views; each open call
     * replaces the player's previous entry.
     */
    private final Map<UUID, Context> contexts = new HashMap<>();
    /**
     * Separate map for leaderboard state; openCategoryLeaderboard removes the player's entry in
     * contexts, so only one of the two maps describes the leaderboard view.
     */
    private final Map<UUID, LeaderboardContext> leaderboardContexts = new HashMap<>();

    public QuestGui(QuestService questService, ConfigManager config) {
        this.questService = questService;
        this.config = config;
    }

    /**
     * Maps a category id to its icon; the id is lower-cased with Locale.ROOT so "Miner" and
     * "MINER" both match, and null or unknown ids fall back to a book.
     */
    private org.bukkit.Material categoryIconMaterial(String categoryId) {
        if (categoryId == null) {
            return org.bukkit.Material.BOOK;
        }
        return switch (categoryId.toLowerCase(java.util.Locale.ROOT)) {
            case "miner" -> org.bukkit.Material.DIAMOND_PICKAXE;
            case "fisher" -> org.bukkit.Material.FISHING_ROD;
            case "crafter" -> org.bukkit.Material.CRAFTING_TABLE;
            case "chef" -> org.bukkit.Material.SMOKER;
            case "lumberjack" -> org.bukkit.Material.OAK_LOG;
            case "monster_slayer" -> org.bukkit.Material.NETHERITE_SWORD;
            case "explorer" -> org.bukkit.Material.COMPASS;
            case "farmer" -> org.bukkit.Material.WHEAT;
            case "enchanter" -> org.bukkit.Material.ENCHANTING_TABLE;
            case "builder" -> org.bukkit.Material.STONE_BRICKS;
            case "redstoner" -> org.bukkit.Material.REDSTONE;
            case "brewer" -> org.bukkit.Material.BREWING_STAND;
            case "trader" -> org.bukkit.Material.EMERALD;
            case "nether_runner" -> org.bukkit.Material.NETHERITE_BOOTS;
            case "end_raider" -> org.bukkit.Material.ENDER_EYE;
            case "archaeologist" -> org.bukkit.Material.BRUSH;
            case "rail_engineer" -> org.bukkit.Material.POWERED_RAIL;
            case "animal_breeder" -> org.bukkit.Material.SHEARS;
            default -> org.bukkit.Material.BOOK;
        };
    }

    /**
     * Lists every configured category as an icon showing its level and completed count. The menu
     * context is stored before any item is built, so it is set even when some progress lookups
     * fail.
     */
    public void openCategoryMenu(Player player, int npcId) {
        Inventory inv = Bukkit.createInventory(player, 54, ChatColor.DARK_GREEN + "Quest Categories");
        contexts.put(player.getUniqueId(), new Context(null, npcId, View.CATEGORY_MENU));

        // Icons fill columns 1 to 7 of each row: starting at 10, after placing at 16 the slot
        // becomes 17, 17 % 9 == 8, so it jumps to 19, skipping the right edge and the next row's
        // left edge.
        int slot = 10;
        // Sorting by category id keeps the icon order stable regardless of the iteration order of
        // the config's category collection.
        for (QuestModels.CategoryConfig category : config.getCategories().values().stream()
                .sorted(Comparator.comparing(c -> c.id()))
                .toList()) {
            try {
                QuestModels.Progress progress = questService.getProgress(player.getUniqueId(), category.id());
                ItemStack icon = new ItemStack(categoryIconMaterial(category.id()));
                ItemMeta meta = icon.getItemMeta();
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', category.displayName()));
                meta.setLore(List.of(
                    ChatColor.GRAY + "ID: " + ChatColor.YELLOW + category.id(),
                    ChatColor.GRAY + "Level: " + ChatColor.YELLOW + progress.level(),
                    ChatColor.GRAY + "Completed: " + ChatColor.YELLOW + progress.completed(),
                    ChatColor.DARK_GRAY + "Click to open category"
                ));
                icon.setItemMeta(meta);
                inv.setItem(slot++, icon);

                if (slot % 9 == 8) {
                    slot += 2;
                }
            } catch (SQLException e) {
                // A category whose progress fails to load is left out; because slot++ was not
                // reached, the next category takes its place with no gap.
                Bukkit.getLogger().warning("[QuestCitizens] Failed loading category progress for " + player.getName() + ": " + e.getMessage());
            }
        }

        player.openInventory(inv);
    }

    /**
     * Opens the detail view for one category: the standard quest, the timed quest, level/XP stats,
     * pin toggle, back and leaderboard buttons, plus up to five recent history entries. Nothing
     * opens if the standard quest comes back null.
     */
    public void openCategoryQuest(Player player, String categoryId, int npcId) {
        // Falls back to the raw id as title when the category is not configured; the display name
        // may carry '&' color codes, translated below.
        String display = config.getCategory(categoryId) == null
            ? categoryId
            : config.getCategory(categoryId).displayName();
        Inventory inv = Bukkit.createInventory(player, 27, ChatColor.DARK_GREEN + "Quest: " + ChatColor.RESET + ChatColor.translateAlternateColorCodes('&', display));

        try {
            QuestModels.Progress progress = questService.getProgress(player.getUniqueId(), categoryId);
            QuestModels.ActiveQuest activeQuest = questService.getOrCreateQuest(player, categoryId, npcId, QuestModels.QuestKind.STANDARD);
            // Returning here skips the context update, so the player's previous Context, if any,
            // stays in the map.
            if (activeQuest == null) {
                player.sendMessage(ChatColor.RED + "No unlocked quest tier found for this category yet.");
                return;
            }
            contexts.put(player.getUniqueId(), new Context(categoryId, npcId, View.CATEGORY_DETAIL));
            // The timed quest is allowed to be null; createTimedQuestItem then shows a "disabled"
            // barrier instead of failing.
            QuestModels.ActiveQuest timedQuest = questService.getOrCreateQuest(player, categoryId, npcId, QuestModels.QuestKind.TIMED);

            inv.setItem(SLOT_STANDARD_QUEST, createQuestItem(activeQuest, progress));
            inv.setItem(SLOT_TIMED_QUEST, createTimedQuestItem(timedQuest, progress));
            inv.setItem(SLOT_CATEGORY_PROGRESS, createStatsItem(progress));
            // The skip buttons are placed only for operators; for other players slots 20 and 22
            // stay empty.
            if (player.isOp()) {
                inv.setItem(SLOT_SKIP_STANDARD, createSkipQuestItem(QuestModels.QuestKind.STANDARD));
                inv.setItem(SLOT_SKIP_TIMED, createSkipQuestItem(QuestModels.QuestKind.TIMED));
            }
            inv.setItem(SLOT_BACK, createBackItem());
            inv.setItem(SLOT_TRACK, createTrackItem(player, categoryId));
            inv.setItem(SLOT_LEADERBOARD, createLeaderboardShortcutItem());

            // History items occupy slots 0 upward; with the limit of 5 they end at slot 4 and
            // never reach the leaderboard shortcut in slot 8.
            int historySlot = 0;
            for (QuestModels.QuestHistoryEntry entry : questService.getRecentHistory(player.getUniqueId(), categoryId, 5)) {
                inv.setItem(historySlot++, createHistoryItem(entry));
            }

            player.openInventory(inv);
        } catch (SQLException e) {
            player.sendMessage(ChatColor.RED + "Failed to open quest GUI.");
            Bukkit.getLogger().severe("[QuestCitizens] SQL error opening quest GUI for " + player.getName() + " category "
                + categoryId + ": " + e.getMessage());
        } catch (Exception e) {
            player.sendMessage(ChatColor.RED + "Failed to open quest GUI.");
            Bukkit.getLogger().severe("[QuestCitizens] Unexpected error opening quest GUI for " + player.getName() + " category "
                + categoryId + ": " + e.getMessage());
        }
    }

    /**
     * Pinned categories (Standard + Timed), up to 3 columns, plus Refresh / Close / all-categories buttons.
     */
    public void openActiveQuests(Player player) {
        // The exact title "Active Quests" is what isActiveQuestsTitle and isQuestViewTitle compare
        // against after stripping colors.
        Inventory inv = Bukkit.createInventory(player, 54, ChatColor.DARK_GREEN + "Active Quests");
        // This view has no category or NPC, recorded as a null category and npcId -1.
        contexts.put(player.getUniqueId(), new Context(null, -1, View.ACTIVE_QUESTS));
        try {
            List<String> pinned = questService.getTrackedCategories(player.getUniqueId());
            List<QuestModels.ActiveQuest> quests = questService.getActiveQuests(player.getUniqueId());

            // With no pinned categories the grid stays empty and only the hint is shown; the flag
            // passed in tells it whether quests exist elsewhere.
            if (pinned.isEmpty()) {
                inv.setItem(SLOT_ACTIVE_EMPTY_HINT, createActiveQuestsEmptyItem(true, quests.isEmpty()));
            } else {
                // Only the first three pinned categories get a column, matching the three entries
                // of each grid slot array.
                int cols = Math.min(3, pinned.size());
                // The two-element array is reused for every column;
                // resolveStandardTimedForCategory clears both entries before each lookup, so
                // nothing carries over from the previous category.
                QuestModels.ActiveQuest[] pair = new QuestModels.ActiveQuest[2];
                for (int c = 0; c < cols; c++) {
                    String catId = pinned.get(c);
                    inv.setItem(ACTIVE_GRID_ICON_SLOTS[c], createActiveTrackedCategoryIcon(player, catId));
                    resolveStandardTimedForCategory(catId, quests, pair);
                    QuestModels.ActiveQuest standardQuest = pair[0];
                    QuestModels.ActiveQuest timedQuest = pair[1];
                    inv.setItem(ACTIVE_GRID_STANDARD_SLOTS[c], standardQuest != null
                            ? createActiveQuestOverviewItem(player, standardQuest)
                            : createActiveQuestSlotPlaceholder("Standard", catId));
                    inv.setItem(ACTIVE_GRID_TIMED_SLOTS[c], timedQuest != null
                            ? createActiveQuestOverviewItem(player, timedQuest)
                            : createActiveQuestSlotPlaceholder("Timed", catId));
                }
                // Matches quests to any pinned category case-insensitively, including pins past
                // the third column; the hint is shown only when pins exist but none of them has an
                // active quest.
                boolean anyPinnedQuest = quests.stream().anyMatch(q ->
                        pinned.stream().anyMatch(p -> p.equalsIgnoreCase(q.categoryId())));
                if (!anyPinnedQuest) {
                    inv.setItem(SLOT_ACTIVE_EMPTY_HINT, createActiveQuestsEmptyItem(false, quests.isEmpty()));
                }
            }

            inv.setItem(SLOT_ACTIVE_REFRESH, createActiveRefreshItem());
            inv.setItem(SLOT_ACTIVE_CLOSE, createActiveCloseItem());
            // The shortcut to the full category menu appears only for players with this
            // permission; otherwise slot 45 stays empty.
            if (player.hasPermission("questcitizens.command.gui")) {
                inv.setItem(SLOT_ACTIVE_OPEN_MENU, createActiveOpenMenuItem());
            }
            player.openInventory(inv);
        } catch (SQLException e) {
            player.sendMessage(ChatColor.RED + "Could not load active quests.");
            Bukkit.getLogger().warning("[QuestCitizens] openActiveQuests failed for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Fills out[0] with the category's standard quest and out[1] with its timed quest, matching
     * the category id case-insensitively; if the list holds several quests of one kind for the
     * category, the last one in list order wins.
     */
    private static void resolveStandardTimedForCategory(String catId, List<QuestModels.ActiveQuest> all, QuestModels.ActiveQuest[] out) {
        out[0] = null;
        out[1] = null;
        for (QuestModels.ActiveQuest q : all) {
            if (!q.categoryId().equalsIgnoreCase(catId)) {
                continue;
            }
            if (q.questKind() == QuestModels.QuestKind.STANDARD) {
                out[0] = q;
            } else if (q.questKind() == QuestModels.QuestKind.TIMED) {
                out[1] = q;
            }
        }
    }

    /**
     * Builds the category icon for the active grid; a null ItemMeta returns the bare material with
     * no name or lore.
     */
    private ItemStack createActiveTrackedCategoryIcon(Player player, String categoryId) {
        ItemStack stack = new ItemStack(categoryIconMaterial(categoryId));
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        QuestModels.CategoryConfig cat = config.getCategory(categoryId);
        String nameSrc = cat != null ? cat.displayName() : categoryId;
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', nameSrc));
        // Level 1 and 0 completed are the values shown when the progress query throws
        // SQLException, which is swallowed so one failure does not abort the grid.
        int level = 1;
        int done = 0;
        try {
            QuestModels.Progress p = questService.getProgress(player.getUniqueId(), categoryId);
            level = p.level();
            done = p.completed();
        } catch (SQLException ignored) {
        }
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "ID: " + ChatColor.YELLOW + categoryId);
        lore.add(ChatColor.GRAY + "Level: " + ChatColor.YELLOW + level);
        lore.add(ChatColor.GRAY + "Completed: " + ChatColor.YELLOW + done);
        lore.add(ChatColor.DARK_GRAY + "Display only — open quests from a quest NPC");
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Gray pane marking an empty standard or timed cell, labelled with the category's plain
     * display name.
     */
    private ItemStack createActiveQuestSlotPlaceholder(String kindLabel, String categoryId) {
        ItemStack stack = new ItemStack(org.bukkit.Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.DARK_GRAY + "No " + kindLabel + " quest");
            meta.setLore(List.of(ChatColor.GRAY + "Category: " + ChatColor.WHITE + categoryDisplayPlain(categoryId)));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Summarises one active quest: clock for timed, map for standard, with task, progress,
     * remaining time for timed quests and any tier lore.
     */
    private ItemStack createActiveQuestOverviewItem(Player viewer, QuestModels.ActiveQuest q) {
        ItemStack stack = new ItemStack(q.questKind() == QuestModels.QuestKind.TIMED
                ? org.bukkit.Material.CLOCK : org.bukkit.Material.MAP);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        String catLabel = categoryDisplayPlain(q.categoryId());
        meta.setDisplayName(ChatColor.GOLD + catLabel + ChatColor.GRAY + " · "
                + (q.questKind() == QuestModels.QuestKind.TIMED
                ? ChatColor.RED + "Timed" : ChatColor.GREEN + "Standard"));
        List<String> lore = new ArrayList<>();
        // When the tier has its own lore, the task line omits the amount because progress already
        // shows it; otherwise the full objective with amount is shown.
        boolean flavor = activeQuestTierHasFlavorLore(q);
        if (flavor) {
            lore.add(ChatColor.GRAY + "Task: " + ChatColor.WHITE + toFriendlyObjectiveNoAmount(q));
            lore.add(ChatColor.GRAY + "Progress: " + ChatColor.YELLOW + q.progress() + ChatColor.DARK_GRAY + " / " + ChatColor.YELLOW + q.amount());
        } else {
            lore.add(ChatColor.GRAY + toFriendlyObjective(q));
            lore.add(ChatColor.GRAY + "Progress: " + ChatColor.YELLOW + q.progress() + ChatColor.DARK_GRAY + "/" + ChatColor.YELLOW + q.amount());
        }
        if (q.questKind() == QuestModels.QuestKind.TIMED) {
            long sec = questService.remainingSeconds(q);
            // Remaining-time color: up to 60 seconds red, up to 180 yellow, above that green; for
            // example 120 seconds shows yellow and 181 shows green.
            ChatColor tc = sec <= 60 ? ChatColor.RED : (sec <= 180 ? ChatColor.YELLOW : ChatColor.GREEN);
            lore.add(ChatColor.GRAY + "Time left: " + tc + sec + "s");
        }
        appendConfiguredQuestLore(lore, q);
        lore.add(ChatColor.DARK_GRAY + "Display only — use a quest NPC to turn in or refresh");
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    private ItemStack createActiveRefreshItem() {
        return createNavItem(org.bukkit.Material.LIME_DYE, ChatColor.GREEN + "Refresh", true);
    }

    private ItemStack createActiveCloseItem() {
        return createNavItem(org.bukkit.Material.BARRIER, ChatColor.RED + "Close", true);
    }

    /**
     * The same barrier item serves both skip buttons; only the label depends on the kind.
     */
    private ItemStack createSkipQuestItem(QuestModels.QuestKind kind) {
        ItemStack stack = new ItemStack(org.bukkit.Material.BARRIER);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            String label = kind == QuestModels.QuestKind.TIMED ? "Skip timed quest" : "Skip standard quest";
            meta.setDisplayName(ChatColor.LIGHT_PURPLE + "OP: " + label);
            meta.setLore(List.of(
                    ChatColor.GRAY + "Removes this active quest with no rewards.",
                    ChatColor.DARK_GRAY + "For operators only — quick cycling for tests.",
                    ChatColor.RED + "Players do not see this button."));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * noPinsAtAll chooses between "pin something" and "your pins have no quests"; noQuestsAnywhere
     * only adds the extra hint in the first case when quests exist in unpinned categories.
     */
    private ItemStack createActiveQuestsEmptyItem(boolean noPinsAtAll, boolean noQuestsAnywhere) {
        ItemStack stack = new ItemStack(org.bukkit.Material.COMPASS);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + "No quests listed");
            List<String> lore = new ArrayList<>();
            if (noPinsAtAll) {
                lore.add(ChatColor.GRAY + "Pin up to 3 categories using the");
                lore.add(ChatColor.GRAY + "compass in each category's quest menu.");
                lore.add(ChatColor.DARK_GRAY + "/quest track <category> works too.");
                if (!noQuestsAnywhere) {
                    lore.add("");
                    lore.add(ChatColor.DARK_GRAY + "You still have quests in other categories;");
                    lore.add(ChatColor.DARK_GRAY + "pin those categories to track them here.");
                }
            } else {
                lore.add(ChatColor.GRAY + "No active quests in your pinned categories.");
                lore.add(ChatColor.DARK_GRAY + "Roll new ones from a quest NPC, or");
                lore.add(ChatColor.DARK_GRAY + "untrack categories you no longer need.");
            }
            meta.setLore(lore);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private ItemStack createActiveOpenMenuItem() {
        ItemStack stack = new ItemStack(org.bukkit.Material.BOOK);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + "All categories");
            meta.setLore(List.of(ChatColor.GRAY + "Open the full quest category menu"));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Returns the category's display name with '&' codes translated and then stripped to plain
     * text; an unknown category, or a name that is blank after stripping (for example made only of
     * color codes), falls back to the raw id.
     */
    private String categoryDisplayPlain(String categoryId) {
        QuestModels.CategoryConfig cat = config.getCategory(categoryId);
        if (cat == null) {
            return categoryId;
        }
        String withColors = ChatColor.translateAlternateColorCodes('&', cat.displayName());
        String plain = ChatColor.stripColor(withColors);
        return (plain != null && !plain.isBlank()) ? plain : categoryId;
    }

    /** True when the quest's tier has configured lore; item builders then show a shorter task line without the tier. */
    private boolean activeQuestTierHasFlavorLore(QuestModels.ActiveQuest q) {
        if (q == null) {
            return false;
        }
        QuestModels.CategoryConfig cat = config.getCategory(q.categoryId());
        if (cat == null) {
            return false;
        }
        // The tier is looked up by the quest's tier value; a missing tier, a null lore list and an
        // empty one all count as no flavor lore.
        QuestModels.TierConfig tier = cat.tiers().get(q.tier());
        return tier != null && tier.questLore() != null && !tier.questLore().isEmpty();
    }

    /**
     * Appends the tier's configured lore lines, translating '&' color codes, after one blank
     * separator line; when the tier has no lore, nothing is added, not even the separator.
     */
    private void appendConfiguredQuestLore(List<String> lore, QuestModels.ActiveQuest q) {
        if (q == null) {
            return;
        }
        QuestModels.CategoryConfig cat = config.getCategory(q.categoryId());
        if (cat == null) {
            return;
        }
        QuestModels.TierConfig tier = cat.tiers().get(q.tier());
        if (tier != null && tier.questLore() != null && !tier.questLore().isEmpty()) {
            lore.add("");
            for (String line : tier.questLore()) {
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
            return;
        }
    }

    /**
     * Builds a verb plus target without the amount; material names come from prettyMaterial, so
     * DIAMOND_ORE becomes "Diamond Ore".
     */
    private String toFriendlyObjectiveNoAmount(QuestModels.ActiveQuest quest) {
        org.bukkit.Material mat = quest.material();
        String pm = prettyMaterial(mat);
        // This switch expression has no default, so adding an ObjectiveType constant fails
        // compilation until a case is added here, in toFriendlyObjective and in
        // friendlyHistoryObjective.
        return switch (quest.objectiveType()) {
            case ITEM_TURN_IN -> "Bring " + pm;
            case FISH_CATCH -> "Catch " + pm;
            case BLOCK_BREAK -> "Break " + pm;
            case BLOCK_BREAK_SILK_TOUCH -> "Break " + pm + " (Silk Touch)";
            case CRAFT_ITEMS -> "Craft " + pm;
            case SMELT_ITEMS ->
                com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat.furnaceOutputVerb(mat) + " " + pm;
            // Mob, breed, shear and tame targets are stored as spawn-egg materials; "Zombie Spawn
            // Egg" becomes "Zombie" by dropping the suffix.
            case KILL_MOBS -> "Kill " + pm.replace(" Spawn Egg", "");
            case TRAVEL_DISTANCE ->
                "Travel " + com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat.travelConditionLabel(mat);
            case PLANT_CROPS -> "Plant " + pm;
            case HARVEST_MATURE_CROPS -> "Harvest " + pm;
            case BREED_ANIMALS -> "Breed " + pm.replace(" Spawn Egg", "");
            case SHEAR_ANIMALS -> "Shear " + pm.replace(" Spawn Egg", "");
            case TAME_ANIMALS -> "Tame " + pm.replace(" Spawn Egg", "");
            case ITEM_USE -> "Use " + pm;
            case BLOCK_PLACE -> "Place " + pm;
            case BREW_POTIONS -> "Brew " + pm;
            case ENCHANT_ITEM -> "Enchant " + pm;
            case FISH_TREASURE -> "Fish up " + pm;
            case TRADE_VILLAGER -> "Trade " + pm;
            case SMITHING_UPGRADE -> "Apply trim to " + pm;
            // Biome exploration has no material to name, so the text is fixed.
            case EXPLORE_BIOMES -> "Explore biomes";
        };
    }

    /**
     * Exact match on the color-stripped title, so it must stay identical to the title set in
     * openActiveQuests.
     */
    public boolean isActiveQuestsTitle(String title) {
        if (title == null) {
            return false;
        }
        String plain = ChatColor.stripColor(title);
        return "Active Quests".equals(plain);
    }

    /**
     * Standard quest item for the detail view; the title turns green and the last line switches to
     * "Ready" once progress reaches the amount.
     */
    private ItemStack createQuestItem(QuestModels.ActiveQuest quest, QuestModels.Progress progress) {
        ItemStack stack = new ItemStack(Material.MAP);
        ItemMeta meta = stack.getItemMeta();
        // Ready means progress >= amount, so progress above the target also counts, for example 12
        // of 10.
        boolean ready = quest.progress() >= quest.amount();
        ChatColor titleColor = ready ? ChatColor.GREEN : ChatColor.GOLD;
        meta.setDisplayName(titleColor + "Standard Quest");
        List<String> lore = new ArrayList<>();
        boolean flavor = activeQuestTierHasFlavorLore(quest);
        if (flavor) {
            lore.add(ChatColor.GRAY + "Task: " + ChatColor.WHITE + toFriendlyObjectiveNoAmount(quest));
            lore.add(ChatColor.GRAY + "Progress: " + ChatColor.YELLOW + quest.progress() + ChatColor.DARK_GRAY + " / "
                    + ChatColor.YELLOW + quest.amount());
        } else {
            lore.add(ChatColor.GRAY + "Tier: " + ChatColor.YELLOW + quest.tier());
            lore.add(ChatColor.GRAY + "Objective: " + ChatColor.YELLOW + toFriendlyObjective(quest));
            lore.add(ChatColor.GRAY + "Progress: " + ChatColor.YELLOW + quest.progress() + "/" + quest.amount());
        }
        appendConfiguredQuestLore(lore, quest);
        lore.add(ready ? ChatColor.GREEN + "Ready — click to complete" : ChatColor.DARK_GRAY + "Click to attempt completion");
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        stack.setItemMeta(meta);
        return stack;
    }

    private ItemStack createCompleteItem(QuestModels.ActiveQuest quest) {
        ItemStack stack = new ItemStack(Material.EMERALD);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "Complete Standard Quest");
        meta.setLore(List.of(
            ChatColor.GRAY + "Turn in / validate objective progress.",
            ChatColor.DARK_GRAY + "Rewards: random picks from this category's chest for your quest tier."
        ));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Timed quest item; unlike the active grid, the remaining seconds are always shown in red
     * here.
     */
    private ItemStack createTimedQuestItem(QuestModels.ActiveQuest quest, QuestModels.Progress progress) {
        // A null timed quest produces a barrier with only a name, no lore.
        if (quest == null) {
            ItemStack stack = new ItemStack(Material.BARRIER);
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(ChatColor.RED + "Timed Quest Disabled");
            stack.setItemMeta(meta);
            return stack;
        }
        boolean ready = quest.progress() >= quest.amount();
        ChatColor titleColor = ready ? ChatColor.GREEN : ChatColor.GOLD;
        ItemStack stack = new ItemStack(Material.CLOCK);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(titleColor + "Timed Quest");
        List<String> lore = new ArrayList<>();
        boolean flavor = activeQuestTierHasFlavorLore(quest);
        if (flavor) {
            lore.add(ChatColor.GRAY + "Task: " + ChatColor.WHITE + toFriendlyObjectiveNoAmount(quest));
            lore.add(ChatColor.GRAY + "Progress: " + ChatColor.YELLOW + quest.progress() + ChatColor.DARK_GRAY + " / "
                    + ChatColor.YELLOW + quest.amount());
        } else {
            lore.add(ChatColor.GRAY + "Tier: " + ChatColor.YELLOW + quest.tier());
            lore.add(ChatColor.GRAY + "Objective: " + ChatColor.YELLOW + toFriendlyObjective(quest));
            lore.add(ChatColor.GRAY + "Progress: " + ChatColor.YELLOW + quest.progress() + "/" + quest.amount());
        }
        lore.add(ChatColor.GRAY + "Time left: " + ChatColor.RED + questService.remainingSeconds(quest) + "s");
        appendConfiguredQuestLore(lore, quest);
        lore.add(ready ? ChatColor.GREEN + "Ready — click to complete" : ChatColor.DARK_GRAY + "Click to attempt completion");
        meta.setLore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    private ItemStack createTimedCompleteItem(QuestModels.ActiveQuest quest) {
        ItemStack stack = new ItemStack(Material.CLOCK);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "Complete Timed Quest");
        meta.setLore(List.of(
            ChatColor.GRAY + "Requires timed quest objective completion.",
            ChatColor.DARK_GRAY + "Expired timed quests fail automatically."
        ));
        stack.setItemMeta(meta);
        return stack;
    }

    private ItemStack createBackItem() {
        ItemStack stack = new ItemStack(Material.ARROW);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(ChatColor.YELLOW + "Back to Categories");
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Pin toggle: a lodestone when the category is pinned (case-insensitive match), a compass
     * otherwise; the lore lists every pinned id, or "none".
     */
    private ItemStack createTrackItem(Player player, String categoryId) {
        List<String> tracked = questService.getTrackedCategories(player.getUniqueId());
        boolean isTracked = tracked.stream().anyMatch(c -> c.equalsIgnoreCase(categoryId));
        ItemStack stack = new ItemStack(isTracked ? Material.LODESTONE : Material.COMPASS);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(isTracked
            ? ChatColor.GREEN + "Pinned: ON"
            : ChatColor.YELLOW + "Pinned: OFF");
        String trackedLine = tracked.isEmpty() ? "none" : (String.join(", ", tracked));
        meta.setLore(List.of(
            ChatColor.GRAY + "Click to " + (isTracked ? "unpin" : "pin") + " this category for /quest",
            ChatColor.DARK_GRAY + "Up to 3 pinned categories (shown first in the list)",
            ChatColor.DARK_GRAY + "Currently: " + trackedLine
        ));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Shortcut item placed in the detail view's top-right slot.
     */
    private ItemStack createLeaderboardShortcutItem() {
        ItemStack stack = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(ChatColor.LIGHT_PURPLE + "Leaderboard");
        meta.setLore(List.of(
            ChatColor.GRAY + "Top players for this category",
            ChatColor.DARK_GRAY + "Standard / timed / fastest runs"
        ));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * @param pageIndex 0-based page
     */
    public void openCategoryLeaderboard(Player player, String categoryId, int npcId, LeaderboardSort sort, int pageIndex) {
        // The regular context is dropped and a leaderboard context saved before any query, so it
        // holds the requested category, sort and page even if loading fails.
        contexts.remove(player.getUniqueId());
        leaderboardContexts.put(player.getUniqueId(), new LeaderboardContext(categoryId, npcId, sort, pageIndex));

        QuestModels.CategoryConfig cat = config.getCategory(categoryId);
        String display = cat == null ? categoryId : ChatColor.translateAlternateColorCodes('&', cat.displayName());
        Inventory inv = Bukkit.createInventory(player, 54, ChatColor.DARK_GREEN + "Quest Leaderboard: " + ChatColor.RESET + display);

        try {
            // Pages hold 10 rows; the same page size is passed to the page-count calls below and
            // in leaderboardTotalPages, and they must agree.
            List<LeaderboardRow> rows = questService.getLeaderboardPage(sort, categoryId, pageIndex, 10);
            // The 10 heads go in consecutive slots 10 to 19, which run from row 1 into row 2
            // without skipping edge columns.
            int slot = 10;
            // Ranks continue across pages: pageIndex 2 and row index i = 2 give #23.
            int rankBase = pageIndex * 10;
            for (int i = 0; i < rows.size(); i++) {
                LeaderboardRow row = rows.get(i);
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(row.playerId());
                // A player the server has no name for is shown by the first 8 characters of their
                // UUID string.
                String name = offlinePlayer.getName() != null ? offlinePlayer.getName() : row.playerId().toString().substring(0, 8);
                ItemStack head = new ItemStack(Material.PLAYER_HEAD);
                SkullMeta sm = (SkullMeta) head.getItemMeta();
                if (sm != null) {
                    sm.setOwningPlayer(offlinePlayer);
                    sm.setDisplayName(ChatColor.GOLD + "#" + (rankBase + i + 1) + " " + ChatColor.WHITE + name);
                    // Under the fastest-run sort the value is a duration in milliseconds and is
                    // formatted by QuestService; every other sort shows the raw number as a score.
                    String valueLine = sort == LeaderboardSort.FASTEST_CATEGORY
                            ? QuestService.formatDurationMs(row.value())
                            : String.valueOf(row.value());
                    String label = sort == LeaderboardSort.FASTEST_CATEGORY ? "Best time" : "Score";
                    sm.setLore(List.of(
                            ChatColor.GRAY + label + ": " + ChatColor.YELLOW + valueLine
                    ));
                    head.setItemMeta(sm);
                }
                inv.setItem(slot++, head);
            }
        } catch (SQLException e) {
            // A failed query leaves the grid empty, but the navigation row is still built and the
            // inventory still opens.
            Bukkit.getLogger().warning("[QuestCitizens] leaderboard open failed: " + e.getMessage());
        }

        int pages;
        try {
            pages = questService.getLeaderboardPageCount(sort, categoryId, 10);
        } catch (SQLException e) {
            // Falling back to one page disables the next button, since pageIndex + 1 < 1 holds for
            // no page index of 0 or more.
            pages = 1;
        }

        inv.setItem(SLOT_LB_PREV, createNavItem(Material.ARROW, ChatColor.YELLOW + "Previous page", pageIndex > 0));
        inv.setItem(SLOT_LB_MODE, createModeItem(sort));
        // Next is enabled only while a later page exists: with 3 pages, index 0 and 1 enable it
        // and index 2 does not.
        inv.setItem(SLOT_LB_NEXT, createNavItem(Material.ARROW, ChatColor.YELLOW + "Next page", pageIndex + 1 < pages));
        inv.setItem(SLOT_LB_BACK, createNavItem(Material.BARRIER, ChatColor.RED + "Back", true));

        player.openInventory(inv);
    }

    /**
     * Disabled buttons are swapped for a gray glass pane that keeps the given name, so the slot is
     * never empty.
     */
    private ItemStack createNavItem(Material mat, String name, boolean enabled) {
        ItemStack stack = new ItemStack(enabled ? mat : Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private ItemStack createModeItem(LeaderboardSort sort) {
        ItemStack stack = new ItemStack(Material.COMPASS);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // Exhaustive over LeaderboardSort: category and global variants share a label, and a
            // new sort constant needs a case here before this compiles.
            String label = switch (sort) {
                case RANDOM_CATEGORY, RANDOM_GLOBAL -> ChatColor.GREEN + "Mode: Standard completions";
                case TIMED_CATEGORY, TIMED_GLOBAL -> ChatColor.RED + "Mode: Timed completions";
                case COMBINED_CATEGORY, COMBINED_GLOBAL -> ChatColor.AQUA + "Mode: Combined completions";
                case FASTEST_CATEGORY -> ChatColor.GOLD + "Mode: Fastest timed run";
            };
            meta.setDisplayName(label);
            meta.setLore(List.of(ChatColor.GRAY + "Click to change sort"));
            stack.setItemMeta(meta);
        }
        return stack;
    }

    /**
     * Page count with the same page size of 10 as the leaderboard view; a SQLException yields 1.
     */
    public int leaderboardTotalPages(Player player, String categoryId, LeaderboardSort sort) {
        try {
            return questService.getLeaderboardPageCount(sort, categoryId, 10);
        } catch (SQLException e) {
            return 1;
        }
    }

    public LeaderboardContext getLeaderboardContext(UUID playerId) {
        return leaderboardContexts.get(playerId);
    }

    public void clearLeaderboardContext(UUID playerId) {
        leaderboardContexts.remove(playerId);
    }

    /**
     * Prefix match on the stripped title, so any "Quest Leaderboard: <category>" title counts.
     */
    public boolean isQuestLeaderboardTitle(String title) {
        if (title == null) {
            return false;
        }
        String plain = ChatColor.stripColor(title);
        return plain != null && plain.startsWith("Quest Leaderboard");
    }

    /**
     * History entry item: a check-marked objective title shortened to 48 characters, then a
     * tier/kind line and a reward line.
     */
    private ItemStack createHistoryItem(QuestModels.QuestHistoryEntry entry) {
        ItemStack stack = new ItemStack(Material.PAPER);
        ItemMeta meta = stack.getItemMeta();
        String objectiveLine = friendlyHistoryObjective(entry);
        String title = ChatColor.GREEN + "✓ " + ChatColor.WHITE + truncateItemLine(objectiveLine, 48);
        meta.setDisplayName(title);
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.DARK_GRAY + "Tier " + entry.tier() + " · " + ChatColor.GRAY
                + historyKindLabel(entry.questKind(), entry.durationMs()));
        lore.add(ChatColor.GRAY + formatFriendlyRewardLabel(entry.rewardGroupId()));
        meta.setLore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Timed entries show their duration only when it is above zero; a zero or negative duration
     * gives the generic "Timed challenge".
     */
    private String historyKindLabel(QuestModels.QuestKind kind, long durationMs) {
        if (kind == QuestModels.QuestKind.TIMED && durationMs > 0) {
            return "Timed · " + QuestService.formatDurationMs(durationMs);
        }
        return kind == QuestModels.QuestKind.TIMED ? "Timed challenge" : "Standard quest";
    }

    /**
     * Same wording as toFriendlyObjective but with "×" and the amount taken from the history
     * entry; silk-touch breaks share the plain "Break" text here.
     */
    private String friendlyHistoryObjective(QuestModels.QuestHistoryEntry e) {
        String target = prettyMaterial(e.material());
        // The spawn-egg suffix is removed once up front for kills; breed, shear and tame remove it
        // in their own cases.
        if (e.objectiveType() == QuestModels.ObjectiveType.KILL_MOBS) {
            target = target.replace(" Spawn Egg", "");
        }
        return switch (e.objectiveType()) {
            case ITEM_TURN_IN -> "Bring " + e.amount() + "× " + target;
            case FISH_CATCH -> "Catch " + e.amount() + "× " + target;
            case BLOCK_BREAK, BLOCK_BREAK_SILK_TOUCH -> "Break " + e.amount() + "× " + target;
            case CRAFT_ITEMS -> "Craft " + e.amount() + "× " + target;
            case SMELT_ITEMS ->
                com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat.furnaceOutputVerb(e.material())
                        + " " + e.amount() + "× " + target;
            case KILL_MOBS -> "Kill " + e.amount() + "× " + target;
            case TRAVEL_DISTANCE ->
                "Travel " + com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat.travelConditionLabel(e.material())
                        + " for " + e.amount() + " blocks";
            case PLANT_CROPS -> "Plant " + e.amount() + "× " + target;
            case HARVEST_MATURE_CROPS -> "Harvest " + e.amount() + "× " + target;
            case BREED_ANIMALS -> "Breed " + e.amount() + "× " + target.replace(" Spawn Egg", "");
            case SHEAR_ANIMALS -> "Shear " + e.amount() + "× " + target.replace(" Spawn Egg", "");
            case TAME_ANIMALS -> "Tame " + e.amount() + "× " + target.replace(" Spawn Egg", "");
            case ITEM_USE -> "Use " + e.amount() + "× " + target;
            case BLOCK_PLACE -> "Place " + e.amount() + "× " + target;
            case BREW_POTIONS -> "Brew " + e.amount() + "× " + target;
            case ENCHANT_ITEM -> "Enchant " + e.amount() + "× " + target;
            case FISH_TREASURE -> "Fish up " + e.amount() + "× " + target;
            case TRADE_VILLAGER -> "Trade " + e.amount() + "× " + target;
            case SMITHING_UPGRADE -> "Apply trim to " + e.amount() + "× " + target;
            case EXPLORE_BIOMES -> "Visit " + e.amount() + " biomes";
        };
    }

    /**
     * Picks a reward label in order: the literal "reward-chest" after trimming, then null, blank
     * or "pool", then the pattern form, then a title-cased fallback.
     */
    private String formatFriendlyRewardLabel(String rewardGroupId) {
        if (rewardGroupId != null && "reward-chest".equalsIgnoreCase(rewardGroupId.trim())) {
            return ChatColor.GRAY + "Rewards: " + ChatColor.AQUA + "Reward chest";
        }
        // The "pool" check uses the untrimmed id, while the chest check and the pattern match use
        // the trimmed one.
        if (rewardGroupId == null || rewardGroupId.isBlank() || "pool".equalsIgnoreCase(rewardGroupId)) {
            return ChatColor.GRAY + "Rewards: " + ChatColor.AQUA + "Random roll";
        }
        // For example "miner_t3_pool_2" gives "Set 2 (tier 3)"; an id that does not match, such as
        // "bonus-loot", becomes "Bonus Loot".
        java.util.regex.Matcher m = REWARD_GROUP_PATTERN.matcher(rewardGroupId.trim());
        if (m.matches()) {
            String set = m.group(3);
            String tier = m.group(2);
            return ChatColor.GRAY + "Rewards: " + ChatColor.AQUA + "Set " + set + ChatColor.DARK_GRAY + " (tier " + tier + ")";
        }
        return ChatColor.GRAY + "Rewards: " + ChatColor.AQUA + titleCaseIdFallback(rewardGroupId);
    }

    /**
     * Treats hyphens as underscores, skips empty parts from repeated separators and capitalises
     * each part: "__gold-bag" becomes "Gold Bag". If no part has text, the raw input is returned
     * unchanged.
     */
    private static String titleCaseIdFallback(String raw) {
        String[] parts = raw.replace('-', '_').split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            String p = parts[i].toLowerCase(java.util.Locale.ROOT);
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.isEmpty() ? raw : sb.toString();
    }

    /**
     * Keeps maxLen - 1 characters and adds an ellipsis, so the result is exactly maxLen long: a
     * 60-character line becomes 47 characters plus "…". maxLen must be at least 1.
     */
    private static String truncateItemLine(String line, int maxLen) {
        return line.length() <= maxLen ? line : line.substring(0, maxLen - 1) + "…";
    }

    /**
     * Full objective text including the amount, used when the tier has no flavor lore, for example
     * "Break 32x Stone with Silk Touch".
     */
    private String toFriendlyObjective(QuestModels.ActiveQuest quest) {
        return switch (quest.objectiveType()) {
            case ITEM_TURN_IN -> "Bring " + quest.amount() + "x " + prettyMaterial(quest.material());
            case FISH_CATCH -> "Catch " + quest.amount() + "x " + prettyMaterial(quest.material());
            case BLOCK_BREAK -> "Break " + quest.amount() + "x " + prettyMaterial(quest.material());
            case BLOCK_BREAK_SILK_TOUCH -> "Break " + quest.amount() + "x " + prettyMaterial(quest.material()) + " with Silk Touch";
            case CRAFT_ITEMS -> "Craft " + quest.amount() + "x " + prettyMaterial(quest.material());
            case SMELT_ITEMS ->
                com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat.furnaceOutputVerb(quest.material())
                        + " " + quest.amount() + "x " + prettyMaterial(quest.material());
            case KILL_MOBS -> "Kill " + quest.amount() + "x " + prettyMaterial(quest.material()).replace(" Spawn Egg", "");
            case TRAVEL_DISTANCE -> "Travel " + com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat.travelConditionLabel(quest.material()) + " for " + quest.amount() + " blocks";
            case PLANT_CROPS -> "Plant " + quest.amount() + "x " + prettyMaterial(quest.material());
            case HARVEST_MATURE_CROPS -> "Harvest " + quest.amount() + "x " + prettyMaterial(quest.material());
            case BREED_ANIMALS -> "Breed " + quest.amount() + "x " + prettyMaterial(quest.material()).replace(" Spawn Egg", "");
            case SHEAR_ANIMALS -> "Shear " + quest.amount() + "x " + prettyMaterial(quest.material()).replace(" Spawn Egg", "");
            case TAME_ANIMALS -> "Tame " + quest.amount() + "x " + prettyMaterial(quest.material()).replace(" Spawn Egg", "");
            case ITEM_USE -> "Use " + quest.amount() + "x " + prettyMaterial(quest.material());
            case BLOCK_PLACE -> "Place " + quest.amount() + "x " + prettyMaterial(quest.material());
            case BREW_POTIONS -> "Brew " + quest.amount() + "x " + prettyMaterial(quest.material());
            case ENCHANT_ITEM -> "Enchant " + quest.amount() + "x " + prettyMaterial(quest.material());
            case FISH_TREASURE -> "Fish up " + quest.amount() + "x " + prettyMaterial(quest.material());
            case TRADE_VILLAGER -> "Trade " + quest.amount() + "x " + prettyMaterial(quest.material());
            case SMITHING_UPGRADE -> "Apply trim to " + quest.amount() + "x " + prettyMaterial(quest.material());
            case EXPLORE_BIOMES -> "Visit " + quest.amount() + " biomes";
        };
    }

    /**
     * Splits the enum name on underscores and capitalises each word: OAK_LOG becomes "Oak Log".
     */
    private String prettyMaterial(org.bukkit.Material material) {
        return Arrays.stream(material.name().split("_"))
            .map(part -> part.isEmpty() ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1).toLowerCase())
            .collect(Collectors.joining(" "));
    }

    /**
     * Shows level, current XP against the XP the config requires for the next level, and
     * completions.
     */
    private ItemStack createStatsItem(QuestModels.Progress progress) {
        ItemStack stack = new ItemStack(Material.EXPERIENCE_BOTTLE);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "Category Progress");
        int req = config.xpRequiredForNextLevel(progress.level());
        meta.setLore(List.of(
            ChatColor.GRAY + "Level: " + ChatColor.YELLOW + progress.level(),
            ChatColor.GRAY + "XP: " + ChatColor.YELLOW + progress.xp() + ChatColor.DARK_GRAY + " / " + ChatColor.YELLOW + req,
            ChatColor.GRAY + "Completed: " + ChatColor.YELLOW + progress.completed()
        ));
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Returns null when the player has no menu, detail or active-grid context stored.
     */
    public Context getContext(UUID playerId) {
        return contexts.get(playerId);
    }

    /**
     * Removes both kinds of context, so a single call resets the player whatever view was last
     * open.
     */
    public void clearContext(UUID playerId) {
        contexts.remove(playerId);
        leaderboardContexts.remove(playerId);
    }

    /** Quest views are titles starting with "Quest" (except the leaderboard) or the "Active Quests" view. */
    public boolean isQuestViewTitle(String title) {
        if (title == null) {
            return false;
        }
        String plain = ChatColor.stripColor(title);
        if (plain == null) {
            return false;
        }
        // The leaderboard is excluded first because its title also begins with "Quest"; "Quest
        // Categories" and "Quest: ..." titles then match the prefix.
        if (plain.startsWith("Quest Leaderboard")) {
            return false;
        }
        return plain.startsWith("Quest") || plain.equals("Active Quests");
    }

    /**
     * Tells which non-leaderboard screen a Context belongs to.
     */
    public enum View {
        CATEGORY_MENU,
        CATEGORY_DETAIL,
        ACTIVE_QUESTS
    }

    /**
     * categoryId is null for the category menu and the active grid, and npcId is -1 for the active
     * grid.
     */
    public record Context(String categoryId, int npcId, View view) {
    }

    /**
     * Holds what is needed to rebuild the leaderboard: category, NPC, sort and 0-based page.
     */
    public record LeaderboardContext(String categoryId, int npcId, LeaderboardSort sort, int pageIndex) {
    }
}
