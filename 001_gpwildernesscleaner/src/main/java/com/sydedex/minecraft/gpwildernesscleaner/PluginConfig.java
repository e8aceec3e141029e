/*
 * Turns a Bukkit FileConfiguration into one read-only holder of plugin settings with
 * package-visible final fields. The static from method reads every key with a built-in default,
 * clamps the interval, filters the warning list into a set, and builds per-world settings keyed by
 * lowercased name. The world lookup lowercases its argument the same way, so names match
 * regardless of case. Message strings are kept exactly as written, with their & colour codes and
 * {placeholder} tokens.
 */
package com.sydedex.minecraft.gpwildernesscleaner;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Instances exist only through from, since the constructor is private; each reload yields a new
 * object rather than changing an old one.
 */
final class PluginConfig {
    final boolean enabled;
    /**
     * Never below 1, because from clamps it with Math.max.
     */
    final int intervalMinutes;
    final boolean runOnStartup;
    final boolean broadcastCountdown;
    final boolean broadcastAutoSummary;
    /**
     * Unmodifiable, never empty, and holds only positive values; duplicates from the config
     * collapse to one entry.
     */
    final Set<Long> warningSeconds;
    final boolean requireGpClaims;
    final boolean protectVillagers;
    final boolean protectTamed;
    final boolean protectSaddled;
    final boolean protectWithPassengers;
    final boolean protectNamed;
    final boolean protectScoreboardTagged;
    final boolean protectArmorStands;
    final boolean protectPlayers;
    final boolean protectItemFrames;
    final boolean protectPaintings;
    /**
     * Unmodifiable map whose keys are lowercased with Locale.ROOT; it is empty when the config has
     * no worlds section.
     */
    final Map<String, WorldSettings> worlds;
    final String prefix;
    final String msgReloaded;
    final String msgStatus;
    final String msgCountdown;
    final String msgRunSummary;
    final String msgGpMissing;

    private PluginConfig(boolean enabled,
                         int intervalMinutes,
                         boolean runOnStartup,
                         boolean broadcastCountdown,
                         boolean broadcastAutoSummary,
                         Set<Long> warningSeconds,
                         boolean requireGpClaims,
                         boolean protectVillagers,
                         boolean protectTamed,
                         boolean protectSaddled,
                         boolean protectWithPassengers,
                         boolean protectNamed,
                         boolean protectScoreboardTagged,
                         boolean protectArmorStands,
                         boolean protectPlayers,
                         boolean protectItemFrames,
                         boolean protectPaintings,
                         Map<String, WorldSettings> worlds,
                         String prefix,
                         String msgReloaded,
                         String msgStatus,
                         String msgCountdown,
                         String msgRunSummary,
                         String msgGpMissing) {
        this.enabled = enabled;
        this.intervalMinutes = intervalMinutes;
        this.runOnStartup = runOnStartup;
        this.broadcastCountdown = broadcastCountdown;
        this.broadcastAutoSummary = broadcastAutoSummary;
        this.warningSeconds = warningSeconds;
        this.requireGpClaims = requireGpClaims;
        this.protectVillagers = protectVillagers;
        this.protectTamed = protectTamed;
        this.protectSaddled = protectSaddled;
        this.protectWithPassengers = protectWithPassengers;
        this.protectNamed = protectNamed;
        this.protectScoreboardTagged = protectScoreboardTagged;
        this.protectArmorStands = protectArmorStands;
        this.protectPlayers = protectPlayers;
        this.protectItemFrames = protectItemFrames;
        this.protectPaintings = protectPaintings;
        this.worlds = worlds;
        this.prefix = prefix;
        this.msgReloaded = msgReloaded;
        this.msgStatus = msgStatus;
        this.msgCountdown = msgCountdown;
        this.msgRunSummary = msgRunSummary;
        this.msgGpMissing = msgGpMissing;
    }

    /**
     * Returns null for worlds with no section of their own, so callers must handle that case. For
     * example, "World_Nether" finds the entry written as "world_nether" or "WORLD_NETHER". A null
     * worldName throws NullPointerException.
     */
    WorldSettings world(String worldName) {
        return this.worlds.get(worldName.toLowerCase(Locale.ROOT));
    }

