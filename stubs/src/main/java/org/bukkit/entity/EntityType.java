/* Stand-in for Paper's org.bukkit.entity.EntityType: only the constants the plug-ins and tests use. */
package org.bukkit.entity;

/** Entity types, with their Minecraft 1.21 names. */
public enum EntityType {
    // Players, dropped things and other non-living entities
    PLAYER,
    ITEM,
    EXPERIENCE_ORB,
    AREA_EFFECT_CLOUD,
    FALLING_BLOCK,
    TNT,
    ARROW,
    SPECTRAL_ARROW,
    TRIDENT,
    SNOWBALL,
    EGG,
    ENDER_PEARL,
    FIREBALL,
    MINECART,
    CHEST_MINECART,
    OAK_BOAT,
    ARMOR_STAND,
    ITEM_FRAME,
    GLOW_ITEM_FRAME,
    PAINTING,

    // Villagers
    VILLAGER,
    WANDERING_TRADER,

    // Land animals
    COW,
    PIG,
    SHEEP,
    CHICKEN,
    RABBIT,
    HORSE,
    DONKEY,
    MULE,
    CAMEL,
    LLAMA,
    STRIDER,
    WOLF,
    CAT,
    PARROT,
    FOX,
    GOAT,
    BEE,
    PANDA,
    OCELOT,
    TURTLE,
    SNIFFER,
    AXOLOTL,
    FROG,
    HOGLIN,
    MOOSHROOM,

    // Water mobs
    COD,
    SALMON,
    PUFFERFISH,
    TROPICAL_FISH,
    SQUID,
    GLOW_SQUID,
    DOLPHIN,
    TADPOLE,

    // Ambient
    BAT,

    // Monsters
    ZOMBIE,
    SKELETON,
    CREEPER,
    SPIDER,
    ENDERMAN,
    WITCH,
    SLIME,
    PHANTOM
}
