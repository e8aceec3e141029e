/* Stand-in for Citizens' net.citizensnpcs.api.trait.Trait: a named piece of NPC behaviour or data. */
package net.citizensnpcs.api.trait;

import net.citizensnpcs.api.npc.NPC;

public abstract class Trait {
    private final String name;
    private NPC npc;

    protected Trait(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final NPC getNPC() {
        return npc;
    }

    public final void linkToNPC(NPC npc) {
        this.npc = npc;
    }
}
