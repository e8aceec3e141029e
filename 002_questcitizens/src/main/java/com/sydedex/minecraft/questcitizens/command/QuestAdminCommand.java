/*
 * Handles the /questadmin command and its tab completion, gated by the questcitizens.admin
 * permission. onCommand tests args[0] against each subcommand in turn, and the first branch that
 * matches does its work and returns. Order matters only where a branch also checks the argument
 * count: a branch that fails that check falls through to the final open usage line. Most branches
 * read categories and validation state from ConfigManager, call QuestService for data and database
 * work, or open screens through QuestGui and QuestAdminGui, then report the outcome or the
 * exception message to the sender. resolvePlayerUuid lets stats and skip target players who are
 * offline, while debug, reset, forcecomplete and open need the player online.
 */
package com.sydedex.minecraft.questcitizens.command;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.data.DatabaseManager;
import com.sydedex.minecraft.questcitizens.gui.QuestAdminGui;
import com.sydedex.minecraft.questcitizens.gui.QuestGui;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer; it holds no mutable state of its own, only the
 * four collaborators passed in at construction.
 */
public class QuestAdminCommand implements CommandExecutor, TabCompleter {
    private final ConfigManager config;
    private final QuestGui gui;
    private final QuestService questService;
    private final QuestAdminGui adminGui;

    /**
     * Stores the collaborators as given; nothing is loaded or validated here, so every lookup
     * happens at command time against the current config.
     */
    public QuestAdminCommand(ConfigManager config, QuestGui gui, QuestService questService, QuestAdminGui adminGui) {
        this.config = config;
        this.gui = gui;
        this.questService = questService;
        this.adminGui = adminGui;
    }

    @Override
    public boolean onCommand(
            CommandSender sender, Command command, String label, String[] args
    ) {
        // Checked before any argument is read, so senders without the permission do not even see
        // the help list. Every branch returns true, which keeps Bukkit from printing the
        // plugin.yml usage on top of these messages.
        if (!sender.hasPermission("questcitizens.admin")) {
            sender.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }

        // With no arguments the full help list is printed, instead of the single open usage line
        // sent at the end.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.YELLOW + "/questadmin gui");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin open <player> [category] [npcId]");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin reload");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin rotationdump");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin audit");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin db <backup|vacuum|stats>");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin debug <player>");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin reset <player> [category]");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin forcecomplete <player> <category> <standard|timed>");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin skip <player> <category> <standard|timed>");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin stats <player>");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin leaderboard reset <all|category>");
            sender.sendMessage(ChatColor.YELLOW + "/questadmin progressdebug <on|off>");
            return true;
        }

        if ("gui".equalsIgnoreCase(args[0])) {
            // The pattern variable casts only when the sender really is a Player; console and
            // command blocks get the error message instead.
            if (sender instanceof Player p) {
                adminGui.openMain(p);
            } else {
                sender.sendMessage(ChatColor.RED + "Only players can use the GUI.");
            }
            return true;
        }

        // Anything other than on or true, including words such as yes, turns logging off. Without
        // a second argument this branch is skipped and the command ends at the final usage
        // message.
        if ("progressdebug".equalsIgnoreCase(args[0]) && args.length >= 2) {
            boolean on = "on".equalsIgnoreCase(args[1])
                    || "true".equalsIgnoreCase(args[1]);
            questService.setProgressDebugLogging(on);
            sender.sendMessage(ChatColor.GREEN + "Objective progress debug logging: " + (on ? "ON" : "OFF"));
            return true;
        }

