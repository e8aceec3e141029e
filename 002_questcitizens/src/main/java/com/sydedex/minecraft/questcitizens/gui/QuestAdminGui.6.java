package com.sydedex.minecraft.questcitizens.gui;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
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
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@SuppressWarnings("deprecation")
public final class QuestAdminGui implements Listener {
    private final ConfigManager config;
    private final QuestService questService;
    private final QuestGui questGui;

    private final Map<UUID, Context> contexts = new ConcurrentHashMap<>();
    private final Map<UUID, TierChestSession> tierChestSessions = new ConcurrentHashMap<>();

    private record Holder(View view, UUID adminId) implements InventoryHolder {
        @Override public Inventory getInventory() { return null; }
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

    private enum NpcBindMode {
        NONE,
        QUEST_MENU,
        CATEGORY
    }

    private enum QuestEditorMode {
        TYPES,
        TIERS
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

    /**
     * Per-admin state while initializing / editing / appending to an objective reward-chest object.
     */
    private static final class TierChestSession {
        String categoryId;
        QuestModels.ObjectiveType chestObjectiveType;
        boolean pendingCommandChat;
        /** Quest editor category + objective to return to after leaving the chest flow. */
        String returnQuestEditorCategoryId;
        QuestModels.ObjectiveType returnQuestEditorObjectiveType;
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        HumanEntity who = event.getWhoClicked();
        if (!(who instanceof Player admin)) return;

        InventoryView view = event.getView();
        Inventory top = view.getTopInventory();
        if (!(top.getHolder() instanceof Holder holder)) return;

        if (!admin.hasPermission("questcitizens.admin")) {
            event.setCancelled(true);
            admin.closeInventory();
            admin.sendMessage(ChatColor.RED + "No permission.");
            return;
        }

        event.setCancelled(true);
        if (event.getClickedInventory() == null) return;

        int rawSlot = event.getRawSlot();
        Context ctx = contexts.get(admin.getUniqueId());

                // Material picker: click an item in the bottom inventory to add it.
                if (holder.view == View.QUEST_EDITOR_MATERIALS
                        && event.getClickedInventory() == view.getBottomInventory()
                        && ctx != null) {
                        ItemStack clicked = event.getCurrentItem();
                        if (clicked == null || clicked.getType().isAir()) return;

                        Set<Material> mats = ctx.questEditorMaterials == null ? new HashSet<>() : new HashSet<>(ctx.questEditorMaterials);
                        boolean noMaterialPool = ctx.questEditorObjectiveType == QuestModels.ObjectiveType.EXPLORE_BIOMES;
                        if (noMaterialPool) {
                                admin.sendMessage(ChatColor.RED + "This objective type has no material pool; cannot add items.");
                                return;
                        }

                        Material normalized = normalizeEditorAddedMaterial(ctx.questEditorObjectiveType, clicked.getType());
                        if (!editorAddedMaterialAllowedForObjective(ctx.questEditorObjectiveType, normalized)) {
                                if (ctx.questEditorObjectiveType == QuestModels.ObjectiveType.HARVEST_MATURE_CROPS) {
                                        admin.sendMessage(ChatColor.RED + "That item doesn't match this objective type. For Harvest (mature) use crop blocks like WHEAT/CARROTS/POTATOES/BEETROOTS.");
                                        return;
                                }
                                if (ctx.questEditorObjectiveType == QuestModels.ObjectiveType.TRAVEL_DISTANCE) {
                                        admin.sendMessage(ChatColor.RED + "That item doesn't match Travel tags. Use COMPASS, CARROT_ON_A_STICK, LEATHER_BOOTS, HORSE_SPAWN_EGG, DONKEY_SPAWN_EGG, MULE_SPAWN_EGG, CAMEL_SPAWN_EGG, LLAMA_SPAWN_EGG, PIG_SPAWN_EGG, STRIDER_SPAWN_EGG, any BOAT, any MINECART, CLOCK, REDSTONE_TORCH, or DEEPSLATE.");
                                        return;
                                }
                                admin.sendMessage(ChatColor.RED + "That item doesn't match this objective type. " + objectiveConstraintHint(ctx.questEditorObjectiveType));
                                return;
                        }

                        mats.add(normalized);
                        openQuestEditorMaterials(admin, ctx.categoryId, ctx.questEditorObjectiveType, ctx.questEditorAllowedTypes, mats);
                        return;
                }

                        // Reward-chest editor: click an item in the bottom inventory to append a line immediately.
                        if (holder.view == View.TIER_CHEST_EDIT && event.getClickedInventory() == view.getBottomInventory()) {
                        TierChestSession tsw = tierChestSessions.get(admin.getUniqueId());
                        String wcat = tsw == null ? null : tsw.categoryId;
                        QuestModels.ObjectiveType wobj = tsw == null ? null : tsw.chestObjectiveType;
                        ItemStack clicked = event.getCurrentItem();
                        if (wcat == null || wobj == null || clicked == null || clicked.getType().isAir()) return;
                        String err = config.persistObjectiveChestAddItemAndReload(wcat, wobj, clicked.getType(), clicked.getAmount());
                        if (err == null) {
                                admin.sendMessage(ChatColor.GREEN + "Item line added.");
                                openObjectiveRewardChestEditor(admin, wcat, wobj);
                        } else admin.sendMessage(ChatColor.RED + err);
                        return;
                }

