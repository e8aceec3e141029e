/*
 * Holds one world's cleanup options as an immutable snapshot built from a Bukkit configuration
 * section. fromSection reads each key with a default and clamps the four chunk caps to zero or
 * more. It passes the raw extra-type name list to parseEntityTypes, which returns a read-only set
 * of EntityType values. Callers only read the final fields, and nothing here changes after
 * construction.
 */
package com.sydedex.minecraft.gpwildernesscleaner;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;

/**
 * What to clean in a world. Each group has its own boolean switch; each mob
 * group also has its own per-chunk cap.
 */
final class WorldSettings {

  /**
   * Master switch for the world, defaulting to true when the key is absent.
   */
  final boolean enabled;

  // Master mob-group switches.
  final boolean removeDroppedItems;
  final boolean removeHostileMobs;
  final boolean removePassiveMobs;
  final boolean removeAquaticMobs;
  final boolean removeAmbientMobs;

  // Per-chunk caps, never negative.
  final int passiveMobChunkCap;
  final int aquaticMobChunkCap;
  final int hostileMobChunkCap;
  final int ambientMobChunkCap;

  // Vanilla non-mob group switches.
  final boolean removeVehicles;
  final boolean removeProjectiles;
  final boolean removeExperienceOrbs;
  final boolean removeAreaEffectClouds;
  final boolean removeFallingBlocks;
  final boolean removePrimedTnt;

  // Admin-listed extra EntityType values. Empty by default.
  final Set<EntityType> extraEntityTypes;

  /**
   * Private, so fromSection is the only way to build an instance. Many adjacent parameters share a
   * type, so the argument order in fromSection must match this list exactly; a swapped pair would
   * still compile and silently misassign options.
   */
  private WorldSettings(boolean enabled,
                        boolean removeDroppedItems,
                        boolean removeHostileMobs,
                        boolean removePassiveMobs,
                        boolean removeAquaticMobs,
                        boolean removeAmbientMobs,
                        int passiveMobChunkCap,
                        int aquaticMobChunkCap,
                        int hostileMobChunkCap,
                        int ambientMobChunkCap,
                        boolean removeVehicles,
                        boolean removeProjectiles,
                        boolean removeExperienceOrbs,
                        boolean removeAreaEffectClouds,
                        boolean removeFallingBlocks,
                        boolean removePrimedTnt,
                        Set<EntityType> extraEntityTypes) {
    this.enabled = enabled;
    this.removeDroppedItems = removeDroppedItems;
    this.removeHostileMobs = removeHostileMobs;
    this.removePassiveMobs = removePassiveMobs;
    this.removeAquaticMobs = removeAquaticMobs;
    this.removeAmbientMobs = removeAmbientMobs;
    this.passiveMobChunkCap = passiveMobChunkCap;
    this.aquaticMobChunkCap = aquaticMobChunkCap;
    this.hostileMobChunkCap = hostileMobChunkCap;
    this.ambientMobChunkCap = ambientMobChunkCap;
    this.removeVehicles = removeVehicles;
    this.removeProjectiles = removeProjectiles;
    this.removeExperienceOrbs = removeExperienceOrbs;
    this.removeAreaEffectClouds = removeAreaEffectClouds;
    this.removeFallingBlocks = removeFallingBlocks;
    this.removePrimedTnt = removePrimedTnt;
    this.extraEntityTypes = extraEntityTypes;
  }

  // Reads one world's settings; missing keys fall back to the defaults below.
  static WorldSettings fromSection(ConfigurationSection section) {
    // Each getInt is clamped with Math.max, so a configured cap of -3 becomes 0 while 8 stays 8.
    // Default caps are 6 for passive, 10 for aquatic and 0 for hostile and ambient.
    // remove-vehicles is the only switch that defaults to false.
    return new WorldSettings(
      section.getBoolean("enabled", true),
      section.getBoolean("remove-dropped-items", true),
      section.getBoolean("remove-hostile-mobs", true),
      section.getBoolean("remove-passive-mobs", true),
      section.getBoolean("remove-aquatic-mobs", true),
      section.getBoolean("remove-ambient-mobs", true),
      Math.max(0, section.getInt("passive-mob-chunk-cap", 6)),
      Math.max(0, section.getInt("aquatic-mob-chunk-cap", 10)),
      Math.max(0, section.getInt("hostile-mob-chunk-cap", 0)),
      Math.max(0, section.getInt("ambient-mob-chunk-cap", 0)),
      section.getBoolean("remove-vehicles", false),
      section.getBoolean("remove-projectiles", true),
      section.getBoolean("remove-experience-orbs", true),
      section.getBoolean("remove-area-effect-clouds", true),
      section.getBoolean("remove-falling-blocks", true),
      section.getBoolean("remove-primed-tnt", true),
      parseEntityTypes(section.getStringList("extra-entity-types"))
    );
  }

  /**
   * Resolve the admin-supplied list of extra entity-type names, silently
   * skipping unknown ones so a typo in config can't break a reload.
   */
  private static Set<EntityType> parseEntityTypes(List<String> raw) {
    // A missing or empty list returns the shared immutable empty set without allocating.
    if (raw == null || raw.isEmpty()) {
      return Collections.emptySet();
    }
    Set<EntityType> out = new HashSet<>();
    for (String name : raw) {
      // Null entries would throw on trim, and blank ones can never match a constant, so both are
      // skipped before the lookup.
      if (name == null || name.isBlank()) {
        continue;
      }
      try {
        // Names are trimmed and upper-cased, so " zombie " resolves to ZOMBIE. Locale.ROOT keeps
        // the casing independent of the server's default locale. Repeated names collapse into one
        // set entry.
        out.add(EntityType.valueOf(name.trim().toUpperCase(Locale.ROOT)));
      } catch (IllegalArgumentException ignored) {
        // Unknown entity name — skip; not fatal.
      }
    }
    // Wrapped read-only so callers cannot add or remove types after loading.
    return Collections.unmodifiableSet(out);
  }
}