        if ("leaderboard".equalsIgnoreCase(args[0])) {
            // Needs both the reset keyword and a target; any shorter or different form falls to
            // the usage line below.
            if (args.length >= 3 && "reset".equalsIgnoreCase(args[1])) {
                try {
                    if ("all".equalsIgnoreCase(args[2])) {
                        questService.clearLeaderboardAll();
                        sender.sendMessage(ChatColor.GREEN + "Cleared all leaderboard statistics.");
                        return true;
                    }
                    // The name is lowercased before lookup, so Mining and mining clear the same
                    // category; an unknown name gets an error and nothing is cleared.
                    String cat = args[2].toLowerCase();
                    if (config.getCategory(cat) != null) {
                        questService.clearLeaderboardCategory(cat);
                        sender.sendMessage(ChatColor.GREEN + "Cleared leaderboard data for category " + cat + ".");
                        return true;
                    }
                    sender.sendMessage(ChatColor.RED + "Unknown category.");
                } catch (SQLException ex) {
                    sender.sendMessage(ChatColor.RED + "Failed: " + ex.getMessage());
                }
                return true;
            }
            sender.sendMessage(ChatColor.YELLOW + "/questadmin leaderboard reset <all|category>");
            return true;
        }

        if ("stats".equalsIgnoreCase(args[0]) && args.length >= 2) {
            // Resolved from online or saved offline players, so stats still work for someone who
            // has logged out.
            UUID uid = resolvePlayerUuid(args[1]);
            if (uid == null) {
                sender.sendMessage(ChatColor.RED + "Player not found (no saved UUID). They must have joined this server at least once.");
                return true;
            }
            try {
                // An SQLException from any read below jumps to the catch, so some stats lines may
                // already have been sent before the failure message.
                DatabaseManager.LeaderboardTotalsRow totals = questService.getLeaderboardTotals(uid);
                sender.sendMessage(ChatColor.GOLD + "QuestCitizens stats \u2014 " + ChatColor.WHITE + args[1]);
                sender.sendMessage(ChatColor.GRAY + "Leaderboard totals: "
                        + ChatColor.YELLOW + "standard=" + totals.randomTotal()
                        + ChatColor.GRAY + ", "
                        + ChatColor.YELLOW + "timed=" + totals.timedTotal());
                // The best timed value is nullable, and the line is left out when it is null
                // rather than formatting a missing duration.
                if (totals.bestTimedMsAnyCategory() != null) {
                    sender.sendMessage(ChatColor.GRAY + "Fastest timed run (best per-category min): "
                            + ChatColor.AQUA + QuestService.formatDurationMs(totals.bestTimedMsAnyCategory()));
                }
                boolean any = false;
                // Category ids are sorted case-insensitively, so the listing order is stable
                // regardless of the config map's iteration order.
                for (String cat : config.getCategories().keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList()) {
                    QuestModels.Progress p = questService.getProgress(uid, cat);
                    // A category that still looks like the starting state is skipped: level 1 with
                    // 0 xp and 0 completions is hidden, while level 1 with 5 xp, or level 2 with 0
                    // xp, is shown.
                    if (p.xp() <= 0 && p.level() <= 1 && p.completed() <= 0) {
                        continue;
                    }
                    any = true;
                    sender.sendMessage(ChatColor.AQUA + cat + ChatColor.GRAY + ": "
                            + "level " + p.level()
                            + ", xp " + p.xp()
                            + ", quests completed " + p.completed());
                }
                // any stays false only when every category was skipped, which includes the case
                // where no categories are configured.
                if (!any) {
                    sender.sendMessage(ChatColor.DARK_GRAY + "No per-category progress recorded yet.");
                }
            } catch (SQLException ex) {
                sender.sendMessage(ChatColor.RED + "Stats failed: " + ex.getMessage());
            }
            return true;
        }

        if ("reload".equalsIgnoreCase(args[0])) {
            // The success message is sent whenever forceReload returns without throwing; an
            // exception from it is not caught in this method.
            config.forceReload();
            sender.sendMessage(ChatColor.GREEN + "QuestCitizens config reloaded.");
            return true;
        }

        if ("rotationdump".equalsIgnoreCase(args[0])) {
            try {
                // Any exception, checked or not, becomes a chat message. On success the absolute
                // path of the returned file is shown so the admin can find it on disk.
                java.io.File out = config.writeQuestRotationReport();
                sender.sendMessage(ChatColor.GREEN + "Wrote quest rotation report to:");
                sender.sendMessage(ChatColor.GRAY + out.getAbsolutePath());
            } catch (Exception ex) {
                sender.sendMessage(ChatColor.RED + "Failed to write rotation report: " + ex.getMessage());
            }
            return true;
        }

