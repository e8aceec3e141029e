/* Stand-in for Bukkit's org.bukkit.inventory.meta.ItemMeta: display name, lore, item flags and enchantments,
 * kept as the legacy (section-sign) strings the plug-in sets, so they come back unchanged. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

/**
 * A class here, where Bukkit declares an interface.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public boolean hasDisplayName() {
        return displayName != null;
    }

    /** The name set, or "" when there is none (check hasDisplayName first). */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name == null || name.isEmpty() ? null : name;
    }

    public boolean hasLore() {
        return lore != null;
    }

    /** A copy of the lore lines, or null when there is no lore. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void setLore(List<String> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    /**
     * Flags can be added but not read or removed, unlike Bukkit.
     */
    public void addItemFlags(ItemFlag... itemFlags) {
        Collections.addAll(flags, itemFlags);
    }

    /** Adds the enchantment; without ignoreLevelRestriction the level must lie within 1..max. */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    public boolean hasEnchant(Enchantment enchantment) {
        return enchants.containsKey(enchantment);
    }

    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    /** Host side: true when the meta holds nothing, as a stack without meta. */
    public boolean isEmpty() {
        return displayName == null && lore == null && flags.isEmpty() && enchants.isEmpty();
    }

    /** Host side: takes over name, lore, flags and enchantments of another meta (converting meta kinds). */
    public void copyBaseFrom(ItemMeta other) {
        displayName = other.displayName;
        lore = other.lore == null ? null : new ArrayList<>(other.lore);
        flags = EnumSet.noneOf(ItemFlag.class);
        flags.addAll(other.flags);
        enchants = new LinkedHashMap<>(other.enchants);
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.copyBaseFrom(this);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && sameBase((ItemMeta) other);
    }

    private boolean sameBase(ItemMeta o) {
        return Objects.equals(displayName, o.displayName) && Objects.equals(lore, o.lore) && flags.equals(o.flags)
                && enchants.equals(o.enchants);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, enchants);
    }

    @Override
    public String toString() {
        return "name=" + displayName + ", lore=" + lore + ", flags=" + flags + ", enchants=" + enchants;
    }
}
