package com.sydedex.minecraft.questcitizens.listener;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.gui.QuestGui;

import net.citizensnpcs.api.event.NPCRightClickEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Opens quests from Citizens NPCs: an NPC bound in {@code npc-bindings} opens its category's quest view,
 * an NPC listed in {@code quest-menu-npcs} opens the category menu. A category binding wins over the menu.
 */
public class CitizensQuestNpcListener implements Listener {

    private final ConfigManager config;
    private final QuestGui questGui;

    public CitizensQuestNpcListener(ConfigManager config, QuestGui questGui) {
        this.config = config;
        this.questGui = questGui;
    }

    @EventHandler
    public void onNpcRightClick(NPCRightClickEvent event) {
        int npcId = event.getNPC().getId();
        Player player = event.getClicker();
        String categoryId = config.getCategoryForNpc(npcId);
        if (categoryId != null) {
            questGui.openCategoryQuest(player, categoryId, npcId);
        } else if (config.isQuestMenuNpc(npcId)) {
            questGui.openCategoryMenu(player, npcId);
        }
    }
}
