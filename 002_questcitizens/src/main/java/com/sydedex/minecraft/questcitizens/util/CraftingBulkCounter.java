/*
 * Counts how many result items a shaped or shapeless recipe yields from a crafting grid by
 * simulating crafts on a copied grid until the ingredients run out. Both public entry points infer
 * a 2x2 or 3x3 grid from the slot count and pass to one private loop. That loop clones the grid,
 * then removes one craft's worth of ingredients per pass and stops at the first pass that cannot
 * match. The caller's stacks are not decremented; only the clones and the copied array change.
 */
package com.sydedex.minecraft.questcitizens.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * Counts how many result items a recipe can produce from a crafting grid, matching ingredients via
 * {@link org.bukkit.inventory.ShapedRecipe#getChoiceMap()} / {@link org.bukkit.inventory.ShapelessRecipe#getChoiceList()}.
 */
public final class CraftingBulkCounter {

    private CraftingBulkCounter() {
    }

    /**
     * @param inv player crafting grid before the take.
     */
    public static int maxOutputItems(Recipe recipe, CraftingInventory inv) {
        if (inv == null || recipe == null) {
            return 0;
        }
        ItemStack[] matrix = inv.getMatrix();
        // A 4-slot matrix is the 2x2 player grid; any other length, such as a 9-slot table, is
        // treated as 3x3.
        int grid = matrix.length == 4 ? 2 : 3;
        return maxOutputItems(recipe, matrix, grid);
    }

    public static int maxOutputItems(Recipe recipe, ItemStack[] matrixSnapshot) {
        if (recipe == null || matrixSnapshot == null) {
            return 0;
        }
        int grid = matrixSnapshot.length == 4 ? 2 : 3;
        return maxOutputItems(recipe, matrixSnapshot, grid);
    }

    private static int maxOutputItems(Recipe recipe, ItemStack[] snapshot, int gridSize) {
        // The yield of one craft is the result stack size, floored at 1; for example, a recipe
        // giving 4 items that can be crafted 3 times returns 12.
        int perCraft = recipe.getResult() == null ? 1 : Math.max(1, recipe.getResult().getAmount());
        // Consumption works on this copy, so repeated passes see the reduced amounts while the
        // snapshot keeps its contents.
        ItemStack[] work = cloneMatrix(snapshot);
        int crafts = 0;

        if (recipe instanceof ShapelessRecipe sr) {
            while (consumeOneShapeless(sr, work)) {
                crafts++;
            }
        } else if (recipe instanceof ShapedRecipe shaped) {
            while (consumeOneShaped(shaped, work, gridSize)) {
                crafts++;
            }
        } else {
            // Recipe kinds other than shaped and shapeless are not simulated and count as zero.
            return 0;
        }
        return crafts * perCraft;
    }

    private static ItemStack[] cloneMatrix(ItemStack[] matrix) {
        ItemStack[] copy = new ItemStack[matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            ItemStack st = matrix[i];
            // Air slots become null here, so later checks can treat null as empty.
            copy[i] = st == null || st.getType().isAir() ? null : st.clone();
        }
        return copy;
    }

    private static boolean consumeOneShapeless(ShapelessRecipe sr, ItemStack[] matrix) {
        // Each ingredient takes one item from the first slot in index order that its choice
        // accepts. If any ingredient finds nothing, the method returns false and leaves earlier
        // decrements in place. The caller stops counting at that point, so those decrements do not
        // affect the result.
        List<RecipeChoice> choices = new ArrayList<>(sr.getChoiceList());
        for (RecipeChoice choice : choices) {
            boolean found = false;
            for (int i = 0; i < matrix.length; i++) {
                ItemStack st = matrix[i];
                if (st == null || st.getType().isAir() || st.getAmount() <= 0) {
                    continue;
                }
                if (choice.test(st)) {
                    int remaining = st.getAmount() - 1;
                    if (remaining <= 0) {
                        matrix[i] = null;
                    } else {
                        st.setAmount(remaining);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean consumeOneShaped(ShapedRecipe shaped, ItemStack[] matrix, int gridSize) {
        String[] base = normalizeShape(shaped.getShape());
        Map<Character, RecipeChoice> choiceMap = shaped.getChoiceMap();
        // Four orientations are tried in order: as written, mirrored left-right, upside-down, and
        // both. The first orientation that fits anywhere in the grid is the one consumed.
        for (String[] shape : List.of(base, flipHorizontal(base), flipVertical(base), flipHorizontal(flipVertical(base)))) {
            if (tryConsumeShaped(shape, choiceMap, matrix, gridSize)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows are right-padded with spaces to the widest row, so charAt stays in bounds and the
     * padding counts as required-empty cells.
     */
    private static String[] normalizeShape(String[] shape) {
        int w = 0;
        for (String row : shape) {
            w = Math.max(w, row.length());
        }
        String[] out = new String[shape.length];
        for (int i = 0; i < shape.length; i++) {
            String r = shape[i];
            if (r.length() < w) {
                r = r + " ".repeat(w - r.length());
            }
            out[i] = r;
        }
        return out;
    }

    private static String[] flipHorizontal(String[] shape) {
        String[] o = new String[shape.length];
        for (int i = 0; i < shape.length; i++) {
            o[i] = new StringBuilder(shape[i]).reverse().toString();
        }
        return o;
    }

    private static String[] flipVertical(String[] shape) {
        String[] o = new String[shape.length];
        for (int i = 0; i < shape.length; i++) {
            o[i] = shape[shape.length - 1 - i];
        }
        return o;
    }

    private static ItemStack cell(ItemStack[] matrix, int gridSize, int row, int col) {
        // Slots are indexed row-major; an index outside the array reads as null, which counts as
        // empty.
        int idx = row * gridSize + col;
        return idx >= 0 && idx < matrix.length ? matrix[idx] : null;
    }

    private static boolean air(ItemStack st) {
        return st == null || st.getType().isAir() || st.getAmount() <= 0;
    }

    private static boolean matchesChoice(RecipeChoice choice, ItemStack st) {
        // A pattern character with no entry in the choice map only matches an empty slot.
        if (choice == null) {
            return air(st);
        }
        return !air(st) && choice.test(st);
    }

    private static boolean tryConsumeShaped(String[] shape, Map<Character, RecipeChoice> choiceMap, ItemStack[] matrix, int gridSize) {
        int ph = shape.length;
        // Offsets run from 0 to gridSize minus the pattern size; for example, a 2x2 pattern in a
        // 3x3 grid has 4 placements, and a pattern larger than the grid has none.
        int pw = shape[0].length();
        for (int sy = 0; sy <= gridSize - ph; sy++) {
            for (int sx = 0; sx <= gridSize - pw; sx++) {
                if (!matchesAt(shape, choiceMap, matrix, gridSize, sy, sx, ph, pw)) {
                    continue;
                }
                consumeAt(shape, choiceMap, matrix, gridSize, sy, sx, ph, pw);
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAt(String[] shape, Map<Character, RecipeChoice> choiceMap, ItemStack[] matrix, int gridSize,
                                     int sy, int sx, int ph, int pw) {
        // The whole grid is scanned, not just the pattern area, so a stray item outside the placed
        // pattern rejects that placement.
        for (int gy = 0; gy < gridSize; gy++) {
            for (int gx = 0; gx < gridSize; gx++) {
                int py = gy - sy;
                int px = gx - sx;
                ItemStack st = cell(matrix, gridSize, gy, gx);
                if (py < 0 || py >= ph || px < 0 || px >= pw) {
                    if (!air(st)) {
                        return false;
                    }
                    continue;
                }
                char ch = shape[py].charAt(px);
                if (ch == ' ') {
                    if (!air(st)) {
                        return false;
                    }
                    continue;
                }
                if (!matchesChoice(choiceMap.get(ch), st)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void consumeAt(String[] shape, Map<Character, RecipeChoice> choiceMap, ItemStack[] matrix, int gridSize,
                                   int sy, int sx, int ph, int pw) {
        // One item is removed from each cell under a mapped pattern character. Spaces and
        // characters with no choice are skipped, matching how matchesAt required those cells to be
        // empty.
        for (int py = 0; py < ph; py++) {
            for (int px = 0; px < pw; px++) {
                char ch = shape[py].charAt(px);
                if (ch == ' ') {
                    continue;
                }
                RecipeChoice choice = choiceMap.get(ch);
                if (choice == null) {
                    continue;
                }
                int gy = sy + py;
                int gx = sx + px;
                int idx = gy * gridSize + gx;
                ItemStack st = matrix[idx];
                if (st == null || st.getType().isAir()) {
                    continue;
                }
                int remaining = st.getAmount() - 1;
                if (remaining <= 0) {
                    matrix[idx] = null;
                } else {
                    st.setAmount(remaining);
                }
            }
        }
    }
}