                // Only clicks inside the top inventory are handled below.
                if (rawSlot < 0 || rawSlot >= top.getSize()) return;
                if (event.getClickedInventory() != top) return;

        if (rawSlot == 53 || (holder.view == View.PLAYERS && rawSlot == 53)) {
            admin.closeInventory();
            return;
        }

        if ((holder.view == View.CONFIRM || holder.view == View.KIND_PICKER || holder.view == View.OBJECTIVE_PICKER) && rawSlot == 26) {
            admin.closeInventory();
            return;
        }

        if (rawSlot == 45) {
            if (holder.view == View.PLAYERS || holder.view == View.LEADERBOARD) {
                openMain(admin);
                return;
            }
            if (holder.view == View.PLAYER) {
                openPlayers(admin);
                return;
            }
            if (holder.view == View.STATS) {
                if (ctx != null && ctx.targetPlayerId != null) openPlayer(admin, ctx.targetPlayerId);
                else openPlayers(admin);
                return;
            }
            if (holder.view == View.ACTIVE_DEBUG) {
                if (ctx != null && ctx.targetPlayerId != null) openPlayer(admin, ctx.targetPlayerId);
                else openPlayers(admin);
                return;
            }
            if (holder.view == View.CATEGORY_PICKER || holder.view == View.KIND_PICKER) {
                if (ctx != null && ctx.targetPlayerId != null) openPlayer(admin, ctx.targetPlayerId);
                else openMain(admin);
                return;
            }
        }

        if (holder.view == View.OBJECTIVE_PICKER && rawSlot == 18) {
            if (ctx != null && ctx.targetPlayerId != null && ctx.categoryId != null) {
                openKindPicker(admin, ctx.targetPlayerId, ctx.categoryId, PendingActionTemplate.GIVE_TEST_QUEST);
            } else {
                openPlayers(admin);
            }
            return;
        }

        if (holder.view == View.KIND_PICKER && rawSlot == 18) {
            if (ctx != null && ctx.targetPlayerId != null) {
                PendingActionTemplate tpl = ctx.pending == null ? PendingActionTemplate.GIVE_TEST_QUEST : ctx.pending.template;
                openCategoryPicker(admin, View.PLAYER, ctx.targetPlayerId, tpl);
            } else {
                openPlayers(admin);
            }
            return;
        }

        if (holder.view == View.MAIN) {
            if (rawSlot == 10) {
                openPlayers(admin);
            } else if (rawSlot == 12) {
                openLeaderboard(admin);
            } else if (rawSlot == 14) {
                config.forceReload();
                admin.sendMessage(ChatColor.GREEN + "QuestCitizens config reloaded.");
                openMain(admin);
            } else if (rawSlot == 16) {
                openAntiExploit(admin);
            } else if (rawSlot == 19) {
                openQuestEditorModePicker(admin);
            } else if (rawSlot == 21) {
                if (!Bukkit.getPluginManager().isPluginEnabled("Citizens")) {
                    admin.sendMessage(ChatColor.RED + "Citizens is not enabled.");
                } else {
                    openBindNpcs(admin);
                }
            } else if (rawSlot == 23) {
                boolean on = !questService.isProgressDebugLogging();
                questService.setProgressDebugLogging(on);
                admin.sendMessage(ChatColor.GREEN + "Objective progress debug logging: " + (on ? "ON" : "OFF"));
                openMain(admin);
            } else if (rawSlot == 25) {
                openDatabase(admin);
            }
            return;
        }

        if (holder.view == View.TIER_CHEST_INIT) {
                TierChestSession tsi = tierChestSessions.get(admin.getUniqueId());
                String icat = tsi == null ? null : tsi.categoryId;
                QuestModels.ObjectiveType iobj = tsi == null ? null : tsi.chestObjectiveType;
                if (rawSlot == 18) {
                        navigateBackFromTierChestFlow(admin, tsi);
                        return;
                }
                if (rawSlot == 26) {
                        admin.closeInventory();
                        return;
                }
                if (rawSlot == 11) {
                        if (icat == null || iobj == null) return;
                        String err = config.persistObjectiveInitializeRewardChestAndReload(icat, iobj);
                        if (err == null) {
                                admin.sendMessage(ChatColor.GREEN + "Created reward-chest for " + iobj.name() + ".");
                                openObjectiveRewardChestEditor(admin, icat, iobj);
                        } else admin.sendMessage(ChatColor.RED + err);
                }
                return;
        }

