package com.sydedex.minecraft.questcitizens.util;

import org.bukkit.Material;

/**
 * Resolves which {@link Material} should count for fishing objectives, matching on the caught item's
 * fish family (e.g. {@code COD} and {@code RAW_COD} count as the same fish).
 */
public final class FishCatchMaterial {

    private FishCatchMaterial() {
    }

    /**
     * True when the caught material is a vanilla fish family we track for fishing quest objectives.
     */
    public static boolean isRelevantCaughtFish(Material type) {
        return familyKey(type) > 0;
    }

    /**
     * Whether a caught fish item should count toward {@code objective} material.
     */
    public static boolean matchesObjective(Material objective, Material caught) {
        if (objective == null || caught == null) {
            return false;
        }
        // An exact match counts even for materials that belong to no fish family.
        if (objective == caught) {
            return true;
        }
        int objectiveFamily = familyKey(objective);
        int caughtFamily = familyKey(caught);
        // Family 0 means untracked, so two unrelated non-fish materials never match each other.
        return objectiveFamily > 0 && objectiveFamily == caughtFamily;
    }

    /**
     * Matched by enum name, so a name absent from the running Material enum simply never matches.
     * 0 means no tracked family.
     */
    private static int familyKey(Material m) {
        return switch (m.name()) {
            case "COD", "RAW_COD" -> 1;
            case "SALMON", "RAW_SALMON" -> 2;
            case "PUFFERFISH" -> 3;
            case "TROPICAL_FISH" -> 4;
            default -> 0;
        };
    }
}
