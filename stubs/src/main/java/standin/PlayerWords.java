/* Stand-in host: the console words for a player's part - give, items, click, close, chat, gamemode, tablist,
 * complete - and the one-line description of an item stack that these words and opened inventories print. */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

final class PlayerWords {
    private final StandInServer server;

    private PlayerWords(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        PlayerWords w = new PlayerWords(server);
        server.addVanillaCommand("give", w::give);
        server.addWord("items", w::items);
        server.addWord("click", w::click);
        server.addWord("close", w::close);
        server.addWord("chat", w::chat);
        server.addVanillaCommand("gamemode", w::gamemode);
        server.addWord("tablist", w::tablist);
        server.addWord("complete", w::complete);
    }

    /** give <player> <material> [amount]: into the inventory; what does not fit drops at the player's feet. */
    private void give(String[] args) {
        StandInPlayer player = server.player(args[0]);
        Material material = material(args[1]);
        int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        int dropped = giveItems(player, new ItemStack(material, amount));
        server.print("Gave " + amount + " " + material + " to " + player.getName()
                + (dropped > 0 ? " (" + dropped + " dropped)" : "") + ".");
    }

    /** Adds the stack to the player's inventory and drops the rest; returns how many items were dropped. */
    static int giveItems(StandInPlayer player, ItemStack stack) {
        int dropped = 0;
        for (ItemStack rest : player.getInventory().addItem(stack).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
            dropped += rest.getAmount();
        }
        return dropped;
    }

    static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    /** items <player>: every filled slot of the player's inventory. */
    private void items(String[] args) {
        StandInPlayer player = server.player(args[0]);
        List<String> lines = describeSlots(player.getInventory().getContents());
        server.print("Inventory of " + player.getName() + (lines.isEmpty() ? ": empty" : ":"));
        lines.forEach(server::print);
    }

    /** click <player> <raw slot> [right] [shift]: an InventoryClickEvent on the open view, then one tick. */
    private void click(String[] args) {
        StandInPlayer player = server.player(args[0]);
        int raw = Integer.parseInt(args[1]);
        List<String> options = Arrays.asList(args).subList(2, args.length);
        boolean right = options.contains("right");
        boolean shift = options.contains("shift");
        ClickType type = right ? (shift ? ClickType.SHIFT_RIGHT : ClickType.RIGHT) : (shift ? ClickType.SHIFT_LEFT : ClickType.LEFT);
        InventoryView view = player.getOpenInventory();
        if (raw != InventoryView.OUTSIDE && (raw < 0 || raw >= view.countSlots())) {
            throw new IllegalArgumentException("Raw slot " + raw + " is not in the open view (0-" + (view.countSlots() - 1) + ")");
        }
        ItemStack current = view.getItem(raw);
        server.print(player.getName() + " " + type.name().toLowerCase(Locale.ROOT).replace('_', '-') + "-clicks slot "
                + raw + " of \"" + ChatColor.stripColor(view.getTitle()) + "\": " + (current == null ? "empty" : describe(current)));
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        server.getPluginManager().callEvent(event);
        Inventory clicked = event.getClickedInventory();
        if (!event.isCancelled() && clicked != null && current != null) {
            Inventory target = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            // Unlike vanilla, where a plain click picks the stack up onto the cursor and a
            // right-click takes half, here any uncancelled click on a filled top slot moves the
            // whole stack straight into the player's inventory. From the player's own inventory,
            // only a shift-click into a chest view moves anything. The cursor is never used.
            if (clicked == view.getTopInventory() || (shift && target.getType() == InventoryType.CHEST)) {
                ItemStack rest = target.addItem(current.clone()).get(0);
                clicked.setItem(view.convertSlot(raw), rest);
                server.print("Moved " + current.getType() + " x" + (current.getAmount() - (rest == null ? 0 : rest.getAmount()))
                        + " to the " + (target == view.getTopInventory() ? "open" : "player's") + " inventory.");
            }
        }
        server.tick(1);
    }

    /** close <player>: closes the open view. */
    private void close(String[] args) {
        StandInPlayer player = server.player(args[0]);
        if (!player.hasInventoryOpen()) {
            server.print(player.getName() + " has no inventory open.");
            return;
        }
        player.closeInventory();
    }

