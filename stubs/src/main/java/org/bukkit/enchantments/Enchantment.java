/* Stand-in for Paper's org.bukkit.enchantments.Enchantment: the vanilla enchantments the plug-ins name, each
 * with its key, legacy Bukkit name, maximum level and the item categories it applies to (Minecraft 1.21). */
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public class Enchantment {
    /**
     * Only the fourteen enchantments below exist here, so getByKey, getByName and values know no
     * others (fire_aspect gives null), whereas Paper knows every vanilla and registered
     * enchantment.
     */
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();
    private static final Map<String, Enchantment> BY_LEGACY_NAME = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = add("protection", "PROTECTION_ENVIRONMENTAL", 4, Items::armor);
    public static final Enchantment FEATHER_FALLING = add("feather_falling", "PROTECTION_FALL", 4, Items::boots);
    public static final Enchantment RESPIRATION = add("respiration", "OXYGEN", 3, Items::helmet);
    public static final Enchantment DEPTH_STRIDER = add("depth_strider", "DEPTH_STRIDER", 3, Items::boots);
    public static final Enchantment SHARPNESS = add("sharpness", "DAMAGE_ALL", 5, m -> Items.sword(m) || Items.axe(m));
    public static final Enchantment KNOCKBACK = add("knockback", "KNOCKBACK", 2, Items::sword);
    public static final Enchantment LOOTING = add("looting", "LOOT_BONUS_MOBS", 3, Items::sword);
    public static final Enchantment EFFICIENCY = add("efficiency", "DIG_SPEED", 5,
            m -> Items.miningTool(m) || m == Material.SHEARS);
    public static final Enchantment SILK_TOUCH = add("silk_touch", "SILK_TOUCH", 1, Items::miningTool);
    public static final Enchantment UNBREAKING = add("unbreaking", "DURABILITY", 3, Items::durable);
    public static final Enchantment FORTUNE = add("fortune", "LOOT_BONUS_BLOCKS", 3, Items::miningTool);
    public static final Enchantment POWER = add("power", "ARROW_DAMAGE", 5, m -> m == Material.BOW);
    public static final Enchantment PUNCH = add("punch", "ARROW_KNOCKBACK", 2, m -> m == Material.BOW);
    public static final Enchantment MENDING = add("mending", "MENDING", 1, Items::durable);

    private final NamespacedKey key;
    private final String legacyName;
    private final int maxLevel;
    private final Predicate<Material> supported;

    private Enchantment(NamespacedKey key, String legacyName, int maxLevel, Predicate<Material> supported) {
        this.key = key;
        this.legacyName = legacyName;
        this.maxLevel = maxLevel;
        this.supported = supported;
    }

    private static Enchantment add(String key, String legacyName, int maxLevel, Predicate<Material> supported) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(key), legacyName, maxLevel, supported);
        BY_KEY.put(enchantment.key, enchantment);
        BY_LEGACY_NAME.put(legacyName, enchantment);
        return enchantment;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** True when the item's kind accepts this enchantment (books do not: they store enchantments instead). */
    public boolean canEnchantItem(ItemStack item) {
        return item != null && supported.test(item.getType());
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** By legacy Bukkit name (DURABILITY) or by upper-cased key (UNBREAKING), as Paper 1.21 resolves it. */
    @Deprecated
    public static Enchantment getByName(String name) {
        if (name == null) {
            return null;
        }
        Enchantment legacy = BY_LEGACY_NAME.get(name);
        if (legacy != null) {
            return legacy;
        }
        String key = name.toLowerCase(Locale.ROOT);
        return key.matches("[a-z0-9/._-]+") ? BY_KEY.get(NamespacedKey.minecraft(key)) : null;
    }

    @Deprecated
    public static Enchantment[] values() {
        return BY_KEY.values().toArray(new Enchantment[0]);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + ", " + legacyName + "]";
    }

    /** Item categories, by the material naming Minecraft uses. */
    private static final class Items {
        /**
         * Categories come from material name suffixes and one fixed list here, whereas Paper reads
         * each enchantment's supported-items tag, which data packs can change.
         */
        static boolean sword(Material m) {
            return m.name().endsWith("_SWORD");
        }

        static boolean axe(Material m) {
            return m.name().endsWith("_AXE");
        }

        static boolean miningTool(Material m) {
            String n = m.name();
            return n.endsWith("_PICKAXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE") || axe(m);
        }

        static boolean helmet(Material m) {
            return m.name().endsWith("_HELMET");
        }

        static boolean boots(Material m) {
            return m.name().endsWith("_BOOTS");
        }

        static boolean armor(Material m) {
            String n = m.name();
            return helmet(m) || boots(m) || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS");
        }

        static boolean durable(Material m) {
            return sword(m) || miningTool(m) || armor(m) || switch (m) {
                case BOW, CROSSBOW, TRIDENT, MACE, FISHING_ROD, SHEARS, FLINT_AND_STEEL, SHIELD, ELYTRA, BRUSH,
                        CARROT_ON_A_STICK, WARPED_FUNGUS_ON_A_STICK -> true;
                default -> false;
            };
        }
    }
}
