/* Stand-in for Citizens' net.citizensnpcs.api.npc.NPC: an NPC with its id, name and traits (one per trait class). */
package net.citizensnpcs.api.npc;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.citizensnpcs.api.trait.Trait;
import org.bukkit.entity.EntityType;

public class NPC {
    private final int id;
    private final UUID uniqueId;
    private final EntityType type;
    private String name;
    private final Map<Class<? extends Trait>, Trait> traits = new LinkedHashMap<>();

    /** Host side: NPCs are made by the registry. */
    NPC(int id, UUID uniqueId, EntityType type, String name) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.type = type;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getEntityType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addTrait(Trait trait) {
        traits.put(trait.getClass(), trait);
        trait.linkToNPC(this);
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
