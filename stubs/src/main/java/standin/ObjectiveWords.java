/* Stand-in host: one console word per objective event, each firing the real Bukkit event the way the game does:
 * break, place, craft, smelt, fish, kill, breed, shear, tame, use, brew, enchant, trade, smith, walk, biome.
 * Blocks are set one block east (+x) of the player; entities appear at the player's location. */
package standin;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.papermc.paper.event.entity.EntityMoveEvent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmithingRecipe;
import org.bukkit.inventory.SmithingTransformRecipe;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

import static org.bukkit.Material.*;

final class ObjectiveWords {
    /** Crop blocks and their maximum age (Minecraft 1.21). */
    private static final Map<Material, Integer> CROP_MAX_AGE = new EnumMap<>(Map.ofEntries(
            Map.entry(WHEAT, 7), Map.entry(CARROTS, 7), Map.entry(POTATOES, 7), Map.entry(BEETROOTS, 3),
            Map.entry(NETHER_WART, 3), Map.entry(COCOA, 2), Map.entry(TORCHFLOWER_CROP, 1), Map.entry(PITCHER_CROP, 4),
            Map.entry(MELON_STEM, 7), Map.entry(PUMPKIN_STEM, 7), Map.entry(SWEET_BERRY_BUSH, 3)));
    /** Items that plant a crop block. */
    private static final Map<Material, Material> PLANTS = new EnumMap<>(Map.ofEntries(
            Map.entry(WHEAT_SEEDS, WHEAT), Map.entry(CARROT, CARROTS), Map.entry(POTATO, POTATOES),
            Map.entry(BEETROOT_SEEDS, BEETROOTS), Map.entry(COCOA_BEANS, COCOA), Map.entry(TORCHFLOWER_SEEDS, TORCHFLOWER_CROP),
            Map.entry(PITCHER_POD, PITCHER_CROP), Map.entry(MELON_SEEDS, MELON_STEM), Map.entry(PUMPKIN_SEEDS, PUMPKIN_STEM),
            Map.entry(SWEET_BERRIES, SWEET_BERRY_BUSH)));
    /** Placed blocks that are Ageable in Paper without being crops, and their maximum age. */
    private static final Map<Material, Integer> GROWING_MAX_AGE = Map.of(SUGAR_CANE, 15);
    private static final int CAVE_Y = -20;
    private static final long NIGHT = 18000L;

    private final StandInServer server;

    private ObjectiveWords(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        ObjectiveWords w = new ObjectiveWords(server);
        server.addWord("break", w::breakBlock);
        server.addWord("place", w::place);
        server.addWord("craft", w::craft);
        server.addWord("smelt", w::smelt);
        server.addWord("fish", w::fish);
        server.addWord("kill", w::kill);
        server.addWord("breed", w::breed);
        server.addWord("shear", w::shear);
        server.addWord("tame", w::tame);
        server.addWord("use", w::use);
        server.addWord("brew", w::brew);
        server.addWord("enchant", w::enchant);
        server.addWord("trade", w::trade);
        server.addWord("smith", w::smith);
        server.addWord("walk", w::walk);
        server.addWord("biome", w::biome);
    }

    // ---- blocks ----

