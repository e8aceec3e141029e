/* Stand-in host: spawns entities whose runtime class implements the Bukkit interfaces their EntityType has in Paper. */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Ambient;
import org.bukkit.entity.Animals;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Fish;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Painting;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WanderingTrader;
import org.bukkit.entity.WaterMob;
import org.bukkit.inventory.ItemStack;

import static org.bukkit.entity.EntityType.*;

public final class Entities {
    private static final Map<EntityType, List<Class<?>>> KINDS = new EnumMap<>(EntityType.class);

    static {
        kind(Animals.class, COW, SHEEP, CHICKEN, RABBIT, FOX, GOAT, BEE, PANDA, OCELOT, TURTLE, SNIFFER, AXOLOTL, FROG,
                HOGLIN, MOOSHROOM, PIG, STRIDER);
        kind(Tameable.class, WOLF, CAT, PARROT, HORSE, DONKEY, MULE, CAMEL, LLAMA);
        kind(Vehicle.class, PIG, STRIDER, HORSE, DONKEY, MULE, CAMEL, LLAMA);
        kind(Minecart.class, MINECART, CHEST_MINECART);
        kind(Boat.class, OAK_BOAT);
        kind(Mount.class, PIG, STRIDER, HORSE, DONKEY, MULE, CAMEL);
        kind(Fish.class, COD, SALMON, PUFFERFISH, TROPICAL_FISH, TADPOLE);
        kind(WaterMob.class, SQUID, GLOW_SQUID, DOLPHIN);
        kind(Ambient.class, BAT);
        kind(Monster.class, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH);
        kind(LivingEntity.class, SLIME, PHANTOM);
        kind(Item.class, ITEM);
        kind(ExperienceOrb.class, EXPERIENCE_ORB);
        kind(AreaEffectCloud.class, AREA_EFFECT_CLOUD);
        kind(FallingBlock.class, FALLING_BLOCK);
        kind(TNTPrimed.class, TNT);
        kind(AbstractArrow.class, ARROW, SPECTRAL_ARROW, TRIDENT);
        kind(Projectile.class, SNOWBALL, EGG, ENDER_PEARL, FIREBALL);
        kind(Villager.class, VILLAGER);
        kind(WanderingTrader.class, WANDERING_TRADER);
        kind(ArmorStand.class, ARMOR_STAND);
        kind(ItemFrame.class, ITEM_FRAME, GLOW_ITEM_FRAME);
        kind(Painting.class, PAINTING);
    }

    private Entities() {
    }

    private static void kind(Class<?> type, EntityType... types) {
        for (EntityType t : types) {
            KINDS.computeIfAbsent(t, k -> new ArrayList<>()).add(type);
        }
    }

    /** The state behind a spawned entity; the settings are the console's spawn options. */
    public static final class State implements InvocationHandler {
        final EntityType type;
        final UUID id = UUID.randomUUID();
        Location location;
        final Set<String> tags = new LinkedHashSet<>();
        final List<Entity> passengers = new ArrayList<>();
        String customName;
        boolean tamed;
        boolean saddled;
        ItemStack itemStack;
        Player killer;
        Entity vehicle;
        Entity self;

        State(EntityType type, Location location) {
            this.type = type;
            this.location = location;
        }

        /** The player gets on: it becomes a passenger, and this entity its vehicle. */
        void mount(StandInPlayer rider) {
            passengers.add(rider);
            rider.setVehicle(self);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            return switch (method.getName()) {
                case "getType" -> type;
                case "getUniqueId" -> id;
                case "getLocation" -> location;
                case "getWorld" -> location.getWorld();
                case "remove" -> {
                    location.getWorld().removeEntity(self);
                    yield null;
                }
                case "customName" -> customName == null ? null : Component.text(customName);
                case "getScoreboardTags" -> tags;
                case "getPassengers" -> new ArrayList<>(passengers);
                case "isTamed" -> tamed;
                case "hasSaddle" -> saddled;
                case "getItemStack" -> itemStack;
                case "getKiller" -> killer;
                case "getVehicle" -> vehicle;
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                case "toString" -> type + "@" + location;
                // Methods not named above, such as teleport, throw UnsupportedOperationException
                // here, where a Paper entity answers them.
                default -> throw new UnsupportedOperationException("Stand-in entity has no " + method.getName());
            };
        }
    }

    /** A dropped item entity holding the stack. */
    public static Item spawnItem(Location location, ItemStack stack) {
        State state = spawn(ITEM, location);
        state.itemStack = stack;
        return (Item) state.self;
    }

    /** Host side: the entity now stands at the location (a vehicle moving with its rider). */
    public static void move(Entity entity, Location to) {
        ((State) Proxy.getInvocationHandler(entity)).location = to;
    }

    public static State spawn(EntityType type, Location location) {
        if (type == PLAYER) {
            throw new IllegalArgumentException("Players join, they are not spawned");
        }
        State state = new State(type, location);
        // A type missing from KINDS gets only the Entity interface, so instanceof checks for
        // LivingEntity, Vehicle and the like fail for it, where Paper's entity of that type may
        // pass them.
        List<Class<?>> kinds = KINDS.getOrDefault(type, List.of(Entity.class));
        state.self = (Entity) Proxy.newProxyInstance(Entities.class.getClassLoader(), kinds.toArray(new Class<?>[0]), state);
        location.getWorld().addEntity(state.self);
        return state;
    }
}
