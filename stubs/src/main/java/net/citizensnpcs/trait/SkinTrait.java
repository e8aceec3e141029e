/* Stand-in for Citizens' net.citizensnpcs.trait.SkinTrait: the player name whose skin a player-type NPC wears. */
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class SkinTrait extends Trait {
    private String skinName;

    public String getSkinName() {
        return skinName;
    }

    public void setSkinName(String name) {
        this.skinName = name;
    }
}