    /** break <player> <block> [silk] [age=<n>[/<max>]]: crops are mature unless an age is given. */
    private void breakBlock(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Material material = block(args[1]);
        List<String> options = options(args, 2);
        BlockData data = new BlockData(material);
        String age = option(options, "age");
        if (age != null || CROP_MAX_AGE.containsKey(material)) {
            String[] parts = age == null ? new String[0] : age.split("/");
            int max = parts.length > 1 ? Integer.parseInt(parts[1]) : CROP_MAX_AGE.getOrDefault(material, 7);
            data = new Ageable(material, parts.length > 0 ? Integer.parseInt(parts[0]) : max, max);
        }
        Block block = ahead(player);
        block.setBlockData(data);
        boolean silk = options.contains("silk");
        ItemStack held = player.getInventory().getItem(0);
        if (silk) {
            ItemStack tool = new ItemStack(DIAMOND_PICKAXE);
            ItemMeta meta = tool.getItemMeta();
            meta.addEnchant(Enchantment.SILK_TOUCH, 1, true);
            tool.setItemMeta(meta);
            player.getInventory().setItemInMainHand(tool);
        }
        ItemStack tool = player.getInventory().getItemInMainHand();
        server.print(player.getName() + " breaks " + data + " at " + where(block) + " with "
                + (tool.getType().isAir() ? "an empty hand" : PlayerWords.describe(tool)) + ".");
        BlockBreakEvent event = fire(new BlockBreakEvent(block, player));
        if (silk) {
            player.getInventory().setItem(0, held);
        }
        if (event.isCancelled()) {
            cancelled("break");
        } else {
            // Only the block turns to air: no drops are spawned or handed over, whereas the game
            // drops the block's items unless a listener turns drops off.
            block.setType(AIR);
        }
    }