        if (holder.view == View.TIER_CHEST_EDIT) {
                        TierChestSession tsw = tierChestSessions.get(admin.getUniqueId());
                        String wcat = tsw == null ? null : tsw.categoryId;
                        QuestModels.ObjectiveType wobj = tsw == null ? null : tsw.chestObjectiveType;
                        if (rawSlot == 45) {
                                navigateBackFromTierChestFlow(admin, tsw);
                                return;
                        }
                        if (rawSlot == 53) {
                        if (tsw != null) tsw.pendingCommandChat = false;
                                admin.closeInventory();
                        return;
                }
                if (rawSlot == 46) {
                        if (wcat == null || wobj == null) return;
                        String err = config.persistObjectiveChestAdjustPickCountAndReload(wcat, wobj, -1);
                        if (err == null) openObjectiveRewardChestEditor(admin, wcat, wobj);
                        else admin.sendMessage(ChatColor.RED + err);
                        return;
                }
                if (rawSlot == 48) {
                        if (wcat == null || wobj == null) return;
                        String err = config.persistObjectiveChestAdjustPickCountAndReload(wcat, wobj, 1);
                        if (err == null) openObjectiveRewardChestEditor(admin, wcat, wobj);
                        else admin.sendMessage(ChatColor.RED + err);
                        return;
                }
                        if (rawSlot == 51) {
                                if (wcat == null || wobj == null) return;
                                openObjectiveRewardChestCommands(admin, wcat, wobj);
                                return;
                }
                        if (rawSlot >= 0 && rawSlot < 45) {
                        if (wcat == null || wobj == null) return;
                                QuestModels.RewardChest ch = config.readObjectiveRewardChestFromDisk(wcat, wobj);
                                List<QuestModels.RewardEntry> it = ch == null ? List.of() : ch.items();
                                if (it.isEmpty() || rawSlot >= it.size()) return;
                                boolean overflowItems = it.size() > 45;
                                if (overflowItems && rawSlot >= 44) return;
                                String err = config.persistObjectiveChestRemoveItemAtAndReload(wcat, wobj, rawSlot);
                                if (err == null) {
                                        admin.sendMessage(ChatColor.GREEN + "Item line removed.");
                                        openObjectiveRewardChestEditor(admin, wcat, wobj);
                                } else admin.sendMessage(ChatColor.RED + err);
                }
                return;
        }

        if (holder.view == View.TIER_CHEST_CMDS) {
                        TierChestSession tsc = tierChestSessions.get(admin.getUniqueId());
                        String ccatx = tsc == null ? null : tsc.categoryId;
                        QuestModels.ObjectiveType objx = tsc == null ? null : tsc.chestObjectiveType;
                        if (rawSlot == 45) {
                                if (ccatx != null && objx != null) {
                                        openObjectiveRewardChestEditor(admin, ccatx, objx);
                                } else {
                                        navigateBackFromTierChestFlow(admin, tsc);
                                }
                                return;
                        }
                        if (rawSlot == 53) {
                        if (tsc != null) tsc.pendingCommandChat = false;
                                admin.closeInventory();
                        return;
                }
                if (rawSlot == 48) {
                        if (ccatx == null || objx == null) return;
                        TierChestSession chatSess = tierChestSessions.computeIfAbsent(admin.getUniqueId(), k -> new TierChestSession());
                        chatSess.categoryId = ccatx;
                        chatSess.chestObjectiveType = objx;
                        chatSess.pendingCommandChat = true;
                        admin.closeInventory();
                        admin.sendMessage(ChatColor.GREEN + "Type a console command line for this chest. Say " + ChatColor.YELLOW + "cancel" + ChatColor.GREEN + " to abort.");
                        return;
                }
                        if (rawSlot >= 0 && rawSlot < 45) {
                        if (ccatx == null || objx == null) return;
                                QuestModels.RewardChest chx = config.readObjectiveRewardChestFromDisk(ccatx, objx);
                                int nc = chx == null ? 0 : chx.commandRewards().size();
                                if (nc <= 0) return;
                                boolean overflowCmd = nc > 45;
                                if (overflowCmd ? rawSlot >= 44 : rawSlot >= nc) return;
                                String err = config.persistObjectiveChestRemoveCommandAtAndReload(ccatx, objx, rawSlot);
                                if (err == null) {
                                        admin.sendMessage(ChatColor.GREEN + "Command removed.");
                                        openObjectiveRewardChestCommands(admin, ccatx, objx);
                                } else admin.sendMessage(ChatColor.RED + err);
                }
                return;
        }

        if (holder.view == View.QUEST_EDITOR_MODE) {
                if (rawSlot == 26) {
                        admin.closeInventory();
                        return;
                }
                if (rawSlot == 18) {
                        openMain(admin);
                        return;
                }
                if (rawSlot == 11) {
                        openQuestEditorCategoryPicker(admin, QuestEditorMode.TYPES);
                        return;
                }
                if (rawSlot == 15) {
                        openQuestEditorCategoryPicker(admin, QuestEditorMode.TIERS);
                }
                return;
        }

