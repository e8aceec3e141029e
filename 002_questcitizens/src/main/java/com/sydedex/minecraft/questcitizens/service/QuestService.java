/*
 * Rolls quests from a category's tier configs, stores them through the DatabaseManager, advances
 * them from gameplay events and completes them. Completion grants XP and levels, reward-chest
 * picks and an optional economy payout, and writes history and leaderboard rows. Category ids pass
 * through key(), which lowercases them, before they reach storage. Expired timed quests are
 * removed lazily: expireIfDue runs when getOrCreateQuest, completion or progress tracking meets
 * one, while getActiveQuests only hides them. Two concurrent maps keep per-player state that is
 * never stored: biomes seen per EXPLORE_BIOMES quest, and when each player last got a progress
 * box.
 */
package com.sydedex.minecraft.questcitizens.service;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.data.DatabaseManager;
import com.sydedex.minecraft.questcitizens.model.LeaderboardRow;
import com.sydedex.minecraft.questcitizens.model.LeaderboardSort;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.util.FishCatchMaterial;
import com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat;
import com.sydedex.minecraft.questcitizens.util.RewardItemFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Quest rolling, progress, completion and rewards; storage goes through {@link DatabaseManager}.
 */
public class QuestService {
    /**
     * Cap on pinned categories, enforced in toggleTrackedCategory and reported back in
     * TrackToggleResult.
     */
    private static final int MAX_TRACKED = 3;
    /**
     * Written as the reward group id of every history row, whatever the reward chest held.
     */
    private static final String REWARD_GROUP = "reward-chest";

    private final ConfigManager config;
    private final DatabaseManager db;
    /**
     * Shared by tier picking, objective amounts, timed durations and reward picks.
     */
    private final Random random = new Random();
    /** Distinct biomes per player and EXPLORE_BIOMES quest (key: category:kind:createdAt). */
    private final Map<UUID, Map<String, Set<String>>> visitedBiomes = new ConcurrentHashMap<>();
    /** Last time a progress box was sent to each player. */
    private final Map<UUID, Long> progressBoxFrames = new ConcurrentHashMap<>();
    private volatile boolean progressDebugLogging;
    /**
     * Set at runtime through setEconomyAdapter. payMoney reads it once into a local, so the null
     * check and the deposit use the same adapter.
     */
    private volatile EconomyAdapter economyAdapter;

    public QuestService(ConfigManager config, DatabaseManager db) {
        this.config = config;
        this.db = db;
    }

    @FunctionalInterface
    public interface EconomyAdapter {
        void deposit(OfflinePlayer player, double amount);
    }

    /**
     * nowTracked is false both when a category was unpinned and when pinning was refused because
     * MAX_TRACKED were already pinned. The caller can tell these apart by comparing trackedCount
     * with maxTracked.
     */
    public record TrackToggleResult(boolean nowTracked, int trackedCount, int maxTracked) {
    }

    public enum CompletionResult {
        SUCCESS,
        NO_QUEST,
        EXPIRED,
        NOT_READY,
        MISSING_ITEMS,
        /** Storage failed (logged). */
        ERROR;

        public boolean success() {
            return this == SUCCESS;
        }

        public boolean noQuest() {
            return this == NO_QUEST;
        }

        public boolean expired() {
            return this == EXPIRED;
        }

        public boolean notReady() {
            return this == NOT_READY;
        }

        public boolean missingItems() {
            return this == MISSING_ITEMS;
        }
    }

    /**
     * The active quest of that kind, rolling a new one when there is none or the timed one expired.
     * Null when timed quests are off (TIMED), the category is unknown, or no tier is unlocked yet.
     */
    public QuestModels.ActiveQuest getOrCreateQuest(Player player, String categoryId, int npcId, QuestModels.QuestKind kind)
            throws SQLException {
        // Checked before any storage access, so turning timed quests off stops new timed rolls at
        // once.
        if (kind == QuestModels.QuestKind.TIMED && !config.isTimedQuestsEnabled()) {
            return null;
        }
        UUID playerId = player.getUniqueId();
        String cat = key(categoryId);
        QuestModels.ActiveQuest existing = db.getActiveQuest(playerId, cat, kind);
        // An expired timed quest is cleared with a chat message to the player and then replaced in
        // the same call. The player sees "expired" and gets a fresh quest together.
        if (existing != null && !expireIfDue(player, existing)) {
            return existing;
        }
        QuestModels.CategoryConfig category = config.getCategory(cat);
        if (category == null) {
            return null;
        }
        // Level is the player's category level. Only tiers whose unlockLevel is at or below it can
        // be rolled.
        int level = db.getProgress(playerId, cat).level();
        List<QuestModels.TierConfig> candidates = category.tiers().values().stream()
                .filter(t -> t.unlockLevel() <= level)
                .toList();
        Integer lastTier = db.getLastCompletedTier(playerId, cat, kind);
        // The previously completed tier is excluded only when another candidate remains, so a
        // category with one unlocked tier repeats that tier.
        if (lastTier != null && candidates.size() > 1) {
            candidates = candidates.stream().filter(t -> t.tier() != lastTier).toList();
        }
        // Empty when no tier is unlocked yet, for example when every tier has an unlockLevel above
        // the player's level.
        if (candidates.isEmpty()) {
            return null;
        }
        return rollQuest(playerId, category, kind, npcId, pickWeighted(candidates), level);
    }

