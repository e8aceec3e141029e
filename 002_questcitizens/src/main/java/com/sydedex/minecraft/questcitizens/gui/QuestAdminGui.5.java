package com.sydedex.minecraft.questcitizens.gui;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.data.DatabaseManager;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

public final class QuestAdminGui implements Listener {

    private final ConfigManager config;
    private final QuestService questService;

    private final Map<UUID, Context> contexts = new ConcurrentHashMap<>();

    private record Context(View view, UUID targetPlayerId, String categoryId, PendingAction pending, int playersPage,
            NpcBindMode npcBindMode, QuestModels.ObjectiveType questEditorObjectiveType,
            Set<Material> questEditorMaterials, Set<QuestModels.ObjectiveType> questEditorAllowedTypes,
            QuestEditorMode questEditorMode, List<QuestModels.ObjectiveType> questEditorTierOrder) {}

    private record Holder(View view, UUID adminId) implements InventoryHolder {
        public Inventory getInventory() {
            return null;
        }
    }

    private enum NpcBindMode {
        NONE,
        QUEST_MENU,
        CATEGORY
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
        TIER_CHEST_CMDS,
    }

    private enum PendingActionTemplate {
        RESET_ALL,
        RESET_CATEGORY,
        FORCE_COMPLETE,
        SKIP,
        GIVE_TEST_QUEST,

        BIND_NPC_CATEGORY,

        LEADERBOARD_RESET_ALL,
        LEADERBOARD_RESET_CATEGORY
    }