                if (holder.view == View.QUEST_EDITOR_CATEGORY) {
                        if (rawSlot == 45) {
                                openMain(admin);
                                return;
                        }
                        ItemStack clicked = event.getCurrentItem();
                        if (clicked == null || clicked.getType().isAir()) return;
                        if (!clicked.hasItemMeta()) return;
                        ItemMeta m = clicked.getItemMeta();
                        if (m == null || m.getLore() == null) return;
                        String catId = null;
                        for (String line : m.getLore()) {
                                String plain = org.bukkit.ChatColor.stripColor(line);
                                if (plain == null) continue;
                                if (plain.startsWith("ID: ")) {
                                        catId = plain.substring(4).trim().toLowerCase(Locale.ROOT);
                                        break;
                                }
                        }
                        if (catId == null || !config.categoryExistsInConfig(catId)) return;
                        QuestEditorMode mode = ctx == null ? QuestEditorMode.TYPES : (ctx.questEditorMode == null ? QuestEditorMode.TYPES : ctx.questEditorMode);
                        if (mode == QuestEditorMode.TIERS) {
                                openQuestEditorTierTypes(admin, catId, null);
                        } else {
                                openQuestEditorTypes(admin, catId, null);
                        }
                        return;
                }

                if (holder.view == View.QUEST_EDITOR_TYPES && ctx != null) {
                        if (rawSlot == 45) {
                                openQuestEditorCategoryPicker(admin, QuestEditorMode.TYPES);
                                return;
                        }
                        if (rawSlot == 52) {
                                String err = config.persistQuestEditorChangesAndReload(ctx.categoryId, ctx.questEditorAllowedTypes, null, null);
                                if (err == null) admin.sendMessage(ChatColor.GREEN + "Saved allowed objective types and reloaded config.");
                                else {
                                        admin.sendMessage(ChatColor.RED + "Save blocked/failed: " + err);
                                        admin.sendMessage(ChatColor.DARK_GRAY + "Config file: " + config.getActiveConfigFileName());
                                }
                                openQuestEditorTypes(admin, ctx.categoryId, null);
                                return;
                        }
                        if (rawSlot >= 0 && rawSlot < 45) {
                                List<QuestModels.ObjectiveType> all = java.util.Arrays.stream(QuestModels.ObjectiveType.values())
                                    .sorted(Comparator.comparingInt(QuestAdminGui::objectiveTypeSortKey))
                                    .toList();
                                if (rawSlot < 0 || rawSlot >= all.size()) return;
                                QuestModels.ObjectiveType t = all.get(rawSlot);
                                Set<QuestModels.ObjectiveType> allowed = ctx.questEditorAllowedTypes == null ? new HashSet<>() : new HashSet<>(ctx.questEditorAllowedTypes);
                                if (event.getClick().isRightClick()) {
                                        if (allowed.contains(t)) {
                                                openQuestEditorMaterials(admin, ctx.categoryId, t, allowed, null);
                                        } else {
                                                admin.sendMessage(ChatColor.RED + "That objective type is disabled.");
                                                openQuestEditorTypes(admin, ctx.categoryId, allowed);
                                        }
                                        return;
                                }
                                if (allowed.contains(t)) allowed.remove(t);
                                else allowed.add(t);
                                openQuestEditorTypes(admin, ctx.categoryId, allowed);
                                return;
                        }
                        return;
                }

                if (holder.view == View.QUEST_EDITOR_TIER_TYPES && ctx != null) {
                        if (rawSlot == 45) {
                                openQuestEditorCategoryPicker(admin, QuestEditorMode.TIERS);
                                return;
                        }
                        if (rawSlot == 52) {
                                List<QuestModels.ObjectiveType> order = ctx.questEditorTierOrder == null ? List.of() : ctx.questEditorTierOrder;
                                String err = config.persistQuestEditorTierOrderingAndReload(ctx.categoryId, order);
                                if (err == null) admin.sendMessage(ChatColor.GREEN + "Saved tier ordering and reloaded config.");
                                else {
                                        admin.sendMessage(ChatColor.RED + "Save blocked/failed: " + err);
                                        admin.sendMessage(ChatColor.DARK_GRAY + "Config file: " + config.getActiveConfigFileName());
                                }
                                openQuestEditorTierTypes(admin, ctx.categoryId, null);
                                return;
                        }
                        if (rawSlot >= 0 && rawSlot < 45) {
                                // If no order stored yet, nothing to move.
                                if (ctx.questEditorTierOrder == null || ctx.questEditorTierOrder.isEmpty()) {
                                        openQuestEditorTierTypes(admin, ctx.categoryId, null);
                                        return;
                                }

                                ArrayList<QuestModels.ObjectiveType> order = new ArrayList<>(ctx.questEditorTierOrder);
                                int i = rawSlot;
                                if (i < 0 || i >= order.size()) return;
                                boolean right = event.getClick().isRightClick();
                                if (right) {
                                        if (i > 0) {
                                                java.util.Collections.swap(order, i, i - 1);
                                        }
                                } else {
                                        if (i < order.size() - 1) {
                                                java.util.Collections.swap(order, i, i + 1);
                                        }
                                }
                                openQuestEditorTierTypes(admin, ctx.categoryId, order);
                        }
                        return;
                }

