package com.sydedex.minecraft.questcitizens.gui;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

/**
 * Admin inventory GUI: database tools, config audit, NPC bindings and the quest editor.
 */
public final class QuestAdminGui implements Listener {

    private final ConfigManager config;
    private final QuestService questService;

    private final Map<UUID, Context> contexts = new ConcurrentHashMap<>();

    /** Per-admin state of the currently open GUI view. */
    private record Context(View view, UUID targetPlayerId, String categoryId, PendingAction pending, int playersPage,
            NpcBindMode npcBindMode, QuestModels.ObjectiveType questEditorObjectiveType,
            Set<Material> questEditorMaterials, Set<QuestModels.ObjectiveType> questEditorAllowedTypes,
            QuestEditorMode questEditorMode, List<QuestModels.ObjectiveType> questEditorTierOrder) {}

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

    /** Quest Editor entry mode. */
    private enum QuestEditorMode {
        /** Choose a category, then edit its objective-type map (disable/enable + material pool). */
        TYPES,
        TIERS
    }

    public enum View {
        MAIN,
        ANTI_EXPLOIT,
        /** SQLite diagnostics and maintenance (stats, backup, VACUUM). */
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
        // Pickers
        CATEGORY_PICKER,
        KIND_PICKER,
        OBJECTIVE_PICKER,
        CONFIRM,
        TIER_CHEST_INIT,
        TIER_CHEST_EDIT,
        TIER_CHEST_CMDS,
    }

