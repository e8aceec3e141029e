/* Stand-in for Citizens' net.citizensnpcs.api.CitizensAPI: the NPC registry of the enabled Citizens stand-in plug-in. */
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import standin.CitizensStandIn;

public final class CitizensAPI {
    private CitizensAPI() {
    }

    public static NPCRegistry getNPCRegistry() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("Citizens");
        if (!(plugin instanceof CitizensStandIn citizens) || !plugin.isEnabled()) {
            throw new IllegalStateException("no implementation set");
        }
        return citizens.getNPCRegistry();
    }
}
