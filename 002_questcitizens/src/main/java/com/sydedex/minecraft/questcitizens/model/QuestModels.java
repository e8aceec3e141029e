package com.sydedex.minecraft.questcitizens.model;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;

/**
 * Quest data shared by the config loader, the database, the service and the GUIs.
 */
public final class QuestModels {

    private QuestModels() {
    }

    public enum ObjectiveType {
        ITEM_TURN_IN,
        BLOCK_BREAK,
        BLOCK_BREAK_SILK_TOUCH,
        CRAFT_ITEMS,
        SMELT_ITEMS,
        FISH_CATCH,
        KILL_MOBS,
        TRAVEL_DISTANCE,
        PLANT_CROPS,
        HARVEST_MATURE_CROPS,
        BREED_ANIMALS,
        SHEAR_ANIMALS,
        TAME_ANIMALS,
        ITEM_USE,
        BLOCK_PLACE,
        BREW_POTIONS,
        ENCHANT_ITEM,
        FISH_TREASURE,
        TRADE_VILLAGER,
        SMITHING_UPGRADE,
        EXPLORE_BIOMES
    }

    /** Stored by name in the database. */
    public enum QuestKind {
        STANDARD,
        TIMED
    }

    public record Progress(UUID playerId, String categoryId, int xp, int level, int completed) {
    }

    /** {@code npcId} -1 means any NPC; {@code expiresAtMillis} 0 means no expiry. */
    public record ActiveQuest(
            UUID playerId,
            String categoryId,
            QuestKind questKind,
            int tier,
            ObjectiveType objectiveType,
            Material material,
            int amount,
            int progress,
            int npcId,
            long expiresAtMillis,
            long createdAtMillis
    ) {
    }

    public record QuestHistoryEntry(
            String categoryId,
            int tier,
            ObjectiveType objectiveType,
            Material material,
            int amount,
            String rewardGroupId,
            long completedAtMillis,
            QuestKind questKind,
            long durationMs
    ) {
    }

    /** Enchantment names (e.g. {@code sharpness}) to levels; empty on an enchanted book means a random book. */
    public record RewardEntry(Material material, int amount, Map<String, Integer> enchantments) {
        public RewardEntry(Material material, int amount) {
            this(material, amount, Map.of());
        }
    }

    /** Each of {@code pickCount} picks gives one random line, item or console command. */
    public record RewardChest(int pickCount, List<RewardEntry> items, List<String> commandRewards) {
        public boolean isEmpty() {
            return items.isEmpty() && commandRewards.isEmpty();
        }

        public int totalOutcomes() {
            return items.size() + commandRewards.size();
        }
    }

    public record ObjectiveConfig(
            ObjectiveType type,
            List<Material> materials,
            int minAmount,
            int maxAmount,
            boolean requireSilkTouch
    ) {
    }

    public record TierConfig(
            int tier,
            int weight,
            int unlockLevel,
            int xpReward,
            ObjectiveConfig objective,
            RewardChest rewardChest,
            List<String> questLore
    ) {
    }

    /** {@code economyMaxOverride} below 0 means the global cap applies. */
    public record CategoryConfig(
            String id,
            String displayName,
            int objectiveBaseAmountBonus,
            int objectiveAmountPerLevel,
            int xpBaseBonus,
            int xpPerLevelBonus,
            double economyMaxOverride,
            Map<Integer, TierConfig> tiers
    ) {
    }
}