    private void openKindPicker(Player admin, UUID targetId, String categoryId, PendingActionTemplate template) {
        Inventory inv = Bukkit.createInventory(new Holder(View.KIND_PICKER, admin.getUniqueId()), 27, ChatColor.DARK_GREEN + "QuestAdmin > Pick kind");

        inv.setItem(11, navItem(Material.LIME_DYE, ChatColor.GREEN + "Standard", List.of(ChatColor.DARK_GRAY + "Click to select")));
        inv.setItem(15, navItem(Material.RED_DYE, ChatColor.RED + "Timed", List.of(ChatColor.DARK_GRAY + "Click to select")));

        inv.setItem(18, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Pick category")));
        inv.setItem(26, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        contexts.put(admin.getUniqueId(), new Context(View.KIND_PICKER, targetId, categoryId, new PendingAction(Material.PAPER, targetId, categoryId, null, template, View.PLAYER), ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    private void openObjectiveTypePicker(Player admin, UUID targetId, String categoryId, QuestModels.QuestKind kind) {
        QuestModels.CategoryConfig c = config.getCategory(categoryId);
        if (c == null) {
            admin.sendMessage(ChatColor.RED + "Unknown category.");
            openPlayer(admin, targetId);
            return;
        }

        // Only allow quest types that are actually used in this category config.
        List<QuestModels.ObjectiveType> types = c.tiers().values().stream()
                .map(t -> t.objective() == null ? null : t.objective().type())
                .filter(Objects::nonNull)
                .distinct()
                .sorted(Comparator.comparingInt(QuestAdminGui::objectiveTypeSortKey))
                .toList();

        Inventory inv = Bukkit.createInventory(new Holder(View.OBJECTIVE_PICKER, admin.getUniqueId()), 27,
                ChatColor.DARK_GREEN + "QuestAdmin > Pick quest type");

        inv.setItem(18, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Pick kind")));
        inv.setItem(26, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        int[] typeSlots = new int[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < types.size() && i < typeSlots.length; i++) {
            QuestModels.ObjectiveType t = types.get(i);
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.DARK_GRAY + "Type: " + ChatColor.GRAY + t.name());

            for (String line : objectiveTypeTrackingLore(t)) {
                lore.add(line);
            }

            lore.add(ChatColor.DARK_GRAY + "Click to select");
            inv.setItem(typeSlots[i], navItem(objectiveTypeIcon(t), ChatColor.AQUA + objectiveTypeLabel(t), lore));
        }

        PendingAction pending = new PendingAction(Material.LIME_DYE, targetId, categoryId, kind, PendingActionTemplate.GIVE_TEST_QUEST, View.PLAYER);
        contexts.put(admin.getUniqueId(), new Context(View.OBJECTIVE_PICKER, targetId, categoryId, pending, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    // Tooltip lines describing how each quest type gets tracked.
    private static List<String> objectiveTypeTrackingLore(QuestModels.ObjectiveType t) {
        return switch (t) {
            case ITEM_TURN_IN -> List.of(ChatColor.GRAY + "Tracked on NPC turn-in only.");
            case TRAVEL_DISTANCE -> List.of(ChatColor.GRAY + "Tracked by movement distance (no flying).", ChatColor.DARK_GRAY + "Material pool supports broad + specific travel tags");
            case EXPLORE_BIOMES -> List.of(ChatColor.GRAY + "Tracked when biome changes.", ChatColor.DARK_GRAY + "Materials list should be empty.");
            case FISH_CATCH -> List.of(ChatColor.GRAY + "Tracked when catching fish items.");
            case FISH_TREASURE -> List.of(ChatColor.GRAY + "Tracked when fishing non-fish loot.");
            case BLOCK_PLACE -> List.of(ChatColor.GRAY + "Tracked when placing blocks.", ChatColor.DARK_GRAY + "Crops count as Plant instead.");
            case PLANT_CROPS -> List.of(ChatColor.GRAY + "Tracked when placing ageable crops.");
            case HARVEST_MATURE_CROPS -> List.of(ChatColor.GRAY + "Tracked when breaking mature crops.");
            case BREED_ANIMALS -> List.of(ChatColor.GRAY + "Tracked on successful breeding.");
            case SHEAR_ANIMALS -> List.of(ChatColor.GRAY + "Tracked when shearing.");
            case TAME_ANIMALS -> List.of(ChatColor.GRAY + "Tracked when taming.");
            case ITEM_USE -> List.of(ChatColor.GRAY + "Tracked on right-click with item.");
            case BREW_POTIONS -> List.of(ChatColor.GRAY + "Tracked when taking potions out.", ChatColor.DARK_GRAY + "Material is the potion item type.");
            case ENCHANT_ITEM -> List.of(ChatColor.GRAY + "Tracked when enchanting an item.");
            case TRADE_VILLAGER -> List.of(ChatColor.GRAY + "Tracked on villager trade result.", ChatColor.DARK_GRAY + "Material is the result item type.");
            case SMITHING_UPGRADE -> List.of(ChatColor.GRAY + "Tracked on smithing result.", ChatColor.DARK_GRAY + "Material is the result item type.");
            case BLOCK_BREAK, BLOCK_BREAK_SILK_TOUCH -> List.of(ChatColor.GRAY + "Tracked when breaking blocks.");
            case CRAFT_ITEMS -> List.of(ChatColor.GRAY + "Tracked when crafting items.");
            case SMELT_ITEMS -> List.of(ChatColor.GRAY + "Tracked when extracting furnace output.");
            case KILL_MOBS -> List.of(ChatColor.GRAY + "Tracked on entity kill.");
        };
    }

    private static int objectiveTypeSortKey(QuestModels.ObjectiveType t) {
        return switch (t) {
            case ITEM_TURN_IN -> 10;
            case TRAVEL_DISTANCE -> 15;
            case EXPLORE_BIOMES -> 16;
            case FISH_CATCH -> 50;
            case FISH_TREASURE -> 51;
            case BLOCK_PLACE -> 22;
            case PLANT_CROPS -> 35;
            case HARVEST_MATURE_CROPS -> 36;
            case BREED_ANIMALS -> 55;
            case SHEAR_ANIMALS -> 56;
            case TAME_ANIMALS -> 57;
            case ITEM_USE -> 12;
            case BREW_POTIONS -> 45;
            case ENCHANT_ITEM -> 46;
            case TRADE_VILLAGER -> 47;
            case SMITHING_UPGRADE -> 48;
            case BLOCK_BREAK -> 20;
            case BLOCK_BREAK_SILK_TOUCH -> 25;
            case CRAFT_ITEMS -> 30;
            case SMELT_ITEMS -> 40;
            case KILL_MOBS -> 60;
        };
    }

    private static Material objectiveTypeIcon(QuestModels.ObjectiveType t) {
        return switch (t) {
            case ITEM_TURN_IN -> Material.CHEST;
            case TRAVEL_DISTANCE -> Material.COMPASS;
            case EXPLORE_BIOMES -> Material.MAP;
            case FISH_CATCH -> Material.FISHING_ROD;
            case FISH_TREASURE -> Material.NAUTILUS_SHELL;
            case BLOCK_PLACE -> Material.OAK_PLANKS;
            case PLANT_CROPS -> Material.WHEAT_SEEDS;
            case HARVEST_MATURE_CROPS -> Material.WHEAT;
            case BREED_ANIMALS -> Material.WHEAT;
            case SHEAR_ANIMALS -> Material.SHEARS;
            case TAME_ANIMALS -> Material.BONE;
            case ITEM_USE -> Material.FIRE_CHARGE;
            case BREW_POTIONS -> Material.BREWING_STAND;
            case ENCHANT_ITEM -> Material.ENCHANTING_TABLE;
            case TRADE_VILLAGER -> Material.EMERALD;
            case SMITHING_UPGRADE -> Material.SMITHING_TABLE;
            case BLOCK_BREAK, BLOCK_BREAK_SILK_TOUCH -> Material.DIAMOND_PICKAXE;
            case CRAFT_ITEMS -> Material.CRAFTING_TABLE;
            case SMELT_ITEMS -> Material.FURNACE;
            case KILL_MOBS -> Material.IRON_SWORD;
        };
    }

    private static String objectiveTypeLabel(QuestModels.ObjectiveType t) {
        return switch (t) {
            case ITEM_TURN_IN -> "Bring";
            case TRAVEL_DISTANCE -> "Travel";
            case EXPLORE_BIOMES -> "Visit biomes";
            case FISH_CATCH -> "Fish";
            case FISH_TREASURE -> "Fish (treasure)";
            case BLOCK_PLACE -> "Place";
            case PLANT_CROPS -> "Plant";
            case HARVEST_MATURE_CROPS -> "Harvest (mature)";
            case BREED_ANIMALS -> "Breed";
            case SHEAR_ANIMALS -> "Shear";
            case TAME_ANIMALS -> "Tame";
            case ITEM_USE -> "Use";
            case BREW_POTIONS -> "Brew";
            case ENCHANT_ITEM -> "Enchant";
            case TRADE_VILLAGER -> "Trade";
            case SMITHING_UPGRADE -> "Smith";
            case BLOCK_BREAK -> "Break";
            case BLOCK_BREAK_SILK_TOUCH -> "Break (Silk Touch)";
            case CRAFT_ITEMS -> "Craft";
            case SMELT_ITEMS -> "Smelt";
            case KILL_MOBS -> "Kill";
        };
    }

    private void openStats(Player admin, UUID targetId) {
        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            admin.sendMessage(ChatColor.RED + "Player not online.");
            openPlayers(admin);
            return;
        }

        Inventory inv = Bukkit.createInventory(new Holder(View.STATS, admin.getUniqueId()), 54, ChatColor.DARK_GREEN + "Stats: " + ChatColor.RESET + target.getName());

        // Back + close.
        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of()));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        // Totals summary (top).
        try {
            DatabaseManager.LeaderboardTotalsRow totals = questService.getLeaderboardTotals(targetId);
            inv.setItem(4, navItem(Material.BOOK,
                    ChatColor.GOLD + "Totals",
                    List.of(
                            ChatColor.GRAY + "Standard: " + ChatColor.YELLOW + totals.randomTotal(),
                            ChatColor.GRAY + "Timed: " + ChatColor.YELLOW + totals.timedTotal(),
                            ChatColor.GRAY + "Combined: " + ChatColor.YELLOW + (totals.randomTotal() + totals.timedTotal()),
                            totals.bestTimedMsAnyCategory() == null
                                    ? ChatColor.DARK_GRAY + "Best timed: (none)"
                                    : ChatColor.GRAY + "Best timed: " + ChatColor.AQUA + QuestService.formatDurationMs(totals.bestTimedMsAnyCategory())
                    )
            ));
        } catch (SQLException ex) {
            inv.setItem(4, navItem(Material.BOOK, ChatColor.GOLD + "Totals", List.of(ChatColor.RED + "Failed: " + ex.getMessage())));
        }

        // Per-category progress (bottom rows).
        int slot = 9;
        List<String> categoryIds = config.getCategories().keySet().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        for (String cat : categoryIds) {
            if (slot >= 45) break;

            try {
                QuestModels.Progress p = questService.getProgress(targetId, cat);
                if (p.xp() <= 0 && p.level() <= 1 && p.completed() <= 0) {
                    continue;
                }

                Material icon = categoryIconMaterial(cat);
                String title = ChatColor.WHITE + QuestObjectiveFormat.categoryPlain(config, cat);
                List<String> lore = List.of(
                        ChatColor.GRAY + "Level: " + ChatColor.YELLOW + p.level(),
                        ChatColor.GRAY + "XP: " + ChatColor.YELLOW + p.xp() + ChatColor.DARK_GRAY + " / " + ChatColor.YELLOW + config.xpRequiredForNextLevel(p.level()),
                        ChatColor.GRAY + "Completed: " + ChatColor.YELLOW + p.completed()
                );
                inv.setItem(slot++, navItem(icon, title, lore));
            } catch (SQLException ignored) {
                // Best-effort.
            }
        }

        contexts.put(admin.getUniqueId(), new Context(View.STATS, targetId, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

}