    private void openQuestEditorTypes(Player admin, String categoryId, Set<QuestModels.ObjectiveType> stagedAllowedTypes) {
        if (!config.categoryExistsInConfig(categoryId)) {
            admin.sendMessage(ChatColor.RED + "Unknown category.");
            openQuestEditorCategoryPicker(admin, QuestEditorMode.TYPES);
            return;
        }
        Set<QuestModels.ObjectiveType> allowed = stagedAllowedTypes != null
            ? stagedAllowedTypes
            : new HashSet<>(config.getAllowedObjectiveTypesForQuestEditor(categoryId));

        Inventory inv = Bukkit.createInventory(new Holder(View.QUEST_EDITOR_TYPES, admin.getUniqueId()), 54,
            ChatColor.DARK_GREEN + "QuestEditor > " + QuestObjectiveFormat.categoryPlain(config, categoryId));

        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Quest Editor")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));
        inv.setItem(52, navItem(Material.EMERALD,
            ChatColor.GREEN + "Save + reload",
            List.of(ChatColor.DARK_GRAY + "Writes allowed objective types")));

        List<QuestModels.ObjectiveType> all = Arrays.stream(QuestModels.ObjectiveType.values())
            .sorted(Comparator.comparingInt(QuestAdminGui::objectiveTypeSortKey))
            .toList();
        int[] slots = {
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 43, 44
        };
        for (int i = 0; i < all.size() && i < slots.length; i++) {
            QuestModels.ObjectiveType t = all.get(i);
            boolean on = allowed.contains(t);
            ArrayList<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "State: " + (on ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"));
            lore.addAll(objectiveTypeTrackingLore(t));
            lore.add(ChatColor.DARK_GRAY + "Left-click: toggle");
            if (on) lore.add(ChatColor.DARK_GRAY + "Right-click: edit materials");
            inv.setItem(slots[i], navItem(on ? Material.LIME_DYE : Material.GRAY_DYE,
                ChatColor.AQUA + objectiveTypeLabel(t), lore));
        }

        contexts.put(admin.getUniqueId(),
            new Context(View.QUEST_EDITOR_TYPES, null, categoryId, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, allowed, QuestEditorMode.TYPES, null));
        admin.openInventory(inv);
    }

    private void openQuestEditorMaterials(Player admin, String categoryId, QuestModels.ObjectiveType objectiveType, Set<QuestModels.ObjectiveType> stagedAllowedTypes, Set<Material> stagedMaterials) {
        if (!config.categoryExistsInConfig(categoryId)) {
            admin.sendMessage(ChatColor.RED + "Unknown category.");
            openQuestEditorCategoryPicker(admin, QuestEditorMode.TYPES);
            return;
        }
        QuestModels.CategoryConfig category = config.getCategory(categoryId);
        Set<QuestModels.ObjectiveType> allowed = stagedAllowedTypes != null
            ? stagedAllowedTypes
            : new HashSet<>(config.getAllowedObjectiveTypesForQuestEditor(categoryId));
        if (!allowed.contains(objectiveType)) {
            admin.sendMessage(ChatColor.RED + "That objective type is disabled for this category.");
            openQuestEditorTypes(admin, categoryId, allowed);
            return;
        }
        Set<Material> mats = stagedMaterials != null ? stagedMaterials : new HashSet<>();
        if (stagedMaterials == null) {
            if (category != null) {
                for (QuestModels.TierConfig tier : category.tiers().values()) {
                    if (tier == null || tier.objective() == null || tier.objective().type() != objectiveType) continue;
                    if (tier.objective().materials() == null) continue;
                    for (Material m : tier.objective().materials()) {
                        if (m != null && !m.isAir()) mats.add(m);
                    }
                }
            } else {
                mats.addAll(config.collectMaterialsForObjectiveTypeFromConfig(categoryId, objectiveType));
            }
        }
        List<Integer> tiersUsingType = category != null
            ? category.tiers().values().stream()
                .filter(t -> t != null && t.objective() != null && t.objective().type() == objectiveType)
                .map(QuestModels.TierConfig::tier)
                .sorted()
                .toList()
            : config.tiersUsingObjectiveTypeInConfig(categoryId, objectiveType);

        Inventory inv = Bukkit.createInventory(new Holder(View.QUEST_EDITOR_MATERIALS, admin.getUniqueId()), 54,
            ChatColor.DARK_GREEN + "QuestEditor > " + objectiveTypeLabel(objectiveType));

        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Objective types")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));
        if (tiersUsingType.isEmpty()) {
            inv.setItem(52, navItem(Material.EMERALD,
                ChatColor.GREEN + "Create tier + save",
                List.of(
                    ChatColor.GRAY + "No tiers currently use this objective type.",
                    ChatColor.GRAY + "Save will create a new tier for it",
                    ChatColor.DARK_GRAY + "and apply your material pool.")));
        } else {
            inv.setItem(52, navItem(Material.EMERALD,
                ChatColor.GREEN + "Save + reload",
                List.of(ChatColor.DARK_GRAY + "Applies to tiers: " + ChatColor.GRAY + tiersUsingType)));
        }

        ArrayList<String> infoLore = new ArrayList<>();
        infoLore.add(ChatColor.GRAY + "Category: " + ChatColor.YELLOW + categoryId);
        infoLore.add(ChatColor.GRAY + "Type: " + ChatColor.YELLOW + objectiveType.name());
        infoLore.add(ChatColor.GRAY + "Applies to tiers: " + ChatColor.YELLOW + (tiersUsingType.isEmpty() ? "(none)" : tiersUsingType.toString()));
        infoLore.add(ChatColor.DARK_GRAY + "Click item below to remove");
        boolean noMaterialPool = objectiveType == QuestModels.ObjectiveType.EXPLORE_BIOMES;
        infoLore.add(noMaterialPool
            ? ChatColor.DARK_GRAY + "This type has no material pool."
            : ChatColor.DARK_GRAY + "Click item in your inventory to add");
        // Shared reward chest for this category+type pool.
        inv.setItem(48, navItem(Material.CHEST,
            ChatColor.GOLD + "Reward chest",
            List.of(
                ChatColor.GRAY + "One shared loot pool for " + ChatColor.YELLOW + categoryId + ChatColor.GRAY + " \u00b7 " + ChatColor.YELLOW + objectiveType.name(),
                ChatColor.GRAY + "All tiers with this objective type draw from it (tier order does not matter)",
                ChatColor.DARK_GRAY + "New tiers: save material pool first, then set loot here")));
        inv.setItem(49, navItem(Material.PAPER, ChatColor.AQUA + "Material pool", infoLore));

        List<Material> sorted = mats.stream().sorted(Comparator.comparing(Enum::name)).toList();
        int idx = 0;
        for (int slot = 0; slot < 45 && idx < sorted.size(); slot++) {
            Material mx = sorted.get(idx++);
            ItemStack it;
            try {
                it = new ItemStack(materialIconForEditor(objectiveType, mx));
            } catch (IllegalArgumentException ex) {
                it = new ItemStack(Material.PAPER);
            }
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.WHITE + prettyMaterialName(mx));
                meta.setLore(List.of(
                    ChatColor.DARK_GRAY + "QC-MATERIAL: " + mx.name(),
                    ChatColor.GRAY + "Click to remove"
                ));
                it.setItemMeta(meta);
            }
            inv.setItem(slot, it);
        }

