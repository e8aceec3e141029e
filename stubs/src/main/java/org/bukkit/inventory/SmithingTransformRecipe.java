/* Stand-in for Bukkit's org.bukkit.inventory.SmithingTransformRecipe: a smithing recipe that also takes a template
 * (the netherite upgrades). */
package org.bukkit.inventory;

public class SmithingTransformRecipe extends SmithingRecipe {
    private final RecipeChoice template;

    public SmithingTransformRecipe(ItemStack result, RecipeChoice template, RecipeChoice base, RecipeChoice addition) {
        super(result, base, addition);
        this.template = template;
    }

    public RecipeChoice getTemplate() {
        return template;
    }
}
