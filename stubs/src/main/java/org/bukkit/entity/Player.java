/* Stand-in for Bukkit's org.bukkit.entity.Player. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean isOnline();

    void setPlayerListHeaderFooter(String header, String footer);

    boolean isFlying();

    boolean isGliding();
}
