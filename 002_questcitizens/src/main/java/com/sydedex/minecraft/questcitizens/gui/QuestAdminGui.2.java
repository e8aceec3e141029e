package com.sydedex.minecraft.questcitizens.gui;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat;
import java.util.ArrayList;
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

public final class QuestAdminGui implements Listener {

    private final ConfigManager config;

    private final Map<UUID, Context> contexts = new ConcurrentHashMap<>();

    private final Map<UUID, TierChestSession> tierChestSessions = new ConcurrentHashMap<>();

    private enum NpcBindMode {
        NONE,
        QUEST_MENU,
        CATEGORY
    }

    private enum QuestEditorMode {
        TYPES, TIERS
    }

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
        TIER_CHEST_INIT,
        TIER_CHEST_EDIT,
        TIER_CHEST_CMDS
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
            List<QuestModels.ObjectiveType> questEditorTierOrder
            ) {}

    private record Holder(View view, UUID adminId) implements InventoryHolder {

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private static final class TierChestSession {
        String categoryId;
        QuestModels.ObjectiveType chestObjectiveType;
        boolean pendingCommandChat;
        String returnQuestEditorCategoryId;
        QuestModels.ObjectiveType returnQuestEditorObjectiveType;
    }

    private void openObjectiveRewardChestCommands(Player admin, String categoryId, QuestModels.ObjectiveType objectiveType) {
        if (categoryId == null || categoryId.isBlank() || objectiveType == null) {
            navigateBackFromTierChestFlow(admin, tierChestSessions.get(admin.getUniqueId()));
            return;
        }
        final String cat = categoryId.toLowerCase(Locale.ROOT);
        this.tierChestSessions.computeIfAbsent(admin.getUniqueId(), k -> new TierChestSession());
        TierChestSession sess = this.tierChestSessions.get(admin.getUniqueId());
        sess.categoryId = cat;
        sess.chestObjectiveType = objectiveType;
        sess.pendingCommandChat = false;
        QuestModels.RewardChest chest = this.config.readObjectiveRewardChestFromDisk(cat, objectiveType);
        if (chest == null) {
            openObjectiveRewardChestEditor(admin, cat, objectiveType);
            return;
        }
        List<String> cmds = chest.commandRewards();
        int n = cmds.size();
        Inventory inv =
                Bukkit.createInventory(
                        new Holder(View.TIER_CHEST_CMDS, admin.getUniqueId()),
                        54,
                        tierChestCommandsTitle(cat, objectiveType));
        int linesToShow = n <= 45 ? n : 44;
        for (int i = 0; i < linesToShow; i++) {
            String line = cmds.get(i);
            ArrayList<String> lore = new ArrayList<>();
            lore.addAll(wrapPlainToLore(ChatColor.WHITE, line, 36));
            lore.add(ChatColor.RED + "Click to remove");
            inv.setItem(
                    i,
                    navItem(
                            Material.PAPER,
                            ChatColor.WHITE + "Cmd " + (i + 1),
                            lore));
        }
        if (n > 45) {
            inv.setItem(
                    44,
                    navItem(
                            Material.BARRIER,
                            ChatColor.RED + ("+%d more".formatted(n - 44)),
                            List.of(ChatColor.GRAY + "Remove lines in config.yml if needed")));
        }
        inv.setItem(
                45,
                navItem(
                        Material.ARROW,
                        ChatColor.YELLOW + "Back",
                        List.of(ChatColor.DARK_GRAY + "Chest editor")));
        inv.setItem(
                48,
                navItem(
                        Material.OAK_SIGN,
                        ChatColor.GREEN + "Add command (chat)",
                        List.of(ChatColor.GRAY + "Closes GUI — type the line — say cancel to abort")));
        inv.setItem(
                53,
                navItem(
                        Material.BARRIER,
                        ChatColor.RED + "Close",
                        List.of()));
        this.contexts.put(
                admin.getUniqueId(),
                new Context(
                        View.TIER_CHEST_CMDS,
                        null,
                        cat,
                        null,
                        ctxPlayersPage(admin),
                        NpcBindMode.NONE,
                        null,
                        null,
                        null,
                        null,
                        null));
        admin.openInventory(inv);
    }

    private static List<String> wrapPlainToLore(ChatColor lineColor, String text, int maxChars) {
        String plain = text == null ? "" : text;
        if (plain.isEmpty()) {
            return List.of(lineColor + "(empty line)");
        }
        ArrayList<String> lines = new ArrayList<>();
        int i = 0;
        while (i < plain.length()) {
            int end = Math.min(plain.length(), i + maxChars);
            if (end < plain.length()) {
                int sp = plain.lastIndexOf(' ', end - 1);
                if (sp > i) {
                    end = sp;
                }
            }
            String chunk = plain.substring(i, end).trim();
            if (!chunk.isEmpty()) {
                lines.add(lineColor + chunk);
            }
            i = end;
            while (i < plain.length() && plain.charAt(i) == ' ') {
                i++;
            }
        }
        return lines.isEmpty() ? List.of(lineColor + "(empty line)") : lines;
    }

    private void navigateBackFromTierChestFlow(Player admin, TierChestSession ts) {
        if (ts != null) {
            String returnCategoryId = ts.returnQuestEditorCategoryId;
            QuestModels.ObjectiveType returnObjectiveType = ts.returnQuestEditorObjectiveType;
            if (returnCategoryId != null && returnObjectiveType != null) {
                ts.returnQuestEditorCategoryId = null;
                ts.returnQuestEditorObjectiveType = null;
                ts.categoryId = null;
                ts.chestObjectiveType = null;
                openQuestEditorMaterials(admin, returnCategoryId, returnObjectiveType, null, null);
                return;
            }
        }
        admin.closeInventory();
    }

    private void openQuestEditorModePicker(Player admin) {
        Inventory inv = Bukkit.createInventory(
                new Holder(View.QUEST_EDITOR_MODE, admin.getUniqueId()),
                27,
                ChatColor.DARK_GREEN + "QuestAdmin > Quest Editor");

        inv.setItem(18, navItem(
                Material.ARROW,
                ChatColor.YELLOW + "Back",
                List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(26, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        inv.setItem(11, navItem(
                Material.WRITABLE_BOOK,
                ChatColor.AQUA + "Edit types + materials + rewards",
                List.of(
                        ChatColor.GRAY + "Enable/disable objective types",
                        ChatColor.GRAY + "Edit materials + loot chests (one pool per category × objective type)"
                )));

        inv.setItem(15, navItem(
                Material.COMPARATOR,
                ChatColor.AQUA + "Edit tiers",
                List.of(
                        ChatColor.GRAY + "Assign enabled types to Tier 1..N",
                        ChatColor.DARK_GRAY + "Left/right click to swap tiers"
                )));

        contexts.put(admin.getUniqueId(), new Context(
                View.QUEST_EDITOR_MODE,
                null,
                null,
                null,
                ctxPlayersPage(admin),
                NpcBindMode.NONE,
                null,
                null,
                null,
                null,
                null));

        admin.openInventory(inv);
    }

    private void openAntiExploit(Player admin) {
        Inventory inv = Bukkit.createInventory(
                new Holder(View.ANTI_EXPLOIT, admin.getUniqueId()),
                54,
                ChatColor.DARK_GREEN + "QuestAdmin > Anti-exploit");

        // Footer nav
        inv.setItem(45, navItem(
                Material.ARROW,
                ChatColor.YELLOW + "Back",
                List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        // Toggles
        inv.setItem(10, antiExploitToggleItem(
                Material.IRON_SWORD,
                "Survival / Adventure only",
                config.isAntiExploitSurvivalOnly(),
                List.of(
                        ChatColor.DARK_GRAY + "When ON, only Survival and Adventure gain progress",
                        ChatColor.DARK_GRAY + "on most objectives (creative bypass uses the next row).")));

        inv.setItem(12, antiExploitToggleItem(
                Material.GOLDEN_PICKAXE,
                "Craft / smelt in Creative",
                config.isAllowCraftObjectivesInCreative(),
                List.of(
                        ChatColor.DARK_GRAY + "When ON, Creative players still progress craft and smelt quests.",
                        ChatColor.DARK_GRAY + "Only applies if Survival-only mode is enabled above.")));

        inv.setItem(14, antiExploitToggleItem(
                Material.FISHING_ROD,
                "Fishing: CAUGHT_FISH state",
                config.isAntiExploitFishStateOnly(),
                List.of(
                        ChatColor.DARK_GRAY + "When ON, fish-related progress uses strict caught-fish detection.")));

        inv.setItem(16, antiExploitToggleItem(
                Material.CRAFTING_TABLE,
                "Crafting: result slot only",
                config.isAntiExploitCraftResultSlotOnly(),
                List.of(
                        ChatColor.DARK_GRAY + "When ON, only clicks taking the result count for craft objectives.")));

        // ITEM_USE cooldown summary
        List<String> cooldownLore = new ArrayList<>();
        cooldownLore.add(ChatColor.GRAY + "Default: " + ChatColor.YELLOW + config.getItemUseCooldownDefaultMs() + "ms");
        Map<Material, Long> overrides = config.getItemUseCooldownOverridesMs();
        if (overrides.isEmpty()) {
            cooldownLore.add(ChatColor.DARK_GRAY + "No per-material overrides");
        } else {
            cooldownLore.add(ChatColor.GRAY + "Overrides:");
            overrides.entrySet().stream()
                    .sorted(Comparator.comparing(e -> e.getKey().name()))
                    .limit(12)
                    .forEach(e -> cooldownLore.add(ChatColor.DARK_GRAY + "- "
                            + e.getKey().name() + ": " + e.getValue() + "ms"));
            if (overrides.size() > 12) {
                cooldownLore.add(ChatColor.DARK_GRAY + "... +" + (overrides.size() - 12) + " more");
            }
        }
        inv.setItem(31, navItem(Material.CLOCK, ChatColor.GREEN + "ITEM_USE cooldowns", cooldownLore));

        // Audit / validation quick view
        List<String> validationLore = new ArrayList<>();
        validationLore.add(ChatColor.GRAY + "Errors: " + ChatColor.RED + config.getLastConfigValidationErrors().size());
        validationLore.add(ChatColor.GRAY + "Warnings: " + ChatColor.YELLOW + config.getLastConfigValidationWarnings().size());
        validationLore.add(ChatColor.DARK_GRAY + "See /questadmin audit for details");
        inv.setItem(40, navItem(Material.PAPER, ChatColor.GOLD + "Config validation", validationLore));

        long def = config.getItemUseCooldownDefaultMs();
        inv.setItem(30, navItem(
                Material.RED_STAINED_GLASS_PANE,
                ChatColor.RED + "-1s (default)",
                List.of(ChatColor.GRAY + "Current: " + ChatColor.YELLOW + def + "ms")));
        inv.setItem(49, navItem(
                Material.BOOK,
                ChatColor.AQUA + "Generate audit report",
                List.of(ChatColor.GRAY + "Prints the audit report to chat")));
        inv.setItem(32, navItem(
                Material.GREEN_STAINED_GLASS_PANE,
                ChatColor.GREEN + "+1s (default)",
                List.of(ChatColor.GRAY + "Current: " + ChatColor.YELLOW + def + "ms")));
        contexts.put(admin.getUniqueId(), new Context(
                View.ANTI_EXPLOIT,
                null,
                null,
                null,
                ctxPlayersPage(admin),
                NpcBindMode.NONE,
                null,
                null,
                null,
                null,
                null));
        admin.openInventory(inv);
    }

    private void openQuestEditorCategoryPicker(Player admin, QuestEditorMode mode) {
        Inventory inv = Bukkit.createInventory(
                new Holder(View.QUEST_EDITOR_CATEGORY, admin.getUniqueId()),
                54,
                ChatColor.DARK_GREEN + "QuestAdmin > Quest Editor");
        inv.setItem(45, navItem(
                Material.ARROW,
                ChatColor.YELLOW + "Back",
                List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));
        int slot = 10;
        List<String> orderedCategoryIds = config.getQuestEditorCategoryIds().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        for (String catId : orderedCategoryIds) {
            if (slot >= 44) {
                break;
            }
            ItemStack it = new ItemStack(categoryIconMaterial(catId));
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.WHITE + QuestObjectiveFormat.categoryPlain(config, catId));
                boolean loaded = config.getCategory(catId) != null;
                ArrayList<String> lore = new ArrayList<>();
                lore.add(ChatColor.GRAY + "ID: " + ChatColor.YELLOW + catId);
                if (!loaded) {
                    lore.add(ChatColor.RED + "disabled in config" + ChatColor.GRAY + " — not loaded until enabled: true");
                }
                lore.add(ChatColor.DARK_GRAY + "Click to edit");
                meta.setLore(lore);
                it.setItemMeta(meta);
            }
            inv.setItem(slot++, it);
            if (slot % 9 == 8) {
                slot += 2;
            }
        }
        contexts.put(admin.getUniqueId(), new Context(
                View.QUEST_EDITOR_CATEGORY,
                null,
                null,
                null,
                ctxPlayersPage(admin),
                NpcBindMode.NONE,
                null,
                null,
                null,
                mode,
                null));
        admin.openInventory(inv);
    }

    private void openQuestEditorTierTypes(Player admin, String categoryId, List<QuestModels.ObjectiveType> stagedOrder) {
        if (!config.categoryExistsInConfig(categoryId)) {
            admin.sendMessage(ChatColor.RED + "Unknown category.");
            openQuestEditorCategoryPicker(admin, QuestEditorMode.TIERS);
            return;
        }
        QuestModels.CategoryConfig category = config.getCategory(categoryId);
        Set<QuestModels.ObjectiveType> allowed = new HashSet<>(config.getAllowedObjectiveTypesForQuestEditor(categoryId));
        if (allowed.isEmpty()) {
            admin.sendMessage(ChatColor.RED + "This category has no enabled objective types.");
            openQuestEditorCategoryPicker(admin, QuestEditorMode.TIERS);
            return;
        }

        List<QuestModels.ObjectiveType> order;
        if (stagedOrder != null && !stagedOrder.isEmpty()) {
            order = new ArrayList<>(stagedOrder);
        } else {
            ArrayList<QuestModels.ObjectiveType> initial = new ArrayList<>();
            if (category != null) {
                category.tiers().values().stream()
                        .sorted(Comparator.comparingInt(QuestModels.TierConfig::tier))
                        .forEach(tier -> {
                            if (tier == null || tier.objective() == null || tier.objective().type() == null) {
                                return;
                            }
                            QuestModels.ObjectiveType type = tier.objective().type();
                            if (allowed.contains(type) && !initial.contains(type)) {
                                initial.add(type);
                            }
                        });
            } else {
                // Category is not loaded; use the tier order read from the config instead.
                initial.addAll(config.readTierObjectiveTypeOrderFromConfig(categoryId));
                initial.removeIf(type -> !allowed.contains(type));
            }
            ArrayList<QuestModels.ObjectiveType> missing = new ArrayList<>();
            for (QuestModels.ObjectiveType t : allowed.stream()
                    .sorted(Comparator.comparingInt(QuestAdminGui::objectiveTypeSortKey))
                    .toList()) {
                if (!initial.contains(t)) {
                    missing.add(t);
                }
            }
            initial.addAll(missing);
            order = initial;
        }
        order.removeIf(t -> t == null || !allowed.contains(t));
        for (QuestModels.ObjectiveType t : allowed) {
            if (!order.contains(t)) {
                order.add(t);
            }
        }

        Inventory inv = Bukkit.createInventory(
                new Holder(View.QUEST_EDITOR_TIER_TYPES, admin.getUniqueId()),
                54,
                ChatColor.DARK_GREEN + "TierEditor > " + QuestObjectiveFormat.categoryPlain(config, categoryId));
        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Quest Editor")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));
        inv.setItem(52, navItem(
                Material.EMERALD,
                ChatColor.GREEN + "Save + reload",
                List.of(ChatColor.DARK_GRAY + "Rewrites tiers to be contiguous (1.." + order.size() + ")",
                        ChatColor.DARK_GRAY + "1 tier per enabled type")));

        List<QuestModels.ObjectiveType> sorted = new ArrayList<>(order);
        int[] slots = new int[]{0,1,2,3,4,5,6,7,8, 9,10,11,12,13,14,15,16,17, 18,19,20,21,22,23,24,25,26,
                27,28,29,30,31,32,33,34,35, 36,37,38,39,40,41,42,43,44};
        for (int i = 0; i < sorted.size() && i < slots.length; i++) {
            QuestModels.ObjectiveType slotType = sorted.get(i);
            int tierNum = i + 1;
            ArrayList<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Tier: " + ChatColor.YELLOW + tierNum);
            lore.addAll(objectiveTypeTrackingLore(slotType));
            lore.add(ChatColor.DARK_GRAY + "Left-click: move down (Tier +1)");
            lore.add(ChatColor.DARK_GRAY + "Right-click: move up (Tier -1)");
            inv.setItem(slots[i], navItem(
                    objectiveTypeIcon(slotType),
                    ChatColor.AQUA + objectiveTypeLabel(slotType) + ChatColor.DARK_GRAY + " — "
                            + ChatColor.YELLOW + "Tier " + tierNum,
                    lore));
        }

        contexts.put(admin.getUniqueId(), new Context(
                View.QUEST_EDITOR_TIER_TYPES,
                null,
                categoryId,
                null,
                ctxPlayersPage(admin),
                NpcBindMode.NONE,
                null,
                null,
                null,
                QuestEditorMode.TIERS,
                List.copyOf(order)));
        admin.openInventory(inv);
    }

}
