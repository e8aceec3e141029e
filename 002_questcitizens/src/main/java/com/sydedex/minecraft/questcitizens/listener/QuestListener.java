/*
 * Handles two jobs. onQuestGuiClick recognises QuestGui views by title plus the per-player context
 * QuestGui stores, cancels clicks in them, and performs the clicked slot's action (turn-in, skip,
 * track, leaderboard paging, back) on the next tick. The other handlers run at MONITOR, filter
 * players through tracks or tracksCraft, and report material or entity-type progress to
 * QuestService. The movement handlers share travelRemainder and lastBiome to turn fractional
 * horizontal movement into whole blocks tagged with Material keys, and lastItemUse throttles
 * ITEM_USE per material. All three maps are keyed by player UUID and emptied in onQuit.
 */
package com.sydedex.minecraft.questcitizens.listener;

import com.sydedex.minecraft.questcitizens.QuestCitizensPlugin;
import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.gui.QuestGui;
import com.sydedex.minecraft.questcitizens.model.LeaderboardSort;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.util.CraftingBulkCounter;
import com.sydedex.minecraft.questcitizens.util.FishCatchMaterial;
import com.sydedex.minecraft.questcitizens.util.QuestEditorMaterialRules;

import io.papermc.paper.event.entity.EntityMoveEvent;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Routes clicks in {@link QuestGui}'s views and turns game events into objective progress through {@link QuestService}.
 * QuestGui inventories have the viewing player as holder; the admin GUI's own views are left to {@code QuestAdminGui}.
 */
public class QuestListener implements Listener {

    private final QuestCitizensPlugin plugin;
    private final ConfigManager config;
    private final QuestGui questGui;
    private final QuestService questService;
    /** Walked/ridden distance not yet reported, below one block. */
    private final Map<UUID, Double> travelRemainder = new HashMap<>();
    /**
     * Biome name where each player was last seen. A visit is reported only when this changes, so
     * staying inside one biome reports it once.
     */
    private final Map<UUID, String> lastBiome = new HashMap<>();
    /**
     * Per player, the millisecond time of the last counted use of each material, checked against
     * the configured cooldown.
     */
    private final Map<UUID, Map<Material, Long>> lastItemUse = new HashMap<>();

    public QuestListener(QuestCitizensPlugin plugin, ConfigManager config, QuestGui questGui, QuestService questService) {
        this.plugin = plugin;
        this.config = config;
        this.questGui = questGui;
        this.questService = questService;
    }

    // ---- QuestGui views ----

    @EventHandler
    public void onQuestGuiClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory top = event.getView().getTopInventory();
        // QuestGui's inventories are chests whose holder is the viewer. Matching the holder's UUID
        // with the clicker's leaves ordinary chests and views held by other players untouched.
        if (top.getType() != InventoryType.CHEST
                || !(top.getHolder() instanceof Player holder)
                || !holder.getUniqueId().equals(player.getUniqueId())) return;
        String title = event.getView().getTitle();
        // A matching title alone is not enough; without stored context the click is not handled or
        // cancelled.
        QuestGui.Context ctx = questGui.isQuestViewTitle(title) ? questGui.getContext(player.getUniqueId()) : null;
        QuestGui.LeaderboardContext lc = questGui.isQuestLeaderboardTitle(title)
                ? questGui.getLeaderboardContext(player.getUniqueId()) : null;
        if (ctx == null && lc == null) return;