        if ("audit".equalsIgnoreCase(args[0])) {
            try {
                int categories = config.getCategories().size();
                // A category whose tier list is null counts as zero tiers instead of throwing;
                // tier lists of 3, null and 2 give tiers=5.
                int tiers = config.getCategories().values().stream()
                        .mapToInt(c -> c.tiers() == null ? 0 : c.tiers().size())
                        .sum();
                java.util.List<String> errors = config.getLastConfigValidationErrors();
                java.util.List<String> warnings = config.getLastConfigValidationWarnings();

                sender.sendMessage(ChatColor.GOLD + "QuestCitizens audit");
                sender.sendMessage(ChatColor.GRAY + "Version: " + ChatColor.YELLOW + config.getPluginVersion());
                sender.sendMessage(ChatColor.GRAY + "Config: " + ChatColor.YELLOW + "categories=" + categories + ", tiers=" + tiers);
                // Errors and warnings are shown only as counts on this line; with 0 errors and 2
                // warnings it reads OK WARN(2).
                sender.sendMessage(ChatColor.GRAY + "Config validation: "
                        + (errors.isEmpty() ? ChatColor.GREEN + "OK" : ChatColor.RED + "ERRORS(" + errors.size() + ")")
                        + (warnings.isEmpty() ? "" : ChatColor.YELLOW + " WARN(" + warnings.size() + ")"));
                sender.sendMessage(ChatColor.GRAY + "DB: " + ChatColor.YELLOW + "journal=" + questService.getDatabaseJournalMode()
                        + ChatColor.GRAY + ", size=" + ChatColor.YELLOW + questService.getDatabaseFileBytes() + " bytes");
                sender.sendMessage(ChatColor.GRAY + "DB rows: "
                        + ChatColor.YELLOW + "active=" + questService.countActiveQuestsAll()
                        + ChatColor.GRAY + ", history=" + ChatColor.YELLOW + questService.countQuestHistoryAll()
                        + ChatColor.GRAY + ", lastTier=" + ChatColor.YELLOW + questService.countLastCompletedTierRows());

                if (!errors.isEmpty()) {
                    sender.sendMessage(ChatColor.RED + "Top config errors:");
                    // Only the first six entries are printed to keep chat readable; with ten
                    // errors, the other four are counted above but not listed.
                    for (String e : errors.stream().limit(6).toList()) {
                        sender.sendMessage(ChatColor.DARK_RED + "- " + e);
                    }
                }
                if (!warnings.isEmpty()) {
                    sender.sendMessage(ChatColor.YELLOW + "Top config warnings:");
                    for (String w : warnings.stream().limit(6).toList()) {
                        sender.sendMessage(ChatColor.GOLD + "- " + w);
                    }
                }
            } catch (Exception ex) {
                sender.sendMessage(ChatColor.RED + "Audit failed: " + ex.getMessage());
            }
            return true;
        }

