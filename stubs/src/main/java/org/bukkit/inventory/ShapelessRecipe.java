/* Stand-in for Bukkit's org.bukkit.inventory.ShapelessRecipe: up to nine ingredients in any cells. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

public class ShapelessRecipe implements Recipe {
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();

    /**
     * Takes no key, unlike Bukkit's constructor.
     */
    public ShapelessRecipe(ItemStack result) {
        this.result = result.clone();
    }

    public ShapelessRecipe addIngredient(Material ingredient) {
        return addIngredient(1, ingredient);
    }

    public ShapelessRecipe addIngredient(int count, Material ingredient) {
        if (ingredients.size() + count > 9) {
            throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        }
        for (int i = 0; i < count; i++) {
            ingredients.add(new RecipeChoice.MaterialChoice(ingredient));
        }
        return this;
    }

    public List<RecipeChoice> getChoiceList() {
        return new ArrayList<>(ingredients);
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
