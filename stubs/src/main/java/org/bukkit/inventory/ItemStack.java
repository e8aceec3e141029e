/* Stand-in for Paper's org.bukkit.inventory.ItemStack: material, amount and an item meta that getItemMeta()
 * hands out as a copy and setItemMeta() applies; PLAYER_HEAD carries a SkullMeta, ENCHANTED_BOOK an
 * EnchantmentStorageMeta. As in Paper 1.21, a material with no item form cannot make a stack. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        if (!type.isAir() && !type.isItem()) {
            throw new IllegalArgumentException(type + " isn't an item");
        }
        this.type = type;
        this.amount = type.isAir() ? 0 : amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** The largest stack of this material one inventory slot holds. */
    public int getMaxStackSize() {
        String n = type.name();
        if (type == Material.BUCKET || type == Material.ENDER_PEARL || type == Material.SNOWBALL || type == Material.EGG
                || type == Material.HONEY_BOTTLE || type == Material.WRITTEN_BOOK || type == Material.ARMOR_STAND
                || n.endsWith("_SIGN") || n.endsWith("_BANNER")) {
            return 16;
        }
        if (n.endsWith("_SWORD") || n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL")
                || n.endsWith("_HOE") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS") || n.endsWith("_BOAT") || n.endsWith("MINECART") || n.endsWith("_BUCKET")
                || n.endsWith("_HORSE_ARMOR") || n.endsWith("POTION") || n.endsWith("_ON_A_STICK")) {
            return 1;
        }
        return switch (type) {
            case BOW, CROSSBOW, TRIDENT, MACE, SHIELD, ELYTRA, FISHING_ROD, SHEARS, FLINT_AND_STEEL, BRUSH, SPYGLASS,
                    SADDLE, CAKE, ENCHANTED_BOOK, WRITABLE_BOOK, KNOWLEDGE_BOOK, TOTEM_OF_UNDYING, WOLF_ARMOR,
                    SUSPICIOUS_STEW, GOAT_HORN -> 1;
            default -> 64;
        };
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of this stack's meta (a fresh one if it has none); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : newMeta(type);
    }

    /** Applies a copy of the meta; false if that kind of meta does not fit this material. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        ItemMeta fresh = newMeta(type);
        if (itemMeta.getClass() == fresh.getClass()) {
            meta = itemMeta.clone();
        } else if (itemMeta.getClass() == ItemMeta.class) {
            fresh.copyBaseFrom(itemMeta);
            meta = fresh;
        } else {
            return false;
        }
        return true;
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return meta != null && meta.hasEnchant(enchantment);
    }

    private static ItemMeta newMeta(Material material) {
        return switch (material) {
            case PLAYER_HEAD -> new SkullMeta();
            case ENCHANTED_BOOK -> new EnchantmentStorageMeta();
            default -> new ItemMeta();
        };
    }

    /** Same material and equal meta (the amounts may differ): such stacks merge in an inventory. */
    static boolean stacksWith(ItemStack a, ItemStack b) {
        return a.type == b.type && java.util.Objects.equals(a.metaOrNull(), b.metaOrNull());
    }

    private ItemMeta metaOrNull() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
