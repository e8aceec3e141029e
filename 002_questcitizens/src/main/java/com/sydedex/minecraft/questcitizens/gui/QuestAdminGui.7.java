package com.sydedex.minecraft.questcitizens.gui;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class QuestAdminGui implements Listener {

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

    private static final class PendingAction {
        final Material icon;
        final UUID targetPlayerId;
        final String categoryId;
        final QuestModels.QuestKind kind;
        final PendingActionTemplate template;
        final View returnView;
        final String preview;

        PendingAction(Material icon, UUID targetPlayerId, String categoryId, QuestModels.QuestKind kind, PendingActionTemplate template, View returnView) {
            this.icon = icon == null ? Material.PAPER : icon;
            this.targetPlayerId = targetPlayerId;
            this.categoryId = categoryId;
            this.kind = kind;
            this.template = template;
            this.returnView = returnView;
            this.preview = buildPreview(template, targetPlayerId, categoryId, kind);
        }

        static PendingAction resetAll(UUID targetPlayerId) {
            return new PendingAction(Material.TNT, targetPlayerId, null, null, PendingActionTemplate.RESET_ALL, View.PLAYER);
        }

        static PendingAction resetCategory(UUID targetPlayerId, String categoryId) {
            return new PendingAction(Material.ANVIL, targetPlayerId, categoryId, null, PendingActionTemplate.RESET_CATEGORY, View.PLAYER);
        }

        static PendingAction forceComplete(UUID targetPlayerId, String categoryId, QuestModels.QuestKind kind) {
            return new PendingAction(Material.BLAZE_POWDER, targetPlayerId, categoryId, kind, PendingActionTemplate.FORCE_COMPLETE, View.PLAYER);
        }

        static PendingAction skip(UUID targetPlayerId, String categoryId, QuestModels.QuestKind kind) {
            return new PendingAction(Material.BARRIER, targetPlayerId, categoryId, kind, PendingActionTemplate.SKIP, View.PLAYER);
        }

        static PendingAction leaderboardResetAll() {
            return new PendingAction(Material.LAVA_BUCKET, null, null, null, PendingActionTemplate.LEADERBOARD_RESET_ALL, View.LEADERBOARD);
        }

        static PendingAction leaderboardResetCategory(String categoryId) {
            return new PendingAction(Material.NAME_TAG, null, categoryId, null, PendingActionTemplate.LEADERBOARD_RESET_CATEGORY, View.LEADERBOARD);
        }

        private static String buildPreview(PendingActionTemplate template, UUID targetPlayerId, String categoryId, QuestModels.QuestKind kind) {
            String playerPart = targetPlayerId == null ? "" : " player=" + targetPlayerId;
            String catPart = categoryId == null ? "" : " category=" + categoryId;
            String kindPart = kind == null ? "" : " kind=" + kind.name().toLowerCase(Locale.ROOT);
            return template.name().toLowerCase(Locale.ROOT) + playerPart + catPart + kindPart;
        }
    }

    private final ConfigManager config;
    private final QuestService questService;

    private final Map<UUID, Context> contexts = new ConcurrentHashMap<>();
    private final Map<UUID, TierChestSession> tierChestSessions = new ConcurrentHashMap<>();

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    @SuppressWarnings("deprecation")
    public void onTierChestPendingChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        if (!p.hasPermission("questcitizens.admin")) {
            return;
        }
        TierChestSession sess = tierChestSessions.get(p.getUniqueId());
        if (sess == null || !sess.pendingCommandChat || sess.categoryId == null || sess.chestObjectiveType == null) {
            return;
        }
        event.setCancelled(true);
        sess.pendingCommandChat = false;
        final String cat = sess.categoryId;
        final QuestModels.ObjectiveType obj = sess.chestObjectiveType;
        final String msg = event.getMessage();
        final String trimmed = msg == null ? "" : msg.trim();
        Bukkit.getScheduler().runTask(config.getPlugin(), () -> {
            if ("cancel".equalsIgnoreCase(trimmed)) {
                p.sendMessage(ChatColor.YELLOW + "Cancelled.");
                openObjectiveRewardChestCommands(p, cat, obj);
                return;
            }
            String err = config.persistObjectiveChestAddCommandAndReload(cat, obj, trimmed);
            if (err == null) {
                p.sendMessage(ChatColor.GREEN + "Command line added to reward chest.");
            } else {
                p.sendMessage(ChatColor.RED + err);
            }
            openObjectiveRewardChestCommands(p, cat, obj);
        });
    }

    @EventHandler
    public void onTierChestSessionQuit(PlayerQuitEvent e) {
        tierChestSessions.remove(e.getPlayer().getUniqueId());
    }

    private void runPending(Player admin, PendingAction a) {
        try {
            switch (a.template) {
                case RESET_ALL -> {
                    if (a.targetPlayerId == null) return;
                    Player t = Bukkit.getPlayer(a.targetPlayerId);
                    if (t == null) return;
                    questService.resetAll(t.getUniqueId());
                    admin.sendMessage(ChatColor.GREEN + "Reset all quests/progress for " + t.getName() + ".");
                }
                case RESET_CATEGORY -> {
                    if (a.targetPlayerId == null || a.categoryId == null) return;
                    Player t = Bukkit.getPlayer(a.targetPlayerId);
                    if (t == null) return;
                    questService.resetCategory(t.getUniqueId(), a.categoryId);
                    admin.sendMessage(ChatColor.GREEN + "Reset " + a.categoryId + " for " + t.getName() + ".");
                }
                case FORCE_COMPLETE -> {
                    if (a.targetPlayerId == null || a.categoryId == null || a.kind == null) return;
                    Player t = Bukkit.getPlayer(a.targetPlayerId);
                    if (t == null) return;
                    QuestService.CompletionResult r = questService.forceComplete(t, a.categoryId, a.kind);
                    admin.sendMessage(r.success() ? (ChatColor.GREEN + "Force completed " + a.kind.name().toLowerCase(Locale.ROOT) + " for " + t.getName() + ".") : (ChatColor.RED + "Force complete failed for " + t.getName() + "."));
                }
                case SKIP -> {
                    if (a.targetPlayerId == null || a.categoryId == null || a.kind == null) return;
                    boolean removed = questService.skipActiveQuest(a.targetPlayerId, a.categoryId, a.kind);
                    admin.sendMessage(removed ? (ChatColor.YELLOW + "Skipped " + a.kind.name().toLowerCase(Locale.ROOT) + " quest in " + a.categoryId + ".") : (ChatColor.GRAY + "No quest to skip."));
                }
                case LEADERBOARD_RESET_ALL -> {
                    questService.clearLeaderboardAll();
                    admin.sendMessage(ChatColor.GREEN + "Cleared all leaderboard statistics.");
                }
                case LEADERBOARD_RESET_CATEGORY -> {
                    if (a.categoryId == null) return;
                    questService.clearLeaderboardCategory(a.categoryId);
                    admin.sendMessage(ChatColor.GREEN + "Cleared leaderboard data for category " + a.categoryId + ".");
                }
                default -> {
                }
            }
        } catch (Exception e) {
            admin.sendMessage(ChatColor.RED + "Failed: " + e.getMessage());
        }
    }

    private int ctxPlayersPage(Player admin) {
        if (admin == null) return 0;
        Context ctx = contexts.get(admin.getUniqueId());
        return ctx == null ? 0 : Math.max(0, ctx.playersPage);
    }

    @SuppressWarnings({"unused", "deprecation"})
    private void giveTestQuest(Player admin, UUID targetId, String categoryId, QuestModels.QuestKind kind, QuestModels.ObjectiveType objectiveType) {
        if (targetId == null || categoryId == null || kind == null || objectiveType == null) {
            return;
        }
        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            admin.sendMessage(ChatColor.RED + "Player not online.");
            openPlayers(admin);
            return;
        }
        Integer npcId = config.findNpcIdForCategory(categoryId);
        if (npcId == null) {
            Integer menuNpc = config.getAnyQuestMenuNpcId();
            npcId = menuNpc != null ? menuNpc : config.getAnyBoundQuestNpcId();
            if (npcId == null) {
                admin.sendMessage(ChatColor.RED + "No quest NPC is configured.");
                admin.sendMessage(ChatColor.GRAY + "Add a Quest Menu NPC via " + ChatColor.YELLOW + "quest-menu-npcs"
                        + ChatColor.GRAY + " or bind at least one category under " + ChatColor.YELLOW + "npc-bindings"
                        + ChatColor.GRAY + ".");
                openPlayer(admin, targetId);
                return;
            }
        }
        try {
            QuestModels.ActiveQuest q = questService.forceCreateQuestWithObjectiveType(target, categoryId, npcId, kind, objectiveType);
            if (q != null) {
                admin.sendMessage(ChatColor.GREEN + "Test quest ready for " + target.getName() + " (" + kind.name().toLowerCase(Locale.ROOT) + ", " + categoryId + ", " + objectiveTypeLabel(objectiveType).toLowerCase(Locale.ROOT) + ").");
                target.sendMessage(ChatColor.YELLOW + "An admin prepared a test quest for you. Open /quest and return to NPC #" + npcId + ".");
                openPlayer(admin, targetId);
                return;
            }
            if (kind == QuestModels.QuestKind.TIMED && !config.isTimedQuestsEnabled()) {
                admin.sendMessage(ChatColor.RED + "Timed quests are disabled in config.");
            } else if (config.getCategory(categoryId) == null) {
                admin.sendMessage(ChatColor.RED + "Unknown category '" + categoryId + "'.");
            } else {
                admin.sendMessage(ChatColor.RED + "Could not create quest of that type for this category.");
            }
            openPlayer(admin, targetId);
        } catch (Exception e) {
            admin.sendMessage(ChatColor.RED + "Failed: " + e.getMessage());
            openPlayer(admin, targetId);
        }
    }

    private static ItemStack navItem(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) im.setLore(lore);
            im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            it.setItemMeta(im);
        }
        return it;
    }

    @SuppressWarnings("deprecation")
    private static ItemStack npcHead(NPC npc, String name, List<String> lore) {
        ItemStack it = new ItemStack(org.bukkit.Material.PLAYER_HEAD);
        org.bukkit.inventory.meta.ItemMeta base = it.getItemMeta();
        if (base instanceof org.bukkit.inventory.meta.SkullMeta sm) {
            try {
                if (npc != null && npc.hasTrait(SkinTrait.class)) {
                    SkinTrait st = npc.getTrait(SkinTrait.class);
                    String skinName = st == null ? null : st.getSkinName();
                    if (skinName != null && !skinName.isBlank()) {
                        OfflinePlayer op = Bukkit.getOfflinePlayer(skinName);
                        sm.setOwningPlayer(op);
                    }
                }
            } catch (Throwable ignored) {
            }
            sm.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) sm.setLore(lore);
            sm.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            it.setItemMeta(sm);
        } else if (base != null) {
            base.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) base.setLore(lore);
            base.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            it.setItemMeta(base);
        }
        return it;
    }

    private static ItemStack dangerItem(Material mat, String name, List<String> lore) {
        ItemStack it = navItem(mat, name, lore);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.addEnchant(Enchantment.UNBREAKING, 1, true);
            im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            it.setItemMeta(im);
        }
        return it;
    }

    private static ItemStack playerHead(Player player) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta raw = it.getItemMeta();
        if (raw instanceof SkullMeta meta) {
            meta.setOwningPlayer(player);
            meta.setDisplayName(ChatColor.AQUA + player.getName());
            meta.setLore(List.of(ChatColor.DARK_GRAY + "Click to manage"));
            it.setItemMeta(meta);
        } else if (raw != null) {
            raw.setDisplayName(ChatColor.AQUA + player.getName());
            it.setItemMeta(raw);
        }
        return it;
    }

    // --- Category icons ---

    private Material categoryIconMaterial(String categoryId) {
        if (categoryId == null) return Material.BOOK;
        String key = categoryId.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "miner" -> Material.DIAMOND_PICKAXE;
            case "lumberjack" -> Material.OAK_LOG;
            case "farmer" -> Material.WHEAT;
            case "fisher" -> Material.FISHING_ROD;
            case "builder" -> Material.STONE_BRICKS;
            case "explorer" -> Material.COMPASS;
            case "monster_slayer" -> Material.NETHERITE_SWORD;
            case "chef" -> Material.SMOKER;
            case "crafter" -> Material.CRAFTING_TABLE;
            case "redstoner" -> Material.REDSTONE;
            case "enchanter" -> Material.ENCHANTING_TABLE;
            case "brewer" -> Material.BREWING_STAND;
            case "trader" -> Material.EMERALD;
            case "nether_runner" -> Material.NETHERITE_BOOTS;
            case "end_raider" -> Material.ENDER_EYE;
            case "archaeologist" -> Material.BRUSH;
            case "rail_engineer" -> Material.POWERED_RAIL;
            case "animal_breeder" -> Material.SHEARS;
            default -> Material.BOOK;
        };
    }

    private ItemStack activeQuestDebugItem(QuestModels.ActiveQuest q) {
        Material icon = categoryIconMaterial(q.categoryId());
        ItemStack it = new ItemStack(icon);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            String kindColor = q.questKind() == QuestModels.QuestKind.TIMED ? ChatColor.RED.toString() : ChatColor.GREEN.toString();
            im.setDisplayName(ChatColor.WHITE + QuestObjectiveFormat.categoryPlain(config, q.categoryId()) + ChatColor.DARK_GRAY + " — " + kindColor + q.questKind().name());
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Objective: " + ChatColor.YELLOW + q.objectiveType().name());
            lore.add(ChatColor.GRAY + "Material: " + ChatColor.YELLOW + q.material().name());
            lore.add(ChatColor.GRAY + "Progress: " + ChatColor.YELLOW + q.progress() + ChatColor.GRAY + "/" + ChatColor.YELLOW + q.amount());
            lore.add(ChatColor.GRAY + "NPC: " + ChatColor.YELLOW + (q.npcId() >= 0 ? ("#" + q.npcId()) : "any"));
            if (q.questKind() == QuestModels.QuestKind.TIMED) {
                long sec = questService.remainingSeconds(q);
                lore.add(ChatColor.GRAY + "Time left: " + ChatColor.AQUA + sec + "s");
            }
            im.setLore(lore);
            it.setItemMeta(im);
        }
        return it;
    }

    // --- Anti-exploit GUI ---

    private static String bool(boolean v) {
        return v ? (ChatColor.GREEN + "ON") : (ChatColor.RED + "OFF");
    }

    private ItemStack antiExploitToggleItem(Material icon, String title, boolean on, List<String> detailLore) {
        ArrayList<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "State: " + bool(on));
        lore.add(ChatColor.DARK_GRAY + "Click to toggle");
        if (detailLore != null) lore.addAll(detailLore);

        ItemStack it = new ItemStack(icon);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName((on ? ChatColor.GREEN : ChatColor.RED) + title);
            im.setLore(lore);
            if (on) {
                im.addEnchant(Enchantment.UNBREAKING, 1, true);
                im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            it.setItemMeta(im);
        }
        return it;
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
        TIER_CHEST_CMDS
    }

    private record Context(View view, UUID targetPlayerId, String categoryId, PendingAction pending, int playersPage,
                           NpcBindMode npcBindMode, QuestModels.ObjectiveType questEditorObjectiveType,
                           Set<Material> questEditorMaterials,
                           Set<QuestModels.ObjectiveType> questEditorAllowedTypes,
                           QuestEditorMode questEditorMode,
                           List<QuestModels.ObjectiveType> questEditorTierOrder) {
    }

    private enum QuestEditorMode {
        TYPES,
        TIERS
    }

    private record Holder(View view, UUID adminId) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /** Per-admin state for a reward chest, including a pending chat-entered command line. */
    private static final class TierChestSession {
        String categoryId;
        QuestModels.ObjectiveType chestObjectiveType;
        boolean pendingCommandChat;
        String returnQuestEditorCategoryId;
        QuestModels.ObjectiveType returnQuestEditorObjectiveType;
    }
}