    /** chat <player> <text>: a command when it starts with '/', else an AsyncPlayerChatEvent; then one tick. */
    private void chat(String[] args) {
        StandInPlayer player = server.player(args[0]);
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        if (text.startsWith("/")) {
            server.dispatchCommand(player, text.substring(1));
        } else {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                server.print(ChatColor.stripColor(String.format(event.getFormat(), player.getName(), event.getMessage())));
            }
        }
        server.tick(1);
    }

    /** gamemode <player> <mode>, or the vanilla order gamemode <mode> <player>. */
    private void gamemode(String[] args) {
        GameMode mode = gameMode(args[0]);
        // Unlike vanilla /gamemode, where the player may be left out and defaults to the sender, a
        // player name is always required here. If args[0] is not a mode, it is taken as the player
        // and args[1] as the mode.
        StandInPlayer player = server.player(mode != null ? args[1] : args[0]);
        if (mode == null) {
            mode = gameMode(args[1]);
        }
        if (mode == null) {
            throw new IllegalArgumentException("Unknown game mode " + args[1]);
        }
        player.setGameMode(mode);
        server.print(player.getName() + "'s game mode is now " + mode + ".");
    }

    private static GameMode gameMode(String name) {
        for (GameMode mode : GameMode.values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return null;
    }

    /** tablist <player>: the tab-list header and footer, line by line. */
    private void tablist(String[] args) {
        StandInPlayer player = server.player(args[0]);
        String header = ChatColor.stripColor(player.getPlayerListHeader());
        String footer = ChatColor.stripColor(player.getPlayerListFooter());
        if (header.isEmpty() && footer.isEmpty()) {
            server.print("Tab list of " + player.getName() + ": empty");
            return;
        }
        server.print("Tab list of " + player.getName() + ":");
        if (!header.isEmpty()) {
            for (String line : header.split("\n", -1)) {
                server.print("  header: " + line);
            }
        }
        if (!footer.isEmpty()) {
            for (String line : footer.split("\n", -1)) {
                server.print("  footer: " + line);
            }
        }
    }

    /** complete <player> <command> [args...]: tab completion of the last argument; "" stands for an empty one. */
    private void complete(String[] args) {
        StandInPlayer player = server.player(args[0]);
        String label = args[1].replaceFirst("^/", "").toLowerCase(Locale.ROOT);
        PluginCommand command = server.command(label);
        if (command == null) {
            server.print("Unknown command " + label + ".");
            return;
        }
        String[] commandArgs = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[] {""};
        for (int i = 0; i < commandArgs.length; i++) {
            if (commandArgs[i].equals("\"\"")) {
                commandArgs[i] = "";
            }
        }
        List<String> completions = command.tabComplete(player, label, commandArgs);
        server.print("Completions: " + completions);
    }

    /** One line per filled slot: "  [slot] MATERIAL xAMOUNT ..." (see describe). */
    static List<String> describeSlots(ItemStack[] contents) {
        List<String> lines = new ArrayList<>();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                lines.add("  [" + slot + "] " + describe(contents[slot]));
            }
        }
        return lines;
    }

    /**
     * MATERIAL xAMOUNT, then "name" if named, {enchants: key level, ...}, {stored: key level, ...},
     * {owner: player} when present, then " | lore line" per lore line; colour codes stripped.
     */
    static String describe(ItemStack stack) {
        StringBuilder out = new StringBuilder(stack.getType().name()).append(" x").append(stack.getAmount());
        ItemMeta meta = stack.hasItemMeta() ? stack.getItemMeta() : null;
        if (meta == null) {
            return out.toString();
        }
        if (meta.hasDisplayName()) {
            out.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        }
        if (!meta.getEnchants().isEmpty()) {
            out.append(" {enchants: ").append(enchants(meta.getEnchants())).append('}');
        }
        if (meta instanceof EnchantmentStorageMeta book && book.hasStoredEnchants()) {
            out.append(" {stored: ").append(enchants(book.getStoredEnchants())).append('}');
        }
        if (meta instanceof SkullMeta skull && skull.getOwningPlayer() != null) {
            out.append(" {owner: ").append(skull.getOwningPlayer().getName()).append('}');
        }
        if (meta.hasLore()) {
            for (String line : meta.getLore()) {
                out.append(" | ").append(ChatColor.stripColor(line));
            }
        }
        return out.toString();
    }

    private static String enchants(Map<Enchantment, Integer> enchants) {
        List<String> parts = new ArrayList<>();
        enchants.forEach((e, level) -> parts.add(e.getKey().getKey() + " " + level));
        return String.join(", ", parts);
    }
}