        // Each action below returns on its own, so only an unknown action reaches the error
        // message after them.
        if ("db".equalsIgnoreCase(args[0])) {
            if (args.length < 2) {
                sender.sendMessage(ChatColor.YELLOW + "Usage: /questadmin db <backup|vacuum|stats>");
                return true;
            }
            // Lowercased once here, although each comparison below is also case-insensitive.
            String sub = args[1].toLowerCase();
            try {
                if ("backup".equalsIgnoreCase(sub)) {
                    // Backups go under QuestCitizens/backups in the server's plugins folder. The
                    // timestamp pattern yyyyMMdd-HHmmss in the JVM's default time zone has
                    // one-second resolution, so two backups in the same second aim at the same
                    // file name.
                    java.io.File folder = new java.io.File(org.bukkit.Bukkit.getPluginsFolder(), "QuestCitizens/backups");
                    String ts = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
                    java.io.File out = new java.io.File(folder, "questcitizens-backup-" + ts + ".db");
                    java.io.File created = questService.backupDatabase(out);
                    sender.sendMessage(ChatColor.GREEN + "DB backup created:");
                    // The path reported is that of the file backupDatabase returns, not
                    // necessarily the requested out file.
                    sender.sendMessage(ChatColor.GRAY + created.getAbsolutePath());
                    return true;
                }
                if ("vacuum".equalsIgnoreCase(sub)) {
                    // The notice is sent before vacuumDatabase runs on the calling thread, so the
                    // completion message arrives only after that call returns.
                    sender.sendMessage(ChatColor.YELLOW + "Running VACUUM...");
                    questService.vacuumDatabase();
                    sender.sendMessage(ChatColor.GREEN + "VACUUM complete.");
                    return true;
                }
                if ("stats".equalsIgnoreCase(sub)) {
                    sender.sendMessage(ChatColor.GOLD + "QuestCitizens DB stats");
                    sender.sendMessage(ChatColor.GRAY + "Journal: " + ChatColor.YELLOW + questService.getDatabaseJournalMode());
                    sender.sendMessage(ChatColor.GRAY + "Size: " + ChatColor.YELLOW + questService.getDatabaseFileBytes() + " bytes");
                    // Shows the same journal mode, file size and row counts as audit, but without
                    // the config summary.
                    sender.sendMessage(ChatColor.GRAY + "Rows: "
                            + ChatColor.YELLOW + "active=" + questService.countActiveQuestsAll()
                            + ChatColor.GRAY + ", history=" + ChatColor.YELLOW + questService.countQuestHistoryAll()
                            + ChatColor.GRAY + ", lastTier=" + ChatColor.YELLOW + questService.countLastCompletedTierRows());
                    return true;
                }
                sender.sendMessage(ChatColor.RED + "Unknown db action. Use: backup, vacuum, stats");
            } catch (Exception ex) {
                sender.sendMessage(ChatColor.RED + "DB action failed: " + ex.getMessage());
            }
            return true;
        }

