/* Stand-in for the Citizens plug-in: an NPC registry filled with the console word
 * 'npc create <id> <name> [skin]'; 'npc click <player> <id>' fires NPCRightClickEvent; 'npc list' lists the NPCs. */
package standin;

import java.util.Locale;

import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.SkinTrait;
import org.bukkit.plugin.java.JavaPlugin;

public class CitizensStandIn extends JavaPlugin {
    private NPCRegistry registry;

    public NPCRegistry getNPCRegistry() {
        return registry;
    }

    @Override
    public void onEnable() {
        registry = new NPCRegistry();
        StandInServer server = (StandInServer) getServer();
        server.addWord("npc", args -> {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "create" -> create(Integer.parseInt(args[1]), args[2], args.length > 3 ? args[3] : null);
                case "click" -> click(server.player(args[1]), npc(Integer.parseInt(args[2])));
                case "list" -> list();
                default -> throw new IllegalArgumentException("Usage: npc create <id> <name> [skin] | npc click <player> <id> | npc list");
            }
        });
    }

    private void create(int id, String name, String skin) {
        NPC npc = registry.createNPC(id, name);
        if (skin != null) {
            SkinTrait trait = new SkinTrait();
            trait.setSkinName(skin);
            npc.addTrait(trait);
        }
        getLogger().info("Created NPC #" + id + " " + name + (skin != null ? " with skin " + skin : "") + ".");
    }

    private NPC npc(int id) {
        NPC npc = registry.getById(id);
        if (npc == null) {
            throw new IllegalArgumentException("No NPC #" + id);
        }
        return npc;
    }

    private void click(StandInPlayer player, NPC npc) {
        getLogger().info(player.getName() + " right-clicked NPC #" + npc.getId() + " " + npc.getName() + ".");
        getServer().getPluginManager().callEvent(new NPCRightClickEvent(npc, player));
    }

    private void list() {
        StringBuilder line = new StringBuilder("NPCs:");
        int count = 0;
        for (NPC npc : registry) {
            SkinTrait skin = npc.getTrait(SkinTrait.class);
            line.append(count++ == 0 ? " " : ", ").append('#').append(npc.getId()).append(' ').append(npc.getName());
            if (skin != null) {
                line.append(" (skin ").append(skin.getSkinName()).append(')');
            }
        }
        getLogger().info(count == 0 ? "NPCs: none" : line.toString());
    }

    @Override
    public void onDisable() {
        ((StandInServer) getServer()).removeWord("npc");
        registry = null;
    }
}