        contexts.put(admin.getUniqueId(),
            new Context(View.QUEST_EDITOR_MATERIALS, null, categoryId, null, ctxPlayersPage(admin), NpcBindMode.NONE, objectiveType, mats, allowed, QuestEditorMode.TYPES, null));
        admin.openInventory(inv);
    }

    private static String prettyMaterialName(Material material) {
        if (material == null) return "Unknown";
        String[] parts = material.name().split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    /** QuestAdmin → Database (SQLite health). */
    private void openDatabase(Player admin) {
        Inventory inv = Bukkit.createInventory(new Holder(View.DATABASE, admin.getUniqueId()), 54,
            ChatColor.DARK_GREEN + "QuestAdmin > Database");
        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        List<String> statsLore = new ArrayList<>();
        statsLore.add(ChatColor.GRAY + "Journal: " + ChatColor.YELLOW + questService.getDatabaseJournalMode());
        statsLore.add(ChatColor.GRAY + "Size: " + ChatColor.YELLOW + questService.getDatabaseFileBytes() + " bytes");
        try {
            statsLore.add(ChatColor.GRAY + "Rows: " + ChatColor.YELLOW
                + "active=" + questService.countActiveQuestsAll());
            statsLore.add(ChatColor.GRAY + "Rows: " + ChatColor.YELLOW
                + "history=" + questService.countQuestHistoryAll());
            statsLore.add(ChatColor.GRAY + "Rows: " + ChatColor.YELLOW
                + "lastTier=" + questService.countLastCompletedTierRows());
        } catch (Exception ex) {
            statsLore.add(ChatColor.DARK_GRAY + "Row counts unavailable");
        }
        inv.setItem(20, navItem(Material.PAPER, ChatColor.GOLD + "DB stats", statsLore));

        inv.setItem(22, navItem(Material.ENDER_CHEST,
            ChatColor.GREEN + "Create backup",
            List.of(ChatColor.GRAY + "Writes a timestamped .db file", ChatColor.DARK_GRAY + "Uses VACUUM INTO when possible")));

        inv.setItem(24, dangerItem(Material.ANVIL,
            ChatColor.YELLOW + "VACUUM database",
            List.of(ChatColor.GRAY + "Compacts/optimizes SQLite", ChatColor.DARK_GRAY + "May take a moment")));

        contexts.put(admin.getUniqueId(),
            new Context(View.DATABASE, null, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    private void sendAuditTo(Player admin) {
        try {
            int categories = config.getCategories().size();
            int tiers = config.getCategories().values().stream().mapToInt(c -> c.tiers() == null ? 0 : c.tiers().size()).sum();
            var errors = config.getLastConfigValidationErrors();
            var warnings = config.getLastConfigValidationWarnings();

            admin.sendMessage(ChatColor.GOLD + "QuestCitizens audit");
            admin.sendMessage(ChatColor.GRAY + "Version: " + ChatColor.YELLOW + config.getPluginVersion());
            admin.sendMessage(ChatColor.GRAY + "Config: " + ChatColor.YELLOW + "categories=" + categories + ", tiers=" + tiers);
            admin.sendMessage(ChatColor.GRAY + "Config validation: " + (errors.isEmpty() ? ChatColor.GREEN + "OK" : ChatColor.RED + ("ERRORS(" + errors.size() + ")")) + (warnings.isEmpty() ? "" : (ChatColor.YELLOW + " WARN(" + warnings.size() + ")")));
            admin.sendMessage(ChatColor.GRAY + "DB: " + ChatColor.YELLOW + "journal=" + questService.getDatabaseJournalMode() + ChatColor.GRAY + ", size=" + ChatColor.YELLOW + questService.getDatabaseFileBytes() + " bytes");
            // Live row counts for the three progress/history tables.
            admin.sendMessage(ChatColor.GRAY + "DB rows: " + ChatColor.YELLOW
                + "active=" + questService.countActiveQuestsAll()
                + ChatColor.GRAY + ", history=" + ChatColor.YELLOW + questService.countQuestHistoryAll()
                + ChatColor.GRAY + ", lastTier=" + ChatColor.YELLOW + questService.countLastCompletedTierRows());

            if (!errors.isEmpty()) {
                admin.sendMessage(ChatColor.RED + "Top config errors:");
                errors.stream().limit(6).forEach(e -> admin.sendMessage(ChatColor.DARK_RED + "- " + e));
            }
            if (!warnings.isEmpty()) {
                admin.sendMessage(ChatColor.YELLOW + "Top config warnings:");
                warnings.stream().limit(6).forEach(w -> admin.sendMessage(ChatColor.GOLD + "- " + w));
            }
        } catch (Exception ex) {
            admin.sendMessage(ChatColor.RED + "Audit failed: " + ex.getMessage());
        }
    }

    private void openBindNpcs(Player admin) {
        Inventory inv = Bukkit.createInventory(new Holder(View.BIND_NPCS, admin.getUniqueId()), 54,
            ChatColor.DARK_GREEN + "QuestAdmin > Bind NPCs");

        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        inv.setItem(20, navItem(Material.BOOK,
            ChatColor.GREEN + "Quest Menu NPCs",
            List.of(ChatColor.GRAY + "Toggle NPCs that open the full quest menu.")));
        inv.setItem(22, navItem(Material.CHEST,
            ChatColor.AQUA + "Category NPC bindings",
            List.of(ChatColor.GRAY + "Bind a category to an NPC for pickup/turn-in.")));

        inv.setItem(24, dangerItem(Material.WRITABLE_BOOK,
            ChatColor.YELLOW + "Save + reload config",
            List.of(ChatColor.DARK_GRAY + "Writes npc-bindings + quest-menu-npcs")));

        inv.setItem(31, navItem(Material.PAPER, ChatColor.GOLD + "Current",
            List.of(
                ChatColor.GRAY + "Quest Menu NPCs: " + ChatColor.YELLOW + config.getQuestMenuNpcs().size(),
                ChatColor.GRAY + "Category bindings: " + ChatColor.YELLOW + config.getNpcBindings().size(),
                ChatColor.DARK_GRAY + "Left-click: set / toggle",
                ChatColor.DARK_GRAY + "Right-click: remove binding / disable")));

        contexts.put(admin.getUniqueId(), new Context(View.BIND_NPCS, null, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }


}