        if ("debug".equalsIgnoreCase(args[0]) && args.length >= 2) {
            // getPlayerExact matches only a full online name, so unlike stats and skip this needs
            // the target online.
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not online.");
                return true;
            }
            try {
                List<QuestModels.ActiveQuest> quests = questService.getActiveQuests(target.getUniqueId());
                sender.sendMessage(ChatColor.GOLD + "Quest debug for " + target.getName() + ":");
                if (quests.isEmpty()) {
                    sender.sendMessage(ChatColor.GRAY + "- No active quests");
                } else {
                    for (QuestModels.ActiveQuest q : quests) {
                        String kindName = q.questKind().name();
                        // Remaining seconds are added only for TIMED quests, found by comparing
                        // the enum constant name. A timed line reads like mining [TIMED]
                        // <objective> 3/10 42s left, while standard quests get no time suffix.
                        String time = q.questKind().name().equals("TIMED")
                                ? " " + questService.remainingSeconds(q) + "s left"
                                : "";
                        sender.sendMessage(ChatColor.GRAY + "- " + q.categoryId() + " ["
                                + kindName + "] " + q.objectiveType().name() + " "
                                + q.progress() + "/" + q.amount() + time
                        );
                    }
                }
            } catch (Exception ex) {
                sender.sendMessage(ChatColor.RED + "Debug failed: " + ex.getMessage());
            }
            return true;
        }

        if ("reset".equalsIgnoreCase(args[0]) && args.length >= 2) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not online.");
                return true;
            }
            try {
                // A third argument narrows the reset to that category and is validated first;
                // without it resetAll is called for the player.
                if (args.length >= 3) {
                    String category = args[2].toLowerCase();
                    if (config.getCategory(category) == null) {
                        sender.sendMessage(ChatColor.RED + "Unknown category.");
                        return true;
                    }
                    questService.resetCategory(target.getUniqueId(), category);
                    sender.sendMessage(ChatColor.GREEN + "Reset quests/progress for " + target.getName() + " in " + category + ".");
                } else {
                    questService.resetAll(target.getUniqueId());
                    sender.sendMessage(ChatColor.GREEN + "Reset all quests/progress for " + target.getName() + ".");
                }
            } catch (Exception ex) {
                sender.sendMessage(ChatColor.RED + "Reset failed: " + ex.getMessage());
            }
            return true;
        }

        // forceComplete takes the Player object itself, so the target must be online, unlike skip,
        // which works from a UUID.
        if ("forcecomplete".equalsIgnoreCase(args[0]) && args.length >= 4) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not online.");
                return true;
            }
            String category = args[2].toLowerCase();
            if (config.getCategory(category) == null) {
                sender.sendMessage(ChatColor.RED + "Unknown category.");
                return true;
            }
            QuestModels.QuestKind kind;
            if ("timed".equalsIgnoreCase(args[3])) {
                kind = QuestModels.QuestKind.TIMED;
            } else if ("standard".equalsIgnoreCase(args[3]) || "default".equalsIgnoreCase(args[3])) {
                kind = QuestModels.QuestKind.STANDARD;
            } else {
                sender.sendMessage(ChatColor.RED + "Mode must be standard or timed.");
                return true;
            }

            try {
                QuestService.CompletionResult result = questService.forceComplete(target, category, kind);
                // The result flags are tested in the order noQuest, expired, success, so if more
                // than one were set, the earlier one decides the message.
                if (result.noQuest()) {
                    sender.sendMessage(ChatColor.RED + "No active quest found for "
                            + kind.name().toLowerCase() + " in " + category + ".");
                } else if (result.expired()) {
                    sender.sendMessage(ChatColor.RED + "Quest expired before force completion.");
                } else if (result.success()) {
                    sender.sendMessage(ChatColor.GREEN + "Force completed "
                            + kind.name().toLowerCase() + " quest for " + target.getName() + ".");
                } else {
                    sender.sendMessage(ChatColor.RED + "Force completion failed.");
                }
            } catch (Exception ex) {
                sender.sendMessage(ChatColor.RED + "Force completion failed: " + ex.getMessage());
            }
            return true;
        }

        if ("skip".equalsIgnoreCase(args[0]) && args.length >= 4) {
            // Uses a UUID instead of a Player, so quests of offline players can be skipped as
            // well.
            UUID targetId = resolvePlayerUuid(args[1]);
            if (targetId == null) {
                sender.sendMessage(ChatColor.RED + "Player not found (no saved UUID). They must have joined this server at least once.");
                return true;
            }
            String category = args[2].toLowerCase();
            if (config.getCategory(category) == null) {
                sender.sendMessage(ChatColor.RED + "Unknown category.");
                return true;
            }
            QuestModels.QuestKind kind;
            if ("timed".equalsIgnoreCase(args[3])) {
                kind = QuestModels.QuestKind.TIMED;
            } else if ("standard".equalsIgnoreCase(args[3]) || "default".equalsIgnoreCase(args[3])) {
                kind = QuestModels.QuestKind.STANDARD;
            } else {
                sender.sendMessage(ChatColor.RED + "Mode must be standard or timed.");
                return true;
            }
            try {
                // A false return produces the no active quest message below, and in that case the
                // player is not notified.
                boolean removed = questService.skipActiveQuest(targetId, category, kind);
                String targetLabel = args[1];
                // Looked up by UUID after the skip, so the reply uses the player's current name
                // rather than what was typed, and the player can be told if online.
                Player onlineNotify = Bukkit.getPlayer(targetId);
                if (onlineNotify != null) {
                    targetLabel = onlineNotify.getName();
                }
                if (!removed) {
                    sender.sendMessage(ChatColor.RED + "No active "
                            + kind.name().toLowerCase() + " quest for " + targetLabel + " in " + category + ".");
                } else {
                    sender.sendMessage(ChatColor.GREEN + "Skipped "
                            + kind.name().toLowerCase() + " quest for " + targetLabel + " in " + category
                            + " (no rewards or progress).");
                    // isOnline is checked again before the player is messaged.
                    if (onlineNotify != null && onlineNotify.isOnline()) {
                        onlineNotify.sendMessage(ChatColor.YELLOW + "An administrator removed your "
                                + kind.name().toLowerCase() + " quest in " + category + " without completing it.");
                    }
                }
            } catch (Exception ex) {
                sender.sendMessage(ChatColor.RED + "Skip failed: " + ex.getMessage());
            }
            return true;
        }

        if ("open".equalsIgnoreCase(args[0]) && args.length >= 2) {
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(ChatColor.RED + "Player not online.");
                return true;
            }
            // The category is optional. When given, it is lowercased and must exist, otherwise no
            // GUI is opened.
            String categoryId = args.length >= 3 ? args[2].toLowerCase() : null;
            if (categoryId != null && config.getCategory(categoryId) == null) {
                sender.sendMessage(ChatColor.RED + "Unknown category.");
                return true;
            }
            int npcId = -1;
            // An npcId is read only after a category; with just a player name, the category menu
            // receives -1.
            if (args.length >= 4 && categoryId != null) {
                try {
                    npcId = Integer.parseInt(args[3]);
                } catch (NumberFormatException ignored) {
                    // a non-numeric npcId keeps the default of -1
                }
            }
            if (categoryId == null) {
                gui.openCategoryMenu(target, npcId);
                sender.sendMessage(ChatColor.GREEN + "Opened quest category menu for " + target.getName() + ".");
            } else {
                gui.openCategoryQuest(target, categoryId, npcId);
                sender.sendMessage(ChatColor.GREEN + "Opened quest GUI for " + target.getName() + " (" + categoryId + ").");
            }
            return true;
        }

        // Reached by any unknown subcommand and by known ones whose argument count check failed,
        // such as skip with only three arguments.
        sender.sendMessage(ChatColor.RED + "Usage: /questadmin open <player> [category] [npcId]");
        return true;
    }

    /**
     * Tries an exact online match first, then scans every saved offline player for a
     * case-insensitive name match. The first match wins, and null means no known player has that
     * name. The scan is linear in the number of stored players.
     */
    private UUID resolvePlayerUuid(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
            // Offline entries can have a null name; those are skipped rather than compared.
            if (op.getName() != null && op.getName().equalsIgnoreCase(name)) {
                return op.getUniqueId();
            }
        }
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions are chosen only by argument position and the earlier words; the partial word
        // being typed is not used to narrow them here.
        if (args.length == 1) {
            return List.of("gui", "open", "reload", "rotationdump", "audit", "db", "debug", "reset", "forcecomplete", "skip", "stats", "leaderboard", "progressdebug");
        }
        if (args.length == 2 && ("open".equalsIgnoreCase(args[0]) || "debug".equalsIgnoreCase(args[0])
                || "reset".equalsIgnoreCase(args[0]) || "forcecomplete".equalsIgnoreCase(args[0])
                || "skip".equalsIgnoreCase(args[0]) || "stats".equalsIgnoreCase(args[0]))) {
            // Only online names are suggested, even though stats and skip also accept saved
            // offline players.
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        }
        if (args.length == 2 && "leaderboard".equalsIgnoreCase(args[0])) {
            return List.of("reset");
        }
        if (args.length == 3 && "leaderboard".equalsIgnoreCase(args[0])
                && "reset".equalsIgnoreCase(args[1])) {
            // Copied into a new list so all can be appended without touching the config's own key
            // set.
            java.util.ArrayList<String> out = new java.util.ArrayList<>(config.getCategories().keySet());
            out.add("all");
            return out;
        }
        if (args.length == 2 && "progressdebug".equalsIgnoreCase(args[0])) {
            return List.of("on", "off");
        }
        if (args.length == 2 && "db".equalsIgnoreCase(args[0])) {
            return List.of("backup", "vacuum", "stats");
        }
        if (args.length == 3 && ("open".equalsIgnoreCase(args[0]) || "reset".equalsIgnoreCase(args[0])
                || "forcecomplete".equalsIgnoreCase(args[0])
                || "skip".equalsIgnoreCase(args[0]))) {
            // Category suggestions come straight from the configured ids, in the map's own order
            // rather than the sorted order used by stats.
            return new java.util.ArrayList<>(config.getCategories().keySet());
        }
        if (args.length == 4 && ("forcecomplete".equalsIgnoreCase(args[0])
                || "skip".equalsIgnoreCase(args[0]))) {
            return List.of("standard", "timed");
        }
        return List.of();
    }
}
