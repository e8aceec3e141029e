/* Stand-in for Citizens' net.citizensnpcs.api.npc.NPC: an NPC with its id, name and traits (one per trait class). */
package net.citizensnpcs.api.npc;

import java.util.LinkedHashMap;
import java.util.Map;

import net.citizensnpcs.api.trait.Trait;

public class NPC {
    private final int id;
    private final String name;
    private final Map<Class<? extends Trait>, Trait> traits = new LinkedHashMap<>();

    /** Host side: NPCs are made by the registry. */
    NPC(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void addTrait(Trait trait) {
        traits.put(trait.getClass(), trait);
    }

    public boolean hasTrait(Class<? extends Trait> trait) {
        return traits.containsKey(trait);
    }

    /** The NPC's trait of that class, or null. */
    public <T extends Trait> T getTrait(Class<T> trait) {
        return trait.cast(traits.get(trait));
    }

    @Override
    public String toString() {
        return "NPC #" + id + " (" + name + ")";
    }
}