    /**
     * Admin QA: replaces the quest of that kind with one from a tier of the given objective type (unlock level ignored).
     * Null when timed quests are off, the category is unknown, or no tier has that type.
     */
    public QuestModels.ActiveQuest forceCreateQuestWithObjectiveType(Player player, String categoryId, int npcId,
            QuestModels.QuestKind kind, QuestModels.ObjectiveType objectiveType) throws SQLException {
        if (kind == QuestModels.QuestKind.TIMED && !config.isTimedQuestsEnabled()) {
            return null;
        }
        QuestModels.CategoryConfig category = config.getCategory(key(categoryId));
        if (category == null) {
            return null;
        }
        // Unlock level and the last completed tier are both ignored here. Every tier with the
        // requested objective type can be picked.
        List<QuestModels.TierConfig> tiers = category.tiers().values().stream()
                .filter(t -> t.objective().type() == objectiveType)
                .toList();
        if (tiers.isEmpty()) {
            return null;
        }
        int level = db.getProgress(player.getUniqueId(), category.id()).level();
        // rollQuest clears the existing quest of this kind before saving, which is how this
        // replaces it.
        return rollQuest(player.getUniqueId(), category, kind, npcId, pickWeighted(tiers), level);
    }

    /**
     * Roulette-wheel pick. With weights 1, 3 and 6 the total is 10, and a roll of 2.5 survives the
     * first tier (1.5 left) and goes negative on the second.
     */
    private QuestModels.TierConfig pickWeighted(List<QuestModels.TierConfig> tiers) {
        double total = 0.0D;
        for (QuestModels.TierConfig tier : tiers) {
            total += tierWeight(tier);
        }
        double roll = random.nextDouble() * total;
        for (QuestModels.TierConfig tier : tiers) {
            roll -= tierWeight(tier);
            if (roll < 0.0D) {
                return tier;
            }
        }
        // Reached only when rounding leaves roll at or just above zero after the last subtraction,
        // so the last tier is returned. An empty list makes get(-1) throw, and both callers check
        // for emptiness first.
        return tiers.get(tiers.size() - 1);
    }

    /**
     * ITEM_TURN_IN tiers are scaled by a config multiplier. For example, weight 10 with multiplier
     * 0.5 counts as 5 in pickWeighted.
     */
    private double tierWeight(QuestModels.TierConfig tier) {
        return tier.objective().type() == QuestModels.ObjectiveType.ITEM_TURN_IN
                ? tier.weight() * config.getItemTurnInTierWeightMultiplier()
                : tier.weight();
    }

