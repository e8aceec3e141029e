/* Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: a provider of
 * %identifier_params% placeholders, filed by identifier with the enabled PlaceholderAPI stand-in on register(). */
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import standin.PlaceholderApiStandIn;

public abstract class PlaceholderExpansion {
    public abstract @NotNull String getIdentifier();

    public abstract @NotNull String getAuthor();

    public abstract @NotNull String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** The value of %identifier_params% for the player; null leaves the placeholder as written. */
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        return null;
    }

    /** Files this expansion with PlaceholderAPI; false when PlaceholderAPI is not enabled or canRegister() says no. */
    public boolean register() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (!(plugin instanceof PlaceholderApiStandIn papi) || !plugin.isEnabled() || !canRegister()) {
            return false;
        }
        return papi.register(this);
    }
}