                if (holder.view == View.QUEST_EDITOR_MATERIALS && ctx != null) {
                        if (rawSlot == 45) {
                                openQuestEditorTypes(admin, ctx.categoryId, ctx.questEditorAllowedTypes);
                                return;
                        }
                        if (rawSlot == 48) {
                                openQuestEditorObjectiveRewardChest(admin, ctx.categoryId, ctx.questEditorObjectiveType);
                                return;
                        }
                        if (rawSlot == 52) {
                                boolean noMaterialPool = ctx.questEditorObjectiveType == QuestModels.ObjectiveType.EXPLORE_BIOMES;
                                String err = config.persistQuestEditorAutoCreateTierForObjectiveTypeAndReload(
                                        ctx.categoryId,
                                        ctx.questEditorAllowedTypes,
                                        ctx.questEditorObjectiveType,
                                        noMaterialPool ? List.of() : new ArrayList<>(ctx.questEditorMaterials)
                                );
                                if (err == null) admin.sendMessage(ChatColor.GREEN + "Saved tier + materials and reloaded config.");
                                else {
                                        admin.sendMessage(ChatColor.RED + "Save blocked/failed: " + err);
                                        admin.sendMessage(ChatColor.DARK_GRAY + "Config file: " + config.getActiveConfigFileName());
                                }
                                openQuestEditorMaterials(admin, ctx.categoryId, ctx.questEditorObjectiveType, null, null);
                                return;
                        }

                        // Remove material if clicked in top inventory.
                        if (event.getClickedInventory() != null
                                && event.getView().getTopInventory() == event.getClickedInventory()
                                && rawSlot >= 0 && rawSlot < 45) {
                                ItemStack clicked = event.getCurrentItem();
                                if (clicked == null || clicked.getType().isAir()) return;
                                Set<Material> mats = ctx.questEditorMaterials == null ? new HashSet<>() : new HashSet<>(ctx.questEditorMaterials);

                                Material remove = null;
                                ItemMeta meta = clicked.getItemMeta();
                                if (meta != null && meta.getLore() != null) {
                                        for (String line : meta.getLore()) {
                                                String plain = ChatColor.stripColor(line);
                                                if (plain == null) continue;
                                                if (!plain.startsWith("QC-MATERIAL: ")) continue;
                                                String raw = plain.substring("QC-MATERIAL: ".length()).trim();
                                                try {
                                                        remove = Material.valueOf(raw);
                                                } catch (Exception ignored) {
                                                }
                                                break;
                                        }
                                }
                                if (remove == null) remove = clicked.getType();
                                mats.remove(remove);
                                openQuestEditorMaterials(admin, ctx.categoryId, ctx.questEditorObjectiveType, ctx.questEditorAllowedTypes, mats);
                                return;
                        }

                        // Add material clicked in the bottom inventory.
                        if (event.getClickedInventory() != null
                                && event.getView().getBottomInventory() == event.getClickedInventory()) {
                                ItemStack clicked = event.getCurrentItem();
                                if (clicked == null || clicked.getType().isAir()) return;

                                boolean noMaterialPool = ctx.questEditorObjectiveType == QuestModels.ObjectiveType.EXPLORE_BIOMES;
                                if (noMaterialPool) {
                                        admin.sendMessage(ChatColor.RED + "This objective type has no material pool; cannot add items.");
                                        return;
                                }

                                Set<Material> mats = ctx.questEditorMaterials == null ? new HashSet<>() : new HashSet<>(ctx.questEditorMaterials);

                                Material normalized = normalizeEditorAddedMaterial(ctx.questEditorObjectiveType, clicked.getType());
                                if (!editorAddedMaterialAllowedForObjective(ctx.questEditorObjectiveType, normalized)) {
                                        if (ctx.questEditorObjectiveType == QuestModels.ObjectiveType.HARVEST_MATURE_CROPS) {
                                                admin.sendMessage(ChatColor.RED + "That item doesn't match this objective type. For Harvest (mature) use crop blocks like WHEAT/CARROTS/POTATOES/BEETROOTS.");
                                                return;
                                        }
                                        if (ctx.questEditorObjectiveType == QuestModels.ObjectiveType.TRAVEL_DISTANCE) {
                                                admin.sendMessage(ChatColor.RED + "That item doesn't match Travel tags. Use COMPASS, CARROT_ON_A_STICK, LEATHER_BOOTS, HORSE_SPAWN_EGG, DONKEY_SPAWN_EGG, MULE_SPAWN_EGG, CAMEL_SPAWN_EGG, LLAMA_SPAWN_EGG, PIG_SPAWN_EGG, STRIDER_SPAWN_EGG, any BOAT, any MINECART, CLOCK, REDSTONE_TORCH, or DEEPSLATE.");
                                                return;
                                        }
                                        admin.sendMessage(ChatColor.RED + "That item doesn't match this objective type. " + objectiveConstraintHint(ctx.questEditorObjectiveType));
                                        return;
                                }
                                mats.add(normalized);
                                openQuestEditorMaterials(admin, ctx.categoryId, ctx.questEditorObjectiveType, ctx.questEditorAllowedTypes, mats);
                        }
                        return;
                }