    /**
     * Builds the quest, replaces any stored quest of the same category and kind, and returns it.
     * Progress starts at 0.
     */
    private QuestModels.ActiveQuest rollQuest(UUID playerId, QuestModels.CategoryConfig category, QuestModels.QuestKind kind,
            int npcId, QuestModels.TierConfig tier, int level) throws SQLException {
        QuestModels.ObjectiveConfig objective = tier.objective();
        // A BLOCK_BREAK tier that requires Silk Touch is stored as BLOCK_BREAK_SILK_TOUCH, so
        // recordBlockBreak can tell the two apart from the quest alone.
        QuestModels.ObjectiveType type = objective.type() == QuestModels.ObjectiveType.BLOCK_BREAK && objective.requireSilkTouch()
                ? QuestModels.ObjectiveType.BLOCK_BREAK_SILK_TOUCH
                : objective.type();
        // TRAVEL_DISTANCE materials go through QuestObjectiveFormat.resolveTravelMaterialPool
        // before the pick. Other types pick straight from the configured list.
        List<Material> pool = type == QuestModels.ObjectiveType.TRAVEL_DISTANCE
                ? QuestObjectiveFormat.resolveTravelMaterialPool(objective.materials())
                : objective.materials();
        // EXPLORE_BIOMES quests carry AIR and never read the pool. Every other type needs a
        // non-empty pool, because nextInt(0) throws.
        Material material = type == QuestModels.ObjectiveType.EXPLORE_BIOMES
                ? Material.AIR
                : pool.get(random.nextInt(pool.size()));
        // Uniform in minAmount..maxAmount inclusive, plus the category bonuses. Min 10, max 20,
        // base bonus 5, 2 per level at level 4 gives 10..20 + 5 + 6 = 21..31. Level 1 adds no
        // per-level part. maxAmount below minAmount makes nextInt throw.
        int amount = objective.minAmount() + random.nextInt(objective.maxAmount() - objective.minAmount() + 1)
                + category.objectiveBaseAmountBonus() + category.objectiveAmountPerLevel() * Math.max(0, level - 1);
        long now = System.currentTimeMillis();
        long expiresAt = 0L;
        if (kind == QuestModels.QuestKind.TIMED) {
            int min = config.getTimedMinDurationSeconds();
            int seconds = min + random.nextInt(config.getTimedMaxDurationSeconds() - min + 1);
            // The 1000L makes the product a long, so long durations don't overflow int. Standard
            // quests keep expiresAt 0, which isExpired treats as never expiring.
            expiresAt = now + seconds * 1000L;
        }
        QuestModels.ActiveQuest quest = new QuestModels.ActiveQuest(playerId, category.id(), kind, tier.tier(), type, material,
                amount, 0, npcId, expiresAt, now);
        // Clearing before saving leaves at most one active quest per player, category and kind.
        db.clearActiveQuest(playerId, category.id(), kind);
        db.saveActiveQuest(quest);
        return quest;
    }

    /**
     * Expiry is checked only for TIMED quests with a positive expiry time. The quest counts as
     * expired from the exact expiry millisecond on.
     */
    private static boolean isExpired(QuestModels.ActiveQuest quest) {
        return quest.questKind() == QuestModels.QuestKind.TIMED
                && quest.expiresAtMillis() > 0L
                && quest.expiresAtMillis() <= System.currentTimeMillis();
    }

    /** Fails an expired timed quest: removes it without rewards and tells {@code player} unless null. */
    private boolean expireIfDue(Player player, QuestModels.ActiveQuest quest) throws SQLException {
        if (!isExpired(quest)) {
            return false;
        }
        // The quest is removed before any message, so a null player (silent mode) still expires
        // it.
        db.clearActiveQuest(quest.playerId(), quest.categoryId(), quest.questKind());
        if (player == null) {
            return true;
        }
        player.sendMessage(ChatColor.RED + "Your timed quest in " + ChatColor.WHITE
                + QuestObjectiveFormat.categoryPlain(config, quest.categoryId()) + ChatColor.RED + " expired (no rewards).");
        return true;
    }

    /** GUI turn-in: needs full progress, or for ITEM_TURN_IN the items, which are taken. The caller reports failures. */
    public CompletionResult completeQuest(Player player, String categoryId, QuestModels.QuestKind kind) {
        // Storage errors become ERROR here. forceComplete lets them propagate instead.
        try {
            return complete(player, categoryId, kind, false);
        } catch (SQLException e) {
            config.getPlugin().getLogger().log(Level.WARNING, "Quest completion failed for " + player.getName(), e);
            return CompletionResult.ERROR;
        }
    }

    /** Admin completion: skips the progress and item checks, grants everything else. */
    public CompletionResult forceComplete(Player player, String categoryId, QuestModels.QuestKind kind) throws SQLException {
        return complete(player, categoryId, kind, true);
    }