    /** place <player> <block> [crop]: seeds and other planting items place their crop block (age 0). */
    private void place(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Material material = PlayerWords.material(args[1]);
        material = PLANTS.getOrDefault(material, material);
        if (!material.isBlock() || material.isAir()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        boolean crop = options(args, 2).contains("crop") || CROP_MAX_AGE.containsKey(material) || GROWING_MAX_AGE.containsKey(material);
        int maxAge = CROP_MAX_AGE.getOrDefault(material, GROWING_MAX_AGE.getOrDefault(material, 7));
        BlockData data = crop ? new Ageable(material, 0, maxAge) : new BlockData(material);
        Block block = ahead(player);
        block.setBlockData(data);
        server.print(player.getName() + " places " + data + " at " + where(block) + ".");
        // Nothing is taken from the player's hand for the placement, while the game uses up one
        // item of the placed block.
        if (fire(new BlockPlaceEvent(block, player)).isCancelled()) {
            block.setType(AIR);
            cancelled("placement");
        }
    }

    // ---- crafting stations ----

    /** craft <player> <item> [shift] [grid=<n>]: takes the result of the first recipe making the item. */
    private void craft(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Material material = PlayerWords.material(args[1]);
        List<String> options = options(args, 2);
        boolean shift = options.contains("shift");
        String gridOption = option(options, "grid");
        int grid = gridOption == null ? 1 : Integer.parseInt(gridOption);
        Recipe recipe = server.recipeBook().craftingRecipe(material);
        if (recipe == null) {
            throw new IllegalArgumentException("No crafting recipe makes " + material);
        }
        CraftingInventory table = new CraftingInventory(player, InventoryType.WORKBENCH);
        table.setMatrix(matrix(recipe, grid));
        table.setResult(recipe.getResult());
        InventoryView view = new InventoryView(table, player.getInventory(), player, "Crafting");
        server.print(player.getName() + (shift ? " shift-crafts " : " crafts ") + PlayerWords.describe(recipe.getResult())
                + " (grid of " + grid + ").");
        if (fire(new CraftItemEvent(recipe, view, 0, shift ? ClickType.SHIFT_LEFT : ClickType.LEFT)).isCancelled()) {
            cancelled("craft");
            return;
        }
        ItemStack made = recipe.getResult();
        // Shift-crafting gives the result times grid, e.g. grid=4 with a 4-plank result gives 16,
        // whereas the game crafts as many times as the ingredients and inventory space allow. Here
        // no ingredient is used up either.
        made.setAmount(made.getAmount() * (shift ? grid : 1));
        receive(player, made);
    }

    /** The 3x3 grid holding one craft's ingredients, each cell a stack of {@code amount}. */
    private static ItemStack[] matrix(Recipe recipe, int amount) {
        ItemStack[] cells = new ItemStack[9];
        if (recipe instanceof ShapedRecipe shaped) {
            String[] rows = shaped.getShape();
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            for (int r = 0; r < rows.length; r++) {
                for (int c = 0; c < rows[r].length(); c++) {
                    RecipeChoice choice = choices.get(rows[r].charAt(c));
                    if (choice != null) {
                        cells[r * 3 + c] = stack(choice, amount);
                    }
                }
            }
        } else if (recipe instanceof ShapelessRecipe shapeless) {
            List<RecipeChoice> choices = shapeless.getChoiceList();
            for (int i = 0; i < choices.size(); i++) {
                cells[i] = stack(choices.get(i), amount);
            }
        }
        return cells;
    }

    private static ItemStack stack(RecipeChoice choice, int amount) {
        ItemStack stack = choice.getItemStack();
        stack.setAmount(amount);
        return stack;
    }

    /** smelt <player> <item> [n]: takes n smelted items out of a furnace. */
    private void smelt(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Material material = PlayerWords.material(args[1]);
        int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        if (server.recipeBook().cookingRecipe(material) == null) {
            throw new IllegalArgumentException("No furnace recipe makes " + material);
        }
        Block furnace = ahead(player);
        furnace.setType(FURNACE);
        server.print(player.getName() + " takes " + material + " x" + amount + " out of the furnace at " + where(furnace) + ".");
        fire(new FurnaceExtractEvent(player, furnace, material, amount));
        receive(player, new ItemStack(material, amount));
    }

    /** brew <player> <potion>: takes a potion out of a brewing stand's first bottle slot (raw slot 0). */
    private void brew(String[] args) {
        takeResult(args, InventoryType.BREWING, 0, "a brewing stand");
    }

    /** trade <player> <item> [n]: takes the result of a villager trade (raw slot 2). */
    private void trade(String[] args) {
        takeResult(args, InventoryType.MERCHANT, 2, "a villager");
    }

    private void takeResult(String[] args, InventoryType type, int slot, String from) {
        StandInPlayer player = server.player(args[0]);
        Material material = PlayerWords.material(args[1]);
        int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        // A plain Inventory with no holder stands in for the station, so a listener casting the
        // top inventory to BrewerInventory or MerchantInventory fails here, unlike in the game.
        Inventory station = new Inventory(null, type, type.getDefaultSize(), type.getDefaultTitle());
        if (type == InventoryType.MERCHANT) {
            // The emerald stays in the payment slot after the take, whereas a real trade uses up
            // the payment.
            station.setItem(0, new ItemStack(EMERALD));
        }
        ItemStack result = new ItemStack(material, amount);
        station.setItem(slot, result);
        InventoryView view = new InventoryView(station, player.getInventory(), player, type.getDefaultTitle());
        server.print(player.getName() + " takes " + PlayerWords.describe(result) + " from " + from + ".");
        if (fire(new InventoryClickEvent(view, slot, ClickType.SHIFT_LEFT)).isCancelled()) {
            cancelled("take");
            return;
        }
        station.setItem(slot, null);
        receive(player, result);
    }

    /** enchant <player> <item>: enchants the item at a table with the first enchantment that fits it, level 1. */
    private void enchant(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Material material = PlayerWords.material(args[1]);
        ItemStack item = new ItemStack(material);
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        for (Enchantment enchantment : Enchantment.values()) {
            if (enchantment.canEnchantItem(item) || material == BOOK) {
                enchants.put(enchantment, 1);
                break;
            }
        }
        if (enchants.isEmpty()) {
            throw new IllegalArgumentException(material + " cannot be enchanted");
        }
        Inventory table = new Inventory(null, InventoryType.ENCHANTING, 2, InventoryType.ENCHANTING.getDefaultTitle());
        table.setItem(0, item);
        InventoryView view = new InventoryView(table, player.getInventory(), player, table.getTitle());
        server.print(player.getName() + " enchants " + material + " with " + enchantNames(enchants) + ".");
        // No experience levels or lapis are spent, and a single fixed offer (one enchantment at
        // level 1) replaces the table's three offers.
        EnchantItemEvent event = fire(new EnchantItemEvent(player, view, item, enchants));
        if (event.isCancelled()) {
            cancelled("enchanting");
            return;
        }
        ItemStack result = material == BOOK ? new ItemStack(ENCHANTED_BOOK) : item;
        ItemMeta meta = result.getItemMeta();
        event.getEnchantsToAdd().forEach((e, level) -> {
            if (meta instanceof EnchantmentStorageMeta book) {
                book.addStoredEnchant(e, level, true);
            } else {
                meta.addEnchant(e, level, true);
            }
        });
        result.setItemMeta(meta);
        receive(player, result);
    }

    private static String enchantNames(Map<Enchantment, Integer> enchants) {
        StringBuilder out = new StringBuilder();
        enchants.forEach((e, level) -> out.append(out.isEmpty() ? "" : ", ").append(e.getKey().getKey()).append(' ').append(level));
        return out.toString();
    }

    /** smith <player> <item>: takes the result of the smithing recipe making the item (raw slot 3). */
    private void smith(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Material material = PlayerWords.material(args[1]);
        SmithingRecipe recipe = server.recipeBook().smithingRecipe(material);
        if (recipe == null) {
            throw new IllegalArgumentException("No smithing recipe makes " + material);
        }
        Inventory table = new Inventory(null, InventoryType.SMITHING, 4, InventoryType.SMITHING.getDefaultTitle());
        if (recipe instanceof SmithingTransformRecipe transform) {
            table.setItem(0, transform.getTemplate().getItemStack());
        }
        table.setItem(1, recipe.getBase().getItemStack());
        table.setItem(2, recipe.getAddition().getItemStack());
        table.setItem(3, recipe.getResult());
        InventoryView view = new InventoryView(table, player.getInventory(), player, table.getTitle());
        server.print(player.getName() + " smiths " + PlayerWords.describe(recipe.getResult()) + " from "
                + recipe.getBase().getItemStack().getType() + ".");
        // The template, base and addition stay in the table after the result is taken, whereas the
        // game uses them up. The table is also a plain Inventory, not a SmithingInventory.
        if (fire(new SmithItemEvent(view, 3, ClickType.LEFT)).isCancelled()) {
            cancelled("smithing");
            return;
        }
        receive(player, recipe.getResult());
    }

    // ---- fishing and entities ----

    /** fish <player> <item> [state]: the hooked item entity (state CAUGHT_FISH unless given). */
    private void fish(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Material material = PlayerWords.material(args[1]);
        PlayerFishEvent.State state = args.length > 2
                ? PlayerFishEvent.State.valueOf(args[2].toUpperCase(Locale.ROOT)) : PlayerFishEvent.State.CAUGHT_FISH;
        Item caught = Entities.spawnItem(player.getLocation(), new ItemStack(material));
        server.print(player.getName() + " reels in " + material + " (" + state + ").");
        boolean cancelled = fire(new PlayerFishEvent(player, caught, state)).isCancelled();
        caught.remove();
        if (cancelled) {
            cancelled("catch");
        } else if (state == PlayerFishEvent.State.CAUGHT_FISH || state == PlayerFishEvent.State.CAUGHT_ENTITY) {
            // The stack goes straight into the inventory with no pickup event, while in the game
            // the hooked item flies to the player and is picked up.
            receive(player, caught.getItemStack());
        }
    }

    /** kill <player> <entity type>: the player kills a freshly spawned entity. */
    private void kill(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Entities.State state = spawnLiving(player, args[1]);
        state.killer = player;
        server.print(player.getName() + " kills " + state.type + ".");
        if (fire(new EntityDeathEvent((LivingEntity) state.self)).isCancelled()) {
            state.killer = null;
            cancelled("death");
        } else {
            // The entity is removed without any loot or experience appearing, unlike a kill in the
            // game.
            state.self.remove();
        }
    }

    /** breed <player> <entity type>: a baby of that type is born from animals the player fed. */
    private void breed(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Entities.State child = spawnLiving(player, args[1]);
        server.print(player.getName() + " breeds " + child.type + ".");
        // Only the baby is spawned: no parent animals exist and no food is taken from the player.
        if (fire(new EntityBreedEvent((LivingEntity) child.self, player)).isCancelled()) {
            child.self.remove();
            cancelled("breeding");
        }
    }

    /** shear <player> <entity type>: the player shears a freshly spawned entity. */
    private void shear(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Entities.State state = spawnLiving(player, args[1]);
        server.print(player.getName() + " shears " + state.type + ".");
        // No tool is checked and nothing changes after an uncancelled shear: the entity keeps its
        // state and no wool or other drop appears, unlike in the game.
        if (fire(new PlayerShearEntityEvent(player, state.self)).isCancelled()) {
            cancelled("shearing");
        }
    }

    /** tame <player> <entity type>: the player tames a freshly spawned animal. */
    private void tame(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Entities.State state = spawnLiving(player, args[1]);
        server.print(player.getName() + " tames " + state.type + ".");
        if (fire(new EntityTameEvent((LivingEntity) state.self, player)).isCancelled()) {
            cancelled("taming");
        } else if (state.self instanceof Tameable) {
            state.tamed = true;
        }
    }

    private Entities.State spawnLiving(StandInPlayer player, String typeName) {
        EntityType type = EntityType.valueOf(typeName.toUpperCase(Locale.ROOT));
        Entities.State state = Entities.spawn(type, player.getLocation());
        if (!(state.self instanceof LivingEntity)) {
            state.self.remove();
            throw new IllegalArgumentException(type + " is not a living entity");
        }
        return state;
    }

    // ---- using items ----

    /** use <player> <item> [block]: a right click with the item (the held stack if it is of that kind). */
    private void use(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Material material = PlayerWords.material(args[1]);
        boolean onBlock = options(args, 2).contains("block");
        ItemStack held = player.getInventory().getItemInMainHand();
        ItemStack item = held.getType() == material ? held : new ItemStack(material);
        Action action = onBlock ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR;
        server.print(player.getName() + " uses " + material + " (" + action + ").");
        // The event's outcome is ignored: nothing is used up and no item effect follows, whatever
        // a listener does.
        fire(new PlayerInteractEvent(player, action, item));
    }

    // ---- moving ----

    /**
     * walk <player> <blocks> [ride=<ENTITY_TYPE>|boat|minecart] [night|day] [caves] [flying] [gliding]:
     * moves the player (and what it rides) east one block a step; the options hold only during the walk.
     */
    private void walk(String[] args) {
        StandInPlayer player = server.player(args[0]);
        int blocks = Integer.parseInt(args[1]);
        List<String> options = options(args, 2);
        World world = player.getWorld();
        long time = world.getTime();
        Entity vehicleBefore = player.getVehicle();
        Entity spawned = null;
        String ride = option(options, "ride");
        if (options.contains("boat")) {
            ride = "OAK_BOAT";
        } else if (options.contains("minecart")) {
            ride = "MINECART";
        }
        if (ride != null) {
            Entities.State state = Entities.spawn(EntityType.valueOf(ride.toUpperCase(Locale.ROOT)), player.getLocation());
            state.mount(player);
            spawned = state.self;
        }
        if (options.contains("night")) {
            world.setTime(NIGHT);
        } else if (options.contains("day")) {
            world.setTime(1000L);
        }
        Location start = player.getLocation();
        boolean caves = options.contains("caves");
        if (caves) {
            moveWithRide(player, new Location(world, start.getX(), CAVE_Y, start.getZ()));
        }
        player.setFlying(options.contains("flying"));
        player.setGliding(options.contains("gliding"));
        StringBuilder how = new StringBuilder();
        if (player.getVehicle() != null) {
            how.append(", riding ").append(player.getVehicle().getType());
        }
        how.append(world.getTime() < 13000L ? ", by day" : ", at night");
        if (caves) {
            how.append(", in caves (y=" + CAVE_Y + ")");
        }
        if (player.isFlying()) {
            how.append(", flying");
        }
        if (player.isGliding()) {
            how.append(", gliding");
        }
        server.print(player.getName() + " walks " + blocks + " blocks east" + how + ".");
        try {
            for (int i = 0; i < blocks; i++) {
                if (!step(player)) {
                    cancelled("move after " + i + " blocks");
                    break;
                }
            }
        } finally {
            player.setFlying(false);
            player.setGliding(false);
            if (caves) {
                Location at = player.getLocation();
                moveWithRide(player, new Location(world, at.getX(), start.getY(), at.getZ()));
            }
            if (options.contains("night") || options.contains("day")) {
                world.setTime(time);
            }
            if (spawned != null) {
                player.setVehicle(vehicleBefore);
                spawned.remove();
            }
        }
    }

    /** biome <player> <BIOME>: the land from the next block east on is of that biome; the player steps into it. */
    private void biome(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Biome biome = Biome.valueOf(args[1].toUpperCase(Locale.ROOT));
        Location at = player.getLocation();
        at.getWorld().setBiomeFrom(at.getBlockX() + 1, biome);
        server.print(player.getName() + " steps into " + biome + ".");
        if (!step(player)) {
            cancelled("move");
        }
    }

    /**
     * One block east for the player and what it rides, with the events Paper fires for the ride: PlayerMoveEvent for a
     * walk or a mount the player steers, VehicleMoveEvent for a minecart, both for a boat, and EntityMoveEvent for a
     * llama (its own AI walks it). The vehicle stands where its rider does; both move unless an event is cancelled.
     */
    private boolean step(StandInPlayer player) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), from.getX() + 1, from.getY(), from.getZ());
        Entity vehicle = player.getVehicle();
        boolean llama = vehicle != null && vehicle.getType() == EntityType.LLAMA;
        if (!(vehicle instanceof Minecart) && !llama) {
            PlayerMoveEvent event = fire(new PlayerMoveEvent(player, from, to));
            if (event.isCancelled()) {
                return false;
            }
            to = event.getTo();
        }
        if (llama && fire(new EntityMoveEvent((LivingEntity) vehicle, from, to)).isCancelled()) {
            return false;
        }
        if (vehicle instanceof Minecart || vehicle instanceof Boat) {
            fire(new VehicleMoveEvent((Vehicle) vehicle, from, to));
        }
        moveWithRide(player, to);
        return true;
    }

    private static void moveWithRide(StandInPlayer player, Location to) {
        player.setLocation(to);
        if (player.getVehicle() != null) {
            Entities.move(player.getVehicle(), to);
        }
    }

    // ---- helpers ----

    private <E extends Event> E fire(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private void receive(StandInPlayer player, ItemStack stack) {
        int dropped = PlayerWords.giveItems(player, stack);
        server.print(player.getName() + " receives " + PlayerWords.describe(stack)
                + (dropped > 0 ? " (" + dropped + " dropped)" : "") + ".");
    }

    private void cancelled(String what) {
        server.print("The " + what + " was cancelled.");
    }

    private static Material block(String name) {
        Material material = PlayerWords.material(name);
        if (!material.isBlock() || material.isAir()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        return material;
    }

    private static Block ahead(StandInPlayer player) {
        Location at = player.getLocation();
        return at.getWorld().getBlockAt(at.getBlockX() + 1, at.getBlockY(), at.getBlockZ());
    }

    private static String where(Block block) {
        return block.getWorld().getName() + "(" + block.getX() + ", " + block.getY() + ", " + block.getZ() + ")";
    }

    private static List<String> options(String[] args, int from) {
        return Arrays.asList(args).subList(Math.min(from, args.length), args.length).stream()
                .map(o -> o.toLowerCase(Locale.ROOT)).toList();
    }

    /** The value of a name=value option, or null. */
    private static String option(List<String> options, String name) {
        for (String option : options) {
            if (option.startsWith(name + "=")) {
                return option.substring(name.length() + 1);
            }
        }
        return null;
    }
}
