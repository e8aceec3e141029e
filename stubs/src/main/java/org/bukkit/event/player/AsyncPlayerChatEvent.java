/* Stand-in for Bukkit's org.bukkit.event.player.AsyncPlayerChatEvent: a chat line a player sends; the stand-in
 * fires it on the main thread. Unless cancelled, the line is shown as String.format(format, name, message). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

@Deprecated
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private final boolean async;
    private String message;
    private String format = "<%1$s> %2$s";
    private boolean cancelled;

    public AsyncPlayerChatEvent(boolean async, Player who, String message) {
        super(who);
        this.async = async;
        this.message = message;
    }

    public boolean isAsynchronous() {
        return async;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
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
