package com.sydedex.minecraft.questcitizens.gui;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.util.QuestEditorMaterialRules;
import com.sydedex.minecraft.questcitizens.util.RewardItemFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class QuestAdminGui implements Listener {
    public enum View {
        MAIN,
        ANTI_EXPLOIT,
        DATABASE,
        QUEST_EDITOR_MODE,
        QUEST_EDITOR_CATEGORY,
        QUEST_EDITOR_TYPES,
        QUEST_EDITOR_TIER_TYPES,
        QUEST_EDITOR_MATERIALS,
        PLAYERS,
        PLAYER,
        STATS,
        ACTIVE_DEBUG,
        LEADERBOARD,
        BIND_NPCS,
        NPC_LIST,
        CATEGORY_PICKER,
        KIND_PICKER,
        OBJECTIVE_PICKER,
        CONFIRM,
        /** Create objective-shared reward-chest when missing on disk. */
        TIER_CHEST_INIT,
        /** Reward-chest item editor. */
        TIER_CHEST_EDIT,
        TIER_CHEST_CMDS
    }

    private record Holder(View view, UUID adminId) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private enum NpcBindMode {
        NONE,
        QUEST_MENU,
        CATEGORY
    }

    private record Context(
            View view,
            UUID targetPlayerId,
            String categoryId,
            PendingAction pending,
            int playersPage,
            NpcBindMode npcBindMode,
            QuestModels.ObjectiveType questEditorObjectiveType,
            Set<Material> questEditorMaterials,
            Set<QuestModels.ObjectiveType> questEditorAllowedTypes,
            QuestEditorMode questEditorMode,
            List<QuestModels.ObjectiveType> questEditorTierOrder) {
    }

    private static final String TITLE_MAIN = ChatColor.DARK_GREEN + "QuestAdmin";
    private static final String TITLE_PLAYERS = ChatColor.DARK_GREEN + "QuestAdmin > Players";
    private static final String TITLE_PLAYER = ChatColor.DARK_GREEN + "QuestAdmin > Player";
    private static final String TITLE_LEADERBOARD = ChatColor.DARK_GREEN + "QuestAdmin > Leaderboard";
    private static final String TITLE_ACTIVE_DEBUG = ChatColor.DARK_GREEN + "QuestAdmin > Active Debug";
    private static final String TITLE_CONFIRM = ChatColor.DARK_RED + "Confirm";

    private static final int SLOT_BACK = 45;
    private static final int SLOT_CLOSE = 53;
    private static final int SLOT_CLOSE_SMALL = 26; // 27-slot inventories end at 26
    private static final int SLOT_BACK_SMALL = 18;  // 27-slot inventories: bottom row
    private static final int SLOT_GIVE_TEST_QUEST = 40;

    private static final int SLOT_PLAYERS_SCROLL_UP = 8;
    private static final int SLOT_PLAYERS_SCROLL_INFO = 26;
    private static final int SLOT_PLAYERS_SCROLL_DOWN = 44;
    private static final int SLOT_PLAYERS_BACK = 45;
    private static final int SLOT_PLAYERS_CLOSE = 53;

    private static final int SLOT_BIND_NPCS = 40;
    private static final int SLOT_BIND_MODE_MENU = 20;
    private static final int SLOT_BIND_MODE_CATEGORY = 22;
    private static final int SLOT_BIND_MODE_SAVE = 24;
    private static final int SLOT_NPCS_SCROLL_UP = 8;
    private static final int SLOT_NPCS_SCROLL_INFO = 26;
    private static final int SLOT_NPCS_SCROLL_DOWN = 44;
    private static final int SLOT_NPCS_BACK = 45;
    private static final int SLOT_NPCS_CLOSE = 53;

    private static final int SLOT_ANTI_EXPLOIT = 33;
    private static final int SLOT_DATABASE = 29;
    private static final int SLOT_QUEST_EDITOR = 27;
    private static final int SLOT_COOLDOWN_DEC = 30;
    private static final int SLOT_COOLDOWN_INC = 32;
    private static final int SLOT_RUN_AUDIT = 49;

    private static final int SLOT_QE_SAVE = 52;
    private static final int AE_TOGGLE_SURVIVAL_ONLY = 10;
    private static final int AE_TOGGLE_CREATIVE_CRAFT = 12;
    private static final int AE_TOGGLE_FISH_STATE = 14;
    private static final int AE_TOGGLE_CRAFT_RESULT = 16;

    private static final String QC_MATERIAL_LORE = "QC-MATERIAL: ";

    private static String tierChestEditorTitle(String categoryId, QuestModels.ObjectiveType objectiveType) {
        String c = safeShortCategoryForTitle(categoryId, 10);
        String ot = objectiveType == null ? "?" : objectiveType.name();
        String o = ot.length() <= 16 ? ot : ot.substring(0, 15) + "\u2026";
        return ChatColor.DARK_GREEN + "QE \u00b7 " + c + " \u00b7 " + o;
    }

    private static String tierChestCommandsTitle(String categoryId, QuestModels.ObjectiveType objectiveType) {
        String c = safeShortCategoryForTitle(categoryId, 10);
        String ot = objectiveType == null ? "?" : objectiveType.name();
        String o = ot.length() <= 14 ? ot : ot.substring(0, 13) + "\u2026";
        return ChatColor.DARK_GREEN + "QE cmd \u00b7 " + c + " \u00b7 " + o;
    }

    private static String safeShortCategoryForTitle(String categoryId, int maxLen) {
        if (categoryId == null || categoryId.isBlank()) {
            return "?";
        }
        String c = categoryId.toLowerCase(Locale.ROOT);
        return c.length() <= maxLen ? c : c.substring(0, Math.max(1, maxLen - 1)) + "\u2026";
    }

    private static final class TierChestSession {
        String categoryId;
        QuestModels.ObjectiveType chestObjectiveType;
        boolean pendingCommandChat;
        /** After closing the item editor, reopen the QuestEditor material pool for this category/objective. */
        String returnQuestEditorCategoryId;
        QuestModels.ObjectiveType returnQuestEditorObjectiveType;
    }

    private static Material normalizeEditorAddedMaterial(QuestModels.ObjectiveType objectiveType, Material added) {
        return QuestEditorMaterialRules.normalize(objectiveType, added);
    }

    private static Material materialIconForEditor(QuestModels.ObjectiveType objectiveType, Material stored) {
        return QuestEditorMaterialRules.editorIcon(objectiveType, stored);
    }

    private static boolean editorAddedMaterialAllowedForObjective(
            QuestModels.ObjectiveType objectiveType,
            Material normalized) {
        return QuestEditorMaterialRules.isAllowed(objectiveType, normalized);
    }

    private static String objectiveConstraintHint(QuestModels.ObjectiveType objectiveType) {
        return QuestEditorMaterialRules.hint(objectiveType);
    }

    private final ConfigManager config;
    private final QuestService questService;
    private final QuestGui questGui;

    private final Map<UUID, Context> contexts = new ConcurrentHashMap<>();
    private final Map<UUID, TierChestSession> tierChestSessions = new ConcurrentHashMap<>();

    public QuestAdminGui(ConfigManager config, QuestService questService, QuestGui questGui) {
        this.config = config;
        this.questService = questService;
        this.questGui = questGui;
    }

    public void openMain(Player admin) {
        Inventory inv = Bukkit.createInventory(new Holder(View.MAIN, admin.getUniqueId()), 54, TITLE_MAIN);
        inv.setItem(10, navItem(
                Material.PLAYER_HEAD,
                ChatColor.AQUA + "Players",
                List.of(ChatColor.GRAY + "Pick an online player")));
        inv.setItem(12, navItem(
                Material.NETHER_STAR,
                ChatColor.LIGHT_PURPLE + "Leaderboards",
                List.of(ChatColor.GRAY + "Reset leaderboard stats")));
        inv.setItem(14, navItem(
                Material.REPEATER,
                ChatColor.YELLOW + "Reload config",
                List.of(
                        ChatColor.GRAY + "Reload versioned config.yml",
                        ChatColor.DARK_GRAY + "Hot reload when the file changes on disk")));
        inv.setItem(16, navItem(
                Material.SHIELD,
                ChatColor.GREEN + "Anti-exploit",
                List.of(ChatColor.GRAY + "View current anti-exploit settings")));
        inv.setItem(19, navItem(
                Material.WRITABLE_BOOK,
                ChatColor.AQUA + "Quest Editor",
                List.of(ChatColor.GRAY + "Edit category quest types and materials")));
        inv.setItem(21, navItem(
                Material.NAME_TAG,
                ChatColor.AQUA + "Bind NPCs",
                List.of(ChatColor.GRAY + "Edit NPC bindings in-game")));
        boolean debug = questService.isProgressDebugLogging();
        inv.setItem(23, navItem(
                debug ? Material.LIME_DYE : Material.GRAY_DYE,
                ChatColor.GOLD + "Progress debug: " + (debug ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"),
                List.of(ChatColor.DARK_GRAY + "Toggles server log debug for objective progress")));
        inv.setItem(25, navItem(
                Material.CHEST,
                ChatColor.AQUA + "Database",
                List.of(ChatColor.GRAY + "Backup / vacuum / stats")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        contexts.put(admin.getUniqueId(), new Context(View.MAIN, null, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    /** Objective item pool jumps straight into the reward-chest editor for this objective type. */
    private void openQuestEditorObjectiveRewardChest(Player admin, String categoryId, QuestModels.ObjectiveType objectiveType) {
        if (categoryId == null || objectiveType == null) {
            return;
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        QuestModels.CategoryConfig category = config.getCategory(cat);
        boolean any = category != null && category.tiers().values().stream()
                .anyMatch(tx -> tx != null && tx.objective() != null && tx.objective().type() == objectiveType);
        if (!any) {
            admin.sendMessage(ChatColor.RED
                    + "No tier uses this objective type yet. Use \"Create tier + save\" on the material pool first.");
            return;
        }
        TierChestSession sx = tierChestSessions.computeIfAbsent(admin.getUniqueId(), k -> new TierChestSession());
        sx.pendingCommandChat = false;
        sx.returnQuestEditorCategoryId = cat;
        sx.returnQuestEditorObjectiveType = objectiveType;
        sx.categoryId = cat;
        sx.chestObjectiveType = objectiveType;
        openObjectiveRewardChestEditor(admin, cat, objectiveType);
    }

    /** Create or edit a shared reward-chest for every tier using {@code objectiveType} in the category. */
    private void openObjectiveRewardChestEditor(Player admin, String categoryId, QuestModels.ObjectiveType objectiveType) {
        if (categoryId == null || categoryId.isBlank() || objectiveType == null) {
            TierChestSession sx = tierChestSessions.get(admin.getUniqueId());
            if (sx != null && sx.returnQuestEditorCategoryId != null && sx.returnQuestEditorObjectiveType != null) {
                openQuestEditorMaterials(admin, sx.returnQuestEditorCategoryId, sx.returnQuestEditorObjectiveType, null, null);
            }
            return;
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        TierChestSession s = tierChestSessions.computeIfAbsent(admin.getUniqueId(), k -> new TierChestSession());
        s.categoryId = cat;
        s.chestObjectiveType = objectiveType;
        s.pendingCommandChat = false;

        if (!config.objectiveRewardChestExistsOnDisk(cat, objectiveType)) {
            Inventory inv = Bukkit.createInventory(
                    new Holder(View.TIER_CHEST_INIT, admin.getUniqueId()),
                    27,
                    tierChestEditorTitle(cat, objectiveType));
            inv.setItem(13, navItem(
                    Material.BARRIER,
                    ChatColor.RED + "No reward-chest yet",
                    List.of(
                            ChatColor.GRAY + "No loot for " + ChatColor.YELLOW + objectiveType.name() + ChatColor.GRAY
                                    + " in " + ChatColor.YELLOW + cat,
                            ChatColor.GRAY + "All tiers with this objective type share one pool (tier order does not matter).",
                            ChatColor.YELLOW + "Create a starter reward-chest (items + commands + pick-count).")));
            inv.setItem(11, navItem(
                    Material.LIME_CONCRETE,
                    ChatColor.GREEN + "Create reward-chest",
                    List.of(
                            ChatColor.GRAY + "Writes categories." + cat + ".reward-chests." + objectiveType.name(),
                            ChatColor.DARK_GRAY + "Applies to every tier using this objective in this category")));
            inv.setItem(18, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(
                    ChatColor.DARK_GRAY + "Material pool")));
            inv.setItem(26, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

            contexts.put(admin.getUniqueId(), new Context(
                    View.TIER_CHEST_INIT, null, cat, null, ctxPlayersPage(admin), NpcBindMode.NONE,
                    null, null, null, null, null));
            admin.openInventory(inv);
            return;
        }

        QuestModels.RewardChest chest = config.readObjectiveRewardChestFromDisk(cat, objectiveType);
        if (chest == null) {
            TierChestSession sfall = tierChestSessions.get(admin.getUniqueId());
            if (sfall != null && sfall.returnQuestEditorCategoryId != null && sfall.returnQuestEditorObjectiveType != null) {
                openQuestEditorMaterials(admin, sfall.returnQuestEditorCategoryId, sfall.returnQuestEditorObjectiveType, null, null);
            } else {
                admin.sendMessage(ChatColor.RED + "Could not load reward chest for " + objectiveType.name() + ".");
            }
            return;
        }

        Inventory inv = Bukkit.createInventory(
                new Holder(View.TIER_CHEST_EDIT, admin.getUniqueId()),
                54,
                tierChestEditorTitle(cat, objectiveType));
        List<QuestModels.RewardEntry> items = chest.items();
        if (items.size() <= 45) {
            for (int i = 0; i < items.size(); i++) {
                QuestModels.RewardEntry e = items.get(i);
                ItemStack show = RewardItemFactory.createPreviewStack(e, new Random());
                ItemMeta meta = show.getItemMeta();
                if (meta != null) {
                    String enchantHint = e.enchantments().isEmpty() && e.material() == Material.ENCHANTED_BOOK
                            ? ChatColor.DARK_GRAY + "Random vanilla enchant when rolled"
                            : null;
                    meta.setDisplayName(ChatColor.YELLOW + e.material().name() + ChatColor.GRAY + " \u00d7 " + e.amount());
                    ArrayList<String> lore = new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Amount granted when this line is rolled");
                    if (enchantHint != null) {
                        lore.add(enchantHint);
                    }
                    lore.add(ChatColor.RED + "Click to remove this line");
                    meta.setLore(lore);
                    show.setItemMeta(meta);
                }
                inv.setItem(i, show);
            }
        } else {
            for (int i = 0; i < 44; i++) {
                QuestModels.RewardEntry e = items.get(i);
                ItemStack show = RewardItemFactory.createPreviewStack(e, new Random());
                ItemMeta meta = show.getItemMeta();
                if (meta != null) {
                    String enchantHint = e.enchantments().isEmpty() && e.material() == Material.ENCHANTED_BOOK
                            ? ChatColor.DARK_GRAY + "Random vanilla enchant when rolled"
                            : null;
                    meta.setDisplayName(ChatColor.YELLOW + e.material().name() + ChatColor.GRAY + " \u00d7 " + e.amount());
                    ArrayList<String> lore = new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Amount granted when this line is rolled");
                    if (enchantHint != null) {
                        lore.add(enchantHint);
                    }
                    lore.add(ChatColor.RED + "Click to remove this line");
                    meta.setLore(lore);
                    show.setItemMeta(meta);
                }
                inv.setItem(i, show);
            }
            inv.setItem(44, navItem(
                    Material.BARRIER,
                    ChatColor.RED + "+%d more rows".formatted(items.size() - 44),
                    List.of(ChatColor.GRAY + "Trim in config or remove entries first")));
        }

        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Material pool")));
        inv.setItem(46, navItem(Material.RED_CONCRETE, ChatColor.RED + "Fewer random picks", List.of(
                ChatColor.GRAY + "pick-count \u22121 (min 1)")));
        inv.setItem(47, navItem(Material.PAPER, ChatColor.YELLOW + "Random picks per quest: " + chest.pickCount(), List.of(
                ChatColor.GRAY + "Each pick chooses 1 random line (item or command)",
                ChatColor.DARK_GRAY + "Timed: \u00d7 timed reward rolls")));
        inv.setItem(48, navItem(Material.LIME_CONCRETE, ChatColor.GREEN + "More random picks", List.of(
                ChatColor.GRAY + "pick-count +1")));
        inv.setItem(49, navItem(Material.PAPER, ChatColor.AQUA + "Add items", List.of(
                ChatColor.GRAY + "Click any stack in your inventory below",
                ChatColor.DARK_GRAY + "Adds that material and amount as one chest line")));
        inv.setItem(51, navItem(Material.WRITABLE_BOOK, ChatColor.LIGHT_PURPLE + "Edit commands", List.of(
                ChatColor.GRAY + "Console command lines as chest outcomes")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        contexts.put(admin.getUniqueId(), new Context(
                View.TIER_CHEST_EDIT, null, cat, null, ctxPlayersPage(admin), NpcBindMode.NONE,
                null, null, null, null, null));
        admin.openInventory(inv);
    }
}
