package com.sydedex.minecraft.questcitizens.model;

import java.util.UUID;

/**
 * One leaderboard line: a completion count, or the best timed run in ms for {@link LeaderboardSort#FASTEST_CATEGORY}.
 */
public record LeaderboardRow(UUID playerId, long value) {
}
