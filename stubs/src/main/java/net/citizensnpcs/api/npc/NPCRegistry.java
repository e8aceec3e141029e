/* Stand-in for Citizens' net.citizensnpcs.api.npc.NPCRegistry: the NPCs by id, iterated in id order. */
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class NPCRegistry implements Iterable<NPC> {
    private final Map<Integer, NPC> byId = new TreeMap<>();

    public NPC createNPC(int id, String name) {
        if (byId.containsKey(id)) {
            throw new IllegalArgumentException("An NPC with id " + id + " already exists");
        }
        NPC npc = new NPC(id, name);
        byId.put(id, npc);
        return npc;
    }

    /** The NPC with that id, or null. */
    public NPC getById(int id) {
        return byId.get(id);
    }

    @Override
    public Iterator<NPC> iterator() {
        return new ArrayList<>(byId.values()).iterator();
    }
}
