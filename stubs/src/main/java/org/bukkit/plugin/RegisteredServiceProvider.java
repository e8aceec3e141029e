/* Stand-in for Bukkit's org.bukkit.plugin.RegisteredServiceProvider. */
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(T getProvider, Plugin getPlugin) {
}
