/* Stand-in for Bukkit's org.bukkit.inventory.Recipe: anything that makes a result item. */
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
