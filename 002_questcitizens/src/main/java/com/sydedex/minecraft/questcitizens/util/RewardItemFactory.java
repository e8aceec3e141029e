/*
 * Turns a quest reward entry into item stacks ready to hand out, splitting the amount into piles
 * no larger than the given stack size. Enchanted books are handled apart: with no enchantments
 * listed, each book gets one enchantment picked at random from a fixed table, and otherwise every
 * book copies a single template carrying the listed enchantments. Enchantment names from the entry
 * go through resolveEnchantment, which tries a namespaced key first and then an upper-cased legacy
 * name.
 */
package com.sydedex.minecraft.questcitizens.util;

import com.sydedex.minecraft.questcitizens.model.QuestModels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

public final class RewardItemFactory {

    /**
     * Each row is a key and an inclusive level range for random books, and every row is equally
     * likely to be picked.
     */
    private static final List<RandomBookEnchant> RANDOM_BOOK_ENCHANTS = List.of(
            new RandomBookEnchant("sharpness", 4, 5),
            new RandomBookEnchant("efficiency", 4, 5),
            new RandomBookEnchant("unbreaking", 3, 3),
            new RandomBookEnchant("fortune", 2, 3),
            new RandomBookEnchant("silk_touch", 1, 1),
            new RandomBookEnchant("protection", 4, 4),
            new RandomBookEnchant("power", 4, 5),
            new RandomBookEnchant("looting", 2, 3),
            new RandomBookEnchant("mending", 1, 1),
            new RandomBookEnchant("feather_falling", 4, 4),
            new RandomBookEnchant("depth_strider", 3, 3),
            new RandomBookEnchant("respiration", 3, 3),
            new RandomBookEnchant("punch", 2, 2),
            new RandomBookEnchant("knockback", 2, 2)
    );

    private RewardItemFactory() {
    }

    public static List<ItemStack> createStacks(QuestModels.RewardEntry entry, int maxStackSize, Random random) {
        // Amounts and stack sizes below 1 are raised to 1, so every call returns at least one
        // stack.
        int amount = Math.max(1, entry.amount());
        int maxStack = Math.max(1, maxStackSize);
        if (entry.material() != Material.ENCHANTED_BOOK) {
            return splitPlainStacks(entry.material(), amount, maxStack);
        }
        ArrayList<ItemStack> out = new ArrayList<>(amount);
        // Random books are made one item per stack, because each book can differ and so they
        // cannot share a stack.
        if (entry.enchantments().isEmpty()) {
            for (int i = 0; i < amount; i++) {
                out.add(createRandomEnchantedBook(random));
            }
            return out;
        }
        ItemStack template = createEnchantedBook(entry.enchantments());
        // For example, 130 books with a max stack of 64 give stacks of 64, 64 and 2.
        for (int left = amount; left > 0; ) {
            int stack = Math.min(left, maxStack);
            ItemStack copy = template.clone();
            copy.setAmount(stack);
            out.add(copy);
            left -= stack;
        }
        return out;
    }

    public static ItemStack createPreviewStack(QuestModels.RewardEntry entry, Random random) {
        // The preview takes the first stack only, so a random book shown here need not match the
        // ones given later.
        List<ItemStack> stacks = createStacks(entry, 64, random);
        return stacks.isEmpty() ? new ItemStack(Material.ENCHANTED_BOOK) : stacks.getFirst();
    }

    private static List<ItemStack> splitPlainStacks(Material material, int amount, int maxStack) {
        ArrayList<ItemStack> out = new ArrayList<>();
        for (int left = amount; left > 0; ) {
            int stack = Math.min(left, maxStack);
            out.add(new ItemStack(material, stack));
            left -= stack;
        }
        return out;
    }

    private static ItemStack createRandomEnchantedBook(Random random) {
        RandomBookEnchant pick = RANDOM_BOOK_ENCHANTS.get(random.nextInt(RANDOM_BOOK_ENCHANTS.size()));
        // For example, sharpness 4 to 5 gives 4 + nextInt(2), which is level 4 or 5.
        int level = pick.minLevel == pick.maxLevel
                ? pick.minLevel
                : pick.minLevel + random.nextInt(pick.maxLevel - pick.minLevel + 1);
        LinkedHashMap<String, Integer> enchants = new LinkedHashMap<>();
        enchants.put(pick.key, level);
        return createEnchantedBook(enchants);
    }

    private static ItemStack createEnchantedBook(Map<String, Integer> enchantments) {
        ItemStack stack = new ItemStack(Material.ENCHANTED_BOOK, 1);
        // If the meta cannot store enchantments, a bare enchanted book comes back.
        if (!(stack.getItemMeta() instanceof EnchantmentStorageMeta meta)) {
            return stack;
        }
        for (Map.Entry<String, Integer> en : enchantments.entrySet()) {
            Enchantment enchantment = resolveEnchantment(en.getKey());
            // Names that do not resolve are skipped silently.
            if (enchantment == null) {
                continue;
            }
            // Levels below 1 become 1, and passing true lets a level go past the enchantment's
            // normal maximum.
            meta.addStoredEnchant(enchantment, Math.max(1, en.getValue()), true);
        }
        // The meta is written back only when at least one enchantment was stored.
        if (!meta.getStoredEnchants().isEmpty()) {
            stack.setItemMeta(meta);
        }
        return stack;
    }

    public static Enchantment resolveEnchantment(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            return null;
        }
        // For example, " Feather Falling " becomes feather_falling, and a key without a colon is
        // read under the minecraft namespace.
        String normalized = rawKey.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        Enchantment byKey = Enchantment.getByKey(NamespacedKey.fromString(normalized));
        if (byKey != null) {
            return byKey;
        }
        return Enchantment.getByName(normalized.toUpperCase(Locale.ROOT));
    }

    private static final class RandomBookEnchant {
        private final String key;
        private final int minLevel;
        private final int maxLevel;

        private RandomBookEnchant(String key, int minLevel, int maxLevel) {
            this.key = key;
            this.minLevel = minLevel;
            this.maxLevel = maxLevel;
        }
    }
}
