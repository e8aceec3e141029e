/* Stand-in host: the server's recipe book, a small part of vanilla Minecraft 1.21's recipes (crafting, furnace and
 * netherite smithing), enough for the plug-ins' recipe questions and the console's craft/smelt/smith words. */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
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
        shapeless("oak_planks", OAK_PLANKS, 4).addIngredient(OAK_LOG);
        shaped("stick", STICK, 4, "#", "#").setIngredient('#', OAK_PLANKS);
        shaped("crafting_table", CRAFTING_TABLE, 1, "##", "##").setIngredient('#', OAK_PLANKS);
        shaped("chest", CHEST, 1, "###", "# #", "###").setIngredient('#', OAK_PLANKS);
        shaped("furnace", FURNACE, 1, "###", "# #", "###").setIngredient('#', COBBLESTONE);
        shaped("torch", TORCH, 4, "C", "S").setIngredient('C', COAL).setIngredient('S', STICK);
        shaped("iron_sword", IRON_SWORD, 1, "I", "I", "S").setIngredient('I', IRON_INGOT).setIngredient('S', STICK);
        shaped("iron_pickaxe", IRON_PICKAXE, 1, "III", " S ", " S ").setIngredient('I', IRON_INGOT)
                .setIngredient('S', STICK);
        shaped("diamond_pickaxe", DIAMOND_PICKAXE, 1, "DDD", " S ", " S ").setIngredient('D', DIAMOND)
                .setIngredient('S', STICK);
        shaped("stone_bricks", STONE_BRICKS, 4, "##", "##").setIngredient('#', STONE);
        shaped("bread", BREAD, 1, "###").setIngredient('#', WHEAT);
        shaped("paper", PAPER, 3, "###").setIngredient('#', SUGAR_CANE);
        shapeless("book", BOOK, 1).addIngredient(3, PAPER).addIngredient(LEATHER);
        shaped("compass", COMPASS, 1, " I ", "IRI", " I ").setIngredient('I', IRON_INGOT).setIngredient('R', REDSTONE);
        shaped("shears", SHEARS, 1, " I", "I ").setIngredient('I', IRON_INGOT);
        shaped("bucket", BUCKET, 1, "I I", " I ").setIngredient('I', IRON_INGOT);
        shaped("fishing_rod", FISHING_ROD, 1, "  S", " SW", "S W").setIngredient('S', STICK).setIngredient('W', STRING);
        shaped("bow", BOW, 1, " SW", "S W", " SW").setIngredient('S', STICK).setIngredient('W', STRING);
        shaped("glass_bottle", GLASS_BOTTLE, 3, "G G", " G ").setIngredient('G', GLASS);
        shaped("iron_block", IRON_BLOCK, 1, "III", "III", "III").setIngredient('I', IRON_INGOT);
        shapeless("iron_ingot_from_iron_block", IRON_INGOT, 9).addIngredient(IRON_BLOCK);
        shapeless("iron_nugget", IRON_NUGGET, 9).addIngredient(IRON_INGOT);
        shaped("lantern", LANTERN, 1, "NNN", "NTN", "NNN").setIngredient('N', IRON_NUGGET).setIngredient('T', TORCH);

        furnace("stone", STONE, COBBLESTONE, 0.1F);
        furnace("glass", GLASS, SAND, 0.1F);
        furnace("iron_ingot", IRON_INGOT, RAW_IRON, 0.7F);
        furnace("iron_ingot_from_iron_ore", IRON_INGOT, IRON_ORE, 0.7F);
        furnace("gold_ingot", GOLD_INGOT, RAW_GOLD, 1.0F);
        furnace("cooked_beef", COOKED_BEEF, BEEF, 0.35F);
        furnace("cooked_chicken", COOKED_CHICKEN, CHICKEN, 0.35F);
        furnace("cooked_porkchop", COOKED_PORKCHOP, PORKCHOP, 0.35F);
        furnace("cooked_mutton", COOKED_MUTTON, MUTTON, 0.35F);
        furnace("cooked_rabbit", COOKED_RABBIT, RABBIT, 0.35F);
        furnace("cooked_cod", COOKED_COD, COD, 0.35F);
        furnace("cooked_salmon", COOKED_SALMON, SALMON, 0.35F);

        netherite(NETHERITE_SWORD, DIAMOND_SWORD);
        netherite(NETHERITE_CHESTPLATE, DIAMOND_CHESTPLATE);
        netherite(NETHERITE_BOOTS, DIAMOND_BOOTS);
    }

    private ShapedRecipe shaped(String key, Material result, int amount, String... shape) {
        ShapedRecipe recipe = new ShapedRecipe(NamespacedKey.minecraft(key), new ItemStack(result, amount)).shape(shape);
        recipes.add(recipe);
        return recipe;
    }

    private ShapelessRecipe shapeless(String key, Material result, int amount) {
        ShapelessRecipe recipe = new ShapelessRecipe(NamespacedKey.minecraft(key), new ItemStack(result, amount));
        recipes.add(recipe);
        return recipe;
    }

    private void furnace(String key, Material result, Material source, float experience) {
        recipes.add(new FurnaceRecipe(NamespacedKey.minecraft(key), new ItemStack(result), source, experience, 200));
    }

    private void netherite(Material result, Material base) {
        recipes.add(new SmithingTransformRecipe(NamespacedKey.minecraft(result.name().toLowerCase(Locale.ROOT) + "_smithing"),
                new ItemStack(result), new RecipeChoice.MaterialChoice(NETHERITE_UPGRADE_SMITHING_TEMPLATE),
                new RecipeChoice.MaterialChoice(base), new RecipeChoice.MaterialChoice(NETHERITE_INGOT)));
    }

    Iterator<Recipe> iterator() {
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
