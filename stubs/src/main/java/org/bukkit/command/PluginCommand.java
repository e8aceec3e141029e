/* Stand-in for Bukkit's org.bukkit.command.PluginCommand: runs the executor set on it, else the plug-in itself. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage, List<String> aliases, Plugin owner) {
        super(name, usage, aliases);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Runs the command; a false result sends the usage with {@code <command>} replaced by the label. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Unknown command. Plug-in " + owner.getName() + " is disabled.");
            return true;
        }
        // Unlike Bukkit, no permission test runs first and exceptions from onCommand are not
        // wrapped in CommandException.
        CommandExecutor target = executor != null ? executor : owner;
        boolean ok = target.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter target = tabCompleter != null ? tabCompleter : executor instanceof TabCompleter t ? t : owner;
        List<String> result = target.onTabComplete(sender, this, alias, args);
        // A null result gives an empty list here, whereas Bukkit falls back to completing online
        // player names.
        return result == null ? List.of() : result;
    }
}
