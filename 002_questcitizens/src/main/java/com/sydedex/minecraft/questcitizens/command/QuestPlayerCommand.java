/*
 * Handles the player-facing /quest command and its tab completion. onCommand first requires a
 * Player sender with questcitizens.use, then dispatches on the first argument. No argument or
 * active opens the active-quest GUI; menu and bare category ids open GUI menus when the sender has
 * questcitizens.command.gui. The remaining subcommands page leaderboards, print active quests
 * grouped by category, read or flip per-player HUD and chat flags, and pin categories, all through
 * QuestService. Any first argument that is not a subcommand is treated as a category id, so a
 * category named like a subcommand can only be opened from the GUI, not by typing it.
 */
package com.sydedex.minecraft.questcitizens.command;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.gui.QuestGui;
import com.sydedex.minecraft.questcitizens.hud.TabListQuestHud;
import com.sydedex.minecraft.questcitizens.model.LeaderboardRow;
import com.sydedex.minecraft.questcitizens.model.LeaderboardSort;
import com.sydedex.minecraft.questcitizens.model.QuestModels.ActiveQuest;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class QuestPlayerCommand implements CommandExecutor, TabCompleter {

    /**
     * Collaborators are supplied once by the constructor and shared by every invocation; config
     * supplies category lookups and the tab-list switch, questService holds all per-player state.
     */
    private final ConfigManager config;
    private final QuestGui gui;
    private final QuestService questService;
    private final TabListQuestHud tabListQuestHud;

    public QuestPlayerCommand(ConfigManager config, QuestGui gui, QuestService questService, TabListQuestHud tabListQuestHud) {
        this.config = config;
        this.gui = gui;
        this.questService = questService;
        this.tabListQuestHud = tabListQuestHud;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch of this method returns true, so Bukkit never falls back to printing the
        // command's usage text; errors are reported with explicit messages instead.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Players only.");
            return true;
        }
        if (!player.hasPermission("questcitizens.use")) {
            player.sendMessage(ChatColor.RED + "No permission.");
            return true;
        }
        // The length check comes first so that args[0] is only read when at least one argument
        // exists.
        if (args.length == 0 || "active".equalsIgnoreCase(args[0])) {
            gui.openActiveQuests(player);
            return true;
        }
        if ("menu".equalsIgnoreCase(args[0])) {
            if (!player.hasPermission("questcitizens.command.gui")) {
                player.sendMessage(ChatColor.YELLOW + "The full category menu is for operators. Use "
                        + ChatColor.AQUA + "quest NPCs" + ChatColor.YELLOW + " or ask for permission. "
                        + ChatColor.GRAY + "/quest" + ChatColor.YELLOW + " always shows your active quests.");
                return true;
            }
            // Passes -1 as the second argument, the same value the bare-category path passes to
            // openCategoryQuest.
            gui.openCategoryMenu(player, -1);
            return true;
        }

        if ("top".equalsIgnoreCase(args[0])) {
            if (args.length < 2) {
                player.sendMessage(ChatColor.YELLOW + "Usage: /quest top <standard|timed|fastest> [global|<category>] [page]");
                player.sendMessage(ChatColor.GRAY + "Fastest requires a category. Example: /quest top fastest miner 1");
                return true;
            }
            String board = args[1].toLowerCase();
            String boardLabel = board;
            // random is accepted as an alias of standard; it selects the same sort but the header
            // always reads standard.
            if ("random".equals(board)) {
                boardLabel = "standard";
            }
            // Mutable copy of the arguments after the board name, so a trailing page number can be
            // removed and the first remaining token read as the scope; with exactly two arguments
            // it is empty.
            java.util.ArrayList<String> tail = new java.util.ArrayList<>(java.util.Arrays.asList(args).subList(2, args.length));
            int page = 1;
            // Only the last token is tried as a page, so /quest top standard 2 means global page
            // 2, not a category named 2.
            if (!tail.isEmpty() && tail.get(tail.size() - 1).matches("\\d+")) {
                // BigInteger parsing avoids NumberFormatException on oversized input: 99999999999
                // is capped at 2147483647, and 0 is raised to 1.
                page = Math.max(1, new java.math.BigInteger(tail.remove(tail.size() - 1)).min(java.math.BigInteger.valueOf(Integer.MAX_VALUE)).intValue());
            }
            String categoryId = null;
            LeaderboardSort sort;
            if ("fastest".equals(board)) {
                // Fastest times have no global board, so both a missing scope and the literal
                // global are rejected before any lookup.
                if (tail.isEmpty()) {
                    player.sendMessage(ChatColor.RED + "Specify a category for fastest times: /quest top fastest <category> [page]");
                    return true;
                }
                categoryId = tail.get(0).toLowerCase();
                if ("global".equals(categoryId)) {
                    player.sendMessage(ChatColor.RED + "Fastest runs are tracked per category. Use a category id (see your server’s quest config or an NPC).");
                    return true;
                }
                sort = LeaderboardSort.FASTEST_CATEGORY;
            } else if ("standard".equals(board) || "random".equals(board)) {
                sort = LeaderboardSort.RANDOM_GLOBAL;
                // For standard and timed, any scope other than global switches to the per-category
                // sort; tokens after the first scope are ignored.
                if (!tail.isEmpty()) {
                    String scope = tail.get(0).toLowerCase();
                    if (!"global".equals(scope)) {
                        categoryId = scope;
                        sort = LeaderboardSort.RANDOM_CATEGORY;
                    }
                }
            } else if ("timed".equals(board)) {
                sort = LeaderboardSort.TIMED_GLOBAL;
                if (!tail.isEmpty()) {
                    String scope = tail.get(0).toLowerCase();
                    if (!"global".equals(scope)) {
                        categoryId = scope;
                        sort = LeaderboardSort.TIMED_CATEGORY;
                    }
                }
            } else {
                player.sendMessage(ChatColor.RED + "Board must be standard, timed, or fastest.");
                return true;
            }
            // Every board validates its category against the config here, so the service is only
            // queried for known ids or the global scope (null).
            if (categoryId != null && config.getCategory(categoryId) == null) {
                player.sendMessage(ChatColor.RED + "Unknown category.");
                return true;
            }
            int pageIndex = page - 1;
            try {
                // Page size 10 appears here, in the page fetch and in the rank offset; all three
                // must stay equal or ranks and clamping drift apart.
                int totalPages = questService.getLeaderboardPageCount(sort, categoryId, 10);
                // An out-of-range page is clamped to the last one: with 3 pages, a request for
                // page 7 gives pageIndex 2 and shows page 3/3. With 0 pages the index stays 0, the
                // header reads page 1/0 and the empty-row message follows.
                if (pageIndex >= totalPages) {
                    pageIndex = Math.max(0, totalPages - 1);
                    page = pageIndex + 1;
                }
                List<LeaderboardRow> rows = questService.getLeaderboardPage(sort, categoryId, pageIndex, 10);
                String scopeLabel = categoryId == null ? "global" : categoryId;
                player.sendMessage(ChatColor.GOLD + "Top " + boardLabel + " (" + scopeLabel + ") "
                        + ChatColor.GRAY + "page " + page + "/" + totalPages);
                // Rank offset for the page, e.g. pageIndex 2 numbers its first row #21.
                int base = pageIndex * 10;
                for (int idx = 0; idx < rows.size(); idx++) {
                    LeaderboardRow r = rows.get(idx);
                    OfflinePlayer op = Bukkit.getOfflinePlayer(r.playerId());
                    // Players never seen by the server may have no name, so the first 8 characters
                    // of the UUID string stand in.
                    String name = op.getName() != null ? op.getName() : r.playerId().toString().substring(0, 8);
                    // Only the fastest board stores a duration in milliseconds, which is
                    // formatted; the other boards print the raw number.
                    String val = sort == LeaderboardSort.FASTEST_CATEGORY
                            ? QuestService.formatDurationMs(r.value())
                            : String.valueOf(r.value());
                    player.sendMessage(ChatColor.YELLOW + "#" + (base + idx + 1) + " " + ChatColor.WHITE + name
                            + ChatColor.GRAY + " — " + ChatColor.AQUA + val);
                }
                if (rows.isEmpty()) {
                    player.sendMessage(ChatColor.GRAY + "No entries yet.");
                }
            } catch (SQLException e) {
                // The exception is not logged; the player only gets this generic message.
                player.sendMessage(ChatColor.RED + "Could not load leaderboard.");
            }
            return true;
        }

        if ("list".equalsIgnoreCase(args[0])) {
            try {
                List<ActiveQuest> quests = questService.getActiveQuests(player.getUniqueId());
                if (quests.isEmpty()) {
                    player.sendMessage(ChatColor.YELLOW + "No active quests.");
                    return true;
                }
                // Timed quests sort first (key 0 before 1), then by remaining seconds ascending.
                // Untimed quests all share Long.MAX_VALUE and so tie, leaving category id as the
                // final key.
                List<ActiveQuest> sorted = quests.stream()
                        .sorted(Comparator
                                .comparing((ActiveQuest q) -> q.questKind().name().equals("TIMED") ? 0 : 1)
                                .thenComparingLong(q -> q.questKind().name().equals("TIMED") ? questService.remainingSeconds(q) : Long.MAX_VALUE)
                                .thenComparing(ActiveQuest::categoryId))
                        .toList();
                // groupingBy keeps each category's quests in the sorted encounter order, but the
                // map itself has no order, so categories are re-sorted alphabetically below;
                // urgency therefore orders quests within a category, not across categories.
                Map<String, List<ActiveQuest>> byCategory = sorted.stream().collect(Collectors.groupingBy(ActiveQuest::categoryId));
                player.sendMessage(ChatColor.GOLD + "Active Quests (urgent first):");
                for (String category : byCategory.keySet().stream().sorted().toList()) {
                    player.sendMessage(ChatColor.AQUA + "• " + category);
                    for (ActiveQuest q : byCategory.get(category)) {
                        boolean timed = q.questKind().name().equals("TIMED");
                        String tag = timed ? ChatColor.RED + "[Timed]" : ChatColor.GREEN + "[Default]";
                        // Only timed quests get a countdown suffix; untimed lines end after the
                        // progress text.
                        String timer = timed ? timeLeftLabel(questService.remainingSeconds(q)) : "";
                        player.sendMessage(ChatColor.GRAY + "  - " + tag + ChatColor.GRAY + " " + QuestObjectiveFormat.progressLine(q) + timer);
                    }
                }
            } catch (SQLException e) {
                player.sendMessage(ChatColor.RED + "Failed to read active quests.");
            }
            return true;
        }

        if ("hud".equalsIgnoreCase(args[0])) {
            // Purely informational: this branch reads the global switch and changes no state.
            if (config.isHudTabListEnabled()) {
                player.sendMessage(ChatColor.YELLOW + "Pinned quests show in the " + ChatColor.WHITE + "Tab"
                        + ChatColor.YELLOW + " player list (header/footer). Toggle in " + ChatColor.GRAY
                        + "config: hud.tab-list.enabled" + ChatColor.YELLOW + ". Per player: "
                        + ChatColor.AQUA + "/quest tabhud" + ChatColor.YELLOW + " (on/off), "
                        + ChatColor.AQUA + "/quest progresschat" + ChatColor.YELLOW + ". Use "
                        + ChatColor.AQUA + "/quest" + ChatColor.YELLOW + " for the inventory GUI.");
            } else {
                player.sendMessage(ChatColor.YELLOW + "Tab list HUD is off (" + ChatColor.GRAY + "hud.tab-list.enabled"
                        + ChatColor.YELLOW + "). Open " + ChatColor.AQUA + "/quest" + ChatColor.YELLOW + " for active quests.");
            }
            return true;
        }

        if ("tabhud".equalsIgnoreCase(args[0])) {
            // The global config switch overrides the per-player flag; when it is off nothing is
            // stored or redrawn.
            if (!config.isHudTabListEnabled()) {
                player.sendMessage(ChatColor.YELLOW + "Tab list HUD is off (" + ChatColor.GRAY + "hud.tab-list.enabled"
                        + ChatColor.YELLOW + ").");
                return true;
            }
            if (args.length >= 2 && "on".equalsIgnoreCase(args[1])) {
                questService.setTabHudEnabled(player.getUniqueId(), true);
                player.sendMessage(ChatColor.GREEN + "Tab quest HUD is on (shown under the Tab list when you have pins).");
                // The tab list is redrawn or cleared right away so the change is visible without
                // waiting for another update.
                tabListQuestHud.refresh(player);
                return true;
            }
            if (args.length >= 2 && "off".equalsIgnoreCase(args[1])) {
                questService.setTabHudEnabled(player.getUniqueId(), false);
                player.sendMessage(ChatColor.YELLOW + "Tab quest HUD is off for you.");
                tabListQuestHud.clear(player);
                return true;
            }
            // Any second argument other than on or off prints usage instead of toggling, unlike
            // progresschat below.
            if (args.length >= 2) {
                player.sendMessage(ChatColor.YELLOW + "Usage: " + ChatColor.WHITE + "/quest tabhud"
                        + ChatColor.GRAY + " (toggle) · " + ChatColor.WHITE + "on" + ChatColor.GRAY + " · "
                        + ChatColor.WHITE + "off");
                return true;
            }
            // A bare /quest tabhud inverts the stored flag and applies it through the same
            // refresh/clear pair as the explicit forms.
            boolean nowOn = !questService.isTabHudEnabled(player.getUniqueId());
            questService.setTabHudEnabled(player.getUniqueId(), nowOn);
            if (nowOn) {
                player.sendMessage(ChatColor.GREEN + "Tab quest HUD is on.");
                tabListQuestHud.refresh(player);
            } else {
                player.sendMessage(ChatColor.YELLOW + "Tab quest HUD is off for you.");
                tabListQuestHud.clear(player);
            }
            return true;
        }

        if ("progresschat".equalsIgnoreCase(args[0])) {
            // Not gated by any config switch; an unrecognised second argument falls through to the
            // toggle below.
            if (args.length >= 2 && "on".equalsIgnoreCase(args[1])) {
                questService.setQuestProgressChatEnabled(player.getUniqueId(), true);
                player.sendMessage(ChatColor.GREEN + "Quest progress chat is on (boxed updates for pinned categories).");
                return true;
            }
            if (args.length >= 2 && "off".equalsIgnoreCase(args[1])) {
                questService.setQuestProgressChatEnabled(player.getUniqueId(), false);
                player.sendMessage(ChatColor.YELLOW + "Quest progress chat is off.");
                return true;
            }
            boolean nowOn = !questService.isQuestProgressChatEnabled(player.getUniqueId());
            questService.setQuestProgressChatEnabled(player.getUniqueId(), nowOn);
            player.sendMessage(nowOn ? ChatColor.GREEN + "Quest progress chat is on." : ChatColor.YELLOW + "Quest progress chat is off.");
            return true;
        }

        if ("track".equalsIgnoreCase(args[0])) {
            // A second argument of list, or none at all, shows the pinned list; any other value is
            // clear or a category to toggle.
            if (args.length >= 2 && !"list".equalsIgnoreCase(args[1])) {
                if ("clear".equalsIgnoreCase(args[1])) {
                    questService.clearTrackedCategories(player.getUniqueId());
                    player.sendMessage(ChatColor.YELLOW + "Cleared all pinned categories for /quest.");
                    return true;
                }
                // Stored lowercased, while the tracked check below compares case-insensitively, so
                // pins saved with other casing still match.
                String categoryId = args[1].toLowerCase();
                if (config.getCategory(categoryId) == null) {
                    player.sendMessage(ChatColor.RED + "Unknown category.");
                    return true;
                }
                // Read before toggling because result.nowTracked is false both when a pin is
                // removed and when the cap blocks adding one; wasTracked tells the two cases
                // apart.
                boolean wasTracked = questService.getTrackedCategories(player.getUniqueId()).stream().anyMatch(c -> c.equalsIgnoreCase(categoryId));
                QuestService.TrackToggleResult result = questService.toggleTrackedCategory(player.getUniqueId(), categoryId);
                if (wasTracked) {
                    player.sendMessage(ChatColor.YELLOW + "Stopped tracking " + categoryId + ".");
                } else if (result.nowTracked()) {
                    player.sendMessage(ChatColor.GREEN + "Now tracking " + categoryId + " (" + result.trackedCount() + "/" + result.maxTracked() + ").");
                } else {
                    player.sendMessage(ChatColor.RED + "You can track up to 3 categories. Use /quest track clear first.");
                }
                return true;
            }
            List<String> tracked = questService.getTrackedCategories(player.getUniqueId());
            if (tracked.isEmpty()) {
                player.sendMessage(ChatColor.YELLOW + "No tracked categories. Use /quest track <category>.");
            } else {
                player.sendMessage(ChatColor.GOLD + "Tracked categories (" + tracked.size() + "/3): "
                        + ChatColor.AQUA + String.join(", ", tracked));
            }
            return true;
        }

        // Fallback path: the argument is taken as a category id. It is validated before the
        // permission check, so players without GUI permission still see Unknown category for bad
        // ids.
        String categoryId = args[0].toLowerCase();
        if (config.getCategory(categoryId) == null) {
            player.sendMessage(ChatColor.RED + "Unknown category.");
            return true;
        }
        // Players without this permission are pointed to quest NPCs instead of getting the menu.
        if (!player.hasPermission("questcitizens.command.gui")) {
            player.sendMessage(ChatColor.YELLOW + "Open this category from a " + ChatColor.AQUA + "Citizens quest NPC"
                    + ChatColor.YELLOW + ". Only operators can open quest menus with " + ChatColor.GRAY + "/quest <category>" + ChatColor.YELLOW + ".");
            return true;
        }
        gui.openCategoryQuest(player, categoryId, -1);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Subcommand names are always offered; category ids only to senders who could actually
        // open them through the fallback path.
        if (args.length == 1) {
            java.util.ArrayList<String> out = new java.util.ArrayList<>();
            out.add("active");
            out.add("list");
            out.add("menu");
            out.add("track");
            out.add("top");
            out.add("tabhud");
            out.add("progresschat");
            if (sender.hasPermission("questcitizens.command.gui")) {
                out.addAll(config.getCategories().keySet());
            }
            return out;
        }
        if (args.length == 2 && "top".equalsIgnoreCase(args[0])) {
            return List.of("standard", "timed", "fastest");
        }
        // The same list is returned for every position from the third on, so the page slot also
        // suggests scopes or categories.
        if (args.length >= 3 && "top".equalsIgnoreCase(args[0])) {
            String board = args[1].toLowerCase();
            if ("fastest".equals(board)) {
                // fastest offers categories only, matching its rejection of global in onCommand.
                return new java.util.ArrayList<>(config.getCategories().keySet());
            }
            if ("standard".equals(board) || "random".equals(board) || "timed".equals(board)) {
                java.util.ArrayList<String> out = new java.util.ArrayList<>();
                out.add("global");
                out.addAll(config.getCategories().keySet());
                return out;
            }
        }
        // list and clear are offered ahead of category ids because onCommand checks those words
        // before treating the argument as a category.
        if (args.length == 2 && "track".equalsIgnoreCase(args[0])) {
            return java.util.stream.Stream.concat(java.util.stream.Stream.of("list", "clear"), config.getCategories().keySet().stream()).toList();
        }
        if (args.length == 2 && "tabhud".equalsIgnoreCase(args[0])) {
            return List.of("on", "off");
        }
        if (args.length == 2 && "progresschat".equalsIgnoreCase(args[0])) {
            return List.of("on", "off");
        }
        // An empty list means no suggestions for any other subcommand or position.
        return List.of();
    }

    private String timeLeftLabel(long seconds) {
        // Colour by urgency: 60 seconds or less is red, up to 180 yellow, otherwise green; 120
        // seconds renders as a yellow 120s left. Zero and negative values also fall into red.
        ChatColor color = seconds <= 60 ? ChatColor.RED : seconds <= 180 ? ChatColor.YELLOW : ChatColor.GREEN;
        return ChatColor.GRAY + " " + color + seconds + "s left";
    }
}
