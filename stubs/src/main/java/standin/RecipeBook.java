/* Stand-in host: the server's recipe book, a small part of vanilla Minecraft 1.21's recipes (crafting, furnace and
 * netherite smithing), enough for the plug-ins' recipe questions and the console's craft/smelt/smith words. */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;

import static org.bukkit.Material.*;

final class RecipeBook {
    private final List<Recipe> recipes = new ArrayList<>();

    RecipeBook() {
        // Only OAK_LOG counts here, while vanilla's oak planks recipe takes anything in the oak
        // logs tag, such as oak wood or stripped logs.
        shapeless(OAK_PLANKS, 4).addIngredient(OAK_LOG);
        // Vanilla accepts any kind of planks for sticks, crafting tables and chests, not only oak.
        shaped(STICK, 4, "#", "#").setIngredient('#', OAK_PLANKS);
        shaped(CRAFTING_TABLE, 1, "##", "##").setIngredient('#', OAK_PLANKS);
        shaped(CHEST, 1, "###", "# #", "###").setIngredient('#', OAK_PLANKS);
        // Vanilla also accepts cobbled deepslate and blackstone for a furnace.
        shaped(FURNACE, 1, "###", "# #", "###").setIngredient('#', COBBLESTONE);
        shaped(TORCH, 4, "C", "S").setIngredient('C', COAL).setIngredient('S', STICK);
        shaped(IRON_SWORD, 1, "I", "I", "S").setIngredient('I', IRON_INGOT).setIngredient('S', STICK);
        shaped(IRON_PICKAXE, 1, "III", " S ", " S ").setIngredient('I', IRON_INGOT)
                .setIngredient('S', STICK);
        shaped(DIAMOND_PICKAXE, 1, "DDD", " S ", " S ").setIngredient('D', DIAMOND)
                .setIngredient('S', STICK);
        shaped(STONE_BRICKS, 4, "##", "##").setIngredient('#', STONE);
        shaped(BREAD, 1, "###").setIngredient('#', WHEAT);
        shaped(PAPER, 3, "###").setIngredient('#', SUGAR_CANE);
        shapeless(BOOK, 1).addIngredient(3, PAPER).addIngredient(LEATHER);
        shaped(COMPASS, 1, " I ", "IRI", " I ").setIngredient('I', IRON_INGOT).setIngredient('R', REDSTONE);
        shaped(SHEARS, 1, " I", "I ").setIngredient('I', IRON_INGOT);
        shaped(BUCKET, 1, "I I", " I ").setIngredient('I', IRON_INGOT);
        shaped(FISHING_ROD, 1, "  S", " SW", "S W").setIngredient('S', STICK).setIngredient('W', STRING);
        shaped(BOW, 1, " SW", "S W", " SW").setIngredient('S', STICK).setIngredient('W', STRING);
        shaped(GLASS_BOTTLE, 3, "G G", " G ").setIngredient('G', GLASS);
        shaped(IRON_BLOCK, 1, "III", "III", "III").setIngredient('I', IRON_INGOT);
        shapeless(IRON_INGOT, 9).addIngredient(IRON_BLOCK);
        shapeless(IRON_NUGGET, 9).addIngredient(IRON_INGOT);
        shaped(LANTERN, 1, "NNN", "NTN", "NNN").setIngredient('N', IRON_NUGGET).setIngredient('T', TORCH);

        furnace(STONE);
        furnace(GLASS);
        furnace(IRON_INGOT);
        furnace(GOLD_INGOT);
        furnace(COOKED_BEEF);
        furnace(COOKED_CHICKEN);
        furnace(COOKED_PORKCHOP);
        furnace(COOKED_MUTTON);
        furnace(COOKED_RABBIT);
        furnace(COOKED_COD);
        furnace(COOKED_SALMON);

        netherite(NETHERITE_SWORD, DIAMOND_SWORD);
        netherite(NETHERITE_CHESTPLATE, DIAMOND_CHESTPLATE);
        netherite(NETHERITE_BOOTS, DIAMOND_BOOTS);
    }

    private ShapedRecipe shaped(Material result, int amount, String... shape) {
        ShapedRecipe recipe = new ShapedRecipe(new ItemStack(result, amount)).shape(shape);
        recipes.add(recipe);
        return recipe;
    }

    private ShapelessRecipe shapeless(Material result, int amount) {
        ShapelessRecipe recipe = new ShapelessRecipe(new ItemStack(result, amount));
        recipes.add(recipe);
        return recipe;
    }

    private void furnace(Material result) {
        // Only the result is set, with no input, experience or cooking time, while every vanilla
        // smelting recipe has an input and iron ingots have several.
        recipes.add(new FurnaceRecipe(new ItemStack(result)));
    }

    private void netherite(Material result, Material base) {
        recipes.add(new SmithingTransformRecipe(new ItemStack(result),
                new RecipeChoice.MaterialChoice(NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                new RecipeChoice.MaterialChoice(base), new RecipeChoice.MaterialChoice(NETHERITE_INGOT)));
    }

    Iterator<Recipe> iterator() {
        // Removing through this iterator throws, unlike Bukkit's recipe iterator, whose remove
        // deletes the recipe from the server.
        return Collections.unmodifiableList(recipes).iterator();
    }

    List<Recipe> recipesFor(ItemStack result) {
        List<Recipe> found = new ArrayList<>();
        for (Recipe recipe : recipes) {
            if (recipe.getResult().getType() == result.getType()) {
                found.add(recipe);
            }
        }
        return found;
    }

    /** The first shaped or shapeless crafting recipe making the material, or null. */
    Recipe craftingRecipe(Material result) {
        for (Recipe recipe : recipes) {
            if ((recipe instanceof ShapedRecipe || recipe instanceof ShapelessRecipe)
                    && recipe.getResult().getType() == result) {
                return recipe;
            }
        }
        return null;
    }

    CookingRecipe<?> cookingRecipe(Material result) {
        for (Recipe recipe : recipes) {
            if (recipe instanceof CookingRecipe<?> cooking && recipe.getResult().getType() == result) {
                return cooking;
            }
        }
        return null;
    }

    SmithingRecipe smithingRecipe(Material result) {
        for (Recipe recipe : recipes) {
            if (recipe instanceof SmithingRecipe smithing && recipe.getResult().getType() == result) {
                return smithing;
            }
        }
        return null;
    }
}
