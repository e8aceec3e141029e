/*
 * Resolves PlaceholderAPI placeholders under the questcitizens identifier into quest lines,
 * tracked-category ids, leaderboard top-10 blocks and completion totals. Each request first loads
 * a per-player snapshot of tracked categories, active quests and leaderboard totals, cached for
 * 1200 ms. The request text is then matched against prefixes and routed to a formatter. Top-10
 * text is cached for 2500 ms per sort and lowercased category, so many players share one query.
 * Database failures produce empty strings or an empty snapshot instead of errors.
 */
package com.sydedex.minecraft.questcitizens.hook;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.data.DatabaseManager;
import com.sydedex.minecraft.questcitizens.model.LeaderboardRow;
import com.sydedex.minecraft.questcitizens.model.LeaderboardSort;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QuestCitizensPlaceholderExpansion extends PlaceholderExpansion {
    /**
     * A cached snapshot is reused while its age is at most this many milliseconds, so placeholders
     * that refresh several times a second cause at most one round of service calls per player in
     * each window.
     */
    private static final long PLAYER_SNAPSHOT_TTL_MS = 1200L;
    private static final long LEADERBOARD_TOP10_TTL_MS = 2500L;

    private final ConfigManager config;
    private final QuestService questService;
    private final String version;
    /**
     * Keyed by player id; entries are overwritten on refresh but never removed.
     */
    private final Map<UUID, PlayerSnapshot> playerSnapshots = new ConcurrentHashMap<>();
    /**
     * Keys have the form top10|SORT_NAME|lowercased-category, with an empty category part for
     * global boards.
     */
    private final Map<String, CachedString> top10Cache = new ConcurrentHashMap<>();

    public QuestCitizensPlaceholderExpansion(ConfigManager config, QuestService questService, String version) {
        this.config = config;
        this.questService = questService;
        this.version = version;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "questcitizens";
    }

    @Override
    public @NotNull String getAuthor() {
        return "questdev";
    }

    @Override
    public @NotNull String getVersion() {
        return version == null ? "unknown" : version;
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) {
            return "";
        }
        // The snapshot is loaded before params are checked, so even a blank request can trigger a
        // data load.
        PlayerSnapshot snap = getPlayerSnapshot(player.getUniqueId());

        // The prefix checks below run in order. standard_category_ and timed_category_ must come
        // before standard_ and timed_. Otherwise a request such as standard_category_x would be
        // handled as an index, fail to parse and return empty.
        String p = params.trim();
        if (p.isEmpty()) {
            return "";
        }

        // Arbitrary category (even if untracked):
        // %questcitizens_standard_category_<category_id>%
        // %questcitizens_timed_category_<category_id>%
        if (p.toLowerCase(Locale.ROOT).startsWith("standard_category_")) {
            String cat = p.substring("standard_category_".length()).trim();
            return cat.isEmpty() ? "" : questLineForCategory(snap, cat, QuestModels.QuestKind.STANDARD);
        }
        if (p.toLowerCase(Locale.ROOT).startsWith("timed_category_")) {
            String cat = p.substring("timed_category_".length()).trim();
            return cat.isEmpty() ? "" : questLineForCategory(snap, cat, QuestModels.QuestKind.TIMED);
        }

        // Tracked (pinned) quests:
        // %questcitizens_standard_<1-3>%
        // %questcitizens_timed_<1-3>%
        if (p.toLowerCase(Locale.ROOT).startsWith("standard_")) {
            Integer idx = tryParseInt(p.substring("standard_".length()));
            return idx == null ? "" : questLineForPinnedIndex(snap, idx, QuestModels.QuestKind.STANDARD);
        }
        if (p.toLowerCase(Locale.ROOT).startsWith("timed_")) {
            Integer idx = tryParseInt(p.substring("timed_".length()));
            return idx == null ? "" : questLineForPinnedIndex(snap, idx, QuestModels.QuestKind.TIMED);
        }

        // %questcitizens_tracked_<1-3>%
        // %questcitizens_tracked_<1-3>_name%
        if (p.toLowerCase(Locale.ROOT).startsWith("tracked_")) {
            return trackedCategoryPlaceholder(p.substring("tracked_".length()), snap);
        }

        // Tracked leaderboard placeholders:
        // %questcitizens_lb_tracked_<1-3>_<mode>_top10%
        if (p.toLowerCase(Locale.ROOT).startsWith("lb_tracked_")) {
            return trackedLeaderboardPlaceholder(p.substring("lb_tracked_".length()), snap);
        }

        // Leaderboards:
        // %questcitizens_lb_<mode>_global_top10%
        // %questcitizens_lb_<mode>_category_<category_id>_top10%
        // modes: standard|random (same), timed, combined, fastest (category only)
        if (p.toLowerCase(Locale.ROOT).startsWith("lb_")) {
            // Drops the three characters "lb_" and passes the rest, such as timed_global_top10, as
            // the spec.
            return leaderboardPlaceholder(p.substring(3), snap.playerId());
        }

        // Totals:
        if (p.equalsIgnoreCase("total_standard")) {
            return totalForPlayer(snap, "standard");
        }
        if (p.equalsIgnoreCase("total_timed")) {
            return totalForPlayer(snap, "timed");
        }
        if (p.equalsIgnoreCase("total_combined")) {
            return totalForPlayer(snap, "combined");
        }

        return "";
    }

    /**
     * Indexes outside 1..3, or beyond the number of tracked categories, give an empty string. For
     * example, with tracked [mining, farming], standard_3 returns empty.
     */
    private String questLineForPinnedIndex(PlayerSnapshot snap, int oneBasedIndex, QuestModels.QuestKind kind) {
        if (oneBasedIndex < 1 || oneBasedIndex > 3) {
            return "";
        }
        if (snap.tracked.size() < oneBasedIndex) {
            return "";
        }
        String catId = snap.tracked.get(oneBasedIndex - 1);
        return questLineForCategory(snap, catId, kind);
    }

    /**
     * Every line starts with the category's display label. What follows is one of three things: a
     * note that no quest of that kind exists, an [S] tag with progress, or a [T mm:ss] countdown
     * from the service's remaining seconds followed by progress.
     */
    private String questLineForCategory(PlayerSnapshot snap, String categoryId, QuestModels.QuestKind kind) {
        QuestModels.ActiveQuest q = findQuest(snap.active, categoryId, kind);
        String label = ChatColor.WHITE + QuestObjectiveFormat.categoryPlain(config, categoryId)
                + ChatColor.DARK_GRAY + " — " + ChatColor.RESET;

        if (q == null) {
            return label + ChatColor.GRAY + "(no " + (kind == QuestModels.QuestKind.STANDARD ? "standard" : "timed") + " quest)";
        }

        if (kind == QuestModels.QuestKind.STANDARD) {
            return label + ChatColor.DARK_GRAY + "[" + ChatColor.GREEN + "S" + ChatColor.DARK_GRAY + "] "
                    + ChatColor.GRAY + QuestObjectiveFormat.progressLine(q);
        }

        long sec = questService.remainingSeconds(q);
        return label + ChatColor.DARK_GRAY + "[" + ChatColor.RED + "T " + ChatColor.YELLOW + formatMmSs(sec) + ChatColor.DARK_GRAY + "] "
                + ChatColor.GRAY + QuestObjectiveFormat.progressLine(q);
    }

    /**
     * Splits the spec on underscores. timed_global_top10 becomes [timed, global, top10] and maps
     * to TIMED_GLOBAL. fastest_category_deep_caves_top10 becomes [fastest, category, deep, caves,
     * top10], the category is rejoined as deep_caves, and it maps to FASTEST_CATEGORY. Unknown
     * modes or scopes give an empty string.
     */
    private String leaderboardPlaceholder(String spec, UUID requestingPlayer) {
        // mode_global_top10
        // mode_category_<category_id>_top10
        String[] parts = spec.split("_");
        if (parts.length < 3) {
            return "";
        }
        String mode = parts[0].toLowerCase(Locale.ROOT);
        String scope = parts[1].toLowerCase(Locale.ROOT);

        String categoryId = null;
        boolean wantTop10 = false;
        LeaderboardSort sort = null;

        if ("global".equals(scope)) {
            if (parts.length == 3 && "top10".equalsIgnoreCase(parts[2])) {
                wantTop10 = true;
                sort = switch (mode) {
                    case "standard", "random" -> LeaderboardSort.RANDOM_GLOBAL;
                    case "timed" -> LeaderboardSort.TIMED_GLOBAL;
                    case "combined" -> LeaderboardSort.COMBINED_GLOBAL;
                    default -> null;
                };
            }
        } else if ("category".equals(scope)) {
            // expected: mode, category, <cat, which may hold '_'>, top10
            categoryId = String.join("_", Arrays.copyOfRange(parts, 2, parts.length - 1));
            if (parts.length < 4 || !"top10".equalsIgnoreCase(parts[parts.length - 1])) {
                return "";
            }
            wantTop10 = true;
            sort = switch (mode) {
                case "standard", "random" -> LeaderboardSort.RANDOM_CATEGORY;
                case "timed" -> LeaderboardSort.TIMED_CATEGORY;
                case "combined" -> LeaderboardSort.COMBINED_CATEGORY;
                case "fastest" -> LeaderboardSort.FASTEST_CATEGORY;
                default -> null;
            };
        }

        if (sort == null) {
            return "";
        }
        return wantTop10 ? leaderboardTop10(sort, categoryId) : "";
    }

    /**
     * tracked_<n> returns the raw category id and tracked_<n>_name returns its display name. Any
     * other second part also returns the id, and more than two parts give an empty string.
     */
    private String trackedCategoryPlaceholder(String spec, PlayerSnapshot snap) {
        // "<1-3>" or "<1-3>_name"
        String[] parts = spec.split("_");
        if (parts.length < 1 || parts.length > 2) {
            return "";
        }
        int idx = parseOrNeg(parts[0]);
        if (idx < 1 || idx > 3) {
            return "";
        }
        boolean wantName = parts.length == 2 && "name".equalsIgnoreCase(parts[1]);
        if (snap.tracked.size() < idx) {
            return "";
        }
        String catId = snap.tracked.get(idx - 1);
        return wantName ? QuestObjectiveFormat.categoryPlain(config, catId) : catId;
    }

    /**
     * A cached block is reused while its age is at most 2500 ms. A block built at t=1000 is served
     * through t=3500 and rebuilt at t=3501. Lowercasing the category lets "Mining" and "mining"
     * share an entry. Empty results from failed queries are cached too.
     */
    private String leaderboardTop10(LeaderboardSort sort, String categoryId) {
        String cacheKey = "top10|" + sort.name() + "|" + (categoryId == null ? "" : categoryId.toLowerCase(Locale.ROOT));
        CachedString cached = top10Cache.get(cacheKey);
        long now = System.currentTimeMillis();
        if (cached != null && now - cached.createdAtMs <= LEADERBOARD_TOP10_TTL_MS) {
            return cached.value;
        }

        String computed = computeLeaderboardTop10(sort, categoryId);
        top10Cache.put(cacheKey, new CachedString(now, computed));
        return computed;
    }

    /**
     * Requests the first page of 10 rows, and the loop also stops at 10 if more come back. Unknown
     * player names fall back to the UUID string. Fastest boards show formatted durations in gold,
     * while the others show raw counts in yellow. A SQLException yields an empty string.
     */
    private String computeLeaderboardTop10(LeaderboardSort sort, String categoryId) {
        try {
            List<LeaderboardRow> rows = questService.getLeaderboardPage(sort, categoryId, 0, 10);
            String title = leaderboardTitle(sort, categoryId);

            if (rows.isEmpty()) {
                return title + "\n" + ChatColor.DARK_GRAY + "(no entries yet)";
            }

            StringBuilder out = new StringBuilder();
            out.append(title);
            for (int i = 0; i < rows.size(); i++) {
                if (i >= 10) {
                    break;
                }
                int rank = i + 1;
                LeaderboardRow row = rows.get(i);
                OfflinePlayer p = Bukkit.getOfflinePlayer(row.playerId());
                String name = p.getName() == null ? row.playerId().toString() : p.getName();
                String value = (sort == LeaderboardSort.FASTEST_CATEGORY)
                        ? QuestService.formatDurationMs(row.value())
                        : Long.toString(row.value());
                out.append('\n')
                        .append(ChatColor.DARK_GRAY).append("#").append(ChatColor.GRAY).append(rank)
                        .append(ChatColor.DARK_GRAY).append(" ").append(ChatColor.WHITE).append(name)
                        .append(ChatColor.DARK_GRAY).append(" — ")
                        .append(sort == LeaderboardSort.FASTEST_CATEGORY ? ChatColor.GOLD : ChatColor.YELLOW)
                        .append(value);
            }
            return out.toString();
        } catch (SQLException e) {
            return "";
        }
    }

    /**
     * The switch expression has no default branch, so it must name every LeaderboardSort constant.
     * Category titles show the configured display name via categoryPlain.
     */
    private String leaderboardTitle(LeaderboardSort sort, String categoryId) {
        return switch (sort) {
            case RANDOM_GLOBAL -> ChatColor.LIGHT_PURPLE + "Top 10 — Standard (Global)";
            case TIMED_GLOBAL -> ChatColor.LIGHT_PURPLE + "Top 10 — Timed (Global)";
            case COMBINED_GLOBAL -> ChatColor.LIGHT_PURPLE + "Top 10 — Combined (Global)";
            case RANDOM_CATEGORY -> ChatColor.LIGHT_PURPLE + "Top 10 — Standard (" + ChatColor.WHITE +
                    QuestObjectiveFormat.categoryPlain(config, categoryId) + ChatColor.LIGHT_PURPLE + ")";
            case TIMED_CATEGORY -> ChatColor.LIGHT_PURPLE + "Top 10 — Timed (" + ChatColor.WHITE +
                    QuestObjectiveFormat.categoryPlain(config, categoryId) + ChatColor.LIGHT_PURPLE + ")";
            case COMBINED_CATEGORY -> ChatColor.LIGHT_PURPLE + "Top 10 — Combined (" + ChatColor.WHITE +
                    QuestObjectiveFormat.categoryPlain(config, categoryId) + ChatColor.LIGHT_PURPLE + ")";
            case FASTEST_CATEGORY -> ChatColor.LIGHT_PURPLE + "Top 10 — Fastest (" + ChatColor.WHITE +
                    QuestObjectiveFormat.categoryPlain(config, categoryId) + ChatColor.LIGHT_PURPLE + ")";
        };
    }

    /**
     * A null totals row, as in a fallback snapshot, counts as zero. "standard" reads randomTotal,
     * and combined is the sum, for example 12 + 5 = 17.
     */
    private String totalForPlayer(PlayerSnapshot snap, String mode) {
        long standard = snap.totals == null ? 0L : snap.totals.randomTotal();
        long timed = snap.totals == null ? 0L : snap.totals.timedTotal();
        long combined = standard + timed;
        return switch (mode) {
            case "standard" -> Long.toString(standard);
            case "timed" -> Long.toString(timed);
            case "combined" -> Long.toString(combined);
            default -> "";
        };
    }

    /**
     * Accepts exactly three parts, so the category comes from the player's tracked list rather
     * than the spec. For example, 2_timed_top10 uses the second tracked category with
     * TIMED_CATEGORY. The fastest mode is not offered here.
     */
    private String trackedLeaderboardPlaceholder(String spec, PlayerSnapshot snap) {
        // "<1-3>_<mode>_top10" e.g. "1_combined_top10"
        String[] parts = spec.split("_");
        if (parts.length != 3) {
            return "";
        }
        int idx = parseOrNeg(parts[0]);
        if (idx < 1 || idx > 3) {
            return "";
        }
        String mode = parts[1].toLowerCase(Locale.ROOT);
        String tail = parts[2];
        if (!"top10".equalsIgnoreCase(tail)) {
            return "";
        }
        if (snap.tracked.size() < idx) {
            return "";
        }
        String catId = snap.tracked.get(idx - 1);
        LeaderboardSort sort = switch (mode) {
            case "standard", "random" -> LeaderboardSort.RANDOM_CATEGORY;
            case "timed" -> LeaderboardSort.TIMED_CATEGORY;
            case "combined" -> LeaderboardSort.COMBINED_CATEGORY;
            default -> null;
        };
        return sort == null ? "" : leaderboardTop10(sort, catId);
    }

    /**
     * On a cache miss, calls the service three times and caches the result. A SQLException
     * silently caches an empty snapshot, and any other Throwable is logged first and then handled
     * the same way. Either fallback stays for the full TTL, so a failing database is not retried
     * on every request within that window.
     */
    private PlayerSnapshot getPlayerSnapshot(UUID playerId) {
        long now = System.currentTimeMillis();
        PlayerSnapshot cached = playerSnapshots.get(playerId);
        if (cached != null && now - cached.createdAtMs <= PLAYER_SNAPSHOT_TTL_MS) {
            return cached;
        }

        try {
            List<String> tracked = questService.getTrackedCategories(playerId);
            List<QuestModels.ActiveQuest> active = questService.getActiveQuests(playerId);
            DatabaseManager.LeaderboardTotalsRow totals = questService.getLeaderboardTotals(playerId);
            PlayerSnapshot snap = new PlayerSnapshot(playerId, now, tracked, active, totals);
            playerSnapshots.put(playerId, snap);
            return snap;
        } catch (SQLException e) {
            // Fail-soft for placeholders: return empty-ish values.
            PlayerSnapshot fallback = new PlayerSnapshot(playerId, now, List.of(), List.of(), null);
            playerSnapshots.put(playerId, fallback);
            return fallback;
        } catch (Throwable t) {
            // Any other failure also falls back to an empty snapshot.
            Bukkit.getLogger().warning("[QuestCitizens] Failed loading placeholder data for " + playerId + ": " + t);
            PlayerSnapshot fallback = new PlayerSnapshot(playerId, now, List.of(), List.of(), null);
            playerSnapshots.put(playerId, fallback);
            return fallback;
        }
    }

    /**
     * Returns the first non-null quest of the given kind whose category matches, ignoring case. A
     * null or empty list or a null category gives null.
     */
    private static QuestModels.ActiveQuest findQuest(List<QuestModels.ActiveQuest> all, String categoryId, QuestModels.QuestKind kind) {
        if (all == null || all.isEmpty() || categoryId == null) {
            return null;
        }
        for (QuestModels.ActiveQuest q : all) {
            if (q == null) {
                continue;
            }
            if (q.questKind() != kind) {
                continue;
            }
            if (q.categoryId() == null) {
                continue;
            }
            if (q.categoryId().equalsIgnoreCase(categoryId)) {
                return q;
            }
        }
        return null;
    }

    /**
     * Negative values count as zero. 125 gives "02:05". Minutes are not wrapped into hours, so
     * 3725 gives "62:05".
     */
    private static String formatMmSs(long sec) {
        if (sec < 0) {
            sec = 0;
        }
        long m = sec / 60;
        long s = sec % 60;
        return String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    /**
     * Trims the input first. Any exception, such as from "" or "x", gives null.
     */
    private static Integer tryParseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The -1 result always falls outside the 1..3 checks its callers make.
     */
    private static int parseOrNeg(String s) {
        Integer i = tryParseInt(s);
        return i == null ? -1 : i;
    }

    private record CachedString(long createdAtMs, String value) {}

    /**
     * The order of the tracked list defines the 1..3 indexes used by the tracked placeholders.
     * totals is null in fallback snapshots.
     */
    private record PlayerSnapshot(UUID playerId, long createdAtMs,
                                 List<String> tracked,
                                 List<QuestModels.ActiveQuest> active,
                                 DatabaseManager.LeaderboardTotalsRow totals) {}
}