                if (holder.view == View.ANTI_EXPLOIT) {
                if (rawSlot == 45) {
                    openMain(admin);
                    return;
                }
                if (rawSlot == 10 || rawSlot == 12 || rawSlot == 14 || rawSlot == 16) {
                    boolean survival = config.isAntiExploitSurvivalOnly();
                    boolean creativeCraft = config.isAllowCraftObjectivesInCreative();
                    boolean fish = config.isAntiExploitFishStateOnly();
                    boolean craftResult = config.isAntiExploitCraftResultSlotOnly();
                    if (rawSlot == 10) survival = !survival;
                    else if (rawSlot == 12) creativeCraft = !creativeCraft;
                    else if (rawSlot == 14) fish = !fish;
                    else craftResult = !craftResult;
                    boolean ok = config.persistAntiExploitBooleansAndReload(survival, creativeCraft, fish, craftResult);
                    admin.sendMessage(ok ? ChatColor.GREEN + "Anti-exploit settings saved and config reloaded." : ChatColor.RED + "Failed to save anti-exploit settings.");
                    openAntiExploit(admin);
                    return;
                }
                if (rawSlot == 49) {
                    sendAuditTo(admin);
                    openAntiExploit(admin);
                    return;
                }
                if (rawSlot == 30 || rawSlot == 32) {
                    long step = 1000L;
                    long current = config.getItemUseCooldownDefaultMs();
                    long next = rawSlot == 30 ? Math.max(0L, current - step) : Math.min(60_000L, current + step);
                    boolean ok = config.persistItemUseCooldownsAndReload(next, config.getItemUseCooldownOverridesMs());
                    admin.sendMessage(ok
                            ? ChatColor.GREEN + "Updated ITEM_USE default cooldown to " + ChatColor.YELLOW + next + "ms" + ChatColor.GREEN + " and reloaded config."
                            : ChatColor.RED + "Failed to save cooldowns. Check console.");
                    openAntiExploit(admin);
                    return;
                }
                return;
            }

            if (holder.view == View.DATABASE) {
                if (rawSlot == 45) {
                    openMain(admin);
                    return;
                }
                if (rawSlot == 22) {
                        try {
                                java.io.File folder = new java.io.File(Bukkit.getPluginsFolder(), "QuestCitizens/backups");
                                String ts = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
                                java.io.File out = new java.io.File(folder, "questcitizens-backup-" + ts + ".db");
                                java.io.File created = questService.backupDatabase(out);
                                admin.sendMessage(ChatColor.GREEN + "DB backup created: " + ChatColor.GRAY + created.getAbsolutePath());
                        } catch (Exception ex) {
                                admin.sendMessage(ChatColor.RED + "Backup failed: " + ex.getMessage());
                        }
                        openDatabase(admin);
                        return;
                }
                if (rawSlot == 24) {
                        try {
                                admin.sendMessage(ChatColor.YELLOW + "Running VACUUM...");
                                questService.vacuumDatabase();
                                admin.sendMessage(ChatColor.GREEN + "VACUUM complete.");
                        } catch (Exception ex) {
                                admin.sendMessage(ChatColor.RED + "VACUUM failed: " + ex.getMessage());
                        }
                        openDatabase(admin);
                }
                return;
            }

        if (holder.view == View.BIND_NPCS) {
            if (rawSlot == 45) {
                openMain(admin);
                return;
            }
            if (rawSlot == 20) {
                contexts.put(admin.getUniqueId(), new Context(View.BIND_NPCS, null, null, null, 0, NpcBindMode.QUEST_MENU, null, null, null, null, null));
                openNpcList(admin, NpcBindMode.QUEST_MENU, null);
                return;
            }
            if (rawSlot == 22) {
                openCategoryPicker(admin, View.BIND_NPCS, null, PendingActionTemplate.BIND_NPC_CATEGORY);
                return;
            }
            if (rawSlot == 24) {
                boolean ok = config.persistNpcBindingsAndReload(config.getNpcBindings(), config.getQuestMenuNpcs());
                admin.sendMessage(ok ? ChatColor.GREEN + "Saved npc bindings and reloaded config." : ChatColor.RED + "Failed to save npc bindings.");
                openBindNpcs(admin);
                return;
            }
            return;
        }