    /**
     * Steps run in this order: checks, clearing the quest, XP and level, rewards, money, history,
     * leaderboard, last tier, then messages. A storage failure after the clear leaves the quest
     * removed and any later steps undone.
     */
    private CompletionResult complete(Player player, String categoryId, QuestModels.QuestKind kind, boolean force)
            throws SQLException {
        UUID playerId = player.getUniqueId();
        String cat = key(categoryId);
        QuestModels.ActiveQuest quest = db.getActiveQuest(playerId, cat, kind);
        if (quest == null) {
            return CompletionResult.NO_QUEST;
        }
        // Expiry is silent on the GUI path (the caller reports EXPIRED) and announced in chat on
        // the forced path.
        if (expireIfDue(force ? player : null, quest)) {
            return CompletionResult.EXPIRED;
        }
        // ITEM_TURN_IN never uses the progress counter. It passes only when takeItems can remove
        // the full amount from the inventory.
        if (!force) {
            if (quest.objectiveType() == QuestModels.ObjectiveType.ITEM_TURN_IN) {
                if (!takeItems(player, quest.material(), quest.amount())) {
                    return CompletionResult.MISSING_ITEMS;
                }
            } else if (quest.progress() < quest.amount()) {
                return CompletionResult.NOT_READY;
            }
        }
        // Cleared before rewards are granted, so completing the same quest twice in a row fails
        // with NO_QUEST.
        db.clearActiveQuest(playerId, cat, kind);
        boolean timed = kind == QuestModels.QuestKind.TIMED;
        // Only timed quests record a duration, measured from creation. Standard quests, and quests
        // with no creation time, log 0.
        long durationMs = timed && quest.createdAtMillis() > 0L
                ? Math.max(0L, System.currentTimeMillis() - quest.createdAtMillis())
                : 0L;
        QuestModels.CategoryConfig category = config.getCategory(cat);
        // A category or tier removed from config since the roll still completes: XP falls back to
        // 0 parts and the reward chest is skipped.
        QuestModels.TierConfig tier = category == null ? null : category.tiers().get(quest.tier());

        QuestModels.Progress before = db.getProgress(playerId, cat);
        // XP uses the level before completion. Tier reward 20, base bonus 5, 2 per level at level
        // 3 gives 20 + 5 + 4 = 29.
        int gained = (tier == null ? 0 : tier.xpReward())
                + (category == null ? 0 : category.xpBaseBonus() + category.xpPerLevelBonus() * Math.max(0, before.level() - 1));
        if (timed) {
            // Rounded to the nearest int. With the 29 above and a multiplier of 1.5, 43.5 rounds
            // to 44.
            gained = (int) Math.round(gained * config.getTimedXpMultiplier());
        }
        int xp = before.xp() + gained;
        int level = before.level();
        // Overflowing XP can raise several levels at once, and each step asks for the next level's
        // requirement. Level 1, 80 xp, +50 gained and 100 needed ends at level 2 with 30 xp, if
        // level 2 needs more than 30.
        while (xp >= config.xpRequiredForNextLevel(level)) {
            xp -= config.xpRequiredForNextLevel(level);
            level++;
        }
        db.saveProgress(new QuestModels.Progress(playerId, cat, xp, level, before.completed() + 1));

        // The reward chest comes from the current tier config, not from the stored quest.
        if (tier != null) {
            giveRewards(player, tier.rewardChest(), timed);
        }
        // Paid for the pre-completion level, like the XP bonus.
        payMoney(player, category, quest.tier(), before.level());
        db.addHistory(playerId, cat, quest.tier(), quest.objectiveType(), quest.material(), quest.amount(), REWARD_GROUP, kind,
                durationMs);
        // The duration is passed only for timed quests. Standard completions pass null.
        db.recordLeaderboardCompletion(playerId, cat, kind, timed ? durationMs : null);
        // Read back by getOrCreateQuest to avoid rolling the same tier twice in a row.
        db.setLastCompletedTier(playerId, cat, kind, quest.tier());

        String categoryName = QuestObjectiveFormat.categoryPlain(config, cat);
        String kindLabel = timed ? "timed" : "standard";
        // The level-up line is part of the completion message, so it is also switched off when
        // completion messages are off.
        if (config.isQuestCompleteMessagesEnabled()) {
            player.sendMessage(ChatColor.GREEN + "Quest complete: " + ChatColor.WHITE + categoryName + ChatColor.GRAY
                    + " (" + kindLabel + (timed ? ", " + formatDurationMs(durationMs) : "") + ") "
                    + ChatColor.AQUA + "+" + gained + " xp");
            if (level > before.level()) {
                player.sendMessage(ChatColor.GOLD + "Level up! " + ChatColor.WHITE + categoryName + ChatColor.GOLD
                        + " is now level " + ChatColor.YELLOW + level);
            }
        }
        if (config.isServerAnnouncerEnabled()) {
            Bukkit.broadcastMessage(ChatColor.GOLD + player.getName() + ChatColor.YELLOW + " completed a " + kindLabel
                    + " quest in " + ChatColor.WHITE + categoryName + ChatColor.YELLOW + "!");
        }
        return CompletionResult.SUCCESS;
    }

    /**
     * Counts first and removes only when the full amount is held, so a shortfall takes nothing.
     * Removal walks slots in order until the amount is met.
     */
    private boolean takeItems(Player player, Material material, int amount) {
        ItemStack[] contents = player.getInventory().getContents();
        int held = 0;
        for (ItemStack stack : contents) {
            if (stack != null && stack.getType() == material) {
                held += stack.getAmount();
            }
        }
        if (held < amount) {
            return false;
        }
        int left = amount;
        for (int slot = 0; slot < contents.length && left > 0; slot++) {
            ItemStack stack = contents[slot];
            if (stack == null || stack.getType() != material) {
                continue;
            }
            int take = Math.min(left, stack.getAmount());
            left -= take;
            // A fully used stack empties its slot. A partly used one is shrunk and written back.
            if (take == stack.getAmount()) {
                player.getInventory().setItem(slot, null);
            } else {
                stack.setAmount(stack.getAmount() - take);
                player.getInventory().setItem(slot, stack);
            }
        }
        return true;
    }

