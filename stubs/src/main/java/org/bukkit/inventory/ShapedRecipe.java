/* Stand-in for Bukkit's org.bukkit.inventory.ShapedRecipe: rows of up to three characters, each character an
 * ingredient choice and ' ' an empty cell. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

public class ShapedRecipe implements Recipe {
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, RecipeChoice> ingredients = new LinkedHashMap<>();

    /**
     * Takes no NamespacedKey, unlike Bukkit's non-deprecated constructor.
     */
    public ShapedRecipe(ItemStack result) {
        this.result = result.clone();
    }

    public ShapedRecipe shape(String... shape) {
        if (shape.length < 1 || shape.length > 3) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows, not " + shape.length);
        }
        // Rows of unequal length pass here, while Bukkit rejects a shape that is not rectangular.
        for (String row : shape) {
            if (row.isEmpty() || row.length() > 3) {
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, not " + row.length());
            }
        }
        rows = shape.clone();
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        boolean inShape = false;
        for (String row : rows) {
            inShape |= row.indexOf(key) >= 0;
        }
        if (!inShape) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        ingredients.put(key, new RecipeChoice.MaterialChoice(ingredient));
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    /** Each character of the shape to its choice; characters without an ingredient map to null. */
    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> map = new LinkedHashMap<>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                if (c != ' ') {
                    map.put(c, ingredients.get(c));
                }
            }
        }
        return map;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