        if (holder.view == View.NPC_LIST && ctx != null) {
            if (rawSlot == 45) {
                openBindNpcs(admin);
                return;
            }
            if (rawSlot == 8) {
                int page = Math.max(0, ctxPlayersPage(admin) - 1);
                contexts.put(admin.getUniqueId(), new Context(View.NPC_LIST, null, ctx.categoryId, null, page, ctx.npcBindMode, null, null, null, null, null));
                openNpcList(admin, ctx.npcBindMode, ctx.categoryId);
                return;
            }
            if (rawSlot == 44) {
                int page = ctxPlayersPage(admin) + 1;
                contexts.put(admin.getUniqueId(), new Context(View.NPC_LIST, null, ctx.categoryId, null, page, ctx.npcBindMode, null, null, null, null, null));
                openNpcList(admin, ctx.npcBindMode, ctx.categoryId);
                return;
            }

            ItemStack clicked = event.getCurrentItem();
            if (clicked == null) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || meta.getLore() == null) return;
            Integer npcId = null;
            for (String line : meta.getLore()) {
                String plain = ChatColor.stripColor(line);
                if (plain == null) continue;
                if (plain.toLowerCase(Locale.ROOT).startsWith("id:")) {
                    try {
                        npcId = Integer.parseInt(plain.substring(3).trim());
                    } catch (NumberFormatException ignored) {
                        npcId = null;
                    }
                    break;
                }
            }
            if (npcId == null) return;

            Map<Integer, String> bindings = new HashMap<>(config.getNpcBindings());
            Set<Integer> menuNpcs = new HashSet<>(config.getQuestMenuNpcs());

            if (ctx.npcBindMode == NpcBindMode.QUEST_MENU) {
                if (menuNpcs.contains(npcId)) menuNpcs.remove(npcId);
                else menuNpcs.add(npcId);
                boolean ok = config.persistNpcBindingsAndReload(bindings, menuNpcs);
                admin.sendMessage(ok ? ChatColor.GREEN + "Updated quest-menu-npcs." : ChatColor.RED + "Failed to update quest-menu-npcs.");
                openNpcList(admin, ctx.npcBindMode, ctx.categoryId);
                return;
            }

            if (ctx.npcBindMode == NpcBindMode.CATEGORY) {
                if (event.getClick().isRightClick()) {
                    bindings.remove(npcId);
                    boolean ok = config.persistNpcBindingsAndReload(bindings, menuNpcs);
                    admin.sendMessage(ok ? ChatColor.GREEN + "Unbound NPC #" + npcId + "." : ChatColor.RED + "Failed to unbind NPC.");
                    openNpcList(admin, ctx.npcBindMode, ctx.categoryId);
                    return;
                }
                if (ctx.categoryId != null) {
                    bindings.put(npcId, ctx.categoryId.toLowerCase(Locale.ROOT));
                    boolean ok = config.persistNpcBindingsAndReload(bindings, menuNpcs);
                    admin.sendMessage(ok ? ChatColor.GREEN + "Bound NPC #" + npcId + " -> " + ctx.categoryId + "." : ChatColor.RED + "Failed to bind NPC.");
                    openNpcList(admin, ctx.npcBindMode, ctx.categoryId);
                }
            }
            return;
        }

        if (holder.view == View.PLAYERS) {
            if (rawSlot == 45) {
                openMain(admin);
                return;
            }
            if (rawSlot == 8) {
                int page = Math.max(0, ctxPlayersPage(admin) - 1);
                contexts.put(admin.getUniqueId(), new Context(View.PLAYERS, null, null, null, page, NpcBindMode.NONE, null, null, null, null, null));
                openPlayers(admin);
                return;
            }
            if (rawSlot == 44) {
                int page = ctxPlayersPage(admin) + 1;
                contexts.put(admin.getUniqueId(), new Context(View.PLAYERS, null, null, null, page, NpcBindMode.NONE, null, null, null, null, null));
                openPlayers(admin);
                return;
            }

            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() != Material.PLAYER_HEAD) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || meta.getDisplayName() == null) return;
            String name = ChatColor.stripColor(meta.getDisplayName());
            Player target = Bukkit.getPlayerExact(name);
            if (target != null) openPlayer(admin, target.getUniqueId());
            return;
        }

        if (holder.view == View.PLAYER && ctx != null && ctx.targetPlayerId != null) {
            UUID targetId = ctx.targetPlayerId;
            if (rawSlot == 19) {
                Player target = Bukkit.getPlayer(targetId);
                if (target != null) {
                    questGui.openActiveQuests(target);
                    admin.sendMessage(ChatColor.GRAY + "Opened /quest for " + target.getName() + ".");
                }
                return;
            }
            if (rawSlot == 21) {
                Player target = Bukkit.getPlayer(targetId);
                if (target != null) {
                    questGui.openCategoryMenu(target, -1);
                    admin.sendMessage(ChatColor.GRAY + "Opened category menu for " + target.getName() + ".");
                }
                return;
            }
                        if (rawSlot == 23) {
                                openStats(admin, targetId);
                                return;
                        }
                        if (rawSlot == 25) {
                                openActiveDebug(admin, targetId);
                                return;
                        }
            if (rawSlot == 28) {
                openConfirm(admin, PendingAction.resetAll(targetId));
                return;
            }
            if (rawSlot == 30) {
                openCategoryPicker(admin, View.PLAYER, targetId, PendingActionTemplate.RESET_CATEGORY);
                return;
            }
            if (rawSlot == 32) {
                openCategoryPicker(admin, View.PLAYER, targetId, PendingActionTemplate.FORCE_COMPLETE);
                return;
            }
            if (rawSlot == 34) {
                openCategoryPicker(admin, View.PLAYER, targetId, PendingActionTemplate.SKIP);
                return;
            }
            if (rawSlot == 40) {
                openCategoryPicker(admin, View.PLAYER, targetId, PendingActionTemplate.GIVE_TEST_QUEST);
            }
            return;
        }