    private void giveRewards(Player player, QuestModels.RewardChest chest, boolean timed) {
        // Empty or missing chests grant nothing and consume no randomness.
        if (chest == null || chest.totalOutcomes() <= 0) {
            return;
        }
        // Timed quests multiply the chest's pick count by the configured roll count. pickCount 2
        // with 3 timed rolls makes 6 picks.
        int rolls = chest.pickCount() * (timed ? config.getTimedRewardRolls() : 1);
        for (int i = 0; i < rolls; i++) {
            // Items and commands share one index range, items first. With 2 items and 1 command,
            // picks 0 and 1 give items and pick 2 runs command 0.
            int pick = random.nextInt(chest.totalOutcomes());
            if (pick < chest.items().size()) {
                for (ItemStack stack : RewardItemFactory.createStacks(chest.items().get(pick), config.getMaxRewardItemStackSize(), random)) {
                    // Whatever does not fit in the inventory is dropped at the player's feet.
                    for (ItemStack leftover : player.getInventory().addItem(stack).values()) {
                        player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                    }
                }
            } else {
                // Both %player% and {player} are replaced with the player's name.
                String command = chest.commandRewards().get(pick - chest.items().size())
                        .replace("%player%", player.getName())
                        .replace("{player}", player.getName());
                // A leading slash is stripped before the command runs as the console.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.startsWith("/") ? command.substring(1) : command);
            }
        }
    }

    private void payMoney(Player player, QuestModels.CategoryConfig category, int tier, int level) {
        EconomyAdapter adapter = economyAdapter;
        if (adapter == null || !config.isEconomyIntegrationEnabled()) {
            return;
        }
        // Tier 3 with base 10, 5 per tier and 1 per level at level 4 gives 10 + 15 + 4 = 29.
        double amount = config.getEconomyBaseReward() + config.getEconomyPerTier() * tier + config.getEconomyPerLevel() * level;
        // A category override of 0 or more replaces the global cap, and an override of 0 pays
        // nothing. Without an override, a global cap of 0 or less means no cap.
        if (category != null && category.economyMaxOverride() >= 0.0D) {
            amount = Math.min(amount, category.economyMaxOverride());
        } else if (config.getEconomyMaxPerCompletion() > 0.0D) {
            amount = Math.min(amount, config.getEconomyMaxPerCompletion());
        }
        // Zero or negative totals are never deposited.
        if (amount > 0.0D) {
            adapter.deposit(player, amount);
        }
    }

    /** Exact-material objectives (block place, crops, craft, smelt, fish treasure, item use, brew, enchant, trade, smithing). */
    public void recordProgress(Player player, QuestModels.ObjectiveType type, Material material, int amount) {
        advance(player, q -> q.objectiveType() == type && q.material() == material, amount);
    }

    /** BLOCK_BREAK with any tool; BLOCK_BREAK_SILK_TOUCH only with a Silk Touch tool. */
    public void recordBlockBreak(Player player, Material block, boolean silkTouchTool) {
        advance(player, q -> q.material() == block && (q.objectiveType() == QuestModels.ObjectiveType.BLOCK_BREAK
                || q.objectiveType() == QuestModels.ObjectiveType.BLOCK_BREAK_SILK_TOUCH && silkTouchTool), 1);
    }

    /**
     * Matching goes through FishCatchMaterial.matchesObjective instead of an exact material
     * compare.
     */
    public void recordFishCatch(Player player, Material caught) {
        advance(player, q -> q.objectiveType() == QuestModels.ObjectiveType.FISH_CATCH
                && FishCatchMaterial.matchesObjective(q.material(), caught), 1);
    }

    /** KILL_MOBS, BREED_ANIMALS, SHEAR_ANIMALS, TAME_ANIMALS: the quest material is the entity's spawn egg. */
    public void recordEntityProgress(Player player, QuestModels.ObjectiveType type, EntityType entityType) {
        // Mob objectives store a spawn egg material. A ZOMBIE kill is matched against
        // ZOMBIE_SPAWN_EGG by name.
        String egg = entityType.name() + "_SPAWN_EGG";
        advance(player, q -> q.objectiveType() == type && q.material().name().equals(egg), 1);
    }