        // Every click while a quest view is open is cancelled, including clicks in the player's
        // own inventory, so no items move. Only clicks in the top inventory go on to trigger an
        // action.
        event.setCancelled(true);
        if (event.getClickedInventory() != top) return;
        int slot = event.getRawSlot();
        // Slot and item are captured now because the task runs after the event has finished.
        ItemStack item = event.getCurrentItem();
        // View changes inside a click event are unsafe; act on the next tick.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // A null ctx means only the leaderboard context matched.
            if (ctx == null) {
                onLeaderboardClick(player, lc, slot);
                return;
            }
            switch (ctx.view()) {
                case CATEGORY_MENU -> {
                    // Menu icons without an ID lore line do nothing.
                    String categoryId = loreCategoryId(item);
                    if (categoryId != null) questGui.openCategoryQuest(player, categoryId, ctx.npcId());
                }
                case CATEGORY_DETAIL -> onCategoryDetailClick(player, ctx, slot, item);
                case ACTIVE_QUESTS -> {
                    if (slot == QuestGui.SLOT_ACTIVE_REFRESH) {
                        questGui.openActiveQuests(player);
                    } else if (slot == QuestGui.SLOT_ACTIVE_CLOSE) {
                        player.closeInventory();
                    } else if (slot == QuestGui.SLOT_ACTIVE_OPEN_MENU && player.hasPermission("questcitizens.command.gui")) {
                        questGui.openCategoryMenu(player, -1);
                    }
                }
            }
        });
    }

    private void onCategoryDetailClick(Player player, QuestGui.Context ctx, int slot, ItemStack item) {
        String categoryId = ctx.categoryId();
        if (slot == QuestGui.SLOT_STANDARD_QUEST) {
            turnIn(player, ctx, QuestModels.QuestKind.STANDARD);
        } else if (slot == QuestGui.SLOT_TIMED_QUEST && item != null && item.getType() != Material.BARRIER) {
            turnIn(player, ctx, QuestModels.QuestKind.TIMED);
        } else if ((slot == QuestGui.SLOT_SKIP_STANDARD || slot == QuestGui.SLOT_SKIP_TIMED) && player.isOp()) {
            QuestModels.QuestKind kind = slot == QuestGui.SLOT_SKIP_TIMED ? QuestModels.QuestKind.TIMED : QuestModels.QuestKind.STANDARD;
            // Only operators reach this. The view is reopened whether or not the skip succeeded,
            // so it reflects the current state.
            boolean skipped = questService.skipActiveQuest(player.getUniqueId(), categoryId, kind);
            player.sendMessage(skipped
                    ? ChatColor.LIGHT_PURPLE + "Skipped your " + kindLabel(kind) + " quest (no rewards)."
                    : ChatColor.RED + "No active " + kindLabel(kind) + " quest to skip.");
            questGui.openCategoryQuest(player, categoryId, ctx.npcId());
        } else if (slot == QuestGui.SLOT_BACK) {
            // The full menu follows /quest menu's rule, or the view came from a quest-menu NPC.
            if (player.hasPermission("questcitizens.command.gui") || config.isQuestMenuNpc(ctx.npcId())) {
                questGui.openCategoryMenu(player, ctx.npcId());
            } else {
                player.closeInventory();
            }
        } else if (slot == QuestGui.SLOT_TRACK) {
            QuestService.TrackToggleResult result = questService.toggleTrackedCategory(player.getUniqueId(), categoryId);
            // A result that is not tracked while the count has reached the maximum is read as the
            // limit refusing the toggle. Any other untracked result means the category was removed
            // from tracking.
            if (result.nowTracked()) {
                player.sendMessage(ChatColor.GREEN + "Now tracking " + categoryId + " (" + result.trackedCount() + "/" + result.maxTracked() + ").");
            } else if (result.trackedCount() >= result.maxTracked()) {
                player.sendMessage(ChatColor.RED + "You can track up to " + result.maxTracked() + " categories. Use /quest track clear first.");
            } else {
                player.sendMessage(ChatColor.YELLOW + "Stopped tracking " + categoryId + ".");
            }
            questGui.openCategoryQuest(player, categoryId, ctx.npcId());
        } else if (slot == QuestGui.SLOT_LEADERBOARD) {
            // The leaderboard always starts on its first page, sorted by RANDOM_CATEGORY.
            questGui.openCategoryLeaderboard(player, categoryId, ctx.npcId(), LeaderboardSort.RANDOM_CATEGORY, 0);
        }
    }

    private void turnIn(Player player, QuestGui.Context ctx, QuestModels.QuestKind kind) {
        QuestService.CompletionResult result = questService.completeQuest(player, ctx.categoryId(), kind);
        if (result.success()) {
            // The service sends the completion message; reopen to show the next quest.
            questGui.openCategoryQuest(player, ctx.categoryId(), ctx.npcId());
        } else if (result.expired()) {
            player.sendMessage(ChatColor.RED + "Your timed quest expired before you turned it in.");
            questGui.openCategoryQuest(player, ctx.categoryId(), ctx.npcId());
        } else if (result.noQuest()) {
            player.sendMessage(ChatColor.RED + "You have no active " + kindLabel(kind) + " quest in this category.");
        } else if (result.notReady()) {
            player.sendMessage(ChatColor.YELLOW + "The objective is not finished yet.");
        } else if (result.missingItems()) {
            player.sendMessage(ChatColor.RED + "You do not carry the items this quest asks for.");
        } else {
            player.sendMessage(ChatColor.RED + "Could not complete the quest.");
        }
    }

    private void onLeaderboardClick(Player player, QuestGui.LeaderboardContext lc, int slot) {
        // Paging is bounded on both sides. For example, with 3 total pages, NEXT on page index 2
        // fails 2 + 1 < 3 and is ignored.
        if (slot == QuestGui.SLOT_LB_PREV && lc.pageIndex() > 0) {
            questGui.openCategoryLeaderboard(player, lc.categoryId(), lc.npcId(), lc.sort(), lc.pageIndex() - 1);
        } else if (slot == QuestGui.SLOT_LB_NEXT
                && lc.pageIndex() + 1 < questGui.leaderboardTotalPages(player, lc.categoryId(), lc.sort())) {
            questGui.openCategoryLeaderboard(player, lc.categoryId(), lc.npcId(), lc.sort(), lc.pageIndex() + 1);
        } else if (slot == QuestGui.SLOT_LB_MODE) {
            // Changing the sort mode resets to page 0.
            questGui.openCategoryLeaderboard(player, lc.categoryId(), lc.npcId(), nextCategorySort(lc.sort()), 0);
        } else if (slot == QuestGui.SLOT_LB_BACK) {
            questGui.clearLeaderboardContext(player.getUniqueId());
            questGui.openCategoryQuest(player, lc.categoryId(), lc.npcId());
        }
    }

    private static LeaderboardSort nextCategorySort(LeaderboardSort sort) {
        // Cycles through the category sorts RANDOM → TIMED → COMBINED → FASTEST → RANDOM. A global
        // sort joins the cycle at its next step, e.g. TIMED_GLOBAL goes to COMBINED_CATEGORY. The
        // switch expression must cover every LeaderboardSort constant to compile, so a new
        // constant needs a case here.
        return switch (sort) {
            case RANDOM_CATEGORY, RANDOM_GLOBAL -> LeaderboardSort.TIMED_CATEGORY;
            case TIMED_CATEGORY, TIMED_GLOBAL -> LeaderboardSort.COMBINED_CATEGORY;
            case COMBINED_CATEGORY, COMBINED_GLOBAL -> LeaderboardSort.FASTEST_CATEGORY;
            case FASTEST_CATEGORY -> LeaderboardSort.RANDOM_CATEGORY;
        };
    }

    /** Category id from the menu icon's {@code "ID: <id>"} lore line. */
    private static String loreCategoryId(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        List<String> lore = meta == null ? null : meta.getLore();
        if (lore == null) return null;
        for (String line : lore) {
            String plain = ChatColor.stripColor(line);
            // Colour codes are stripped before matching, so a coloured line reading "ID: mining "
            // yields "mining". The first matching line wins.
            if (plain != null && plain.startsWith("ID: ")) return plain.substring(4).trim();
        }
        return null;
    }

    private static String kindLabel(QuestModels.QuestKind kind) {
        return kind == QuestModels.QuestKind.TIMED ? "timed" : "standard";
    }

    // ---- Objective progress ----

    /** Anti-exploit: with survival-only tracking, only Survival and Adventure players progress. */
    private boolean tracks(Player player) {
        GameMode mode = player.getGameMode();
        // With the anti-exploit option off, every game mode progresses.
        return !config.isAntiExploitSurvivalOnly() || mode == GameMode.SURVIVAL || mode == GameMode.ADVENTURE;
    }

    /** Crafting and smelting may also progress in Creative when the config allows it. */
    private boolean tracksCraft(Player player) {
        // Example: a Creative player with survival-only tracking on fails tracks(), but still
        // counts crafting and smelting when the Creative craft option is set.
        return tracks(player) || (config.isAllowCraftObjectivesInCreative() && player.getGameMode() == GameMode.CREATIVE);
    }

    /**
     * MONITOR with ignoreCancelled sees the final outcome, so only breaks that really happen
     * count.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (!tracks(player)) return;
        Block block = event.getBlock();
        // A fully grown crop counts toward HARVEST_MATURE_CROPS in addition to the ordinary break
        // below, so one break can feed both objectives.
        if (block.getBlockData() instanceof Ageable crop && crop.getAge() >= crop.getMaximumAge()) {
            questService.recordProgress(player, QuestModels.ObjectiveType.HARVEST_MATURE_CROPS, block.getType(), 1);
        }
        // Silk Touch is read from the main-hand tool and passed along so the service can treat
        // silk-touched breaks separately.
        boolean silk = player.getInventory().getItemInMainHand().containsEnchantment(Enchantment.SILK_TOUCH);
        questService.recordBlockBreak(player, block.getType(), silk);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!tracks(event.getPlayer())) return;
        Block placed = event.getBlockPlaced();
        // A placed block counts as exactly one of the two: planting when it is Ageable and allowed
        // for PLANT_CROPS, otherwise a block place.
        QuestModels.ObjectiveType type = placed.getBlockData() instanceof Ageable
                && QuestEditorMaterialRules.isAllowed(QuestModels.ObjectiveType.PLANT_CROPS, placed.getType())
                ? QuestModels.ObjectiveType.PLANT_CROPS
                : QuestModels.ObjectiveType.BLOCK_PLACE;
        questService.recordProgress(event.getPlayer(), type, placed.getType(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !tracksCraft(player)) return;
        // Raw slot 0 is the crafting result slot, so clicks reported elsewhere are ignored under
        // this option.
        if (config.isAntiExploitCraftResultSlotOnly() && event.getRawSlot() != 0) return;
        ItemStack result = event.getRecipe().getResult();
        if (result == null || result.getType().isAir()) return;
        int amount = result.getAmount();
        if (event.isShiftClick()) {
            // Shift-click crafts as often as the grid allows; count on the grid before the take.
            amount = Math.max(amount, CraftingBulkCounter.maxOutputItems(event.getRecipe(), event.getInventory()));
        }
        questService.recordProgress(player, QuestModels.ObjectiveType.CRAFT_ITEMS, result.getType(), amount);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onFurnaceExtract(FurnaceExtractEvent event) {
        // Extractions with no items are ignored.
        if (!tracksCraft(event.getPlayer()) || event.getItemAmount() <= 0) return;
        questService.recordProgress(event.getPlayer(), QuestModels.ObjectiveType.SMELT_ITEMS, event.getItemType(), event.getItemAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFish(PlayerFishEvent event) {
        Player player = event.getPlayer();
        if (!tracks(player)) return;
        // Under the fish-state option, only the CAUGHT_FISH state counts, and the hooked thing
        // must be an item entity.
        if (config.isAntiExploitFishStateOnly() && event.getState() != PlayerFishEvent.State.CAUGHT_FISH) return;
        if (!(event.getCaught() instanceof Item caught)) return;
        ItemStack stack = caught.getItemStack();
        // Relevant fish go to the dedicated catch counter. Any other item is counted as
        // FISH_TREASURE by its stack amount.
        if (FishCatchMaterial.isRelevantCaughtFish(stack.getType())) {
            questService.recordFishCatch(player, stack.getType());
        } else {
            questService.recordProgress(player, QuestModels.ObjectiveType.FISH_TREASURE, stack.getType(), stack.getAmount());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        // Only deaths with a player killer count.
        if (killer == null || !tracks(killer)) return;
        questService.recordEntityProgress(killer, QuestModels.ObjectiveType.KILL_MOBS, event.getEntity().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreed(EntityBreedEvent event) {
        if (!(event.getBreeder() instanceof Player player) || !tracks(player)) return;
        questService.recordEntityProgress(player, QuestModels.ObjectiveType.BREED_ANIMALS, event.getEntityType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent event) {
        if (!tracks(event.getPlayer())) return;
        questService.recordEntityProgress(event.getPlayer(), QuestModels.ObjectiveType.SHEAR_ANIMALS, event.getEntity().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTame(EntityTameEvent event) {
        if (!(event.getOwner() instanceof Player player) || !tracks(player)) return;
        questService.recordEntityProgress(player, QuestModels.ObjectiveType.TAME_ANIMALS, event.getEntityType());
    }

    /** Not {@code ignoreCancelled}: Bukkit reports right-clicks on air as cancelled. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onItemUse(PlayerInteractEvent event) {
        // Only the two right-click actions count; left clicks and physical interactions are
        // ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        Player player = event.getPlayer();
        if (item == null || item.getType().isAir() || !tracks(player)) return;
        Material type = item.getType();
        long now = System.currentTimeMillis();
        Map<Material, Long> uses = lastItemUse.computeIfAbsent(player.getUniqueId(), id -> new EnumMap<>(Material.class));
        Long last = uses.get(type);
        // Example: with a 1000 ms cooldown, uses at 0 and 600 ms count once, because the rejected
        // use does not update the timestamp. A use at 1000 ms counts again, since 1000 is not less
        // than 1000.
        if (last != null && now - last < config.getItemUseCooldownMs(type)) return;
        uses.put(type, now);
        questService.recordProgress(player, QuestModels.ObjectiveType.ITEM_USE, type, 1);
    }

    /** Taking potions out of a brewing stand (slots 0-2) and the villager trade result (slot 2). */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onResultTake(InventoryClickEvent event) {
        // This also sees InventoryClickEvent, but it runs at MONITOR with ignoreCancelled, after
        // onQuestGuiClick has cancelled clicks in quest views, so those clicks are never counted
        // here.
        if (!(event.getWhoClicked() instanceof Player player) || !tracks(player)) return;
        Inventory top = event.getView().getTopInventory();
        ItemStack taken = event.getCurrentItem();
        if (event.getClickedInventory() != top || taken == null || taken.getType().isAir()) return;
        // The clicked inventory must be the top one, so the raw slot numbers below refer to the
        // brewing stand's or merchant's own slots.
        int slot = event.getRawSlot();
        if (top.getType() == InventoryType.BREWING && slot >= 0 && slot <= 2) {
            questService.recordProgress(player, QuestModels.ObjectiveType.BREW_POTIONS, taken.getType(), taken.getAmount());
        } else if (top.getType() == InventoryType.MERCHANT && slot == 2) {
            questService.recordProgress(player, QuestModels.ObjectiveType.TRADE_VILLAGER, taken.getType(), taken.getAmount());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnchant(EnchantItemEvent event) {
        if (!tracks(event.getEnchanter())) return;
        questService.recordProgress(event.getEnchanter(), QuestModels.ObjectiveType.ENCHANT_ITEM, event.getItem().getType(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSmith(SmithItemEvent event) {
        ItemStack result = event.getCurrentItem();
        // For a smithing click, the current item is the upgraded result being taken.
        if (!(event.getWhoClicked() instanceof Player player) || !tracks(player) || result == null || result.getType().isAir()) return;
        questService.recordProgress(player, QuestModels.ObjectiveType.SMITHING_UPGRADE, result.getType(), result.getAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        Player player = event.getPlayer();
        if (to == null || !tracks(player)) return;
        UUID id = player.getUniqueId();
        // The biome is looked up only when the block coordinates change, not on every small
        // movement or head turn.
        if (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()) {
            String biome = to.getBlock().getBiome().name();
            // Map.put returns the previous biome, which is null on the first block change, so that
            // change always records the current biome.
            if (!biome.equals(lastBiome.put(id, biome))) {
                questService.recordBiomeVisit(player, biome);
            }
        }
        // Flying and gliding are excluded from travel but still count for biome visits above.
        if (player.isFlying() || player.isGliding()) return;
        countTravel(player, from, to);
    }

    /** Paper fires no PlayerMoveEvent for a minecart's riders; boats get both events and are counted in onMove. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onVehicleMove(VehicleMoveEvent event) {
        if (event.getVehicle() instanceof Minecart) {
            countRiders(event.getVehicle(), event.getFrom(), event.getTo());
        }
    }

    /** A ridden llama walks by its own AI, which Paper reports only as EntityMoveEvent. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityMove(EntityMoveEvent event) {
        if (event.getEntityType() == EntityType.LLAMA) {
            countRiders(event.getEntity(), event.getFrom(), event.getTo());
        }
    }

    private void countRiders(Entity vehicle, Location from, Location to) {
        for (Entity passenger : vehicle.getPassengers()) {
            // Each riding player that passes tracks is credited with the vehicle's movement.
            if (passenger instanceof Player player && tracks(player)) {
                countTravel(player, from, to);
            }
        }
    }

    private void countTravel(Player player, Location from, Location to) {
        UUID id = player.getUniqueId();
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Only horizontal distance counts. Example: a stored 0.7 plus a 0.5 move gives 1.2, which
        // reports 1 block and keeps 0.2.
        double total = travelRemainder.getOrDefault(id, 0.0D) + Math.sqrt(dx * dx + dz * dz);
        int blocks = (int) total;
        // The fraction is kept even when no whole block is reported, so small steps add up across
        // events.
        travelRemainder.put(id, total - blocks);
        if (blocks > 0) {
            questService.recordTravel(player, blocks, travelTags(player, to));
        }
    }

    /** Travel tags as labelled by {@code QuestObjectiveFormat.travelConditionLabel}. */
    private static Set<Material> travelTags(Player player, Location to) {
        // EnumSet.of returns a mutable set; COMPASS is always included.
        Set<Material> tags = EnumSet.of(Material.COMPASS);
        Entity vehicle = player.getVehicle();
        if (vehicle == null) {
            tags.add(Material.LEATHER_BOOTS);
        } else {
            // Any vehicle adds the generic ridden tag, plus a tag for its kind where one exists.
            tags.add(Material.CARROT_ON_A_STICK);
            if (vehicle instanceof Boat) {
                tags.add(Material.OAK_BOAT);
            } else if (vehicle instanceof Minecart) {
                tags.add(Material.MINECART);
            } else {
                Material mount = mountTag(vehicle.getType());
                // Mounts not listed in mountTag get only the generic ridden tag.
                if (mount != null) tags.add(mount);
            }
        }
        // Exactly one of the two time tags is always added, chosen by whether the world time is
        // below 13000.
        tags.add(player.getWorld().getTime() < 13000L ? Material.CLOCK : Material.REDSTONE_TORCH);
        if (to.getY() < 0) {
            // Added only when the destination is below y 0.
            tags.add(Material.DEEPSLATE);
        }
        return tags;
    }

    private static Material mountTag(EntityType type) {
        return switch (type) {
            case HORSE -> Material.HORSE_SPAWN_EGG;
            case DONKEY -> Material.DONKEY_SPAWN_EGG;
            case MULE -> Material.MULE_SPAWN_EGG;
            case CAMEL -> Material.CAMEL_SPAWN_EGG;
            case LLAMA -> Material.LLAMA_SPAWN_EGG;
            case PIG -> Material.PIG_SPAWN_EGG;
            case STRIDER -> Material.STRIDER_SPAWN_EGG;
            default -> null;
        };
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // On rejoin, the player starts with no travel remainder and no last biome, so their first
        // block change records a biome visit again.
        questGui.clearContext(id);
        questService.clearPlayerState(id);
        travelRemainder.remove(id);
        lastBiome.remove(id);
        lastItemUse.remove(id);
    }
}
