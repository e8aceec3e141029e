/*
 * Builds a player's Tab list footer from the quests in their pinned categories and clears it when
 * there is nothing to show. refresh reads the global switch, the player's own switch and the pin
 * list from QuestService. It then loads the active quests once and groups them under each pinned
 * category's name. The header is always set to an empty string, so this class owns both halves of
 * the Tab list text. Joining players get a refresh, and the *AllOnline methods apply refresh or
 * clear to every online player.
 */
package com.sydedex.minecraft.questcitizens.hud;

import com.sydedex.minecraft.questcitizens.QuestCitizensPlugin;
import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Shows the player's pinned categories' standard and timed quests in the Tab list footer.
 * Shown only when {@code hud.tab-list.enabled}, the player's {@code /quest tabhud} is on and there are pins.
 */
public class TabListQuestHud implements Listener {

    /**
     * Used only for its logger when loading quests fails.
     */
    private final QuestCitizensPlugin plugin;
    private final ConfigManager config;
    private final QuestService questService;

    public TabListQuestHud(QuestCitizensPlugin plugin, ConfigManager config, QuestService questService) {
        this.plugin = plugin;
        this.config = config;
        this.questService = questService;
    }

    public void refresh(Player player) {
        UUID id = player.getUniqueId();
        // The pin list is read only when both switches are on, so turning either off has the same
        // effect as having no pins.
        List<String> pinned = config.isHudTabListEnabled() && questService.isTabHudEnabled(id)
                ? questService.getTrackedCategories(id)
                : List.of();
        // Clearing here also removes a footer left over from when the player still had pins.
        if (pinned.isEmpty()) {
            clear(player);
            return;
        }
        // On a storage error the method returns before touching the footer, so the player keeps
        // whatever footer was last sent.
        List<QuestModels.ActiveQuest> quests;
        try {
            quests = questService.getActiveQuests(id);
        } catch (SQLException e) {
            plugin.getLogger().warning("Tab HUD: could not load quests for " + player.getName() + ": " + e.getMessage());
            return;
        }
        StringBuilder footer = new StringBuilder(ChatColor.GOLD + "Pinned quests");
        for (String categoryId : pinned) {
            footer.append('\n').append(ChatColor.WHITE).append(QuestObjectiveFormat.categoryPlain(config, categoryId));
            boolean any = false;
            // Looping over the kinds outside the quest loop lists STANDARD quests before TIMED
            // ones in each category, in enum order, whatever order the database returns them in.
            for (QuestModels.QuestKind kind : QuestModels.QuestKind.values()) {
                for (QuestModels.ActiveQuest q : quests) {
                    // Category ids are matched ignoring case.
                    if (q.questKind() == kind && q.categoryId().equalsIgnoreCase(categoryId)) {
                        footer.append('\n').append(questLine(q));
                        any = true;
                    }
                }
            }
            // Keeps a pinned category visible with a placeholder line when it has no unexpired
            // quest.
            if (!any) {
                footer.append('\n').append(ChatColor.GRAY).append("(no active quest)");
            }
        }
        player.setPlayerListHeaderFooter("", footer.toString());
    }

    private String questLine(QuestModels.ActiveQuest q) {
        // The remaining time is whole seconds times 1000, so the tenths digit is always 0. For
        // example, 125 s left shows as "[T 2m 05.0s]".
        String tag = q.questKind() == QuestModels.QuestKind.TIMED
                ? ChatColor.RED + "[T " + QuestService.formatDurationMs(questService.remainingSeconds(q) * 1000L) + "] "
                : ChatColor.GREEN + "[S] ";
        return tag + ChatColor.GRAY + QuestObjectiveFormat.progressLine(q);
    }

    public void clear(Player player) {
        player.setPlayerListHeaderFooter("", "");
    }

    public void refreshAllOnline() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            refresh(player);
        }
    }

    public void clearAllOnline() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            clear(player);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        refresh(event.getPlayer());
    }
}
