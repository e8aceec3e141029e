/* Stand-in for Bukkit's org.bukkit.entity.WanderingTrader. */
package org.bukkit.entity;

public interface WanderingTrader extends LivingEntity {
}
