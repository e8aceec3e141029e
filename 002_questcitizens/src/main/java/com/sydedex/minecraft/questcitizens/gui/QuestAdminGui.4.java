package com.sydedex.minecraft.questcitizens.gui;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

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

    private static final String TITLE_PLAYERS = ChatColor.DARK_GREEN + "QuestAdmin > Players";
    private static final String TITLE_PLAYER = ChatColor.DARK_GREEN + "QuestAdmin > Player";
    private static final String TITLE_LEADERBOARD = ChatColor.DARK_GREEN + "QuestAdmin > Leaderboard";
    private static final String TITLE_ACTIVE_DEBUG = ChatColor.DARK_GREEN + "QuestAdmin > Active Debug";

    private final ConfigManager config;
    private final QuestService questService;

    private final Map<UUID, Context> contexts = new ConcurrentHashMap<>();

    private record Context(View view,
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

    // ---------------------------------------------------------------------
    // NPC list (used for both quest-menu NPCs and category binding)
    // ---------------------------------------------------------------------

    private void openNpcList(Player admin, NpcBindMode mode, String categoryId) {
        Inventory inv = Bukkit.createInventory(new Holder(View.NPC_LIST, admin.getUniqueId()), 54, ChatColor.DARK_GREEN + "QuestAdmin > NPCs");
        inv.setItem(8, navItem(Material.ARROW, ChatColor.YELLOW + "Scroll up", List.of()));
        inv.setItem(44, navItem(Material.ARROW, ChatColor.YELLOW + "Scroll down", List.of()));
        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Bind NPCs")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        List<NPC> npcs = new ArrayList<>();
        for (NPC npc : CitizensAPI.getNPCRegistry()) {
            npcs.add(npc);
        }
        npcs.sort((a, b) -> Integer.compare(a.getId(), b.getId()));

        int pageSize = 40;
        int total = npcs.size();
        int totalPages = Math.max(1, (total + pageSize - 1) / pageSize);
        int page = ctxPlayersPage(admin);
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        String modeLabel = (mode == NpcBindMode.QUEST_MENU) ? "Quest Menu NPCs" : "Category binding";
        inv.setItem(26, navItem(Material.PAPER,
                ChatColor.AQUA + modeLabel + " " + (page + 1) + "/" + totalPages,
                List.of(ChatColor.GRAY + "NPCs: " + ChatColor.YELLOW + total,
                        mode == NpcBindMode.CATEGORY ? ChatColor.GRAY + "Category: " + ChatColor.YELLOW + QuestObjectiveFormat.categoryPlain(config, categoryId) : "" + ChatColor.DARK_GRAY)));

        int start = page * pageSize;
        int end = Math.min(start + pageSize, total);
        int idx = 0;

        Map<Integer, String> bindings = config.getNpcBindings();
        Set<Integer> menuNpcs = config.getQuestMenuNpcs();

        for (int i = start; i < end; i++) {
            NPC npc = npcs.get(i);
            int slot = playersGridSlotByIndex(idx++);
            if (slot < 0) break;

            int id = npc.getId();
            String name = npc.getName() == null ? "(unnamed)" : npc.getName();

            String boundCat = bindings.get(id);
            boolean isMenu = menuNpcs.contains(id);

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "ID: " + ChatColor.YELLOW + id);
            if (boundCat != null) {
                lore.add(ChatColor.GRAY + "Category: " + ChatColor.AQUA + boundCat);
            }
            if (isMenu) {
                lore.add(ChatColor.GRAY + "Quest menu: " + ChatColor.GREEN + "ENABLED");
            }
            if (mode == NpcBindMode.QUEST_MENU) {
                lore.add(ChatColor.DARK_GRAY + "Left-click: toggle quest menu");
            } else if (mode == NpcBindMode.CATEGORY) {
                lore.add(ChatColor.DARK_GRAY + "Left-click: bind to category");
                lore.add(ChatColor.DARK_GRAY + "Right-click: unbind this NPC");
            }

            ItemStack it = npcHead(npc, ChatColor.WHITE + name, lore);
            inv.setItem(slot, it);
        }

        contexts.put(admin.getUniqueId(), new Context(View.NPC_LIST, null, categoryId, null, page, mode, null, null, null, null, null));
        admin.openInventory(inv);
    }

    private void openPlayers(Player admin) {
        Inventory inv = Bukkit.createInventory(new Holder(View.PLAYERS, admin.getUniqueId()), 54, TITLE_PLAYERS);
        inv.setItem(8, navItem(Material.ARROW, ChatColor.YELLOW + "Scroll up", List.of()));
        inv.setItem(44, navItem(Material.ARROW, ChatColor.YELLOW + "Scroll down", List.of()));
        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        List<Player> all = new ArrayList<>(Bukkit.getOnlinePlayers());
        all.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

        int pageSize = 40;
        int total = all.size();
        int totalPages = Math.max(1, (total + pageSize - 1) / pageSize);
        int page = ctxPlayersPage(admin);
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        inv.setItem(26, navItem(Material.PAPER,
                ChatColor.AQUA + "Scroll " + (page + 1) + "/" + totalPages,
                List.of(ChatColor.GRAY + "Online: " + ChatColor.YELLOW + total)));

        int start = page * pageSize;
        int end = Math.min(start + pageSize, total);
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            int slot = playersGridSlotByIndex(slotIdx++);
            if (slot < 0) break;
            inv.setItem(slot, playerHead(all.get(i)));
        }

        contexts.put(admin.getUniqueId(), new Context(View.PLAYERS, null, null, null, page, NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    // Maps a list index to a slot in the 8-column grid (rows 0-4), leaving the right column for navigation.
    private static int playersGridSlotByIndex(int idx) {
        if (idx < 0 || idx >= 40) return -1;
        int row = idx / 8;
        int col = idx % 8;
        return row * 9 + col;
    }

    private void openPlayer(Player admin, UUID targetId) {
        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            admin.sendMessage(ChatColor.RED + "Player not online.");
            openPlayers(admin);
            return;
        }

        Inventory inv = Bukkit.createInventory(new Holder(View.PLAYER, admin.getUniqueId()), 54, TITLE_PLAYER);
        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Back to player list")));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        inv.setItem(4, playerHead(target));

        inv.setItem(19, navItem(Material.CHEST, ChatColor.AQUA + "Open /quest (Active Quests)", List.of(ChatColor.GRAY + "Opens the player GUI for them")));
        inv.setItem(21, navItem(Material.BOOK, ChatColor.AQUA + "Open category menu", List.of(ChatColor.GRAY + "Opens Quest Categories for them")));

        inv.setItem(23, navItem(Material.PAPER, ChatColor.GOLD + "Stats", List.of(ChatColor.GRAY + "Totals + per-category progress")));
        inv.setItem(25, navItem(Material.SPYGLASS, ChatColor.YELLOW + "Active quests debug", List.of(ChatColor.GRAY + "Pinned + active quests details")));

        inv.setItem(28, dangerItem(Material.TNT, ChatColor.RED + "Reset ALL progress", List.of(ChatColor.DARK_GRAY + "Requires confirmation")));
        inv.setItem(30, dangerItem(Material.ANVIL, ChatColor.RED + "Reset category…", List.of(ChatColor.DARK_GRAY + "Pick a category (confirm)")));

        inv.setItem(32, dangerItem(Material.BLAZE_POWDER, ChatColor.RED + "Force complete…", List.of(ChatColor.DARK_GRAY + "Pick category + kind (confirm)")));
        inv.setItem(34, dangerItem(Material.BARRIER, ChatColor.RED + "Skip quest…", List.of(ChatColor.DARK_GRAY + "Pick category + kind (confirm)")));

        inv.setItem(40, navItem(Material.LIME_DYE, ChatColor.GREEN + "Give test quest…", List.of(ChatColor.GRAY + "Assign a quest for quick QA")));

        contexts.put(admin.getUniqueId(), new Context(View.PLAYER, targetId, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    private void openActiveDebug(Player admin, UUID targetId) {
        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            admin.sendMessage(ChatColor.RED + "Player not online.");
            openPlayers(admin);
            return;
        }

        Inventory inv = Bukkit.createInventory(new Holder(View.ACTIVE_DEBUG, admin.getUniqueId()), 54, TITLE_ACTIVE_DEBUG + ChatColor.RESET + " " + target.getName());
        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of()));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        inv.setItem(4, navItem(Material.REDSTONE_TORCH, ChatColor.GOLD + "Anti-exploit flags", List.of(
                ChatColor.GRAY + "Survival-only: " + bool(config.isAntiExploitSurvivalOnly()),
                ChatColor.GRAY + "Fish caught-state only: " + bool(config.isAntiExploitFishStateOnly()),
                ChatColor.GRAY + "Craft only on result-click: " + bool(config.isAntiExploitCraftResultSlotOnly()),
                ChatColor.GRAY + "Creative craft credit: " + bool(config.isAllowCraftObjectivesInCreative())
        )));

        try {
            List<String> pinned = questService.getTrackedCategories(targetId);
            inv.setItem(10, navItem(Material.TRIPWIRE_HOOK, ChatColor.YELLOW + "Pinned (" + pinned.size() + "/3)",
                    pinned.isEmpty() ? List.of(ChatColor.DARK_GRAY + "(none)") : List.of(ChatColor.GRAY + String.join(ChatColor.DARK_GRAY + " · " + ChatColor.GRAY, pinned))));
        } catch (Exception e) {
            inv.setItem(10, navItem(Material.TRIPWIRE_HOOK, ChatColor.YELLOW + "Pinned", List.of(ChatColor.RED + "Failed: " + e.getMessage())));
        }

        List<QuestModels.ActiveQuest> active;
        try {
            active = questService.getActiveQuests(targetId);
        } catch (SQLException ex) {
            inv.setItem(13, navItem(Material.BARRIER, ChatColor.RED + "Active quests", List.of(ChatColor.RED + "Failed: " + ex.getMessage())));
            contexts.put(admin.getUniqueId(), new Context(View.ACTIVE_DEBUG, targetId, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
            admin.openInventory(inv);
            return;
        }

        if (active.isEmpty()) {
            inv.setItem(13, navItem(Material.GRAY_DYE, ChatColor.GRAY + "No active quests", List.of(ChatColor.DARK_GRAY + "(none)")));
        } else {
            int slot = 18;
            for (QuestModels.ActiveQuest q : active.stream()
                    .sorted(Comparator.comparing(QuestModels.ActiveQuest::categoryId, String.CASE_INSENSITIVE_ORDER).thenComparing(a -> a.questKind().name()))
                    .toList()) {
                if (slot >= 45) break;
                inv.setItem(slot++, activeQuestDebugItem(q));
            }
        }

        contexts.put(admin.getUniqueId(), new Context(View.ACTIVE_DEBUG, targetId, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    private void openLeaderboard(Player admin) {
        Inventory inv = Bukkit.createInventory(new Holder(View.LEADERBOARD, admin.getUniqueId()), 54, TITLE_LEADERBOARD);
        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of()));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        inv.setItem(20, dangerItem(Material.LAVA_BUCKET, ChatColor.RED + "Reset ALL leaderboard stats", List.of(ChatColor.DARK_GRAY + "Requires confirmation")));
        inv.setItem(22, dangerItem(Material.NAME_TAG, ChatColor.RED + "Reset leaderboard category…", List.of(ChatColor.DARK_GRAY + "Pick a category (confirm)")));

        contexts.put(admin.getUniqueId(), new Context(View.LEADERBOARD, null, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    private void openConfirm(Player admin, PendingAction action) {
        Inventory inv = Bukkit.createInventory(new Holder(View.CONFIRM, admin.getUniqueId()), 27, ChatColor.DARK_RED + "QuestAdmin > Confirm");
        inv.setItem(11, navItem(Material.RED_STAINED_GLASS_PANE, ChatColor.RED + "Cancel", List.of()));
        inv.setItem(15, navItem(Material.LIME_STAINED_GLASS_PANE, ChatColor.GREEN + "Confirm", List.of(ChatColor.DARK_GRAY + action.preview)));
        inv.setItem(13, dangerItem(action.icon, ChatColor.GOLD + "Action", List.of(ChatColor.GRAY + action.preview)));
        inv.setItem(26, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        contexts.put(admin.getUniqueId(), new Context(View.CONFIRM, action.targetPlayerId, action.categoryId, action, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    private void openCategoryPicker(Player admin, View returnView, UUID targetId, PendingActionTemplate template) {
        Inventory inv = Bukkit.createInventory(new Holder(View.CATEGORY_PICKER, admin.getUniqueId()), 54, ChatColor.DARK_GREEN + "QuestAdmin > Pick category");
        inv.setItem(45, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of()));
        inv.setItem(53, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        int slot = 10;
        for (String catId : config.getCategories().keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList()) {
            if (slot >= 44) break;
            ItemStack it = new ItemStack(categoryIconMaterial(catId));
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.WHITE + QuestObjectiveFormat.categoryPlain(config, catId));
                meta.setLore(List.of(ChatColor.GRAY + "ID: " + ChatColor.YELLOW + catId, ChatColor.DARK_GRAY + "Click to select"));
                it.setItemMeta(meta);
            }
            inv.setItem(slot++, it);
            if (slot % 9 == 8) slot += 2;
        }

        contexts.put(admin.getUniqueId(), new Context(View.CATEGORY_PICKER, targetId, null, new PendingAction(Material.PAPER, targetId, null, null, template, returnView), ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

}