        if (holder.view == View.LEADERBOARD) {
            if (rawSlot == 20) {
                openConfirm(admin, PendingAction.leaderboardResetAll());
                return;
            }
            if (rawSlot == 22) {
                openCategoryPicker(admin, View.LEADERBOARD, null, PendingActionTemplate.LEADERBOARD_RESET_CATEGORY);
            }
            return;
        }

        if (holder.view == View.CATEGORY_PICKER && ctx != null && ctx.pending != null) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || meta.getLore() == null) return;
            String catId = null;
            for (String line : meta.getLore()) {
                String plain = ChatColor.stripColor(line);
                if (plain == null) continue;
                if (plain.toLowerCase(Locale.ROOT).startsWith("id:")) {
                    catId = plain.substring(3).trim();
                    break;
                }
            }
            if (catId == null || catId.isBlank()) return;

            PendingActionTemplate tpl = ctx.pending.template;
            UUID targetId = ctx.pending.targetPlayerId;
            if (tpl == PendingActionTemplate.BIND_NPC_CATEGORY) {
                contexts.put(admin.getUniqueId(), new Context(View.NPC_LIST, null, catId, null, 0, NpcBindMode.CATEGORY, null, null, null, null, null));
                openNpcList(admin, NpcBindMode.CATEGORY, catId);
                return;
            }
            if (tpl == PendingActionTemplate.RESET_CATEGORY) {
                openConfirm(admin, PendingAction.resetCategory(targetId, catId));
                return;
            }
            if (tpl == PendingActionTemplate.LEADERBOARD_RESET_CATEGORY) {
                openConfirm(admin, PendingAction.leaderboardResetCategory(catId));
                return;
            }
            if (tpl == PendingActionTemplate.FORCE_COMPLETE || tpl == PendingActionTemplate.SKIP || tpl == PendingActionTemplate.GIVE_TEST_QUEST) {
                openKindPicker(admin, targetId, catId, tpl);
            }
            return;
        }

        if (holder.view == View.KIND_PICKER && ctx != null && ctx.pending != null
            && ctx.targetPlayerId != null && ctx.categoryId != null) {
            PendingActionTemplate tpl = ctx.pending.template;
            QuestModels.QuestKind kind = null;
            if (rawSlot == 11) {
                kind = QuestModels.QuestKind.STANDARD;
            } else if (rawSlot == 15) {
                kind = QuestModels.QuestKind.TIMED;
            }
            if (kind == null) return;

            if (tpl == PendingActionTemplate.FORCE_COMPLETE) {
                openConfirm(admin, PendingAction.forceComplete(ctx.targetPlayerId, ctx.categoryId, kind));
            } else if (tpl == PendingActionTemplate.SKIP) {
                openConfirm(admin, PendingAction.skip(ctx.targetPlayerId, ctx.categoryId, kind));
            } else if (tpl == PendingActionTemplate.GIVE_TEST_QUEST) {
                openObjectiveTypePicker(admin, ctx.targetPlayerId, ctx.categoryId, kind);
            }
            return;
        }

        if (holder.view == View.OBJECTIVE_PICKER && ctx != null && ctx.pending != null
            && ctx.targetPlayerId != null && ctx.categoryId != null && ctx.pending.kind != null) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || meta.getLore() == null) return;
            QuestModels.ObjectiveType picked = null;
            for (String line : meta.getLore()) {
                String plain = ChatColor.stripColor(line);
                if (plain == null) continue;
                if (!plain.toLowerCase(Locale.ROOT).startsWith("type:")) continue;
                String raw = plain.substring(5).trim();
                try {
                    picked = QuestModels.ObjectiveType.valueOf(raw.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    picked = null;
                }
                break;
            }
            if (picked != null) {
                giveTestQuest(admin, ctx.targetPlayerId, ctx.categoryId, ctx.pending.kind, picked);
            }
            return;
        }

        if (holder.view == View.CONFIRM && ctx != null && ctx.pending != null) {
            if (rawSlot == 11) {
                if (ctx.pending.returnView == View.LEADERBOARD) openLeaderboard(admin);
                else if (ctx.pending.targetPlayerId != null) openPlayer(admin, ctx.pending.targetPlayerId);
                else openMain(admin);
                return;
            }
            if (rawSlot == 15) {
                runPending(admin, ctx.pending);
                if (ctx.pending.returnView == View.LEADERBOARD) openLeaderboard(admin);
                else if (ctx.pending.targetPlayerId != null) openPlayer(admin, ctx.pending.targetPlayerId);
                else openMain(admin);
            }
        }
    }
}