    /** Whole blocks travelled, with the travel tags that applied (see {@link QuestObjectiveFormat#travelProgressMatches}). */
    public void recordTravel(Player player, int blocks, Set<Material> tags) {
        // A single move can advance several travel quests at once when each one's material matches
        // the applied tags.
        advance(player, q -> q.objectiveType() == QuestModels.ObjectiveType.TRAVEL_DISTANCE
                && QuestObjectiveFormat.travelProgressMatches(q.material(), tags), blocks);
    }

    /** Each distinct biome counts once per EXPLORE_BIOMES quest. */
    public void recordBiomeVisit(Player player, String biome) {
        // The biome is added only when the predicate runs, which advance does after skipping
        // expired and finished quests. Set.add returns false for a known biome, so revisits add
        // nothing. Keying by creation time gives each new quest an empty set.
        advance(player, q -> q.objectiveType() == QuestModels.ObjectiveType.EXPLORE_BIOMES
                && visitedBiomes.computeIfAbsent(player.getUniqueId(), id -> new HashMap<>())
                        .computeIfAbsent(q.categoryId() + ":" + q.questKind() + ":" + q.createdAtMillis(), k -> new HashSet<>())
                        .add(biome), 1);
    }

    /** Forgets the player's progress box timing, e.g. on quit; visited biomes stay with their quests. */
    public void clearPlayerState(UUID playerId) {
        // visitedBiomes is left alone so a rejoining player keeps biome credit for the same quest.
        progressBoxFrames.remove(playerId);
    }

    private void advance(Player player, Predicate<QuestModels.ActiveQuest> matches, int delta) {
        // Zero or negative amounts never reach storage.
        if (delta <= 0) {
            return;
        }
        try {
            for (QuestModels.ActiveQuest q : db.getActiveQuests(player.getUniqueId())) {
                // Expiry is checked first, so an expired timed quest is cleared (with a message)
                // instead of being advanced.
                if (expireIfDue(player, q) || q.progress() >= q.amount() || !matches.test(q)) {
                    continue;
                }
                // Progress is capped at amount. Progress 18 of 20 plus 5 stores 20.
                int next = Math.min(q.amount(), q.progress() + delta);
                db.updateQuestProgress(q.playerId(), q.categoryId(), q.questKind(), next);
                if (progressDebugLogging) {
                    config.getPlugin().getLogger().info("[progress] " + player.getName() + " " + q.categoryId() + "/"
                            + q.questKind() + " " + q.objectiveType() + " " + q.material() + ": " + q.progress()
                            + " -> " + next + "/" + q.amount());
                }
                // A copy with the new progress, because the record read from storage still holds
                // the old value.
                sendProgressBox(player, new QuestModels.ActiveQuest(q.playerId(), q.categoryId(), q.questKind(), q.tier(),
                        q.objectiveType(), q.material(), q.amount(), next, q.npcId(), q.expiresAtMillis(), q.createdAtMillis()));
            }
        } catch (SQLException e) {
            config.getPlugin().getLogger().log(Level.WARNING, "Could not record quest progress for " + player.getName(), e);
        }
    }

