/* Stand-in for Bukkit's org.bukkit.inventory.RecipeChoice: what an ingredient slot accepts. */
package org.bukkit.inventory;

import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack> {
    /** A representative stack of this choice. */
    ItemStack getItemStack();

    @Override
    boolean test(ItemStack item);

    /** Any stack of one of the materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material... choices) {
            if (choices.length == 0) {
                throw new IllegalArgumentException("Must have at least one choice");
            }
            // Air is not rejected here, unlike Bukkit.
            this.choices = List.of(choices);
        }

        @Override
        public ItemStack getItemStack() {
            return new ItemStack(choices.getFirst());
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && choices.contains(item.getType());
        }

        @Override
        public String toString() {
            return "MaterialChoice" + choices;
        }
    }
}
