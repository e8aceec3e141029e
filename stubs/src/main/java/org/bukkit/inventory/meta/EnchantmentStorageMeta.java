/* Stand-in for Bukkit's org.bukkit.inventory.meta.EnchantmentStorageMeta: the enchantments an ENCHANTED_BOOK stores. */
package org.bukkit.inventory.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/**
 * A class here, where Bukkit declares an interface.
 */
public class EnchantmentStorageMeta extends ItemMeta {
    private Map<Enchantment, Integer> stored = new LinkedHashMap<>();

    /** Stores the enchantment; without ignoreLevelRestriction the level must lie within 1..max. */
    public boolean addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = stored.put(enchantment, level);
        return old == null || old != level;
    }

    public boolean hasStoredEnchants() {
        return !stored.isEmpty();
    }

    public Map<Enchantment, Integer> getStoredEnchants() {
        return new LinkedHashMap<>(stored);
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && stored.isEmpty();
    }

    @Override
    public EnchantmentStorageMeta clone() {
        EnchantmentStorageMeta copy = (EnchantmentStorageMeta) super.clone();
        copy.stored = new LinkedHashMap<>(stored);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && stored.equals(((EnchantmentStorageMeta) other).stored);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + stored.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + ", stored=" + stored;
    }
}