    /** Boxed chat update for pinned categories, at most once per HUD interval unless the quest just became ready. */
    private void sendProgressBox(Player player, QuestModels.ActiveQuest quest) {
        UUID playerId = player.getUniqueId();
        boolean ready = quest.progress() >= quest.amount();
        long now = System.currentTimeMillis();
        Long last = progressBoxFrames.get(playerId);
        // With a 5 s HUD interval, a second update within 5 s is dropped, but a quest that just
        // became ready always gets through.
        if (!ready && last != null && now - last < config.getHudIntervalSeconds() * 1000L) {
            return;
        }
        // Only pinned categories with the player's progress chat setting on get a box.
        if (!isQuestProgressChatEnabled(playerId)
                || getTrackedCategories(playerId).stream().noneMatch(c -> c.equalsIgnoreCase(quest.categoryId()))) {
            return;
        }
        // The time is recorded only when a box is actually sent, so updates that were skipped
        // don't restart the wait.
        progressBoxFrames.put(playerId, now);
        String edge = "─".repeat(24);
        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.DARK_GRAY + "┌" + edge);
        lines.add(ChatColor.DARK_GRAY + "│ " + ChatColor.GOLD + QuestObjectiveFormat.categoryPlain(config, quest.categoryId())
                + ChatColor.DARK_GRAY + " · " + ChatColor.GRAY
                + (quest.questKind() == QuestModels.QuestKind.TIMED ? "Timed" : "Standard"));
        lines.add(ChatColor.DARK_GRAY + "│ " + ChatColor.WHITE + QuestObjectiveFormat.progressLine(quest));
        if (ready) {
            lines.add(ChatColor.DARK_GRAY + "│ " + ChatColor.GREEN + "Ready — turn in at a quest NPC");
        }
        lines.add(ChatColor.DARK_GRAY + "└" + edge);
        lines.forEach(player::sendMessage);
    }

    public QuestModels.Progress getProgress(UUID playerId, String categoryId) throws SQLException {
        return db.getProgress(playerId, key(categoryId));
    }

    /** All active quests of the player; timed quests past their expiry are left out. */
    public List<QuestModels.ActiveQuest> getActiveQuests(UUID playerId) throws SQLException {
        // Only hides expired quests. Clearing them is left to expireIfDue.
        return db.getActiveQuests(playerId).stream().filter(q -> !isExpired(q)).toList();
    }

    public List<QuestModels.QuestHistoryEntry> getRecentHistory(UUID playerId, String categoryId, int limit) throws SQLException {
        return db.getRecentHistory(playerId, key(categoryId), limit);
    }

    /** Seconds until a timed quest expires; 0 for no expiry, never negative. */
    public long remainingSeconds(QuestModels.ActiveQuest quest) {
        if (quest.expiresAtMillis() <= 0L) {
            return 0L;
        }
        long left = quest.expiresAtMillis() - System.currentTimeMillis();
        // Rounds up, so 1500 ms left gives 2 and 1 ms gives 1.
        return left <= 0L ? 0L : (left + 999L) / 1000L;
    }

    /** Removes the active quest with no rewards or progress; false when there was none or storage failed. */
    public boolean skipActiveQuest(UUID playerId, String categoryId, QuestModels.QuestKind kind) {
        String cat = key(categoryId);
        try {
            // The existence check lets the method report false when there was nothing to skip.
            if (db.getActiveQuest(playerId, cat, kind) == null) {
                return false;
            }
            db.clearActiveQuest(playerId, cat, kind);
            return true;
        } catch (SQLException e) {
            warn("skip a quest", e);
            return false;
        }
    }

    public void resetCategory(UUID playerId, String categoryId) throws SQLException {
        String cat = key(categoryId);
        // Null in DatabaseManager calls such as clearAllActiveQuests and deleteProgress is used by
        // resetAll for all categories. A category reset passes its id.
        db.clearAllActiveQuests(playerId, cat);
        db.deleteProgress(playerId, cat);
        db.deleteLeaderboardStats(playerId, cat);
    }

    public void resetAll(UUID playerId) throws SQLException {
        db.clearAllActiveQuests(playerId, null);
        db.deleteProgress(playerId, null);
        db.deleteAllLeaderboardStats(playerId);
        // Drops all explored-biome sets, because the player's quests are gone.
        visitedBiomes.remove(playerId);
        clearPlayerState(playerId);
    }

    /** Pinned category ids (at most 3, in pin order); empty when storage fails. */
    public List<String> getTrackedCategories(UUID playerId) {
        try {
            return db.getTrackedCategories(playerId);
        } catch (SQLException e) {
            warn("read pinned categories", e);
            return List.of();
        }
    }

    public void clearTrackedCategories(UUID playerId) {
        try {
            db.setTrackedCategories(playerId, List.of());
        } catch (SQLException e) {
            warn("clear pinned categories", e);
        }
    }

    /** Unpins a pinned category, or pins it when fewer than 3 are pinned. */
    public TrackToggleResult toggleTrackedCategory(UUID playerId, String categoryId) {
        String cat = key(categoryId);
        List<String> tracked = new ArrayList<>(getTrackedCategories(playerId));
        // Unpins ignoring case, so a pin stored in another case is still found.
        boolean wasTracked = tracked.removeIf(c -> c.equalsIgnoreCase(cat));
        // Refusing here leaves storage unchanged.
        if (!wasTracked && tracked.size() >= MAX_TRACKED) {
            return new TrackToggleResult(false, tracked.size(), MAX_TRACKED);
        }
        if (!wasTracked) {
            tracked.add(cat);
        }
        // A save failure is only logged, and the returned result reflects the list as it would
        // have been saved.
        try {
            db.setTrackedCategories(playerId, tracked);
        } catch (SQLException e) {
            warn("save pinned categories", e);
        }
        return new TrackToggleResult(!wasTracked, tracked.size(), MAX_TRACKED);
    }

    public boolean isTabHudEnabled(UUID playerId) {
        try {
            return db.isTabHudEnabled(playerId);
        } catch (SQLException e) {
            warn("read the tab HUD setting", e);
            // Storage errors read as off, which hides the Tab HUD.
            return false;
        }
    }

    public void setTabHudEnabled(UUID playerId, boolean enabled) {
        try {
            db.setTabHudEnabled(playerId, enabled);
        } catch (SQLException e) {
            warn("save the tab HUD setting", e);
        }
    }

    public boolean isQuestProgressChatEnabled(UUID playerId) {
        try {
            return db.isQuestProgressChatEnabled(playerId);
        } catch (SQLException e) {
            warn("read the progress chat setting", e);
            // Storage errors read as off, which stops progress boxes.
            return false;
        }
    }

    public void setQuestProgressChatEnabled(UUID playerId, boolean enabled) {
        try {
            db.setQuestProgressChatEnabled(playerId, enabled);
        } catch (SQLException e) {
            warn("save the progress chat setting", e);
        }
    }

    private void warn(String action, SQLException e) {
        config.getPlugin().getLogger().log(Level.WARNING, "Could not " + action + ".", e);
    }

    /** One page (0-based) of a board; {@code categoryId} is null for the global boards. */
    public List<LeaderboardRow> getLeaderboardPage(LeaderboardSort sort, String categoryId, int pageIndex, int pageSize)
            throws SQLException {
        // The page index is clamped to 0 or more. Page 2 with size 10 asks for rows from offset
        // 20.
        return db.fetchLeaderboard(sort, key(categoryId), pageSize, Math.max(0, pageIndex) * pageSize);
    }

    /** Number of pages, at least 1. */
    public int getLeaderboardPageCount(LeaderboardSort sort, String categoryId, int pageSize) throws SQLException {
        int size = Math.max(1, pageSize);
        int entries = db.countLeaderboardEntries(sort, key(categoryId));
        // Ceiling division. 21 entries at size 10 give 3 pages, and 0 entries still give 1. A page
        // size below 1 counts as 1.
        return Math.max(1, (entries + size - 1) / size);
    }

    public DatabaseManager.LeaderboardTotalsRow getLeaderboardTotals(UUID playerId) throws SQLException {
        return db.fetchLeaderboardTotals(playerId);
    }

    public void clearLeaderboardAll() throws SQLException {
        db.clearLeaderboardAll();
    }

    public void clearLeaderboardCategory(String categoryId) throws SQLException {
        db.clearLeaderboardCategory(key(categoryId));
    }

    public String getDatabaseJournalMode() {
        return db.getJournalMode();
    }

    /** Database file size in bytes, or -1 when unavailable. */
    public long getDatabaseFileBytes() {
        return db.getDatabaseFileBytes();
    }

    public int countActiveQuestsAll() throws SQLException {
        return db.countActiveQuestsAll();
    }

    public int countQuestHistoryAll() throws SQLException {
        return db.countQuestHistoryAll();
    }

    public int countLastCompletedTierRows() throws SQLException {
        return db.countLastCompletedTierRows();
    }

    public File backupDatabase(File backupFile) throws SQLException {
        return db.backupDatabase(backupFile);
    }

    public void vacuumDatabase() throws SQLException {
        db.vacuum();
    }

    /** When on, every objective progress change is logged. */
    public boolean isProgressDebugLogging() {
        return progressDebugLogging;
    }

    public void setProgressDebugLogging(boolean enabled) {
        this.progressDebugLogging = enabled;
    }

    public void setEconomyAdapter(EconomyAdapter economyAdapter) {
        this.economyAdapter = economyAdapter;
    }

    /** Drops every player's progress box timing (plug-in disable). */
    public void clearAllHudFrames() {
        // Frames only. visitedBiomes is kept.
        progressBoxFrames.clear();
    }

    /** E.g. {@code 42.5s}, {@code 3m 07.2s}, {@code 1h 02m 05s}. */
    public static String formatDurationMs(long ms) {
        // Negative input counts as 0.
        long clamped = Math.max(0L, ms);
        long totalSeconds = clamped / 1000L;
        // Tenths are truncated, not rounded. 187250 ms gives 187 s and tenth 2, which prints as
        // "3m 07.2s".
        long tenths = clamped % 1000L / 100L;
        long hours = totalSeconds / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;
        // From one hour up, tenths are dropped. 3725000 ms prints as "1h 02m 05s".
        if (hours > 0L) {
            return String.format(Locale.ROOT, "%dh %02dm %02ds", hours, minutes, seconds);
        }
        if (minutes > 0L) {
            return String.format(Locale.ROOT, "%dm %02d.%ds", minutes, seconds, tenths);
        }
        return seconds + "." + tenths + "s";
    }

    /**
     * Lowercases with the root locale so ids match the same way in every server locale. Null
     * passes through for the global leaderboards.
     */
    private static String key(String categoryId) {
        return categoryId == null ? null : categoryId.toLowerCase(Locale.ROOT);
    }
}