    static PluginConfig from(FileConfiguration c) {
        // When the protections section is absent, the short-circuit || makes every protection flag
        // true. When the section is present, any missing key also defaults to true, so protections
        // are only turned off by an explicit false.
        ConfigurationSection protections = c.getConfigurationSection("protections");
        // Arguments are in the constructor's parameter order, and all are booleans or strings past
        // the first few, so a swapped line would compile silently. An interval of 0 or -5 in the
        // file becomes 1.
        return new PluginConfig(
                c.getBoolean("enabled", true),
                Math.max(1, c.getInt("schedule.interval-minutes", 10)),
                c.getBoolean("schedule.run-on-startup", false),
                c.getBoolean("schedule.broadcast-countdown", true),
                c.getBoolean("schedule.broadcast-auto-summary", true),
                parseWarningSeconds(c.getIntegerList("schedule.warning-seconds")),
                protections == null || protections.getBoolean("always-respect-griefprevention-claims", true),
                protections == null || protections.getBoolean("never-remove-villagers", true),
                protections == null || protections.getBoolean("never-remove-tamed-mobs", true),
                protections == null || protections.getBoolean("never-remove-saddled-mobs", true),
                protections == null || protections.getBoolean("never-remove-with-passengers", true),
                protections == null || protections.getBoolean("never-remove-named-mobs", true),
                protections == null || protections.getBoolean("never-remove-scoreboard-tagged-mobs", true),
                protections == null || protections.getBoolean("never-remove-armor-stands", true),
                protections == null || protections.getBoolean("never-remove-players", true),
                protections == null || protections.getBoolean("never-remove-item-frames", true),
                protections == null || protections.getBoolean("never-remove-paintings", true),
                loadWorlds(c.getConfigurationSection("worlds")),
                c.getString("messages.prefix", "&8[&bGPWCleaner&8]&r "),
                c.getString("messages.reloaded", "&aConfiguration reloaded."),
                c.getString("messages.status", "&7Enabled: &f{enabled}&7, Interval: &f{minutes}m&7, Next: &f{nextSeconds}s&7, Configured worlds: &f{worldCount}"),
                c.getString("messages.countdown", "&eAuto cleanup in &f{seconds}s&e."),
                c.getString("messages.run-summary", "&aRemoved &f{removed}&a wilderness entities. Claims skipped: &f{claimSkipped}&a. Kept by cap: &f{keptByCap}&a."),
                c.getString("messages.gp-missing", "&cGriefPrevention is missing. Cleanup is blocked for safety.")
        );
    }

    /**
     * A missing section gives an empty map, so world lookups return null rather than failing.
     */
    private static Map<String, WorldSettings> loadWorlds(ConfigurationSection worldsSection) {
        if (worldsSection == null) {
            return Collections.emptyMap();
        }
        Map<String, WorldSettings> out = new HashMap<>();
        for (String key : worldsSection.getKeys(false)) {
            ConfigurationSection section = worldsSection.getConfigurationSection(key);
            // Keys whose value is a plain value, not a nested section, are skipped without error.
            if (section == null) {
                continue;
            }
            // Keys differing only in case, such as "World" and "world", map to the same entry; the
            // one later in getKeys order replaces the earlier.
            out.put(key.toLowerCase(Locale.ROOT), WorldSettings.fromSection(section));
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * A null list is tolerated. Null, zero and negative entries are dropped, and the remaining
     * values are widened to long.
     */
    private static Set<Long> parseWarningSeconds(List<Integer> source) {
        Set<Long> out = new HashSet<>();
        if (source != null) {
            for (Integer value : source) {
                if (value != null && value > 0) {
                    out.add(value.longValue());
                }
            }
        }
        // Falls back to the default set only when nothing valid remains. For example, [0, -3] or
        // an absent list both give 60, 30, 10, 5, 4, 3, 2, 1.
        if (out.isEmpty()) {
            out.add(60L);
            out.add(30L);
            out.add(10L);
            out.add(5L);
            out.add(4L);
            out.add(3L);
            out.add(2L);
            out.add(1L);
        }
        return Collections.unmodifiableSet(out);
    }
}
