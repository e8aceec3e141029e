/* Stand-in for Citizens' net.citizensnpcs.api.trait.Trait: a piece of NPC behaviour or data. */
package net.citizensnpcs.api.trait;

public abstract class Trait {
}
