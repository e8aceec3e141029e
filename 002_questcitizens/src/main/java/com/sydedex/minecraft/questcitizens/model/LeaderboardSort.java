package com.sydedex.minecraft.questcitizens.model;

/**
 * Leaderboard boards; RANDOM means standard quests. The CATEGORY boards need a category id.
 */
public enum LeaderboardSort {
    RANDOM_GLOBAL,
    TIMED_GLOBAL,
    RANDOM_CATEGORY,
    TIMED_CATEGORY,
    COMBINED_GLOBAL,
    COMBINED_CATEGORY,
    FASTEST_CATEGORY
}
