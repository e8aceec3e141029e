/* Stand-in for Bukkit's org.bukkit.event.player.AsyncPlayerChatEvent: a chat line a player sends; the stand-in
 * fires it on the main thread. Unless cancelled, the line is shown as String.format(format, name, message). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

@Deprecated
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final String message;
    private boolean cancelled;

    public AsyncPlayerChatEvent(Player who, String message) {
        super(who);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Fixed format with no setFormat, unlike Bukkit.
     */
    public String getFormat() {
        return "<%1$s> %2$s";
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
