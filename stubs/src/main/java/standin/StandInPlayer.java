/* Stand-in host: an online player of the stand-in server (Paper's CraftPlayer, reduced to what the plug-ins use):
 * inventory and open view (opening one prints it), game mode, tab-list header/footer, flying and riding. */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Set<String> tags = new LinkedHashSet<>();
    private final List<String> messages = new ArrayList<>();
    private final PlayerInventory inventory;
    private final InventoryView ownView;
    private InventoryView openView;
    private Location location;
    private boolean op;
    private boolean online;
    private GameMode gameMode = GameMode.SURVIVAL;
    private String listHeader = "";
    private String listFooter = "";
    private boolean flying;
    private boolean gliding;
    private Entity vehicle;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new PlayerInventory(this);
        this.ownView = new InventoryView(new CraftingInventory(this, InventoryType.CRAFTING), inventory, this,
                InventoryType.CRAFTING.getDefaultTitle());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public void remove() {
        location.getWorld().removeEntity(this);
    }

    @Override
    public Component customName() {
        return null;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public List<Entity> getPassengers() {
        return List.of();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            openView = null;
            vehicle = null;
        }
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Opens a view of the inventory over the player's own and prints its title and filled slots. */
    @Override
    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top, inventory, this, top.getTitle());
        List<String> lines = PlayerWords.describeSlots(top.getContents());
        server.print(name + " opened \"" + ChatColor.stripColor(top.getTitle()) + "\" (" + top.getSize() + " slots"
                + (lines.isEmpty() ? ", empty)" : "):"));
        lines.forEach(server::print);
        return openView;
    }

    @Override
    public void closeInventory() {
        if (openView != null) {
            server.print(name + " closed \"" + ChatColor.stripColor(openView.getTitle()) + "\".");
            openView = null;
        }
    }

    /** Whether a view other than the player's own inventory is open. */
    public boolean hasInventoryOpen() {
        return openView != null;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : ownView;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
        if (mode != GameMode.CREATIVE && mode != GameMode.SPECTATOR) {
            flying = false;
        }
    }

    @Override
    public void setPlayerListHeaderFooter(String header, String footer) {
        this.listHeader = header == null ? "" : header;
        this.listFooter = footer == null ? "" : footer;
    }

    public String getPlayerListHeader() {
        return listHeader;
    }

    public String getPlayerListFooter() {
        return listFooter;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    /** Host side: the entity the player now rides (null to get off). */
    public void setVehicle(Entity vehicle) {
        this.vehicle = vehicle;
    }

    /** Nobody kills players in the stand-in. */
    @Override
    public Player getKiller() {
        return null;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the plugin.yml default decides here, with no permission attachments or child
        // permissions as in Bukkit, and spellings that Bukkit reads as not-op, such as notop or
        // !op, fall to the op case.
        return switch (server.permissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) {
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        server.print("-> " + name + ": " + plain);
    }

    /** Messages this player received, colour codes stripped. */
    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return "Player(" + name + ")";
    }
}
