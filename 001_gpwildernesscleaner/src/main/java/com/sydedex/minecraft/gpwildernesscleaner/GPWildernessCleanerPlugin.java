/*
 * Periodically removes selected entities from configured worlds when they are outside protected
 * land claims, applying per-chunk limits to mob categories and broadcasting a chat countdown
 * before each run. Configuration is parsed into a PluginConfig and a reflective claim checker on
 * enable and on the reload command. schedule then starts two synchronous repeating tasks: one
 * calls runCleanup every interval, and the other checks once a second whether to broadcast a
 * warning. runCleanup passes each entity through the protection flags, the claim check and
 * mobCapGroup, removes immediate-removal entities at once and buckets capped mobs by chunk, after
 * which applyCap trims each bucket. The shared nextRunAtMs and announcedCountdownSeconds are reset
 * together whenever a scheduled run happens or the schedule changes, which keeps the countdown and
 * the status command in step with the cleanup task.
 */
package com.sydedex.minecraft.gpwildernesscleaner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Fish;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.entity.WaterMob;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class GPWildernessCleanerPlugin extends JavaPlugin {
    /**
     * Scheduler id of the cleanup task, or -1 when none is running; cancelSchedule relies on the
     * -1 sentinel to skip cancelling.
     */
    private int taskId = -1;
    private int countdownTaskId = -1;
    /**
     * Wall-clock time in milliseconds of the next automatic run; 0 means nothing is scheduled, and
     * secondsUntilNextRun then reports 0.
     */
    private long nextRunAtMs = 0L;
    /**
     * Warning seconds already broadcast in the current interval, so each configured warning goes
     * out at most once per interval, even if two once-a-second ticks round to the same remaining
     * value.
     */
    private final Set<Long> announcedCountdownSeconds = new HashSet<>();
    private PluginConfig config;
    private GpClaimChecker claimChecker;

    /**
     * How runCleanup treats an entity: NONE leaves it alone, IMMEDIATE removes it without any
     * limit, and the other four groups are trimmed per chunk against their own cap.
     */
    private enum MobCapGroup {
        NONE,
        PASSIVE,
        AQUATIC,
        HOSTILE,
        AMBIENT,
        IMMEDIATE
    }

    @Override
    public void onEnable() {
        // Writes the bundled default config when none exists, so the read that follows has a file
        // to load.
        saveDefaultConfig();
        reloadLocalConfig();
        schedule();
        if (this.config.runOnStartup) {
            // Deferred with runTask, so the first run happens on a later server tick rather than
            // inside enable.
            Bukkit.getScheduler().runTask(this, this::runCleanup);
        }
        getLogger().info("GPWildernessCleaner v" + getPluginMeta().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        cancelSchedule();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("gpwclean")) {
            return false;
        }
        if (!sender.hasPermission("gpwildernesscleaner.admin")) {
            sender.sendMessage(color("&cNo permission."));
            return true;
        }
        // No argument falls through to the status report.
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            long nextSeconds = secondsUntilNextRun();
            String msg = this.config.msgStatus
                    .replace("{enabled}", String.valueOf(this.config.enabled))
                    .replace("{minutes}", String.valueOf(this.config.intervalMinutes))
                    .replace("{nextSeconds}", String.valueOf(nextSeconds))
                    .replace("{worldCount}", String.valueOf(this.config.worlds.size()));
            sender.sendMessage(prefixed(msg));
            return true;
        } else if (args[0].equalsIgnoreCase("reload")) {
            // Reloads the file from disk before rebuilding the parsed settings and the claim
            // checker; schedule then restarts both tasks with the new interval.
            reloadConfig();
            reloadLocalConfig();
            schedule();
            sender.sendMessage(prefixed(this.config.msgReloaded));
            return true;
        } else if (args[0].equalsIgnoreCase("run")) {
            // A manual run does not touch nextRunAtMs, so the next automatic run and its countdown
            // keep their schedule.
            RunStats stats = runCleanup();
            sender.sendMessage(prefixed(formatRunSummary(stats)));
            return true;
        }
        // Any other subcommand returns false, which makes the platform show the command's usage
        // text.
        return false;
    }

    private void reloadLocalConfig() {
        this.config = PluginConfig.from(getConfig());
        // The checker is rebuilt on every reload, so a claim plugin that was missing earlier is
        // looked up again.
        this.claimChecker = new GpClaimChecker(getServer().getPluginManager().getPlugin("GriefPrevention"));
    }

    private void schedule() {
        // Cancelling first keeps a reload from leaving two copies of each task running.
        cancelSchedule();
        if (!this.config.enabled) {
            return;
        }
        // Converts minutes to ticks at 20 ticks per second, with a minimum of one minute: 5
        // minutes gives 5 * 60 * 20 = 6000 ticks, and 6000 * 50 ms = 300000 ms sets the first
        // expected run time.
        long intervalTicks = Math.max(1, this.config.intervalMinutes) * 60L * 20L;
        this.nextRunAtMs = System.currentTimeMillis() + intervalTicks * 50L;
        this.announcedCountdownSeconds.clear();
        this.taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
            RunStats stats = runCleanup();
            if (this.config.broadcastAutoSummary) {
                Bukkit.broadcastMessage(prefixed(formatRunSummary(stats)));
            }
            // Reset after each scheduled run so the countdown measures the next interval; the
            // warning set is emptied so its warnings can be sent again.
            this.nextRunAtMs = System.currentTimeMillis() + intervalTicks * 50L;
            this.announcedCountdownSeconds.clear();
        }, intervalTicks, intervalTicks);
        // Checks once a second (every 20 ticks), starting after the first second.
        this.countdownTaskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, this::tickCountdown, 20L, 20L);
    }

    private void cancelSchedule() {
        if (this.taskId != -1) {
            Bukkit.getScheduler().cancelTask(this.taskId);
            this.taskId = -1;
        }
        if (this.countdownTaskId != -1) {
            Bukkit.getScheduler().cancelTask(this.countdownTaskId);
            this.countdownTaskId = -1;
        }
        this.nextRunAtMs = 0L;
        this.announcedCountdownSeconds.clear();
    }

    private void tickCountdown() {
        // When countdown broadcasting is off, nothing is recorded either, so the announced set
        // stays empty.
        if (!this.config.broadcastCountdown) {
            return;
        }

        long remaining = secondsUntilNextRun();
        if (remaining <= 0) {
            return;
        }

        // Only values listed in warningSeconds trigger a broadcast.
        if (!this.config.warningSeconds.contains(remaining)) {
            return;
        }

        // add returns false for a second already announced in this interval, which prevents a
        // repeat broadcast.
        if (!this.announcedCountdownSeconds.add(remaining)) {
            return;
        }

        Bukkit.broadcastMessage(prefixed(this.config.msgCountdown
                .replace("{seconds}", String.valueOf(remaining))
                .replace("{minutes}", String.valueOf(Math.max(1L, remaining / 60L)))));
    }

    private long secondsUntilNextRun() {
        // Returns zero when cleaning is disabled or nothing is scheduled, which also keeps
        // tickCountdown silent.
        if (!this.config.enabled || this.nextRunAtMs <= 0L) {
            return 0L;
        }
        long millis = Math.max(0L, this.nextRunAtMs - System.currentTimeMillis());
        // Rounds up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2, 1000 ms gives 1, and
        // 0 ms gives 0.
        return (millis + 999L) / 1000L;
    }

    private String formatRunSummary(RunStats stats) {
        return this.config.msgRunSummary
                .replace("{removed}", String.valueOf(stats.removed))
                .replace("{claimSkipped}", String.valueOf(stats.claimSkipped))
                .replace("{keptByCap}", String.valueOf(stats.keptByCap));
    }

    private RunStats runCleanup() {
        // When claims are required but the checker could not be set up, the whole run is skipped
        // rather than treating every location as unclaimed.
        if (this.config.requireGpClaims && !this.claimChecker.isReady()) {
            getLogger().warning(stripColors(this.config.msgGpMissing));
            return new RunStats(0, 0, 0);
        }

        int removed = 0;
        int claimSkipped = 0;
        int keptByCap = 0;
        // Holds one chunk-keyed bucket map per capped group; NONE and IMMEDIATE get none because
        // they never reach the cap step.
        Map<MobCapGroup, Map<Long, List<Entity>>> capped = new HashMap<>();
        for (MobCapGroup group : MobCapGroup.values()) {
            if (group != MobCapGroup.IMMEDIATE && group != MobCapGroup.NONE) {
                capped.put(group, new HashMap<>());
            }
        }

        for (World world : Bukkit.getWorlds()) {
            WorldSettings settings = this.config.world(world.getName());
            if (settings == null || !settings.enabled) {
                continue;
            }

            // Buckets are emptied for each world, so each world's caps count only that world's
            // entities under that world's settings.
            for (MobCapGroup group : capped.keySet()) {
                capped.get(group).clear();
            }

            for (Entity entity : world.getEntities()) {
                // Protected entities are dropped before the claim lookup, so they are not counted
                // in claimSkipped.
                if (!shouldConsider(entity)) {
                    continue;
                }
                Location loc = entity.getLocation();
                if (this.config.requireGpClaims && this.claimChecker.isInClaim(loc)) {
                    claimSkipped++;
                    continue;
                }

                MobCapGroup group = mobCapGroup(entity, settings);
                if (group == MobCapGroup.NONE) {
                    continue;
                }
                if (group == MobCapGroup.IMMEDIATE) {
                    entity.remove();
                    removed++;
                    continue;
                }

                // Entities are appended in getEntities order, and that order decides which ones
                // applyCap keeps.
                capped.get(group)
                        .computeIfAbsent(chunkKey(world, loc.getChunk()), k -> new ArrayList<>())
                        .add(entity);
            }

            // Each group uses its own cap from this world's settings; each returned array holds
            // the removed count and then the kept count.
            int[] passive = applyCap(capped.get(MobCapGroup.PASSIVE), settings.passiveMobChunkCap);
            removed += passive[0];
            keptByCap += passive[1];

            int[] aquatic = applyCap(capped.get(MobCapGroup.AQUATIC), settings.aquaticMobChunkCap);
            removed += aquatic[0];
            keptByCap += aquatic[1];

            int[] hostile = applyCap(capped.get(MobCapGroup.HOSTILE), settings.hostileMobChunkCap);
            removed += hostile[0];
            keptByCap += hostile[1];

            int[] ambient = applyCap(capped.get(MobCapGroup.AMBIENT), settings.ambientMobChunkCap);
            removed += ambient[0];
            keptByCap += ambient[1];
        }

        getLogger().info("Cleanup finished: removed=" + removed + ", claimSkipped=" + claimSkipped + ", keptByCap=" + keptByCap);
        return new RunStats(removed, claimSkipped, keptByCap);
    }

    /**
     * Checks run in order and the first match wins. The aquatic test comes before Animals and
     * Monster, so an entity that passes it and is also an Animals or Monster belongs only to the
     * aquatic group. A group whose remove flag is off yields NONE, and the entity stays.
     */
    private MobCapGroup mobCapGroup(Entity entity, WorldSettings settings) {
        if (isAquatic(entity)) {
            return settings.removeAquaticMobs ? MobCapGroup.AQUATIC : MobCapGroup.NONE;
        }
        if (entity instanceof Animals) {
            return settings.removePassiveMobs ? MobCapGroup.PASSIVE : MobCapGroup.NONE;
        }
        if (entity instanceof Monster) {
            return settings.removeHostileMobs ? MobCapGroup.HOSTILE : MobCapGroup.NONE;
        }
        if (entity instanceof Ambient) {
            return settings.removeAmbientMobs ? MobCapGroup.AMBIENT : MobCapGroup.NONE;
        }
        if (shouldRemoveImmediately(entity, settings)) {
            return MobCapGroup.IMMEDIATE;
        }
        return MobCapGroup.NONE;
    }

    /** @return removed, keptByCap */
    private int[] applyCap(Map<Long, List<Entity>> byChunk, int cap) {
        // Within each chunk, the first cap entities are kept and the rest are removed: with cap 4
        // and six entities, entries 0 to 3 stay and 4 and 5 go, giving removed 2 and kept 4. kept
        // counts every entity left in a capped chunk, not only those the cap spared.
        int removed = 0;
        int kept = 0;
        for (List<Entity> entities : byChunk.values()) {
            if (entities.isEmpty()) {
                continue;
            }
            // A cap of zero or less removes every entity in the group and adds nothing to kept.
            if (cap <= 0) {
                for (Entity entity : entities) {
                    entity.remove();
                    removed++;
                }
                continue;
            }
            int toKeep = Math.min(cap, entities.size());
            kept += toKeep;
            for (int i = toKeep; i < entities.size(); i++) {
                entities.get(i).remove();
                removed++;
            }
        }
        return new int[] {removed, kept};
    }

    /** Chunk cap accounting key scoped per world. */
    private static long chunkKey(World world, Chunk chunk) {
        // The world UID hash fills the upper 32 bits and is XORed with the chunk coordinates,
        // packed as 22 bits of X shifted left by 22 and 22 bits of Z. Masking keeps only the low
        // 22 bits, so Z = -1 becomes 0x3FFFFF; chunk X = 1, Z = 2 packs to (1 << 22) | 2 = 4194306
        // before the XOR.
        return ((long) world.getUID().hashCode() << 32)
                ^ (((chunk.getX() & 0x3FFFFFL) << 22)
                | (chunk.getZ() & 0x3FFFFFL));
    }

    private boolean isAquatic(Entity entity) {
        // An entity counts as aquatic if it is a Fish or WaterMob subtype, or if its type is one
        // of the listed water creatures.
        return entity instanceof Fish
                || entity instanceof WaterMob
                || switch (entity.getType()) {
                    case COD, SALMON, PUFFERFISH, TROPICAL_FISH, SQUID, GLOW_SQUID, DOLPHIN, TADPOLE -> true;
                    default -> false;
                };
    }

    private boolean shouldRemoveImmediately(Entity entity, WorldSettings settings) {
        // Categories are checked in order and the first match decides; an entity in none of them
        // is removed only if its type appears in extraEntityTypes.
        if (entity instanceof Item) {
            return settings.removeDroppedItems;
        }
        if (entity instanceof Vehicle) {
            return settings.removeVehicles;
        }
        if (entity instanceof ExperienceOrb) {
            return settings.removeExperienceOrbs;
        }
        if (entity instanceof AreaEffectCloud) {
            return settings.removeAreaEffectClouds;
        }
        if (entity instanceof FallingBlock) {
            return settings.removeFallingBlocks;
        }
        if (entity instanceof TNTPrimed) {
            return settings.removePrimedTnt;
        }
        if (entity instanceof Projectile || entity instanceof AbstractArrow) {
            return settings.removeProjectiles;
        }
        return settings.extraEntityTypes.contains(entity.getType());
    }

    private boolean shouldConsider(Entity entity) {
        // Each check applies only when its protect flag is on, and the first one that matches
        // excludes the entity from cleanup.
        if (this.config.protectPlayers && entity instanceof Player) {
            return false;
        }
        if (this.config.protectVillagers && (entity instanceof Villager || entity instanceof WanderingTrader)) {
            return false;
        }
        if (this.config.protectArmorStands && entity instanceof ArmorStand) {
            return false;
        }
        if (this.config.protectItemFrames && entity instanceof ItemFrame) {
            return false;
        }
        if (this.config.protectPaintings && entity instanceof Painting) {
            return false;
        }
        // Tameable entities are protected only once tamed; wild ones stay eligible.
        if (this.config.protectTamed && entity instanceof Tameable tameable && tameable.isTamed()) {
            return false;
        }
        if (this.config.protectSaddled && isSaddledMob(entity)) {
            return false;
        }
        if (this.config.protectWithPassengers && hasPlayerPassenger(entity)) {
            return false;
        }
        // Any custom name protects the entity, whatever its content.
        if (this.config.protectNamed && entity.customName() != null) {
            return false;
        }
        // Any scoreboard tag at all protects the entity.
        if (this.config.protectScoreboardTagged && !entity.getScoreboardTags().isEmpty()) {
            return false;
        }
        return true;
    }

    private static boolean isSaddledMob(Entity entity) {
        // Looks for public no-argument methods named hasSaddle or isSaddled on the runtime class,
        // so any entity type exposing either is covered; only a Boolean true result counts.
        for (String methodName : new String[] {"hasSaddle", "isSaddled"}) {
            try {
                Method method = entity.getClass().getMethod(methodName);
                Object result = method.invoke(entity);
                if (result instanceof Boolean b && b) {
                    return true;
                }
            } catch (ReflectiveOperationException ignored) {
                // Entity does not expose this method.
            }
        }
        return false;
    }

    private static boolean hasPlayerPassenger(Entity entity) {
        // Walks the whole passenger stack recursively, so a player riding a mob that rides this
        // entity still protects it.
        for (Entity passenger : entity.getPassengers()) {
            if (passenger instanceof Player) {
                return true;
            }
            if (hasPlayerPassenger(passenger)) {
                return true;
            }
        }
        return false;
    }

    private String prefixed(String msg) {
        return color(this.config.prefix + msg);
    }

    private String color(String msg) {
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    private String stripColors(String msg) {
        // Translates & codes into colour codes first so stripColor can remove them, leaving plain
        // text for the console log.
        return ChatColor.stripColor(color(msg));
    }

    /**
     * Finds the claim plugin's claim lookup by reflection once, at construction, and records
     * whether it succeeded; isInClaim then reuses the found store and method for every location.
     */
    private static final class GpClaimChecker {
        private final boolean ready;
        private final Object dataStore;
        private final Method getClaimAt;

        private GpClaimChecker(Plugin gpPlugin) {
            Object store = null;
            Method claimAt = null;
            boolean ok = false;
            try {
                if (gpPlugin != null) {
                    Class<?> gpClass = gpPlugin.getClass();
                    Field dataStoreField = null;
                    // Walks up from the plugin's runtime class until some class declares a field
                    // named dataStore, because getDeclaredField only sees a class's own fields.
                    for (Class<?> cursor = gpClass; cursor != null && dataStoreField == null; cursor = cursor.getSuperclass()) {
                        try {
                            dataStoreField = cursor.getDeclaredField("dataStore");
                        } catch (NoSuchFieldException ignored) {
                            // Keep walking the hierarchy.
                        }
                    }
                    if (dataStoreField != null) {
                        // The field may be non-public, so access is forced before reading it.
                        dataStoreField.setAccessible(true);
                        store = dataStoreField.get(gpPlugin);
                        if (store != null) {
                            // Uses the first public getClaimAt, in getMethods order, whose first
                            // parameter accepts a Location; isInClaim fills in the other
                            // parameters.
                            for (Method m : store.getClass().getMethods()) {
                                if (m.getName().equals("getClaimAt")) {
                                    Class<?>[] p = m.getParameterTypes();
                                    if (p.length >= 1 && Location.class.isAssignableFrom(p[0])) {
                                        claimAt = m;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // The checker is ready only when both the store and a usable method were found;
                // any error during lookup leaves it not ready.
                ok = store != null && claimAt != null;
            } catch (Throwable ignored) {
                ok = false;
            }
            this.ready = ok;
            this.dataStore = store;
            this.getClaimAt = claimAt;
        }

        private boolean isReady() {
            return this.ready;
        }

        private boolean isInClaim(Location location) {
            if (!this.ready) {
                return false;
            }
            try {
                // Arguments are built from the parameter list: the location first, true for each
                // boolean parameter and null for every other one. A non-null result means a claim
                // exists at the location.
                Object[] args = new Object[this.getClaimAt.getParameterCount()];
                Class<?>[] p = this.getClaimAt.getParameterTypes();
                for (int i = 0; i < p.length; i++) {
                    if (i == 0) {
                        args[i] = location;
                    } else if (p[i] == boolean.class || p[i] == Boolean.class) {
                        args[i] = true;
                    } else {
                        args[i] = null;
                    }
                }
                Object claim = this.getClaimAt.invoke(this.dataStore, args);
                return claim != null;
            } catch (Throwable ignored) {
                // Any failure during the lookup reports the location as not in a claim.
                return false;
            }
        }
    }

    /**
     * Counts from one cleanup run, used to fill the summary message placeholders.
     */
    private record RunStats(int removed, int claimSkipped, int keptByCap) {
    }
}
