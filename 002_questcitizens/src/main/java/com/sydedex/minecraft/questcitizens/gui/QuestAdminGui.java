package com.sydedex.minecraft.questcitizens.gui;

import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.data.DatabaseManager;
import com.sydedex.minecraft.questcitizens.model.QuestModels;
import com.sydedex.minecraft.questcitizens.service.QuestService;
import com.sydedex.minecraft.questcitizens.util.QuestEditorMaterialRules;
import com.sydedex.minecraft.questcitizens.util.QuestObjectiveFormat;
import com.sydedex.minecraft.questcitizens.util.RewardItemFactory;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Admin inventory GUI: database tools, config audit, NPC bindings and the quest editor.
 */
@SuppressWarnings("deprecation")
public final class QuestAdminGui implements Listener {
    /**
     * Names the screens this class builds; the Holder of each inventory created here carries one
     * of these values, and onInventoryClick branches on it to decide which handler owns the click.
     * Views that need more than their slot layout keep extra state in Context, and the
     * reward-chest views also read the per-admin TierChestSession.
     */
    public enum View {
        MAIN,
        ANTI_EXPLOIT,
        /** SQLite diagnostics and maintenance (stats, backup, VACUUM). */
        DATABASE,
        QUEST_EDITOR_MODE,
        QUEST_EDITOR_CATEGORY,
        QUEST_EDITOR_TYPES,
        QUEST_EDITOR_TIER_TYPES,
        QUEST_EDITOR_MATERIALS,
        PLAYERS,
        PLAYER,
        STATS,
        ACTIVE_DEBUG,
        LEADERBOARD,
        BIND_NPCS,
        NPC_LIST,
        CATEGORY_PICKER,
        KIND_PICKER,
        OBJECTIVE_PICKER,
        CONFIRM,
        /** Create objective-shared reward-chest when missing on disk. */
        TIER_CHEST_INIT,
        /** Reward-chest item editor. */
        TIER_CHEST_EDIT,
        /**
         * Command-line editor for the same reward chest; lines are added through chat capture and
         * removed by clicking their slot.
         */
        TIER_CHEST_CMDS
    }

    /**
     * Tag attached to every inventory this class creates; the click handler recognises its own
     * screens by testing the top inventory's holder for this type and reads the view and admin
     * from it. getInventory returns null, so the record works only as a label.
     */
    private record Holder(View view, UUID adminId) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    /**
     * Selects what a click in the NPC list does: QUEST_MENU toggles an NPC's quest-menu flag,
     * CATEGORY binds or unbinds it for the category kept in Context, and NONE is what every other
     * view stores.
     */
    private enum NpcBindMode {
        NONE,
        QUEST_MENU,
        CATEGORY
    }

    /** Quest Editor entry mode. */
    private enum QuestEditorMode {
        /** Choose a category, then edit its objective-type map (disable/enable + material pool). */
        TYPES,
        /**
         * Choose a category, then reorder its enabled objective types so that each becomes one
         * tier in a contiguous sequence.
         */
        TIERS
    }

    /**
     * Operation a picker or confirm screen is working toward; the category and kind pickers read
     * it from the PendingAction in Context to decide which screen follows, and runPending switches
     * on it to execute a confirmed action.
     */
    private enum PendingActionTemplate {
        RESET_ALL,
        RESET_CATEGORY,
        FORCE_COMPLETE,
        SKIP,
        GIVE_TEST_QUEST,
        BIND_NPC_CATEGORY,
        LEADERBOARD_RESET_ALL,
        LEADERBOARD_RESET_CATEGORY
    }

    /** Per-admin state of the currently open GUI view. */
    private record Context(
            View view,
            UUID targetPlayerId,
            String categoryId,
            PendingAction pending,
            int playersPage,
            NpcBindMode npcBindMode,
            QuestModels.ObjectiveType questEditorObjectiveType,
            Set<Material> questEditorMaterials,
            Set<QuestModels.ObjectiveType> questEditorAllowedTypes,
            QuestEditorMode questEditorMode,
            List<QuestModels.ObjectiveType> questEditorTierOrder) {
    }

    /**
     * Immutable description of an admin action awaiting a choice or confirmation. The preview text
     * is computed once in the constructor and shown on the confirm screen, and returnView decides
     * which screen Cancel and Confirm lead back to.
     */
    private static final class PendingAction {
        final Material icon;
        final UUID targetPlayerId;
        final String categoryId;
        final QuestModels.QuestKind kind;
        final PendingActionTemplate template;
        final View returnView;
        final String preview;

        PendingAction(Material icon, UUID targetPlayerId, String categoryId, QuestModels.QuestKind kind, PendingActionTemplate template, View returnView) {
            // A null icon falls back to paper so the confirm screen's centre item can always be
            // built.
            this.icon = icon == null ? Material.PAPER : icon;
            this.targetPlayerId = targetPlayerId;
            this.categoryId = categoryId;
            this.kind = kind;
            this.template = template;
            this.returnView = returnView;
            this.preview = buildPreview(template, targetPlayerId, categoryId, kind);
        }

        /**
         * Each factory fixes the icon shown on the confirm screen and the view to return to:
         * player actions go back to PLAYER, leaderboard resets back to LEADERBOARD.
         */
        static PendingAction resetAll(UUID targetPlayerId) {
            return new PendingAction(Material.TNT, targetPlayerId, null, null, PendingActionTemplate.RESET_ALL, View.PLAYER);
        }

        static PendingAction resetCategory(UUID targetPlayerId, String categoryId) {
            return new PendingAction(Material.ANVIL, targetPlayerId, categoryId, null, PendingActionTemplate.RESET_CATEGORY, View.PLAYER);
        }

        static PendingAction forceComplete(UUID targetPlayerId, String categoryId, QuestModels.QuestKind kind) {
            return new PendingAction(Material.BLAZE_POWDER, targetPlayerId, categoryId, kind, PendingActionTemplate.FORCE_COMPLETE, View.PLAYER);
        }

        static PendingAction skip(UUID targetPlayerId, String categoryId, QuestModels.QuestKind kind) {
            return new PendingAction(Material.BARRIER, targetPlayerId, categoryId, kind, PendingActionTemplate.SKIP, View.PLAYER);
        }

        static PendingAction leaderboardResetAll() {
            return new PendingAction(Material.LAVA_BUCKET, null, null, null, PendingActionTemplate.LEADERBOARD_RESET_ALL, View.LEADERBOARD);
        }

        static PendingAction leaderboardResetCategory(String categoryId) {
            return new PendingAction(Material.NAME_TAG, null, categoryId, null, PendingActionTemplate.LEADERBOARD_RESET_CATEGORY, View.LEADERBOARD);
        }

        /**
         * Builds a lowercase, space-separated summary and leaves out each null part; for
         * FORCE_COMPLETE with category "miner" and kind TIMED the result is "force_complete
         * player=<uuid> category=miner kind=timed".
         */
        private static String buildPreview(PendingActionTemplate template, UUID targetPlayerId, String categoryId, QuestModels.QuestKind kind) {
            String playerPart = targetPlayerId == null ? "" : " player=" + targetPlayerId;
            String catPart = categoryId == null ? "" : " category=" + categoryId;
            String kindPart = kind == null ? "" : " kind=" + kind.name().toLowerCase(Locale.ROOT);
            return template.name().toLowerCase(Locale.ROOT) + playerPart + catPart + kindPart;
        }
    }

    private static final String TITLE_MAIN = ChatColor.DARK_GREEN + "QuestAdmin";
    private static final String TITLE_PLAYERS = ChatColor.DARK_GREEN + "QuestAdmin > Players";
    private static final String TITLE_PLAYER = ChatColor.DARK_GREEN + "QuestAdmin > Player";
    private static final String TITLE_LEADERBOARD = ChatColor.DARK_GREEN + "QuestAdmin > Leaderboard";
    private static final String TITLE_ACTIVE_DEBUG = ChatColor.DARK_GREEN + "QuestAdmin > Active Debug";
    private static final String TITLE_CONFIRM = ChatColor.DARK_RED + "Confirm";

    /**
     * Footer slots of the 54-slot, six-row screens: 45 is the bottom-left corner and 53 the
     * bottom-right, which is also the last valid index.
     */
    private static final int SLOT_BACK = 45;
    private static final int SLOT_CLOSE = 53;
    private static final int SLOT_CLOSE_SMALL = 26; // 27-slot inventories end at 26
    private static final int SLOT_BACK_SMALL = 18;  // 27-slot inventories: bottom row
    private static final int SLOT_GIVE_TEST_QUEST = 40;

    /**
     * The player and NPC lists reserve column 8 for navigation; rows 0, 2 and 4 of that column are
     * slots 8, 26 and 44, none of which playersGridSlotByIndex ever returns.
     */
    private static final int SLOT_PLAYERS_SCROLL_UP = 8;
    private static final int SLOT_PLAYERS_SCROLL_INFO = 26;
    private static final int SLOT_PLAYERS_SCROLL_DOWN = 44;
    private static final int SLOT_PLAYERS_BACK = 45;
    private static final int SLOT_PLAYERS_CLOSE = 53;

    private static final int SLOT_BIND_NPCS = 40;
    /**
     * Mode and save buttons of the Bind NPCs screen, two slots apart in row 2.
     */
    private static final int SLOT_BIND_MODE_MENU = 20;
    private static final int SLOT_BIND_MODE_CATEGORY = 22;
    private static final int SLOT_BIND_MODE_SAVE = 24;
    private static final int SLOT_NPCS_SCROLL_UP = 8;
    private static final int SLOT_NPCS_SCROLL_INFO = 26;
    private static final int SLOT_NPCS_SCROLL_DOWN = 44;
    private static final int SLOT_NPCS_BACK = 45;
    private static final int SLOT_NPCS_CLOSE = 53;

    private static final int SLOT_ANTI_EXPLOIT = 33;
    private static final int SLOT_DATABASE = 29;
    private static final int SLOT_QUEST_EDITOR = 27;
    private static final int SLOT_COOLDOWN_DEC = 30;
    private static final int SLOT_COOLDOWN_INC = 32;
    private static final int SLOT_RUN_AUDIT = 49;

    /**
     * Save button of the quest-editor screens, placed in the bottom row just left of Close.
     */
    private static final int SLOT_QE_SAVE = 52;
    /**
     * Anti-exploit toggle slots in row 1; the click handler reads all four current flags, flips
     * only the one whose slot was clicked and writes the four back together.
     */
    private static final int AE_TOGGLE_SURVIVAL_ONLY = 10;
    private static final int AE_TOGGLE_CREATIVE_CRAFT = 12;
    private static final int AE_TOGGLE_FISH_STATE = 14;
    private static final int AE_TOGGLE_CRAFT_RESULT = 16;

    /**
     * Lore prefix that stores the exact material name on each material-pool icon; the removal
     * click reads it back because the icon displayed can be a different material from the one kept
     * in the pool.
     */
    private static final String QC_MATERIAL_LORE = "QC-MATERIAL: ";

    /**
     * Fits category and objective type into the inventory title: the category is cut to 10
     * characters and a type name longer than 16 is cut to 15 plus an ellipsis, so
     * HARVEST_MATURE_CROPS becomes HARVEST_MATURE_ followed by the ellipsis.
     */
    private static String tierChestEditorTitle(String categoryId, QuestModels.ObjectiveType objectiveType) {
        String c = safeShortCategoryForTitle(categoryId, 10);
        String ot = objectiveType == null ? "?" : objectiveType.name();
        String o = ot.length() <= 16 ? ot : ot.substring(0, 15) + "\u2026";
        return ChatColor.DARK_GREEN + "QE \u00b7 " + c + " \u00b7 " + o;
    }

    /**
     * Same layout as the editor title but with a longer prefix, so the type limit drops to 14 and
     * longer names keep 13 characters plus an ellipsis.
     */
    private static String tierChestCommandsTitle(String categoryId, QuestModels.ObjectiveType objectiveType) {
        String c = safeShortCategoryForTitle(categoryId, 10);
        String ot = objectiveType == null ? "?" : objectiveType.name();
        String o = ot.length() <= 14 ? ot : ot.substring(0, 13) + "\u2026";
        return ChatColor.DARK_GREEN + "QE cmd \u00b7 " + c + " \u00b7 " + o;
    }

    /**
     * Null or blank ids become "?"; otherwise the lowercased id is kept when it fits maxLen, and a
     * longer one keeps maxLen - 1 characters plus an ellipsis, so monster_slayer with 10 becomes
     * monster_s and the ellipsis. Math.max keeps at least one character even when maxLen is 1 or
     * less.
     */
    private static String safeShortCategoryForTitle(String categoryId, int maxLen) {
        if (categoryId == null || categoryId.isBlank()) {
            return "?";
        }
        String c = categoryId.toLowerCase(Locale.ROOT);
        return c.length() <= maxLen ? c : c.substring(0, Math.max(1, maxLen - 1)) + "\u2026";
    }

    /**
     * Per-admin state while initializing / editing / appending to an objective reward-chest object.
     */
    private static final class TierChestSession {
        /**
         * Reward chest being edited; the chest screens and the chat listener take the target from
         * these two fields, since the Context stored by those screens carries only the category.
         */
        String categoryId;
        QuestModels.ObjectiveType chestObjectiveType;
        /**
         * Set only by the Add command button; while true, the next chat line from this admin is
         * consumed as a command. Cleared whenever a chest screen opens, on Close, and as soon as
         * the line is taken.
         */
        boolean pendingCommandChat;
        /** Quest editor category + objective to return to after leaving the chest flow. */
        String returnQuestEditorCategoryId;
        QuestModels.ObjectiveType returnQuestEditorObjectiveType;
    }

    /**
     * These four helpers pass straight to QuestEditorMaterialRules, which decides how a clicked
     * material is normalised, which icon displays a stored material, whether a material fits an
     * objective type and which hint explains a rejection.
     */
    private static Material normalizeEditorAddedMaterial(QuestModels.ObjectiveType objectiveType, Material added) {
        return QuestEditorMaterialRules.normalize(objectiveType, added);
    }

    private static Material materialIconForEditor(QuestModels.ObjectiveType objectiveType, Material stored) {
        return QuestEditorMaterialRules.editorIcon(objectiveType, stored);
    }

    private static boolean editorAddedMaterialAllowedForObjective(
            QuestModels.ObjectiveType objectiveType,
            Material normalized) {
        return QuestEditorMaterialRules.isAllowed(objectiveType, normalized);
    }

    private static String objectiveConstraintHint(QuestModels.ObjectiveType objectiveType) {
        return QuestEditorMaterialRules.hint(objectiveType);
    }

    private final ConfigManager config;
    private final QuestService questService;
    /**
     * Player-facing quest GUI, used from the Player screen to open the target's own quest menus on
     * their client.
     */
    private final QuestGui questGui;

    /**
     * Latest screen state per admin, replaced whenever a screen opens; entries outlive a closed
     * inventory and nothing in this class removes them, which is how the players page carries over
     * between visits.
     */
    private final Map<UUID, Context> contexts = new ConcurrentHashMap<>();
    /**
     * Reward-chest session per admin; read by the chat listener as well as by the click handler,
     * and removed when the admin quits.
     */
    private final Map<UUID, TierChestSession> tierChestSessions = new ConcurrentHashMap<>();

    public QuestAdminGui(ConfigManager config, QuestService questService, QuestGui questGui) {
        this.config = config;
        this.questService = questService;
        this.questGui = questGui;
    }

    /**
     * Builds the 54-slot hub; the click handler maps slots 10, 12, 14, 16, 19, 21, 23 and 25 to
     * the sections, and the progress-debug button's icon and label reflect the service flag each
     * time the hub is rebuilt.
     */
    public void openMain(Player admin) {
        Inventory inv = Bukkit.createInventory(new Holder(View.MAIN, admin.getUniqueId()), 54, TITLE_MAIN);
        inv.setItem(10, navItem(
                Material.PLAYER_HEAD,
                ChatColor.AQUA + "Players",
                List.of(ChatColor.GRAY + "Pick an online player")));
        inv.setItem(12, navItem(
                Material.NETHER_STAR,
                ChatColor.LIGHT_PURPLE + "Leaderboards",
                List.of(ChatColor.GRAY + "Reset leaderboard stats")));
        inv.setItem(14, navItem(
                Material.REPEATER,
                ChatColor.YELLOW + "Reload config",
                List.of(
                        ChatColor.GRAY + "Reload versioned config.yml",
                        ChatColor.DARK_GRAY + "Hot reload when the file changes on disk")));
        inv.setItem(16, navItem(
                Material.SHIELD,
                ChatColor.GREEN + "Anti-exploit",
                List.of(ChatColor.GRAY + "View current anti-exploit settings")));
        inv.setItem(19, navItem(
                Material.WRITABLE_BOOK,
                ChatColor.AQUA + "Quest Editor",
                List.of(ChatColor.GRAY + "Edit category quest types and materials")));
        inv.setItem(21, navItem(
                Material.NAME_TAG,
                ChatColor.AQUA + "Bind NPCs",
                List.of(ChatColor.GRAY + "Edit NPC bindings in-game")));
        boolean debug = questService.isProgressDebugLogging();
        inv.setItem(23, navItem(
                debug ? Material.LIME_DYE : Material.GRAY_DYE,
                ChatColor.GOLD + "Progress debug: " + (debug ? ChatColor.GREEN + "ON" : ChatColor.RED + "OFF"),
                List.of(ChatColor.DARK_GRAY + "Toggles server log debug for objective progress")));
        inv.setItem(25, navItem(
                Material.CHEST,
                ChatColor.AQUA + "Database",
                List.of(ChatColor.GRAY + "Backup / vacuum / stats")));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        // Carries over the players page from the previous Context so returning to the player list
        // later shows the same page.
        contexts.put(admin.getUniqueId(), new Context(View.MAIN, null, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    /** Objective item pool jumps straight into the reward-chest editor for this objective type. */
    private void openQuestEditorObjectiveRewardChest(Player admin, String categoryId, QuestModels.ObjectiveType objectiveType) {
        // Both values are needed to address a chest; a null from the material screen's Context
        // leaves the admin on the current screen.
        if (categoryId == null || objectiveType == null) {
            return;
        }
        String cat = categoryId.toLowerCase(Locale.ROOT);
        // A chest applies to tiers that use the type, so when no tier in the config uses it the
        // admin is told to create one first and the session is left untouched.
        if (config.tiersUsingObjectiveTypeInConfig(cat, objectiveType).isEmpty()) {
            admin.sendMessage(ChatColor.RED
                    + "No tier uses this objective type yet. Use \"Create tier + save\" on the material pool first.");
            return;
        }
        // Records the material pool as the place Back returns to, then points the session at this
        // chest before opening it.
        TierChestSession session = tierChestSessions.computeIfAbsent(admin.getUniqueId(), k -> new TierChestSession());
        session.pendingCommandChat = false;
        session.returnQuestEditorCategoryId = cat;
        session.returnQuestEditorObjectiveType = objectiveType;
        session.categoryId = cat;
        session.chestObjectiveType = objectiveType;
        openObjectiveRewardChestEditor(admin, cat, objectiveType);
    }

    /** Create or edit a shared reward-chest for every tier using {@code objectiveType} in the category. */
    private void openObjectiveRewardChestEditor(Player admin, String categoryId, QuestModels.ObjectiveType objectiveType) {
        // Without a valid category and type the editor cannot be built, so the admin is sent back
        // to the material pool remembered in the session, or left where they are when no return
        // point exists.
        if (categoryId == null || categoryId.isBlank() || objectiveType == null) {
            TierChestSession session = tierChestSessions.get(admin.getUniqueId());
            if (session != null && session.returnQuestEditorCategoryId != null && session.returnQuestEditorObjectiveType != null) {
                openQuestEditorMaterials(admin, session.returnQuestEditorCategoryId, session.returnQuestEditorObjectiveType, null, null);
            }
            return;
        }
        // Category ids are lowercased before they are stored or passed to config, so every later
        // chest lookup from the session uses the same key.
        String cat = categoryId.toLowerCase(Locale.ROOT);
        TierChestSession s = tierChestSessions.computeIfAbsent(admin.getUniqueId(), k -> new TierChestSession());
        s.categoryId = cat;
        s.chestObjectiveType = objectiveType;
        s.pendingCommandChat = false;

        // With no chest in the config yet, a 27-slot screen offers to create one instead of
        // showing the editor; the Create button sits in slot 11, and the chest is written only
        // after that click.
        if (!config.objectiveRewardChestExistsOnDisk(cat, objectiveType)) {
            Inventory inv = Bukkit.createInventory(
                    new Holder(View.TIER_CHEST_INIT, admin.getUniqueId()),
                    27,
                    tierChestEditorTitle(cat, objectiveType));
            inv.setItem(13, navItem(
                    Material.BARRIER,
                    ChatColor.RED + "No reward-chest yet",
                    List.of(
                            ChatColor.GRAY + "No loot for " + ChatColor.YELLOW + objectiveType.name() + ChatColor.GRAY
                                    + " in " + ChatColor.YELLOW + cat,
                            ChatColor.GRAY + "All tiers with this objective type share one pool (tier order does not matter).",
                            ChatColor.YELLOW + "Create a starter reward-chest (items + commands + pick-count).")));
            inv.setItem(11, navItem(
                    Material.LIME_CONCRETE,
                    ChatColor.GREEN + "Create reward-chest",
                    List.of(
                            ChatColor.GRAY + "Writes categories." + cat + ".reward-chests." + objectiveType.name(),
                            ChatColor.DARK_GRAY + "Applies to every tier using this objective in this category")));
            inv.setItem(SLOT_BACK_SMALL, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(
                    ChatColor.DARK_GRAY + "Material pool")));
            inv.setItem(SLOT_CLOSE_SMALL, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

            // Context holds only the category; the objective type the Create click needs comes
            // from the session set above.
            contexts.put(admin.getUniqueId(), new Context(
                    View.TIER_CHEST_INIT, null, cat, null, ctxPlayersPage(admin), NpcBindMode.NONE,
                    null, null, null, null, null));
            admin.openInventory(inv);
            return;
        }

        // A chest that exists on disk but cannot be read returns the admin to the material pool
        // when a return point is known, otherwise only reports the failure.
        QuestModels.RewardChest chest = config.readObjectiveRewardChestFromDisk(cat, objectiveType);
        if (chest == null) {
            TierChestSession session = tierChestSessions.get(admin.getUniqueId());
            if (session != null && session.returnQuestEditorCategoryId != null && session.returnQuestEditorObjectiveType != null) {
                openQuestEditorMaterials(admin, session.returnQuestEditorCategoryId, session.returnQuestEditorObjectiveType, null, null);
            } else {
                admin.sendMessage(ChatColor.RED + "Could not load reward chest for " + objectiveType.name() + ".");
            }
            return;
        }

        Inventory inv = Bukkit.createInventory(
                new Holder(View.TIER_CHEST_EDIT, admin.getUniqueId()),
                54,
                tierChestEditorTitle(cat, objectiveType));
        // Item lines map one-to-one to slots 0..44, so a clicked slot is also the line's index in
        // chest.items(). Up to 45 lines fill the grid; with more, only 44 are shown and slot 44
        // becomes an overflow marker, e.g. 50 lines show 44 items and "+6 more rows".
        List<QuestModels.RewardEntry> items = chest.items();
        if (items.size() <= 45) {
            for (int i = 0; i < items.size(); i++) {
                QuestModels.RewardEntry e = items.get(i);
                // RewardItemFactory gets a new Random for every preview, so a randomised preview
                // can look different each time the editor reopens.
                ItemStack show = RewardItemFactory.createPreviewStack(e, new Random());
                ItemMeta meta = show.getItemMeta();
                if (meta != null) {
                    // An enchanted book with no listed enchantments gets an extra lore line about
                    // the random enchant; every other line gets no hint.
                    String enchantHint = e.enchantments().isEmpty() && e.material() == Material.ENCHANTED_BOOK
                            ? ChatColor.DARK_GRAY + "Random vanilla enchant when rolled"
                            : null;
                    meta.setDisplayName(ChatColor.YELLOW + e.material().name() + ChatColor.GRAY + " \u00d7 " + e.amount());
                    ArrayList<String> lore = new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Amount granted when this line is rolled");
                    if (enchantHint != null) {
                        lore.add(enchantHint);
                    }
                    lore.add(ChatColor.RED + "Click to remove this line");
                    meta.setLore(lore);
                    show.setItemMeta(meta);
                }
                inv.setItem(i, show);
            }
        } else {
            // Overflow case: only indices 0..43 are drawn, leaving slot 44 for the marker that
            // follows.
            for (int i = 0; i < 44; i++) {
                QuestModels.RewardEntry e = items.get(i);
                ItemStack show = RewardItemFactory.createPreviewStack(e, new Random());
                ItemMeta meta = show.getItemMeta();
                if (meta != null) {
                    String enchantHint = e.enchantments().isEmpty() && e.material() == Material.ENCHANTED_BOOK
                            ? ChatColor.DARK_GRAY + "Random vanilla enchant when rolled"
                            : null;
                    meta.setDisplayName(ChatColor.YELLOW + e.material().name() + ChatColor.GRAY + " \u00d7 " + e.amount());
                    ArrayList<String> lore = new ArrayList<>();
                    lore.add(ChatColor.GRAY + "Amount granted when this line is rolled");
                    if (enchantHint != null) {
                        lore.add(enchantHint);
                    }
                    lore.add(ChatColor.RED + "Click to remove this line");
                    meta.setLore(lore);
                    show.setItemMeta(meta);
                }
                inv.setItem(i, show);
            }
            inv.setItem(44, navItem(
                    Material.BARRIER,
                    ChatColor.RED + "+%d more rows".formatted(items.size() - 44),
                    List.of(ChatColor.GRAY + "Trim in config or remove entries first")));
        }

        // Bottom-row controls: 46 and 48 step pick-count by one through ConfigManager, 47 only
        // displays the current value, 49 is a hint because items are added by clicking the admin's
        // own inventory, and 51 opens the command lines.
        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Material pool")));
        inv.setItem(46, navItem(Material.RED_CONCRETE, ChatColor.RED + "Fewer random picks", List.of(
                ChatColor.GRAY + "pick-count \u22121 (min 1)")));
        inv.setItem(47, navItem(Material.PAPER, ChatColor.YELLOW + "Random picks per quest: " + chest.pickCount(), List.of(
                ChatColor.GRAY + "Each pick chooses 1 random line (item or command)",
                ChatColor.DARK_GRAY + "Timed: \u00d7 timed reward rolls")));
        inv.setItem(48, navItem(Material.LIME_CONCRETE, ChatColor.GREEN + "More random picks", List.of(
                ChatColor.GRAY + "pick-count +1")));
        inv.setItem(49, navItem(Material.PAPER, ChatColor.AQUA + "Add items", List.of(
                ChatColor.GRAY + "Click any stack in your inventory below",
                ChatColor.DARK_GRAY + "Adds that material and amount as one chest line")));
        inv.setItem(51, navItem(Material.WRITABLE_BOOK, ChatColor.LIGHT_PURPLE + "Edit commands", List.of(
                ChatColor.GRAY + "Console command lines as chest outcomes")));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        // As on the create screen, the objective type is kept in the TierChestSession, not in
        // Context.
        contexts.put(admin.getUniqueId(), new Context(
                View.TIER_CHEST_EDIT, null, cat, null, ctxPlayersPage(admin), NpcBindMode.NONE,
                null, null, null, null, null));
        admin.openInventory(inv);
    }

    /**
     * Lists the chest's console command lines; an invalid target falls back the same way as
     * leaving the chest flow.
     */
    private void openObjectiveRewardChestCommands(Player admin, String categoryId, QuestModels.ObjectiveType objectiveType) {
        if (categoryId == null || categoryId.isBlank() || objectiveType == null) {
            navigateBackFromTierChestFlow(admin, tierChestSessions.get(admin.getUniqueId()));
            return;
        }
        final String cat = categoryId.toLowerCase(Locale.ROOT);
        // Refreshes the session target and clears any half-started chat capture, since opening
        // this screen replaces it.
        TierChestSession sess = this.tierChestSessions.computeIfAbsent(admin.getUniqueId(), k -> new TierChestSession());
        sess.categoryId = cat;
        sess.chestObjectiveType = objectiveType;
        sess.pendingCommandChat = false;
        QuestModels.RewardChest chest = this.config.readObjectiveRewardChestFromDisk(cat, objectiveType);
        // With no readable chest, the editor method decides between the create screen and
        // returning to the material pool.
        if (chest == null) {
            openObjectiveRewardChestEditor(admin, cat, objectiveType);
            return;
        }
        List<String> cmds = chest.commandRewards();
        int n = cmds.size();
        Inventory inv =
                Bukkit.createInventory(
                        new Holder(View.TIER_CHEST_CMDS, admin.getUniqueId()),
                        54,
                        tierChestCommandsTitle(cat, objectiveType));
        // Same overflow rule as items: up to 45 lines use slots 0..44, while more than 45 show 44
        // and mark slot 44 with the remaining count, so a click on slot i removes command i.
        int linesToShow = n <= 45 ? n : 44;
        for (int i = 0; i < linesToShow; i++) {
            String line = cmds.get(i);
            ArrayList<String> lore = new ArrayList<>();
            // Command text is wrapped at 36 characters so long commands stay readable in the
            // tooltip.
            lore.addAll(wrapPlainToLore(ChatColor.WHITE, line, 36));
            lore.add(ChatColor.RED + "Click to remove");
            inv.setItem(
                    i,
                    navItem(
                            Material.PAPER,
                            ChatColor.WHITE + "Cmd " + (i + 1),
                            lore));
        }
        if (n > 45) {
            inv.setItem(
                    44,
                    navItem(
                            Material.BARRIER,
                            ChatColor.RED + ("+%d more".formatted(n - 44)),
                            List.of(ChatColor.GRAY + "Remove lines in config.yml if needed")));
        }
        inv.setItem(
                SLOT_BACK,
                navItem(
                        Material.ARROW,
                        ChatColor.YELLOW + "Back",
                        List.of(ChatColor.DARK_GRAY + "Chest editor")));
        // Slot 48 starts chat capture: the handler flags the session and closes the inventory so
        // the next chat line becomes a command.
        inv.setItem(
                48,
                navItem(
                        Material.OAK_SIGN,
                        ChatColor.GREEN + "Add command (chat)",
                        List.of(ChatColor.GRAY + "Closes GUI — type the line — say cancel to abort")));
        inv.setItem(
                SLOT_CLOSE,
                navItem(
                        Material.BARRIER,
                        ChatColor.RED + "Close",
                        List.of()));
        this.contexts.put(
                admin.getUniqueId(),
                new Context(
                        View.TIER_CHEST_CMDS,
                        null,
                        cat,
                        null,
                        ctxPlayersPage(admin),
                        NpcBindMode.NONE,
                        null,
                        null,
                        null,
                        null,
                        null));
        admin.openInventory(inv);
    }

    /**
     * Splits text into lore lines of at most maxChars, breaking at the last space inside each
     * window and skipping the spaces after a break; a window with no usable space is cut hard. For
     * "say hello world to everyone" and 10 it yields "say hello", "world to" and "everyone". Null,
     * empty or all-space input yields a single "(empty line)".
     */
    private static List<String> wrapPlainToLore(ChatColor lineColor, String text, int maxChars) {
        String plain = text == null ? "" : text;
        if (plain.isEmpty()) {
            return List.of(lineColor + "(empty line)");
        }
        ArrayList<String> lines = new ArrayList<>();
        int i = 0;
        while (i < plain.length()) {
            int end = Math.min(plain.length(), i + maxChars);
            if (end < plain.length()) {
                // The search starts at end - 1 so a space right at the window edge still counts;
                // the space must lie after i, since a break at i would give an empty chunk and the
                // loop would never advance.
                int sp = plain.lastIndexOf(' ', end - 1);
                if (sp > i) {
                    end = sp;
                }
            }
            String chunk = plain.substring(i, end).trim();
            if (!chunk.isEmpty()) {
                lines.add(lineColor + chunk);
            }
            i = end;
            // Spaces after the break are skipped so the next line never starts with one.
            while (i < plain.length() && plain.charAt(i) == ' ') {
                i++;
            }
        }
        return lines.isEmpty() ? List.of(lineColor + "(empty line)") : lines;
    }

    /**
     * Leaves the chest flow: with a remembered material pool it clears the return point and the
     * chest target, then reopens that pool; otherwise it only closes the inventory. After this the
     * session no longer points at any chest.
     */
    private void navigateBackFromTierChestFlow(Player admin, TierChestSession ts) {
        if (ts != null) {
            String returnCategoryId = ts.returnQuestEditorCategoryId;
            QuestModels.ObjectiveType returnObjectiveType = ts.returnQuestEditorObjectiveType;
            if (returnCategoryId != null && returnObjectiveType != null) {
                ts.returnQuestEditorCategoryId = null;
                ts.returnQuestEditorObjectiveType = null;
                ts.categoryId = null;
                ts.chestObjectiveType = null;
                openQuestEditorMaterials(admin, returnCategoryId, returnObjectiveType, null, null);
                return;
            }
        }
        admin.closeInventory();
    }

    /**
     * 27-slot entry screen for the quest editor: slot 11 picks a category for type and material
     * editing, slot 15 for tier ordering, and the chosen mode travels in the category picker's
     * Context.
     */
    private void openQuestEditorModePicker(Player admin) {
        Inventory inv = Bukkit.createInventory(
                new Holder(View.QUEST_EDITOR_MODE, admin.getUniqueId()),
                27,
                ChatColor.DARK_GREEN + "QuestAdmin > Quest Editor");

        inv.setItem(SLOT_BACK_SMALL, navItem(
                Material.ARROW,
                ChatColor.YELLOW + "Back",
                List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(SLOT_CLOSE_SMALL, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        inv.setItem(11, navItem(
                Material.WRITABLE_BOOK,
                ChatColor.AQUA + "Edit types + materials + rewards",
                List.of(
                        ChatColor.GRAY + "Enable/disable objective types",
                        ChatColor.GRAY + "Edit materials + loot chests (one pool per category × objective type)"
                )));

        inv.setItem(15, navItem(
                Material.COMPARATOR,
                ChatColor.AQUA + "Edit tiers",
                List.of(
                        ChatColor.GRAY + "Assign enabled types to Tier 1..N",
                        ChatColor.DARK_GRAY + "Left/right click to swap tiers"
                )));

        contexts.put(admin.getUniqueId(), new Context(
                View.QUEST_EDITOR_MODE,
                null,
                null,
                null,
                ctxPlayersPage(admin),
                NpcBindMode.NONE,
                null,
                null,
                null,
                null,
                null));

        admin.openInventory(inv);
    }

    /**
     * Rebuilds the anti-exploit screen from the current config every time, so after each toggle or
     * cooldown change the icons show the reloaded values.
     */
    private void openAntiExploit(Player admin) {
        Inventory inv = Bukkit.createInventory(
                new Holder(View.ANTI_EXPLOIT, admin.getUniqueId()),
                54,
                ChatColor.DARK_GREEN + "QuestAdmin > Anti-exploit");

        // Footer nav
        inv.setItem(SLOT_BACK, navItem(
                Material.ARROW,
                ChatColor.YELLOW + "Back",
                List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        // Toggles
        inv.setItem(AE_TOGGLE_SURVIVAL_ONLY, antiExploitToggleItem(
                Material.IRON_SWORD,
                "Survival / Adventure only",
                config.isAntiExploitSurvivalOnly(),
                List.of(
                        ChatColor.DARK_GRAY + "When ON, only Survival and Adventure gain progress",
                        ChatColor.DARK_GRAY + "on most objectives (creative bypass uses the next row).")));

        inv.setItem(AE_TOGGLE_CREATIVE_CRAFT, antiExploitToggleItem(
                Material.GOLDEN_PICKAXE,
                "Craft / smelt in Creative",
                config.isAllowCraftObjectivesInCreative(),
                List.of(
                        ChatColor.DARK_GRAY + "When ON, Creative players still progress craft and smelt quests.",
                        ChatColor.DARK_GRAY + "Only applies if Survival-only mode is enabled above.")));

        inv.setItem(AE_TOGGLE_FISH_STATE, antiExploitToggleItem(
                Material.FISHING_ROD,
                "Fishing: CAUGHT_FISH state",
                config.isAntiExploitFishStateOnly(),
                List.of(
                        ChatColor.DARK_GRAY + "When ON, fish-related progress uses strict caught-fish detection.")));

        inv.setItem(AE_TOGGLE_CRAFT_RESULT, antiExploitToggleItem(
                Material.CRAFTING_TABLE,
                "Crafting: result slot only",
                config.isAntiExploitCraftResultSlotOnly(),
                List.of(
                        ChatColor.DARK_GRAY + "When ON, only clicks taking the result count for craft objectives.")));

        // ITEM_USE cooldown summary
        List<String> cooldownLore = new ArrayList<>();
        cooldownLore.add(ChatColor.GRAY + "Default: " + ChatColor.YELLOW + config.getItemUseCooldownDefaultMs() + "ms");
        Map<Material, Long> overrides = config.getItemUseCooldownOverridesMs();
        if (overrides.isEmpty()) {
            cooldownLore.add(ChatColor.DARK_GRAY + "No per-material overrides");
        } else {
            cooldownLore.add(ChatColor.GRAY + "Overrides:");
            // Overrides are listed alphabetically by material name and capped at 12 lines plus a
            // count for the rest, e.g. 15 overrides show 12 lines and "... +3 more".
            overrides.entrySet().stream()
                    .sorted(Comparator.comparing(e -> e.getKey().name()))
                    .limit(12)
                    .forEach(e -> cooldownLore.add(ChatColor.DARK_GRAY + "- "
                            + e.getKey().name() + ": " + e.getValue() + "ms"));
            if (overrides.size() > 12) {
                cooldownLore.add(ChatColor.DARK_GRAY + "... +" + (overrides.size() - 12) + " more");
            }
        }
        inv.setItem(31, navItem(Material.CLOCK, ChatColor.GREEN + "ITEM_USE cooldowns", cooldownLore));

        // Audit / validation quick view
        List<String> validationLore = new ArrayList<>();
        validationLore.add(ChatColor.GRAY + "Errors: " + ChatColor.RED + config.getLastConfigValidationErrors().size());
        validationLore.add(ChatColor.GRAY + "Warnings: " + ChatColor.YELLOW + config.getLastConfigValidationWarnings().size());
        validationLore.add(ChatColor.DARK_GRAY + "See /questadmin audit for details");
        inv.setItem(40, navItem(Material.PAPER, ChatColor.GOLD + "Config validation", validationLore));

        // Read once for both cooldown buttons' lore; the click handler reads the value again
        // before stepping it.
        long def = config.getItemUseCooldownDefaultMs();
        inv.setItem(SLOT_COOLDOWN_DEC, navItem(
                Material.RED_STAINED_GLASS_PANE,
                ChatColor.RED + "-1s (default)",
                List.of(ChatColor.GRAY + "Current: " + ChatColor.YELLOW + def + "ms")));
        inv.setItem(SLOT_RUN_AUDIT, navItem(
                Material.BOOK,
                ChatColor.AQUA + "Generate audit report",
                List.of(ChatColor.GRAY + "Prints the audit report to chat")));
        inv.setItem(SLOT_COOLDOWN_INC, navItem(
                Material.GREEN_STAINED_GLASS_PANE,
                ChatColor.GREEN + "+1s (default)",
                List.of(ChatColor.GRAY + "Current: " + ChatColor.YELLOW + def + "ms")));
        contexts.put(admin.getUniqueId(), new Context(
                View.ANTI_EXPLOIT,
                null,
                null,
                null,
                ctxPlayersPage(admin),
                NpcBindMode.NONE,
                null,
                null,
                null,
                null,
                null));
        admin.openInventory(inv);
    }

    /**
     * Lists quest-editor categories alphabetically, ignoring case, in the inner seven columns of
     * rows 1 to 4. After column 7 the slot jumps two places to column 1 of the next row, so slots
     * run 10..16, 19..25, 28..34 and 37..43, and the loop stops once slot reaches 44, showing at
     * most 28 categories.
     */
    private void openQuestEditorCategoryPicker(Player admin, QuestEditorMode mode) {
        Inventory inv = Bukkit.createInventory(
                new Holder(View.QUEST_EDITOR_CATEGORY, admin.getUniqueId()),
                54,
                ChatColor.DARK_GREEN + "QuestAdmin > Quest Editor");
        inv.setItem(SLOT_BACK, navItem(
                Material.ARROW,
                ChatColor.YELLOW + "Back",
                List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));
        int slot = 10;
        List<String> orderedCategoryIds = config.getQuestEditorCategoryIds().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        for (String catId : orderedCategoryIds) {
            if (slot >= 44) {
                break;
            }
            ItemStack it = new ItemStack(categoryIconMaterial(catId));
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.WHITE + QuestObjectiveFormat.categoryPlain(config, catId));
                // A category present in config but returning null here is marked disabled in the
                // lore while still listed.
                boolean loaded = config.getCategory(catId) != null;
                ArrayList<String> lore = new ArrayList<>();
                // The click handler finds the category by reading this "ID: " line back from the
                // lore, so its prefix must stay as it is.
                lore.add(ChatColor.GRAY + "ID: " + ChatColor.YELLOW + catId);
                if (!loaded) {
                    lore.add(ChatColor.RED + "disabled in config" + ChatColor.GRAY + " — not loaded until enabled: true");
                }
                lore.add(ChatColor.DARK_GRAY + "Click to edit");
                meta.setLore(lore);
                it.setItemMeta(meta);
            }
            inv.setItem(slot++, it);
            if (slot % 9 == 8) {
                slot += 2;
            }
        }
        // The mode is stored so the click on a category knows whether to open type editing or tier
        // ordering.
        contexts.put(admin.getUniqueId(), new Context(
                View.QUEST_EDITOR_CATEGORY,
                null,
                null,
                null,
                ctxPlayersPage(admin),
                NpcBindMode.NONE,
                null,
                null,
                null,
                mode,
                null));
        admin.openInventory(inv);
    }

    /**
     * Shows each enabled objective type of a category as one tier, in the order the admin is
     * arranging. While reordering, the order comes from stagedOrder; otherwise it is rebuilt from
     * config, and in both cases it is then cleaned of null and disabled types with any missing
     * allowed type appended.
     */
    private void openQuestEditorTierTypes(Player admin, String categoryId, List<QuestModels.ObjectiveType> stagedOrder) {
        if (!config.categoryExistsInConfig(categoryId)) {
            admin.sendMessage(ChatColor.RED + "Unknown category.");
            openQuestEditorCategoryPicker(admin, QuestEditorMode.TIERS);
            return;
        }
        QuestModels.CategoryConfig category = config.getCategory(categoryId);
        Set<QuestModels.ObjectiveType> allowed = new HashSet<>(config.getAllowedObjectiveTypesForQuestEditor(categoryId));
        // With no enabled type there is nothing to order, so the admin goes back to the category
        // picker in tier mode.
        if (allowed.isEmpty()) {
            admin.sendMessage(ChatColor.RED + "This category has no enabled objective types.");
            openQuestEditorCategoryPicker(admin, QuestEditorMode.TIERS);
            return;
        }

        List<QuestModels.ObjectiveType> order;
        if (stagedOrder != null && !stagedOrder.isEmpty()) {
            order = new ArrayList<>(stagedOrder);
        } else {
            // Initial order: loaded tiers sorted by tier number, each mapped through editorType
            // and kept only the first time its type appears, e.g. tiers 1 BLOCK_BREAK, 2
            // CRAFT_ITEMS, 3 BLOCK_BREAK give BLOCK_BREAK then CRAFT_ITEMS.
            ArrayList<QuestModels.ObjectiveType> initial = new ArrayList<>();
            if (category != null) {
                category.tiers().values().stream()
                        .sorted(Comparator.comparingInt(QuestModels.TierConfig::tier))
                        .forEach(tier -> {
                            if (tier == null || tier.objective() == null || tier.objective().type() == null) {
                                return;
                            }
                            QuestModels.ObjectiveType type = editorType(tier.objective());
                            if (allowed.contains(type) && !initial.contains(type)) {
                                initial.add(type);
                            }
                        });
            } else {
                // Category is not loaded; use the tier order read from the config instead.
                initial.addAll(config.readTierObjectiveTypeOrderFromConfig(categoryId));
                initial.removeIf(type -> !allowed.contains(type));
            }
            // Allowed types that no tier uses yet go after the configured ones, in
            // objectiveTypeSortKey order.
            ArrayList<QuestModels.ObjectiveType> missing = new ArrayList<>();
            for (QuestModels.ObjectiveType t : allowed.stream()
                    .sorted(Comparator.comparingInt(QuestAdminGui::objectiveTypeSortKey))
                    .toList()) {
                if (!initial.contains(t)) {
                    missing.add(t);
                }
            }
            initial.addAll(missing);
            order = initial;
        }
        // Applies to staged and rebuilt orders alike: drops types disabled since staging and
        // appends allowed types still absent, which arrive in HashSet iteration order.
        order.removeIf(t -> t == null || !allowed.contains(t));
        for (QuestModels.ObjectiveType t : allowed) {
            if (!order.contains(t)) {
                order.add(t);
            }
        }

        Inventory inv = Bukkit.createInventory(
                new Holder(View.QUEST_EDITOR_TIER_TYPES, admin.getUniqueId()),
                54,
                ChatColor.DARK_GREEN + "TierEditor > " + QuestObjectiveFormat.categoryPlain(config, categoryId));
        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Quest Editor")));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));
        // The save label shows the resulting tier range, e.g. "1..4" for four enabled types.
        inv.setItem(SLOT_QE_SAVE, navItem(
                Material.EMERALD,
                ChatColor.GREEN + "Save + reload",
                List.of(ChatColor.DARK_GRAY + "Rewrites tiers to be contiguous (1.." + order.size() + ")",
                        ChatColor.DARK_GRAY + "1 tier per enabled type")));

        // Slots 0..44 in order, so list index and raw slot are the same number; the click handler
        // relies on this when it swaps entries by slot.
        int[] slots = new int[]{0,1,2,3,4,5,6,7,8, 9,10,11,12,13,14,15,16,17, 18,19,20,21,22,23,24,25,26,
                27,28,29,30,31,32,33,34,35, 36,37,38,39,40,41,42,43,44};
        // Tier numbers shown are list positions plus one, not tier numbers read from config.
        for (int i = 0; i < order.size() && i < slots.length; i++) {
            QuestModels.ObjectiveType slotType = order.get(i);
            int tierNum = i + 1;
            ArrayList<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Tier: " + ChatColor.YELLOW + tierNum);
            lore.addAll(objectiveTypeTrackingLore(slotType));
            lore.add(ChatColor.DARK_GRAY + "Left-click: move down (Tier +1)");
            lore.add(ChatColor.DARK_GRAY + "Right-click: move up (Tier -1)");
            inv.setItem(slots[i], navItem(
                    objectiveTypeIcon(slotType),
                    ChatColor.AQUA + objectiveTypeLabel(slotType) + ChatColor.DARK_GRAY + " — "
                            + ChatColor.YELLOW + "Tier " + tierNum,
                    lore));
        }

        // An immutable copy is stored; each reorder click copies it again before swapping, so a
        // stored Context never changes.
        contexts.put(admin.getUniqueId(), new Context(
                View.QUEST_EDITOR_TIER_TYPES,
                null,
                categoryId,
                null,
                ctxPlayersPage(admin),
                NpcBindMode.NONE,
                null,
                null,
                null,
                QuestEditorMode.TIERS,
                List.copyOf(order)));
        admin.openInventory(inv);
    }

    /**
     * Shows every objective type with its enabled state for one category. stagedAllowedTypes
     * carries unsaved toggles between reopenings; null means read the current state from config.
     */
    private void openQuestEditorTypes(Player admin, String categoryId, Set<QuestModels.ObjectiveType> stagedAllowedTypes) {
        if (!config.categoryExistsInConfig(categoryId)) {
            admin.sendMessage(ChatColor.RED + "Unknown category.");
            openQuestEditorCategoryPicker(admin, QuestEditorMode.TYPES);
            return;
        }
        Set<QuestModels.ObjectiveType> allowed = stagedAllowedTypes != null
            ? stagedAllowedTypes
            : new HashSet<>(config.getAllowedObjectiveTypesForQuestEditor(categoryId));

        Inventory inv = Bukkit.createInventory(new Holder(View.QUEST_EDITOR_TYPES, admin.getUniqueId()), 54,
            ChatColor.DARK_GREEN + "QuestEditor > " + QuestObjectiveFormat.categoryPlain(config, categoryId));

        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Quest Editor")));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));
        inv.setItem(SLOT_QE_SAVE, navItem(Material.EMERALD,
            ChatColor.GREEN + "Save + reload",
            List.of(ChatColor.DARK_GRAY + "Writes allowed objective types")));

        // All types sorted by objectiveTypeSortKey fill slots 0..44; the click handler repeats the
        // same sort to map a slot back to its type, so both places must use the same ordering.
        List<QuestModels.ObjectiveType> all = Arrays.stream(QuestModels.ObjectiveType.values())
            .sorted(Comparator.comparingInt(QuestAdminGui::objectiveTypeSortKey))
            .toList();
        int[] slots = {
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35,
            36, 37, 38, 39, 40, 41, 42, 43, 44
        };
        for (int i = 0; i < all.size() && i < slots.length; i++) {
            QuestModels.ObjectiveType t = all.get(i);
            boolean on = allowed.contains(t);
            ArrayList<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "State: " + (on ? ChatColor.GREEN + "ENABLED" : ChatColor.RED + "DISABLED"));
            lore.addAll(objectiveTypeTrackingLore(t));
            lore.add(ChatColor.DARK_GRAY + "Left-click: toggle");
            if (on) lore.add(ChatColor.DARK_GRAY + "Right-click: edit materials");
            inv.setItem(slots[i], navItem(on ? Material.LIME_DYE : Material.GRAY_DYE,
                ChatColor.AQUA + objectiveTypeLabel(t), lore));
        }

        // The staged set is stored as given; the click handler copies it before toggling.
        contexts.put(admin.getUniqueId(),
            new Context(View.QUEST_EDITOR_TYPES, null, categoryId, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, allowed, QuestEditorMode.TYPES, null));
        admin.openInventory(inv);
    }

    /**
     * Shows the material pool of one objective type in a category. stagedMaterials and
     * stagedAllowedTypes carry unsaved edits between reopenings, and null means load from config.
     * The Save button's label switches to "Create tier + save" when no tier uses the type yet.
     */
    private void openQuestEditorMaterials(Player admin, String categoryId, QuestModels.ObjectiveType objectiveType, Set<QuestModels.ObjectiveType> stagedAllowedTypes, Set<Material> stagedMaterials) {
        if (!config.categoryExistsInConfig(categoryId)) {
            admin.sendMessage(ChatColor.RED + "Unknown category.");
            openQuestEditorCategoryPicker(admin, QuestEditorMode.TYPES);
            return;
        }
        QuestModels.CategoryConfig category = config.getCategory(categoryId);
        Set<QuestModels.ObjectiveType> allowed = stagedAllowedTypes != null
            ? stagedAllowedTypes
            : new HashSet<>(config.getAllowedObjectiveTypesForQuestEditor(categoryId));
        // A type switched off in the staged set has no pool to edit, so the type list reopens with
        // the same staged set kept.
        if (!allowed.contains(objectiveType)) {
            admin.sendMessage(ChatColor.RED + "That objective type is disabled for this category.");
            openQuestEditorTypes(admin, categoryId, allowed);
            return;
        }
        Set<Material> mats = stagedMaterials != null ? stagedMaterials : new HashSet<>();
        // Fresh pool: the union of materials from every loaded tier whose editor type matches,
        // skipping null and air; for a category that is not loaded, the materials are collected
        // from the config file instead.
        if (stagedMaterials == null) {
            if (category != null) {
                for (QuestModels.TierConfig tier : category.tiers().values()) {
                    if (tier == null || tier.objective() == null || editorType(tier.objective()) != objectiveType) continue;
                    if (tier.objective().materials() == null) continue;
                    for (Material m : tier.objective().materials()) {
                        if (m != null && !m.isAir()) mats.add(m);
                    }
                }
            } else {
                mats.addAll(config.collectMaterialsForObjectiveTypeFromConfig(categoryId, objectiveType));
            }
        }
        // Tier numbers using this type, ascending; an empty list changes both the Save label and
        // the info lore to say a new tier will be made.
        List<Integer> tiersUsingType = category != null
            ? category.tiers().values().stream()
                .filter(t -> t != null && t.objective() != null && editorType(t.objective()) == objectiveType)
                .map(QuestModels.TierConfig::tier)
                .sorted()
                .toList()
            : config.tiersUsingObjectiveTypeInConfig(categoryId, objectiveType);

        Inventory inv = Bukkit.createInventory(new Holder(View.QUEST_EDITOR_MATERIALS, admin.getUniqueId()), 54,
            ChatColor.DARK_GREEN + "QuestEditor > " + objectiveTypeLabel(objectiveType));

        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Objective types")));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));
        if (tiersUsingType.isEmpty()) {
            inv.setItem(SLOT_QE_SAVE, navItem(Material.EMERALD,
                ChatColor.GREEN + "Create tier + save",
                List.of(
                    ChatColor.GRAY + "No tiers currently use this objective type.",
                    ChatColor.GRAY + "Save will create a new tier for it",
                    ChatColor.DARK_GRAY + "and apply your material pool.")));
        } else {
            inv.setItem(SLOT_QE_SAVE, navItem(Material.EMERALD,
                ChatColor.GREEN + "Save + reload",
                List.of(ChatColor.DARK_GRAY + "Applies to tiers: " + ChatColor.GRAY + tiersUsingType)));
        }

        ArrayList<String> infoLore = new ArrayList<>();
        infoLore.add(ChatColor.GRAY + "Category: " + ChatColor.YELLOW + categoryId);
        infoLore.add(ChatColor.GRAY + "Type: " + ChatColor.YELLOW + objectiveType.name());
        infoLore.add(ChatColor.GRAY + "Applies to tiers: " + ChatColor.YELLOW + (tiersUsingType.isEmpty() ? "(none)" : tiersUsingType.toString()));
        infoLore.add(ChatColor.DARK_GRAY + "Click item below to remove");
        // EXPLORE_BIOMES keeps no materials; the add click refuses items for it and Save sends an
        // empty list.
        boolean noMaterialPool = objectiveType == QuestModels.ObjectiveType.EXPLORE_BIOMES;
        infoLore.add(noMaterialPool
            ? ChatColor.DARK_GRAY + "This type has no material pool."
            : ChatColor.DARK_GRAY + "Click item in your inventory to add");
        // Shared reward chest for this category+type pool.
        inv.setItem(48, navItem(Material.CHEST,
            ChatColor.GOLD + "Reward chest",
            List.of(
                ChatColor.GRAY + "One shared loot pool for " + ChatColor.YELLOW + categoryId + ChatColor.GRAY + " \u00b7 " + ChatColor.YELLOW + objectiveType.name(),
                ChatColor.GRAY + "All tiers with this objective type draw from it (tier order does not matter)",
                ChatColor.DARK_GRAY + "New tiers: save material pool first, then set loot here")));
        inv.setItem(49, navItem(Material.PAPER, ChatColor.AQUA + "Material pool", infoLore));

        // Materials sorted by enum name fill slots 0..44; a pool larger than 45 shows only the
        // first 45, though all stay in the staged set.
        List<Material> sorted = mats.stream().sorted(Comparator.comparing(Enum::name)).toList();
        int idx = 0;
        for (int slot = 0; slot < 45 && idx < sorted.size(); slot++) {
            Material material = sorted.get(idx++);
            ItemStack it;
            // Builds the icon the rules choose for the stored material, falling back to paper when
            // the ItemStack constructor throws IllegalArgumentException; the lore keeps the real
            // material either way.
            try {
                it = new ItemStack(materialIconForEditor(objectiveType, material));
            } catch (IllegalArgumentException ex) {
                it = new ItemStack(Material.PAPER);
            }
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.WHITE + prettyMaterialName(material));
                meta.setLore(List.of(
                    ChatColor.DARK_GRAY + QC_MATERIAL_LORE + material.name(),
                    ChatColor.GRAY + "Click to remove"
                ));
                it.setItemMeta(meta);
            }
            inv.setItem(slot, it);
        }

        // The materials set stored here is the one the add and remove clicks copy before changing
        // it.
        contexts.put(admin.getUniqueId(),
            new Context(View.QUEST_EDITOR_MATERIALS, null, categoryId, null, ctxPlayersPage(admin), NpcBindMode.NONE, objectiveType, mats, allowed, QuestEditorMode.TYPES, null));
        admin.openInventory(inv);
    }

    /**
     * Turns an enum name into title-case words, e.g. OAK_PLANKS becomes "Oak Planks"; empty parts
     * from doubled underscores are skipped and null gives "Unknown".
     */
    private static String prettyMaterialName(Material material) {
        if (material == null) return "Unknown";
        String[] parts = material.name().split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1).toLowerCase(Locale.ROOT));
        }
        return sb.toString();
    }

    /** QuestAdmin → Database (SQLite health). */
    private void openDatabase(Player admin) {
        // Slots 22 and 24 are the backup and VACUUM actions handled by the DATABASE branch of the
        // click handler; slot 20 only displays stats.
        Inventory inv = Bukkit.createInventory(new Holder(View.DATABASE, admin.getUniqueId()), 54,
            ChatColor.DARK_GREEN + "QuestAdmin > Database");
        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        List<String> statsLore = new ArrayList<>();
        statsLore.add(ChatColor.GRAY + "Journal: " + ChatColor.YELLOW + questService.getDatabaseJournalMode());
        statsLore.add(ChatColor.GRAY + "Size: " + ChatColor.YELLOW + questService.getDatabaseFileBytes() + " bytes");
        // The three counts share one try, so if a later count throws, earlier lines stay and one
        // "unavailable" line follows them.
        try {
            statsLore.add(ChatColor.GRAY + "Rows: " + ChatColor.YELLOW
                + "active=" + questService.countActiveQuestsAll());
            statsLore.add(ChatColor.GRAY + "Rows: " + ChatColor.YELLOW
                + "history=" + questService.countQuestHistoryAll());
            statsLore.add(ChatColor.GRAY + "Rows: " + ChatColor.YELLOW
                + "lastTier=" + questService.countLastCompletedTierRows());
        } catch (Exception ex) {
            statsLore.add(ChatColor.DARK_GRAY + "Row counts unavailable");
        }
        inv.setItem(20, navItem(Material.PAPER, ChatColor.GOLD + "DB stats", statsLore));

        inv.setItem(22, navItem(Material.ENDER_CHEST,
            ChatColor.GREEN + "Create backup",
            List.of(ChatColor.GRAY + "Writes a timestamped .db file", ChatColor.DARK_GRAY + "Uses VACUUM INTO when possible")));

        inv.setItem(24, dangerItem(Material.ANVIL,
            ChatColor.YELLOW + "VACUUM database",
            List.of(ChatColor.GRAY + "Compacts/optimizes SQLite", ChatColor.DARK_GRAY + "May take a moment")));

        contexts.put(admin.getUniqueId(),
            new Context(View.DATABASE, null, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    /**
     * Prints a chat summary of config and database state; the tier total sums each loaded
     * category's tiers, counting a null tier map as zero. Errors and warnings are capped at six
     * lines each, and any exception aborts the rest and is reported as one failure line.
     */
    private void sendAuditTo(Player admin) {
        try {
            int categories = config.getCategories().size();
            int tiers = config.getCategories().values().stream().mapToInt(c -> c.tiers() == null ? 0 : c.tiers().size()).sum();
            var errors = config.getLastConfigValidationErrors();
            var warnings = config.getLastConfigValidationWarnings();

            admin.sendMessage(ChatColor.GOLD + "QuestCitizens audit");
            admin.sendMessage(ChatColor.GRAY + "Version: " + ChatColor.YELLOW + config.getPluginVersion());
            admin.sendMessage(ChatColor.GRAY + "Config: " + ChatColor.YELLOW + "categories=" + categories + ", tiers=" + tiers);
            admin.sendMessage(ChatColor.GRAY + "Config validation: " + (errors.isEmpty() ? ChatColor.GREEN + "OK" : ChatColor.RED + ("ERRORS(" + errors.size() + ")")) + (warnings.isEmpty() ? "" : (ChatColor.YELLOW + " WARN(" + warnings.size() + ")")));
            admin.sendMessage(ChatColor.GRAY + "DB: " + ChatColor.YELLOW + "journal=" + questService.getDatabaseJournalMode() + ChatColor.GRAY + ", size=" + ChatColor.YELLOW + questService.getDatabaseFileBytes() + " bytes");
            // Live row counts for the three progress/history tables.
            admin.sendMessage(ChatColor.GRAY + "DB rows: " + ChatColor.YELLOW
                + "active=" + questService.countActiveQuestsAll()
                + ChatColor.GRAY + ", history=" + ChatColor.YELLOW + questService.countQuestHistoryAll()
                + ChatColor.GRAY + ", lastTier=" + ChatColor.YELLOW + questService.countLastCompletedTierRows());

            if (!errors.isEmpty()) {
                admin.sendMessage(ChatColor.RED + "Top config errors:");
                errors.stream().limit(6).forEach(e -> admin.sendMessage(ChatColor.DARK_RED + "- " + e));
            }
            if (!warnings.isEmpty()) {
                admin.sendMessage(ChatColor.YELLOW + "Top config warnings:");
                warnings.stream().limit(6).forEach(w -> admin.sendMessage(ChatColor.GOLD + "- " + w));
            }
        } catch (Exception ex) {
            admin.sendMessage(ChatColor.RED + "Audit failed: " + ex.getMessage());
        }
    }

    /**
     * Hub for NPC bindings: slot 20 opens the NPC list in quest-menu mode, slot 22 goes through
     * the category picker first, and slot 24 writes the bindings config currently holds.
     */
    private void openBindNpcs(Player admin) {
        Inventory inv = Bukkit.createInventory(new Holder(View.BIND_NPCS, admin.getUniqueId()), 54,
            ChatColor.DARK_GREEN + "QuestAdmin > Bind NPCs");

        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        inv.setItem(SLOT_BIND_MODE_MENU, navItem(Material.BOOK,
            ChatColor.GREEN + "Quest Menu NPCs",
            List.of(ChatColor.GRAY + "Toggle NPCs that open the full quest menu.")));
        inv.setItem(SLOT_BIND_MODE_CATEGORY, navItem(Material.CHEST,
            ChatColor.AQUA + "Category NPC bindings",
            List.of(ChatColor.GRAY + "Bind a category to an NPC for pickup/turn-in.")));

        inv.setItem(SLOT_BIND_MODE_SAVE, dangerItem(Material.WRITABLE_BOOK,
            ChatColor.YELLOW + "Save + reload config",
            List.of(ChatColor.DARK_GRAY + "Writes npc-bindings + quest-menu-npcs")));

        inv.setItem(31, navItem(Material.PAPER, ChatColor.GOLD + "Current",
            List.of(
                ChatColor.GRAY + "Quest Menu NPCs: " + ChatColor.YELLOW + config.getQuestMenuNpcs().size(),
                ChatColor.GRAY + "Category bindings: " + ChatColor.YELLOW + config.getNpcBindings().size(),
                ChatColor.DARK_GRAY + "Left-click: set / toggle",
                ChatColor.DARK_GRAY + "Right-click: remove binding / disable")));

        contexts.put(admin.getUniqueId(), new Context(View.BIND_NPCS, null, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    // ---------------------------------------------------------------------
    // NPC list (used for both quest-menu NPCs and category binding)
    // ---------------------------------------------------------------------

    private void openNpcList(Player admin, NpcBindMode mode, String categoryId) {
        // Lists every Citizens NPC sorted by id, 40 per page in the same eight-column grid as the
        // player list. The page comes from Context and is clamped, e.g. 85 NPCs give (85 + 39) /
        // 40 = 3 pages, so a stored page 5 shows page index 2 with NPCs 80..84; the clamped page
        // is stored back.
        Inventory inv = Bukkit.createInventory(new Holder(View.NPC_LIST, admin.getUniqueId()), 54, ChatColor.DARK_GREEN + "QuestAdmin > NPCs");
        inv.setItem(SLOT_NPCS_SCROLL_UP, navItem(Material.ARROW, ChatColor.YELLOW + "Scroll up", List.of()));
        inv.setItem(SLOT_NPCS_SCROLL_DOWN, navItem(Material.ARROW, ChatColor.YELLOW + "Scroll down", List.of()));
        inv.setItem(SLOT_NPCS_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Bind NPCs")));
        inv.setItem(SLOT_NPCS_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        List<NPC> npcs = new ArrayList<>();
        for (NPC npc : CitizensAPI.getNPCRegistry()) {
            npcs.add(npc);
        }
        // Sorting by numeric id keeps order and page boundaries stable between reopenings.
        npcs.sort((a, b) -> Integer.compare(a.getId(), b.getId()));

        int pageSize = 40;
        int total = npcs.size();
        int totalPages = Math.max(1, (total + pageSize - 1) / pageSize);
        int page = ctxPlayersPage(admin);
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        String modeLabel = (mode == NpcBindMode.QUEST_MENU) ? "Quest Menu NPCs" : "Category binding";
        inv.setItem(SLOT_NPCS_SCROLL_INFO, navItem(Material.PAPER,
                ChatColor.AQUA + modeLabel + " " + (page + 1) + "/" + totalPages,
                List.of(ChatColor.GRAY + "NPCs: " + ChatColor.YELLOW + total,
                        mode == NpcBindMode.CATEGORY ? ChatColor.GRAY + "Category: " + ChatColor.YELLOW + QuestObjectiveFormat.categoryPlain(config, categoryId) : "" + ChatColor.DARK_GRAY)));

        int start = page * pageSize;
        int end = Math.min(start + pageSize, total);
        int idx = 0;

        // Read once before the loop, so every head on the page shows the bindings as config held
        // them when the page was built.
        Map<Integer, String> bindings = config.getNpcBindings();
        Set<Integer> menuNpcs = config.getQuestMenuNpcs();

        for (int i = start; i < end; i++) {
            NPC npc = npcs.get(i);
            int slot = playersGridSlotByIndex(idx++);
            if (slot < 0) break;

            int id = npc.getId();
            String name = npc.getName() == null ? "(unnamed)" : npc.getName();

            String boundCat = bindings.get(id);
            boolean isMenu = menuNpcs.contains(id);

            List<String> lore = new ArrayList<>();
            // The click handler reads the NPC id back from this line by matching "id:" in any case
            // and parsing the rest as an integer.
            lore.add(ChatColor.GRAY + "ID: " + ChatColor.YELLOW + id);
            if (boundCat != null) {
                lore.add(ChatColor.GRAY + "Category: " + ChatColor.AQUA + boundCat);
            }
            if (isMenu) {
                lore.add(ChatColor.GRAY + "Quest menu: " + ChatColor.GREEN + "ENABLED");
            }
            if (mode == NpcBindMode.QUEST_MENU) {
                lore.add(ChatColor.DARK_GRAY + "Left-click: toggle quest menu");
            } else if (mode == NpcBindMode.CATEGORY) {
                lore.add(ChatColor.DARK_GRAY + "Left-click: bind to category");
                lore.add(ChatColor.DARK_GRAY + "Right-click: unbind this NPC");
            }

            inv.setItem(slot, npcHead(npc, ChatColor.WHITE + name, lore));
        }

        // Stores mode and category so clicks and scrolling can rebuild the same list.
        contexts.put(admin.getUniqueId(), new Context(View.NPC_LIST, null, categoryId, null, page, mode, null, null, null, null, null));
        admin.openInventory(inv);
    }

    /**
     * Lists online players sorted by name ignoring case, 40 per page, using the page saved in
     * Context clamped to the valid range and saved back; a click finds the player by the head's
     * display name.
     */
    private void openPlayers(Player admin) {
        Inventory inv = Bukkit.createInventory(new Holder(View.PLAYERS, admin.getUniqueId()), 54, TITLE_PLAYERS);
        inv.setItem(SLOT_PLAYERS_SCROLL_UP, navItem(Material.ARROW, ChatColor.YELLOW + "Scroll up", List.of()));
        inv.setItem(SLOT_PLAYERS_SCROLL_DOWN, navItem(Material.ARROW, ChatColor.YELLOW + "Scroll down", List.of()));
        inv.setItem(SLOT_PLAYERS_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "QuestAdmin")));
        inv.setItem(SLOT_PLAYERS_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        List<Player> all = new ArrayList<>(Bukkit.getOnlinePlayers());
        // Sorting by name keeps each player on the same page between rebuilds while nobody joins
        // or leaves.
        all.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));

        int pageSize = 40;
        int total = all.size();
        // At least one page even with nobody online, so the clamp below never yields -1.
        int totalPages = Math.max(1, (total + pageSize - 1) / pageSize);
        int page = ctxPlayersPage(admin);
        if (page < 0) page = 0;
        if (page >= totalPages) page = totalPages - 1;

        inv.setItem(SLOT_PLAYERS_SCROLL_INFO, navItem(Material.PAPER,
                ChatColor.AQUA + "Scroll " + (page + 1) + "/" + totalPages,
                List.of(ChatColor.GRAY + "Online: " + ChatColor.YELLOW + total)));

        int start = page * pageSize;
        int end = Math.min(start + pageSize, total);
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            int slot = playersGridSlotByIndex(slotIdx++);
            if (slot < 0) break;
            inv.setItem(slot, playerHead(all.get(i)));
        }

        contexts.put(admin.getUniqueId(), new Context(View.PLAYERS, null, null, null, page, NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    // Maps a list index to a slot in the 8-column grid (rows 0-4), leaving the right column for navigation.
    private static int playersGridSlotByIndex(int idx) {
        // Example: index 13 is row 1, column 5, giving slot 14; indices outside 0..39 give -1 and
        // callers stop placing items.
        if (idx < 0 || idx >= 40) return -1;
        int row = idx / 8;
        int col = idx % 8;
        return row * 9 + col;
    }

    /**
     * Per-player action hub; the target must be online, otherwise the player list opens instead.
     * The target id lives in Context so the action slots know whom they act on.
     */
    private void openPlayer(Player admin, UUID targetId) {
        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            admin.sendMessage(ChatColor.RED + "Player not online.");
            openPlayers(admin);
            return;
        }

        Inventory inv = Bukkit.createInventory(new Holder(View.PLAYER, admin.getUniqueId()), 54, TITLE_PLAYER);
        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Back to player list")));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        inv.setItem(4, playerHead(target));

        inv.setItem(19, navItem(Material.CHEST, ChatColor.AQUA + "Open /quest (Active Quests)", List.of(ChatColor.GRAY + "Opens the player GUI for them")));
        inv.setItem(21, navItem(Material.BOOK, ChatColor.AQUA + "Open category menu", List.of(ChatColor.GRAY + "Opens Quest Categories for them")));

        inv.setItem(23, navItem(Material.PAPER, ChatColor.GOLD + "Stats", List.of(ChatColor.GRAY + "Totals + per-category progress")));
        inv.setItem(25, navItem(Material.SPYGLASS, ChatColor.YELLOW + "Active quests debug", List.of(ChatColor.GRAY + "Pinned + active quests details")));

        // Destructive actions all pass through a confirm screen: reset all directly, the others
        // after picking a category and, for force complete and skip, a kind.
        inv.setItem(28, dangerItem(Material.TNT, ChatColor.RED + "Reset ALL progress", List.of(ChatColor.DARK_GRAY + "Requires confirmation")));
        inv.setItem(30, dangerItem(Material.ANVIL, ChatColor.RED + "Reset category…", List.of(ChatColor.DARK_GRAY + "Pick a category (confirm)")));

        inv.setItem(32, dangerItem(Material.BLAZE_POWDER, ChatColor.RED + "Force complete…", List.of(ChatColor.DARK_GRAY + "Pick category + kind (confirm)")));
        inv.setItem(34, dangerItem(Material.BARRIER, ChatColor.RED + "Skip quest…", List.of(ChatColor.DARK_GRAY + "Pick category + kind (confirm)")));

        inv.setItem(SLOT_GIVE_TEST_QUEST, navItem(Material.LIME_DYE, ChatColor.GREEN + "Give test quest…", List.of(ChatColor.GRAY + "Assign a quest for quick QA")));

        contexts.put(admin.getUniqueId(), new Context(View.PLAYER, targetId, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    /**
     * Debug view of the target's pinned categories and active quests; quests are sorted by
     * category then kind and placed from slot 18 up to 44, so at most 27 are shown.
     */
    private void openActiveDebug(Player admin, UUID targetId) {
        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            admin.sendMessage(ChatColor.RED + "Player not online.");
            openPlayers(admin);
            return;
        }

        Inventory inv = Bukkit.createInventory(new Holder(View.ACTIVE_DEBUG, admin.getUniqueId()), 54, TITLE_ACTIVE_DEBUG + ChatColor.RESET + " " + target.getName());
        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of()));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        // Flags are shown read-only here; changes happen on the anti-exploit screen.
        inv.setItem(4, navItem(Material.REDSTONE_TORCH, ChatColor.GOLD + "Anti-exploit flags", List.of(
                ChatColor.GRAY + "Survival-only: " + bool(config.isAntiExploitSurvivalOnly()),
                ChatColor.GRAY + "Fish caught-state only: " + bool(config.isAntiExploitFishStateOnly()),
                ChatColor.GRAY + "Craft only on result-click: " + bool(config.isAntiExploitCraftResultSlotOnly()),
                ChatColor.GRAY + "Creative craft credit: " + bool(config.isAllowCraftObjectivesInCreative())
        )));

        // Pinned categories load in their own try so a failure there leaves the active-quest part
        // working.
        try {
            List<String> pinned = questService.getTrackedCategories(targetId);
            inv.setItem(10, navItem(Material.TRIPWIRE_HOOK, ChatColor.YELLOW + "Pinned (" + pinned.size() + "/3)",
                    pinned.isEmpty() ? List.of(ChatColor.DARK_GRAY + "(none)") : List.of(ChatColor.GRAY + String.join(ChatColor.DARK_GRAY + " · " + ChatColor.GRAY, pinned))));
        } catch (Exception e) {
            inv.setItem(10, navItem(Material.TRIPWIRE_HOOK, ChatColor.YELLOW + "Pinned", List.of(ChatColor.RED + "Failed: " + e.getMessage())));
        }

        List<QuestModels.ActiveQuest> active;
        // If active quests fail to load, the screen still opens with an error item and a Context,
        // so Back keeps working.
        try {
            active = questService.getActiveQuests(targetId);
        } catch (SQLException ex) {
            inv.setItem(13, navItem(Material.BARRIER, ChatColor.RED + "Active quests", List.of(ChatColor.RED + "Failed: " + ex.getMessage())));
            contexts.put(admin.getUniqueId(), new Context(View.ACTIVE_DEBUG, targetId, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
            admin.openInventory(inv);
            return;
        }

        if (active.isEmpty()) {
            inv.setItem(13, navItem(Material.GRAY_DYE, ChatColor.GRAY + "No active quests", List.of(ChatColor.DARK_GRAY + "(none)")));
        } else {
            int slot = 18;
            for (QuestModels.ActiveQuest q : active.stream()
                    .sorted(Comparator.comparing(QuestModels.ActiveQuest::categoryId, String.CASE_INSENSITIVE_ORDER).thenComparing(a -> a.questKind().name()))
                    .toList()) {
                if (slot >= 45) break;
                inv.setItem(slot++, activeQuestDebugItem(q));
            }
        }

        contexts.put(admin.getUniqueId(), new Context(View.ACTIVE_DEBUG, targetId, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    private void openLeaderboard(Player admin) {
        Inventory inv = Bukkit.createInventory(new Holder(View.LEADERBOARD, admin.getUniqueId()), 54, TITLE_LEADERBOARD);
        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of()));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        inv.setItem(20, dangerItem(Material.LAVA_BUCKET, ChatColor.RED + "Reset ALL leaderboard stats", List.of(ChatColor.DARK_GRAY + "Requires confirmation")));
        inv.setItem(22, dangerItem(Material.NAME_TAG, ChatColor.RED + "Reset leaderboard category…", List.of(ChatColor.DARK_GRAY + "Pick a category (confirm)")));

        contexts.put(admin.getUniqueId(), new Context(View.LEADERBOARD, null, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    /**
     * Confirm screen: slot 11 cancels and 15 runs the action; the PendingAction is stored in
     * Context with its target and category so the click handler can run it and choose the return
     * screen.
     */
    private void openConfirm(Player admin, PendingAction action) {
        Inventory inv = Bukkit.createInventory(new Holder(View.CONFIRM, admin.getUniqueId()), 27, ChatColor.DARK_RED + "QuestAdmin > Confirm");
        inv.setItem(11, navItem(Material.RED_STAINED_GLASS_PANE, ChatColor.RED + "Cancel", List.of()));
        inv.setItem(15, navItem(Material.LIME_STAINED_GLASS_PANE, ChatColor.GREEN + "Confirm", List.of(ChatColor.DARK_GRAY + action.preview)));
        inv.setItem(13, dangerItem(action.icon, ChatColor.GOLD + "Action", List.of(ChatColor.GRAY + action.preview)));
        inv.setItem(SLOT_CLOSE_SMALL, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        contexts.put(admin.getUniqueId(), new Context(View.CONFIRM, action.targetPlayerId, action.categoryId, action, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    /**
     * Category chooser shared by resets, force complete, skip, test quests and NPC binding. It
     * lists only loaded categories in the same 28-slot layout as the quest-editor picker and
     * stores a paper-icon PendingAction carrying the template and the view Back should return to.
     */
    private void openCategoryPicker(Player admin, View returnView, UUID targetId, PendingActionTemplate template) {
        Inventory inv = Bukkit.createInventory(new Holder(View.CATEGORY_PICKER, admin.getUniqueId()), 54, ChatColor.DARK_GREEN + "QuestAdmin > Pick category");
        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of()));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        int slot = 10;
        for (String catId : config.getCategories().keySet().stream().sorted(String.CASE_INSENSITIVE_ORDER).toList()) {
            if (slot >= 44) break;
            ItemStack it = new ItemStack(categoryIconMaterial(catId));
            ItemMeta meta = it.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.WHITE + QuestObjectiveFormat.categoryPlain(config, catId));
                meta.setLore(List.of(ChatColor.GRAY + "ID: " + ChatColor.YELLOW + catId, ChatColor.DARK_GRAY + "Click to select"));
                it.setItemMeta(meta);
            }
            inv.setItem(slot++, it);
            if (slot % 9 == 8) slot += 2;
        }

        // The category is not known yet; it is read from the clicked item's ID line and a new
        // PendingAction is built then.
        contexts.put(admin.getUniqueId(), new Context(View.CATEGORY_PICKER, targetId, null, new PendingAction(Material.PAPER, targetId, null, null, template, returnView), ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    /**
     * Picks STANDARD in slot 11 or TIMED in slot 15 for force complete, skip or a test quest; the
     * stored return view is PLAYER, since these flows all start from a player.
     */
    private void openKindPicker(Player admin, UUID targetId, String categoryId, PendingActionTemplate template) {
        Inventory inv = Bukkit.createInventory(new Holder(View.KIND_PICKER, admin.getUniqueId()), 27, ChatColor.DARK_GREEN + "QuestAdmin > Pick kind");

        inv.setItem(11, navItem(Material.LIME_DYE, ChatColor.GREEN + "Standard", List.of(ChatColor.DARK_GRAY + "Click to select")));
        inv.setItem(15, navItem(Material.RED_DYE, ChatColor.RED + "Timed", List.of(ChatColor.DARK_GRAY + "Click to select")));

        inv.setItem(SLOT_BACK_SMALL, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Pick category")));
        inv.setItem(SLOT_CLOSE_SMALL, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        contexts.put(admin.getUniqueId(), new Context(View.KIND_PICKER, targetId, categoryId, new PendingAction(Material.PAPER, targetId, categoryId, null, template, View.PLAYER), ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    /**
     * Last step of a test quest: only objective types used by some loaded tier of the category are
     * offered, in sort-key order, up to 14 slots. The raw type() is used here, so a silk-touch
     * tier appears as BLOCK_BREAK.
     */
    private void openObjectiveTypePicker(Player admin, UUID targetId, String categoryId, QuestModels.QuestKind kind) {
        QuestModels.CategoryConfig c = config.getCategory(categoryId);
        if (c == null) {
            admin.sendMessage(ChatColor.RED + "Unknown category.");
            openPlayer(admin, targetId);
            return;
        }

        // Only allow quest types that are actually used in this category config.
        List<QuestModels.ObjectiveType> types = c.tiers().values().stream()
                .map(t -> t.objective() == null ? null : t.objective().type())
                .filter(Objects::nonNull)
                .distinct()
                .sorted(Comparator.comparingInt(QuestAdminGui::objectiveTypeSortKey))
                .toList();

        Inventory inv = Bukkit.createInventory(new Holder(View.OBJECTIVE_PICKER, admin.getUniqueId()), 27,
                ChatColor.DARK_GREEN + "QuestAdmin > Pick quest type");

        inv.setItem(SLOT_BACK_SMALL, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of(ChatColor.DARK_GRAY + "Pick kind")));
        inv.setItem(SLOT_CLOSE_SMALL, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        int[] typeSlots = new int[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < types.size() && i < typeSlots.length; i++) {
            QuestModels.ObjectiveType t = types.get(i);
            List<String> lore = new ArrayList<>();
            // The click handler turns this "Type: " line back into the enum, so it must hold the
            // exact constant name.
            lore.add(ChatColor.DARK_GRAY + "Type: " + ChatColor.GRAY + t.name());

            for (String line : objectiveTypeTrackingLore(t)) {
                lore.add(line);
            }

            lore.add(ChatColor.DARK_GRAY + "Click to select");
            inv.setItem(typeSlots[i], navItem(objectiveTypeIcon(t), ChatColor.AQUA + objectiveTypeLabel(t), lore));
        }

        // Kind is fixed here, so the click only has to add the chosen type before giveTestQuest
        // runs.
        PendingAction pending = new PendingAction(Material.LIME_DYE, targetId, categoryId, kind, PendingActionTemplate.GIVE_TEST_QUEST, View.PLAYER);
        contexts.put(admin.getUniqueId(), new Context(View.OBJECTIVE_PICKER, targetId, categoryId, pending, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    // Tooltip lines describing how each quest type gets tracked.
    private static List<String> objectiveTypeTrackingLore(QuestModels.ObjectiveType t) {
        // These switches have no default, so adding a constant to ObjectiveType stops compilation
        // until each switch over it in this class gains a case; the same holds for the sort key,
        // icon and label switches below.
        return switch (t) {
            case ITEM_TURN_IN -> List.of(ChatColor.GRAY + "Tracked on NPC turn-in only.");
            case TRAVEL_DISTANCE -> List.of(ChatColor.GRAY + "Tracked by movement distance (no flying).", ChatColor.DARK_GRAY + "Material pool supports broad + specific travel tags");
            case EXPLORE_BIOMES -> List.of(ChatColor.GRAY + "Tracked when biome changes.", ChatColor.DARK_GRAY + "Materials list should be empty.");
            case FISH_CATCH -> List.of(ChatColor.GRAY + "Tracked when catching fish items.");
            case FISH_TREASURE -> List.of(ChatColor.GRAY + "Tracked when fishing non-fish loot.");
            case BLOCK_PLACE -> List.of(ChatColor.GRAY + "Tracked when placing blocks.", ChatColor.DARK_GRAY + "Crops count as Plant instead.");
            case PLANT_CROPS -> List.of(ChatColor.GRAY + "Tracked when placing ageable crops.");
            case HARVEST_MATURE_CROPS -> List.of(ChatColor.GRAY + "Tracked when breaking mature crops.");
            case BREED_ANIMALS -> List.of(ChatColor.GRAY + "Tracked on successful breeding.");
            case SHEAR_ANIMALS -> List.of(ChatColor.GRAY + "Tracked when shearing.");
            case TAME_ANIMALS -> List.of(ChatColor.GRAY + "Tracked when taming.");
            case ITEM_USE -> List.of(ChatColor.GRAY + "Tracked on right-click with item.");
            case BREW_POTIONS -> List.of(ChatColor.GRAY + "Tracked when taking potions out.", ChatColor.DARK_GRAY + "Material is the potion item type.");
            case ENCHANT_ITEM -> List.of(ChatColor.GRAY + "Tracked when enchanting an item.");
            case TRADE_VILLAGER -> List.of(ChatColor.GRAY + "Tracked on villager trade result.", ChatColor.DARK_GRAY + "Material is the result item type.");
            case SMITHING_UPGRADE -> List.of(ChatColor.GRAY + "Tracked on smithing result.", ChatColor.DARK_GRAY + "Material is the result item type.");
            case BLOCK_BREAK, BLOCK_BREAK_SILK_TOUCH -> List.of(ChatColor.GRAY + "Tracked when breaking blocks.");
            case CRAFT_ITEMS -> List.of(ChatColor.GRAY + "Tracked when crafting items.");
            case SMELT_ITEMS -> List.of(ChatColor.GRAY + "Tracked when extracting furnace output.");
            case KILL_MOBS -> List.of(ChatColor.GRAY + "Tracked on entity kill.");
        };
    }

    /** A loaded silk-touch tier is BLOCK_BREAK with the silk flag; the editor lists it as BLOCK_BREAK_SILK_TOUCH. */
    private static QuestModels.ObjectiveType editorType(QuestModels.ObjectiveConfig objective) {
        // Example: a tier of type BLOCK_BREAK with requireSilkTouch true reports
        // BLOCK_BREAK_SILK_TOUCH, so it is counted and edited under the silk-touch pool rather
        // than the plain one.
        return objective.requireSilkTouch() ? QuestModels.ObjectiveType.BLOCK_BREAK_SILK_TOUCH : objective.type();
    }

    /**
     * Display order for the type editor, the tier-order fill-in and the test-quest picker; lower
     * keys come first, so ITEM_TURN_IN (10), ITEM_USE (12) and TRAVEL_DISTANCE (15) lead and
     * KILL_MOBS (60) comes last.
     */
    private static int objectiveTypeSortKey(QuestModels.ObjectiveType t) {
        return switch (t) {
            case ITEM_TURN_IN -> 10;
            case TRAVEL_DISTANCE -> 15;
            case EXPLORE_BIOMES -> 16;
            case FISH_CATCH -> 50;
            case FISH_TREASURE -> 51;
            case BLOCK_PLACE -> 22;
            case PLANT_CROPS -> 35;
            case HARVEST_MATURE_CROPS -> 36;
            case BREED_ANIMALS -> 55;
            case SHEAR_ANIMALS -> 56;
            case TAME_ANIMALS -> 57;
            case ITEM_USE -> 12;
            case BREW_POTIONS -> 45;
            case ENCHANT_ITEM -> 46;
            case TRADE_VILLAGER -> 47;
            case SMITHING_UPGRADE -> 48;
            case BLOCK_BREAK -> 20;
            case BLOCK_BREAK_SILK_TOUCH -> 25;
            case CRAFT_ITEMS -> 30;
            case SMELT_ITEMS -> 40;
            case KILL_MOBS -> 60;
        };
    }

    /**
     * BLOCK_BREAK and BLOCK_BREAK_SILK_TOUCH share one icon, as do harvest and breed; labels tell
     * them apart.
     */
    private static Material objectiveTypeIcon(QuestModels.ObjectiveType t) {
        return switch (t) {
            case ITEM_TURN_IN -> Material.CHEST;
            case TRAVEL_DISTANCE -> Material.COMPASS;
            case EXPLORE_BIOMES -> Material.MAP;
            case FISH_CATCH -> Material.FISHING_ROD;
            case FISH_TREASURE -> Material.NAUTILUS_SHELL;
            case BLOCK_PLACE -> Material.OAK_PLANKS;
            case PLANT_CROPS -> Material.WHEAT_SEEDS;
            case HARVEST_MATURE_CROPS -> Material.WHEAT;
            case BREED_ANIMALS -> Material.WHEAT;
            case SHEAR_ANIMALS -> Material.SHEARS;
            case TAME_ANIMALS -> Material.BONE;
            case ITEM_USE -> Material.FIRE_CHARGE;
            case BREW_POTIONS -> Material.BREWING_STAND;
            case ENCHANT_ITEM -> Material.ENCHANTING_TABLE;
            case TRADE_VILLAGER -> Material.EMERALD;
            case SMITHING_UPGRADE -> Material.SMITHING_TABLE;
            case BLOCK_BREAK, BLOCK_BREAK_SILK_TOUCH -> Material.DIAMOND_PICKAXE;
            case CRAFT_ITEMS -> Material.CRAFTING_TABLE;
            case SMELT_ITEMS -> Material.FURNACE;
            case KILL_MOBS -> Material.IRON_SWORD;
        };
    }

    /**
     * Short names shown on buttons and in the test-quest message, which lowercases them.
     */
    private static String objectiveTypeLabel(QuestModels.ObjectiveType t) {
        return switch (t) {
            case ITEM_TURN_IN -> "Bring";
            case TRAVEL_DISTANCE -> "Travel";
            case EXPLORE_BIOMES -> "Visit biomes";
            case FISH_CATCH -> "Fish";
            case FISH_TREASURE -> "Fish (treasure)";
            case BLOCK_PLACE -> "Place";
            case PLANT_CROPS -> "Plant";
            case HARVEST_MATURE_CROPS -> "Harvest (mature)";
            case BREED_ANIMALS -> "Breed";
            case SHEAR_ANIMALS -> "Shear";
            case TAME_ANIMALS -> "Tame";
            case ITEM_USE -> "Use";
            case BREW_POTIONS -> "Brew";
            case ENCHANT_ITEM -> "Enchant";
            case TRADE_VILLAGER -> "Trade";
            case SMITHING_UPGRADE -> "Smith";
            case BLOCK_BREAK -> "Break";
            case BLOCK_BREAK_SILK_TOUCH -> "Break (Silk Touch)";
            case CRAFT_ITEMS -> "Craft";
            case SMELT_ITEMS -> "Smelt";
            case KILL_MOBS -> "Kill";
        };
    }

    /**
     * Stats of an online target: totals at the top and one item per category with progress in
     * slots 9 to 44. A category with xp of 0 or less, level of 1 or less and no completions is
     * skipped as untouched.
     */
    private void openStats(Player admin, UUID targetId) {
        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            admin.sendMessage(ChatColor.RED + "Player not online.");
            openPlayers(admin);
            return;
        }

        Inventory inv = Bukkit.createInventory(new Holder(View.STATS, admin.getUniqueId()), 54, ChatColor.DARK_GREEN + "Stats: " + ChatColor.RESET + target.getName());

        // Back + close.
        inv.setItem(SLOT_BACK, navItem(Material.ARROW, ChatColor.YELLOW + "Back", List.of()));
        inv.setItem(SLOT_CLOSE, navItem(Material.BARRIER, ChatColor.RED + "Close", List.of()));

        // Totals summary (top).
        try {
            // Combined is the sum of standard and timed totals; best time reads "(none)" when no
            // timed quest has a recorded time.
            DatabaseManager.LeaderboardTotalsRow totals = questService.getLeaderboardTotals(targetId);
            inv.setItem(4, navItem(Material.BOOK,
                    ChatColor.GOLD + "Totals",
                    List.of(
                            ChatColor.GRAY + "Standard: " + ChatColor.YELLOW + totals.randomTotal(),
                            ChatColor.GRAY + "Timed: " + ChatColor.YELLOW + totals.timedTotal(),
                            ChatColor.GRAY + "Combined: " + ChatColor.YELLOW + (totals.randomTotal() + totals.timedTotal()),
                            totals.bestTimedMsAnyCategory() == null
                                    ? ChatColor.DARK_GRAY + "Best timed: (none)"
                                    : ChatColor.GRAY + "Best timed: " + ChatColor.AQUA + QuestService.formatDurationMs(totals.bestTimedMsAnyCategory())
                    )
            ));
        } catch (SQLException ex) {
            inv.setItem(4, navItem(Material.BOOK, ChatColor.GOLD + "Totals", List.of(ChatColor.RED + "Failed: " + ex.getMessage())));
        }

        // Per-category progress (bottom rows).
        int slot = 9;
        List<String> categoryIds = config.getCategories().keySet().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
        for (String cat : categoryIds) {
            if (slot >= 45) break;

            // A failed read for one category skips only that category.
            try {
                QuestModels.Progress p = questService.getProgress(targetId, cat);
                if (p.xp() <= 0 && p.level() <= 1 && p.completed() <= 0) {
                    continue;
                }

                Material icon = categoryIconMaterial(cat);
                String title = ChatColor.WHITE + QuestObjectiveFormat.categoryPlain(config, cat);
                List<String> lore = List.of(
                        ChatColor.GRAY + "Level: " + ChatColor.YELLOW + p.level(),
                        ChatColor.GRAY + "XP: " + ChatColor.YELLOW + p.xp() + ChatColor.DARK_GRAY + " / " + ChatColor.YELLOW + config.xpRequiredForNextLevel(p.level()),
                        ChatColor.GRAY + "Completed: " + ChatColor.YELLOW + p.completed()
                );
                inv.setItem(slot++, navItem(icon, title, lore));
            } catch (SQLException ignored) {
                // Best-effort.
            }
        }

        contexts.put(admin.getUniqueId(), new Context(View.STATS, targetId, null, null, ctxPlayersPage(admin), NpcBindMode.NONE, null, null, null, null, null));
        admin.openInventory(inv);
    }

    /**
     * HIGHEST priority makes this run after lower-priority listeners; clicks outside this class's
     * inventories are ignored, and anyone without questcitizens.admin has the click cancelled and
     * the inventory closed.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        HumanEntity who = event.getWhoClicked();
        if (!(who instanceof Player admin)) return;

        InventoryView view = event.getView();
        Inventory top = view.getTopInventory();
        if (!(top.getHolder() instanceof Holder holder)) return;

        if (!admin.hasPermission("questcitizens.admin")) {
            event.setCancelled(true);
            admin.closeInventory();
            admin.sendMessage(ChatColor.RED + "No permission.");
            return;
        }

        // Every click on these screens is cancelled, so no item can be taken or moved, including
        // from the admin's own inventory while a GUI is open.
        event.setCancelled(true);
        if (event.getClickedInventory() == null) return;

        // Raw slots number the top inventory first, so values below top.getSize() are top slots
        // and higher ones belong to the admin's inventory.
        int rawSlot = event.getRawSlot();
        // May be null when a Holder inventory is open without a stored Context; branches that need
        // it check first.
        Context ctx = contexts.get(admin.getUniqueId());

                // Material picker: click an item in the bottom inventory to add it.
                if (holder.view == View.QUEST_EDITOR_MATERIALS
                        && event.getClickedInventory() == view.getBottomInventory()
                        && ctx != null) {
                        // Adding to the material pool: the stack clicked in the admin's own
                        // inventory is normalised by the rules, checked against the objective type
                        // and added to a copy of the staged set, then the screen reopens with that
                        // copy. A rejected item gets a message tailored for harvest and travel
                        // types, or the rules' hint otherwise, and the staged pool stays
                        // unchanged.
                        ItemStack clicked = event.getCurrentItem();
                        if (clicked == null || clicked.getType().isAir()) return;

                        Set<Material> mats = ctx.questEditorMaterials == null ? new HashSet<>() : new HashSet<>(ctx.questEditorMaterials);
                        boolean noMaterialPool = ctx.questEditorObjectiveType == QuestModels.ObjectiveType.EXPLORE_BIOMES;
                        if (noMaterialPool) {
                                admin.sendMessage(ChatColor.RED + "This objective type has no material pool; cannot add items.");
                                return;
                        }

                        Material normalized = normalizeEditorAddedMaterial(ctx.questEditorObjectiveType, clicked.getType());
                        if (!editorAddedMaterialAllowedForObjective(ctx.questEditorObjectiveType, normalized)) {
                                if (ctx.questEditorObjectiveType == QuestModels.ObjectiveType.HARVEST_MATURE_CROPS) {
                                        admin.sendMessage(ChatColor.RED + "That item doesn't match this objective type. For Harvest (mature) use crop blocks like WHEAT/CARROTS/POTATOES/BEETROOTS.");
                                        return;
                                }
                                if (ctx.questEditorObjectiveType == QuestModels.ObjectiveType.TRAVEL_DISTANCE) {
                                        admin.sendMessage(ChatColor.RED + "That item doesn't match Travel tags. Use COMPASS, CARROT_ON_A_STICK, LEATHER_BOOTS, HORSE_SPAWN_EGG, DONKEY_SPAWN_EGG, MULE_SPAWN_EGG, CAMEL_SPAWN_EGG, LLAMA_SPAWN_EGG, PIG_SPAWN_EGG, STRIDER_SPAWN_EGG, any BOAT, any MINECART, CLOCK, REDSTONE_TORCH, or DEEPSLATE.");
                                        return;
                                }
                                admin.sendMessage(ChatColor.RED + "That item doesn't match this objective type. " + objectiveConstraintHint(ctx.questEditorObjectiveType));
                                return;
                        }

                        mats.add(normalized);
                        openQuestEditorMaterials(admin, ctx.categoryId, ctx.questEditorObjectiveType, ctx.questEditorAllowedTypes, mats);
                        return;
                }

                        // Reward-chest editor: click an item in the bottom inventory to append a line immediately.
                        if (holder.view == View.TIER_CHEST_EDIT && event.getClickedInventory() == view.getBottomInventory()) {
                        // The target comes from the session; the clicked stack's material and
                        // amount become a new line written through config at once, after which the
                        // editor is rebuilt from disk.
                        TierChestSession session = tierChestSessions.get(admin.getUniqueId());
                        String categoryId = session == null ? null : session.categoryId;
                        QuestModels.ObjectiveType objectiveType = session == null ? null : session.chestObjectiveType;
                        ItemStack clicked = event.getCurrentItem();
                        if (categoryId == null || objectiveType == null || clicked == null || clicked.getType().isAir()) return;
                        String err = config.persistObjectiveChestAddItemAndReload(categoryId, objectiveType, clicked.getType(), clicked.getAmount());
                        if (err == null) {
                                admin.sendMessage(ChatColor.GREEN + "Item line added.");
                                openObjectiveRewardChestEditor(admin, categoryId, objectiveType);
                        } else admin.sendMessage(ChatColor.RED + err);
                        return;
                }

                // Only clicks inside the top inventory are handled below.
                if (rawSlot < 0 || rawSlot >= top.getSize()) return;
                if (event.getClickedInventory() != top) return;

        // Close at slot 53 exists only on 54-slot screens; on 27-slot screens rawSlot never gets
        // there because of the size check above.
        if (rawSlot == SLOT_CLOSE || (holder.view == View.PLAYERS && rawSlot == SLOT_PLAYERS_CLOSE)) {
            admin.closeInventory();
            return;
        }

        // 27-slot screens close from slot 26.
        if ((holder.view == View.CONFIRM || holder.view == View.KIND_PICKER || holder.view == View.OBJECTIVE_PICKER) && rawSlot == SLOT_CLOSE_SMALL) {
            admin.closeInventory();
            return;
        }

        // Shared Back handling for views whose previous screen is fixed; other views handle slot
        // 45 in their own branch below.
        if (rawSlot == SLOT_BACK) {
            if (holder.view == View.PLAYERS || holder.view == View.LEADERBOARD) {
                openMain(admin);
                return;
            }
            if (holder.view == View.PLAYER) {
                openPlayers(admin);
                return;
            }
            if (holder.view == View.STATS) {
                if (ctx != null && ctx.targetPlayerId != null) openPlayer(admin, ctx.targetPlayerId);
                else openPlayers(admin);
                return;
            }
            if (holder.view == View.ACTIVE_DEBUG) {
                if (ctx != null && ctx.targetPlayerId != null) openPlayer(admin, ctx.targetPlayerId);
                else openPlayers(admin);
                return;
            }
            // Pickers return to the player when a target exists, otherwise to the screen named by
            // the pending action's returnView, with the hub as last resort.
            if (holder.view == View.CATEGORY_PICKER || holder.view == View.KIND_PICKER) {
                View back = ctx == null || ctx.pending == null ? null : ctx.pending.returnView;
                if (ctx != null && ctx.targetPlayerId != null) openPlayer(admin, ctx.targetPlayerId);
                else if (back == View.LEADERBOARD) openLeaderboard(admin);
                else if (back == View.BIND_NPCS) openBindNpcs(admin);
                else openMain(admin);
                return;
            }
        }

        // Back from the type picker returns to the kind picker for the same player and category;
        // the test-quest template is used because this picker serves only that flow.
        if (holder.view == View.OBJECTIVE_PICKER && rawSlot == SLOT_BACK_SMALL) {
            if (ctx != null && ctx.targetPlayerId != null && ctx.categoryId != null) {
                openKindPicker(admin, ctx.targetPlayerId, ctx.categoryId, PendingActionTemplate.GIVE_TEST_QUEST);
            } else {
                openPlayers(admin);
            }
            return;
        }

        // Back from the kind picker reopens the category picker with the same template, so a force
        // complete or skip flow is not turned into a test quest.
        if (holder.view == View.KIND_PICKER && rawSlot == SLOT_BACK_SMALL) {
            if (ctx != null && ctx.targetPlayerId != null) {
                PendingActionTemplate tpl = ctx.pending == null ? PendingActionTemplate.GIVE_TEST_QUEST : ctx.pending.template;
                openCategoryPicker(admin, View.PLAYER, ctx.targetPlayerId, tpl);
            } else {
                openPlayers(admin);
            }
            return;
        }

        if (holder.view == View.MAIN) {
            if (rawSlot == 10) {
                openPlayers(admin);
            } else if (rawSlot == 12) {
                openLeaderboard(admin);
            } else if (rawSlot == 14) {
                // Reloads from disk and rebuilds the hub so its labels follow the new config.
                config.forceReload();
                admin.sendMessage(ChatColor.GREEN + "QuestCitizens config reloaded.");
                openMain(admin);
            } else if (rawSlot == 16) {
                openAntiExploit(admin);
            } else if (rawSlot == 19) {
                openQuestEditorModePicker(admin);
            } else if (rawSlot == 21) {
                // The NPC screens read the Citizens registry, so they open only while that plugin
                // is enabled.
                if (!Bukkit.getPluginManager().isPluginEnabled("Citizens")) {
                    admin.sendMessage(ChatColor.RED + "Citizens is not enabled.");
                } else {
                    openBindNpcs(admin);
                }
            } else if (rawSlot == 23) {
                // Flips the service flag and rebuilds the hub so the dye and label show the new
                // state.
                boolean on = !questService.isProgressDebugLogging();
                questService.setProgressDebugLogging(on);
                admin.sendMessage(ChatColor.GREEN + "Objective progress debug logging: " + (on ? "ON" : "OFF"));
                openMain(admin);
            } else if (rawSlot == 25) {
                openDatabase(admin);
            }
            return;
        }

        // Create-screen clicks: Back and Close work without a session, while Create needs the
        // session's category and type, writes a starter chest and on success opens the editor on
        // it, otherwise shows the config error.
        if (holder.view == View.TIER_CHEST_INIT) {
                TierChestSession session = tierChestSessions.get(admin.getUniqueId());
                String categoryId = session == null ? null : session.categoryId;
                QuestModels.ObjectiveType objectiveType = session == null ? null : session.chestObjectiveType;
                if (rawSlot == SLOT_BACK_SMALL) {
                        navigateBackFromTierChestFlow(admin, session);
                        return;
                }
                if (rawSlot == SLOT_CLOSE_SMALL) {
                        admin.closeInventory();
                        return;
                }
                if (rawSlot == 11) {
                        if (categoryId == null || objectiveType == null) return;
                        String err = config.persistObjectiveInitializeRewardChestAndReload(categoryId, objectiveType);
                        if (err == null) {
                                admin.sendMessage(ChatColor.GREEN + "Created reward-chest for " + objectiveType.name() + ".");
                                openObjectiveRewardChestEditor(admin, categoryId, objectiveType);
                        } else admin.sendMessage(ChatColor.RED + err);
                }
                return;
        }

        // Editor clicks: each change is written through config at once and the editor is rebuilt
        // from disk; an error string from config is shown and the screen stays as it was.
        if (holder.view == View.TIER_CHEST_EDIT) {
                        TierChestSession session = tierChestSessions.get(admin.getUniqueId());
                        String categoryId = session == null ? null : session.categoryId;
                        QuestModels.ObjectiveType objectiveType = session == null ? null : session.chestObjectiveType;
                        if (rawSlot == SLOT_BACK) {
                                navigateBackFromTierChestFlow(admin, session);
                                return;
                        }
                        // Closing also drops any pending chat capture so the next chat line is not
                        // taken as a command.
                        if (rawSlot == SLOT_CLOSE) {
                        if (session != null) session.pendingCommandChat = false;
                                admin.closeInventory();
                        return;
                }
                // Pick-count steps of -1 and +1; the minimum of 1 named in the lore is left to the
                // config method.
                if (rawSlot == 46) {
                        if (categoryId == null || objectiveType == null) return;
                        String err = config.persistObjectiveChestAdjustPickCountAndReload(categoryId, objectiveType, -1);
                        if (err == null) openObjectiveRewardChestEditor(admin, categoryId, objectiveType);
                        else admin.sendMessage(ChatColor.RED + err);
                        return;
                }
                if (rawSlot == 48) {
                        if (categoryId == null || objectiveType == null) return;
                        String err = config.persistObjectiveChestAdjustPickCountAndReload(categoryId, objectiveType, 1);
                        if (err == null) openObjectiveRewardChestEditor(admin, categoryId, objectiveType);
                        else admin.sendMessage(ChatColor.RED + err);
                        return;
                }
                        if (rawSlot == 51) {
                                if (categoryId == null || objectiveType == null) return;
                                openObjectiveRewardChestCommands(admin, categoryId, objectiveType);
                                return;
                }
                        if (rawSlot >= 0 && rawSlot < 45) {
                        if (categoryId == null || objectiveType == null) return;
                                QuestModels.RewardChest chest = config.readObjectiveRewardChestFromDisk(categoryId, objectiveType);
                                List<QuestModels.RewardEntry> items = chest == null ? List.of() : chest.items();
                                if (items.isEmpty() || rawSlot >= items.size()) return;
                                boolean overflowItems = items.size() > 45;
                                if (overflowItems && rawSlot >= 44) return;
                                String err = config.persistObjectiveChestRemoveItemAtAndReload(categoryId, objectiveType, rawSlot);
                                if (err == null) {
                                        admin.sendMessage(ChatColor.GREEN + "Item line removed.");
                                        openObjectiveRewardChestEditor(admin, categoryId, objectiveType);
                                } else admin.sendMessage(ChatColor.RED + err);
                }
                return;
        }

        // Command-screen clicks follow the same write-then-rebuild pattern as the item editor.
        if (holder.view == View.TIER_CHEST_CMDS) {
                        TierChestSession session = tierChestSessions.get(admin.getUniqueId());
                        String categoryId = session == null ? null : session.categoryId;
                        QuestModels.ObjectiveType objectiveType = session == null ? null : session.chestObjectiveType;
                        // Back returns to the item editor of the same chest while the session
                        // still names it, otherwise leaves the chest flow.
                        if (rawSlot == SLOT_BACK) {
                                if (categoryId != null && objectiveType != null) {
                                        openObjectiveRewardChestEditor(admin, categoryId, objectiveType);
                                } else {
                                        navigateBackFromTierChestFlow(admin, session);
                                }
                                return;
                        }
                        if (rawSlot == SLOT_CLOSE) {
                        if (session != null) session.pendingCommandChat = false;
                                admin.closeInventory();
                        return;
                }
                if (rawSlot == 48) {
                        if (categoryId == null || objectiveType == null) return;
                        // The session target is set again before capture so the chat listener
                        // knows which chest receives the line; closing the inventory lets the
                        // admin type.
                        TierChestSession chatSess = tierChestSessions.computeIfAbsent(admin.getUniqueId(), k -> new TierChestSession());
                        chatSess.categoryId = categoryId;
                        chatSess.chestObjectiveType = objectiveType;
                        chatSess.pendingCommandChat = true;
                        admin.closeInventory();
                        admin.sendMessage(ChatColor.GREEN + "Type a console command line for this chest. Say " + ChatColor.YELLOW + "cancel" + ChatColor.GREEN + " to abort.");
                        return;
                }
                        // Same index rule as items: slot i removes command i, slot 44 is ignored
                        // when more than 45 commands exist, and slots past the last command do
                        // nothing.
                        if (rawSlot >= 0 && rawSlot < 45) {
                        if (categoryId == null || objectiveType == null) return;
                                QuestModels.RewardChest chest = config.readObjectiveRewardChestFromDisk(categoryId, objectiveType);
                                int commandCount = chest == null ? 0 : chest.commandRewards().size();
                                if (commandCount <= 0) return;
                                boolean overflowCmd = commandCount > 45;
                                if (overflowCmd ? rawSlot >= 44 : rawSlot >= commandCount) return;
                                String err = config.persistObjectiveChestRemoveCommandAtAndReload(categoryId, objectiveType, rawSlot);
                                if (err == null) {
                                        admin.sendMessage(ChatColor.GREEN + "Command removed.");
                                        openObjectiveRewardChestCommands(admin, categoryId, objectiveType);
                                } else admin.sendMessage(ChatColor.RED + err);
                }
                return;
        }

        // Mode-picker clicks; Back and Close use the 27-slot footer.
        if (holder.view == View.QUEST_EDITOR_MODE) {
                if (rawSlot == SLOT_CLOSE_SMALL) {
                        admin.closeInventory();
                        return;
                }
                if (rawSlot == SLOT_BACK_SMALL) {
                        openMain(admin);
                        return;
                }
                if (rawSlot == 11) {
                        openQuestEditorCategoryPicker(admin, QuestEditorMode.TYPES);
                        return;
                }
                if (rawSlot == 15) {
                        openQuestEditorCategoryPicker(admin, QuestEditorMode.TIERS);
                }
                return;
        }

                // The category comes from the clicked item's "ID: " lore line, lowercased and
                // checked against config, so items without that line are ignored. The mode saved
                // in Context picks the next screen, defaulting to type editing.
                if (holder.view == View.QUEST_EDITOR_CATEGORY) {
                        if (rawSlot == SLOT_BACK) {
                                openMain(admin);
                                return;
                        }
                        ItemStack clicked = event.getCurrentItem();
                        if (clicked == null || clicked.getType().isAir()) return;
                        if (!clicked.hasItemMeta()) return;
                        ItemMeta m = clicked.getItemMeta();
                        if (m == null || m.getLore() == null) return;
                        String catId = null;
                        for (String line : m.getLore()) {
                                String plain = org.bukkit.ChatColor.stripColor(line);
                                if (plain == null) continue;
                                if (plain.startsWith("ID: ")) {
                                        catId = plain.substring(4).trim().toLowerCase(Locale.ROOT);
                                        break;
                                }
                        }
                        if (catId == null || !config.categoryExistsInConfig(catId)) return;
                        QuestEditorMode mode = ctx == null ? QuestEditorMode.TYPES : (ctx.questEditorMode == null ? QuestEditorMode.TYPES : ctx.questEditorMode);
                        if (mode == QuestEditorMode.TIERS) {
                                openQuestEditorTierTypes(admin, catId, null);
                        } else {
                                openQuestEditorTypes(admin, catId, null);
                        }
                        return;
                }

                if (holder.view == View.QUEST_EDITOR_TYPES && ctx != null) {
                        if (rawSlot == SLOT_BACK) {
                                openQuestEditorCategoryPicker(admin, QuestEditorMode.TYPES);
                                return;
                        }
                        // Saves the staged allowed set, then reopens with null so the screen shows
                        // what config now holds, whether the save worked or not.
                        if (rawSlot == SLOT_QE_SAVE) {
                                String err = config.persistQuestEditorChangesAndReload(ctx.categoryId, ctx.questEditorAllowedTypes, null, null);
                                if (err == null) admin.sendMessage(ChatColor.GREEN + "Saved allowed objective types and reloaded config.");
                                else {
                                        admin.sendMessage(ChatColor.RED + "Save blocked/failed: " + err);
                                        admin.sendMessage(ChatColor.DARK_GRAY + "Config file: " + config.getActiveConfigFileName());
                                }
                                openQuestEditorTypes(admin, ctx.categoryId, null);
                                return;
                        }
                        // A slot maps back to its type through the same sorted list used to build
                        // the screen. Right-click on an enabled type opens its material pool
                        // carrying the staged set; left-click toggles the type in a copy of the
                        // staged set, which stays unsaved until Save.
                        if (rawSlot >= 0 && rawSlot < 45) {
                                List<QuestModels.ObjectiveType> all = java.util.Arrays.stream(QuestModels.ObjectiveType.values())
                                    .sorted(Comparator.comparingInt(QuestAdminGui::objectiveTypeSortKey))
                                    .toList();
                                if (rawSlot < 0 || rawSlot >= all.size()) return;
                                QuestModels.ObjectiveType t = all.get(rawSlot);
                                // A copy, so the stored Context keeps the set it was built with.
                                Set<QuestModels.ObjectiveType> allowed = ctx.questEditorAllowedTypes == null ? new HashSet<>() : new HashSet<>(ctx.questEditorAllowedTypes);
                                if (event.getClick().isRightClick()) {
                                        if (allowed.contains(t)) {
                                                openQuestEditorMaterials(admin, ctx.categoryId, t, allowed, null);
                                        } else {
                                                admin.sendMessage(ChatColor.RED + "That objective type is disabled.");
                                                openQuestEditorTypes(admin, ctx.categoryId, allowed);
                                        }
                                        return;
                                }
                                if (allowed.contains(t)) allowed.remove(t);
                                else allowed.add(t);
                                openQuestEditorTypes(admin, ctx.categoryId, allowed);
                                return;
                        }
                        return;
                }

                if (holder.view == View.QUEST_EDITOR_TIER_TYPES && ctx != null) {
                        if (rawSlot == SLOT_BACK) {
                                openQuestEditorCategoryPicker(admin, QuestEditorMode.TIERS);
                                return;
                        }
                        // Saves the staged order, sending an empty list when none exists, then
                        // reloads the screen from config with no staged order.
                        if (rawSlot == SLOT_QE_SAVE) {
                                List<QuestModels.ObjectiveType> order = ctx.questEditorTierOrder == null ? List.of() : ctx.questEditorTierOrder;
                                String err = config.persistQuestEditorTierOrderingAndReload(ctx.categoryId, order);
                                if (err == null) admin.sendMessage(ChatColor.GREEN + "Saved tier ordering and reloaded config.");
                                else {
                                        admin.sendMessage(ChatColor.RED + "Save blocked/failed: " + err);
                                        admin.sendMessage(ChatColor.DARK_GRAY + "Config file: " + config.getActiveConfigFileName());
                                }
                                openQuestEditorTierTypes(admin, ctx.categoryId, null);
                                return;
                        }
                        // Moves the clicked type one tier: left-click swaps with the next entry,
                        // right-click with the previous, and the ends do nothing. For [A, B, C],
                        // left-clicking slot 0 gives [B, A, C]; the new order stays staged until
                        // Save.
                        if (rawSlot >= 0 && rawSlot < 45) {
                                // If no order stored yet, nothing to move.
                                if (ctx.questEditorTierOrder == null || ctx.questEditorTierOrder.isEmpty()) {
                                        openQuestEditorTierTypes(admin, ctx.categoryId, null);
                                        return;
                                }

                                ArrayList<QuestModels.ObjectiveType> order = new ArrayList<>(ctx.questEditorTierOrder);
                                int i = rawSlot;
                                // Slots past the last type do nothing.
                                if (i < 0 || i >= order.size()) return;
                                if (event.getClick().isRightClick()) {
                                        if (i > 0) {
                                                java.util.Collections.swap(order, i, i - 1);
                                        }
                                } else {
                                        if (i < order.size() - 1) {
                                                java.util.Collections.swap(order, i, i + 1);
                                        }
                                }
                                openQuestEditorTierTypes(admin, ctx.categoryId, order);
                        }
                        return;
                }

                // Material-pool clicks; additions from the admin's inventory were handled before
                // the top-inventory filter.
                if (holder.view == View.QUEST_EDITOR_MATERIALS && ctx != null) {
                        if (rawSlot == SLOT_BACK) {
                                openQuestEditorTypes(admin, ctx.categoryId, ctx.questEditorAllowedTypes);
                                return;
                        }
                        // Slot 48 leaves the unsaved pool for the reward chest; returning from the
                        // chest reloads the pool from config, so unsaved edits are not brought
                        // back.
                        if (rawSlot == 48) {
                                openQuestEditorObjectiveRewardChest(admin, ctx.categoryId, ctx.questEditorObjectiveType);
                                return;
                        }
                        // Sends the allowed types, the type and the pool to config, which can
                        // create a tier for the type; EXPLORE_BIOMES always sends an empty pool.
                        // The screen then reloads from config with no staged state.
                        if (rawSlot == SLOT_QE_SAVE) {
                                boolean noMaterialPool = ctx.questEditorObjectiveType == QuestModels.ObjectiveType.EXPLORE_BIOMES;
                                String err = config.persistQuestEditorAutoCreateTierForObjectiveTypeAndReload(
                                        ctx.categoryId,
                                        ctx.questEditorAllowedTypes,
                                        ctx.questEditorObjectiveType,
                                        noMaterialPool ? List.of() : new ArrayList<>(ctx.questEditorMaterials)
                                );
                                if (err == null) admin.sendMessage(ChatColor.GREEN + "Saved tier + materials and reloaded config.");
                                else {
                                        admin.sendMessage(ChatColor.RED + "Save blocked/failed: " + err);
                                        admin.sendMessage(ChatColor.DARK_GRAY + "Config file: " + config.getActiveConfigFileName());
                                }
                                openQuestEditorMaterials(admin, ctx.categoryId, ctx.questEditorObjectiveType, null, null);
                                return;
                        }

                        // Remove material if clicked in top inventory.
                        if (event.getClickedInventory() != null
                                && event.getView().getTopInventory() == event.getClickedInventory()
                                && rawSlot >= 0 && rawSlot < 45) {
                                // Removal reads the stored material from the QC-MATERIAL lore
                                // line, since the icon may be another material; if that line is
                                // absent or names no valid constant, the icon's own type is
                                // removed instead.
                                ItemStack clicked = event.getCurrentItem();
                                if (clicked == null || clicked.getType().isAir()) return;
                                Set<Material> mats = ctx.questEditorMaterials == null ? new HashSet<>() : new HashSet<>(ctx.questEditorMaterials);

                                Material remove = null;
                                ItemMeta meta = clicked.getItemMeta();
                                if (meta != null && meta.getLore() != null) {
                                        for (String line : meta.getLore()) {
                                                String plain = ChatColor.stripColor(line);
                                                if (plain == null) continue;
                                                if (!plain.startsWith(QC_MATERIAL_LORE)) continue;
                                                String raw = plain.substring(QC_MATERIAL_LORE.length()).trim();
                                                try {
                                                        remove = Material.valueOf(raw);
                                                } catch (Exception ignored) {
                                                }
                                                break;
                                        }
                                }
                                if (remove == null) remove = clicked.getType();
                                mats.remove(remove);
                                openQuestEditorMaterials(admin, ctx.categoryId, ctx.questEditorObjectiveType, ctx.questEditorAllowedTypes, mats);
                                return;
                        }

                        // Add material clicked in the bottom inventory.
                        if (event.getClickedInventory() != null
                                && event.getView().getBottomInventory() == event.getClickedInventory()) {
                                ItemStack clicked = event.getCurrentItem();
                                if (clicked == null || clicked.getType().isAir()) return;

                                boolean noMaterialPool = ctx.questEditorObjectiveType == QuestModels.ObjectiveType.EXPLORE_BIOMES;
                                if (noMaterialPool) {
                                        admin.sendMessage(ChatColor.RED + "This objective type has no material pool; cannot add items.");
                                        return;
                                }

                                Set<Material> mats = ctx.questEditorMaterials == null ? new HashSet<>() : new HashSet<>(ctx.questEditorMaterials);

                                Material normalized = normalizeEditorAddedMaterial(ctx.questEditorObjectiveType, clicked.getType());
                                if (!editorAddedMaterialAllowedForObjective(ctx.questEditorObjectiveType, normalized)) {
                                        if (ctx.questEditorObjectiveType == QuestModels.ObjectiveType.HARVEST_MATURE_CROPS) {
                                                admin.sendMessage(ChatColor.RED + "That item doesn't match this objective type. For Harvest (mature) use crop blocks like WHEAT/CARROTS/POTATOES/BEETROOTS.");
                                                return;
                                        }
                                        if (ctx.questEditorObjectiveType == QuestModels.ObjectiveType.TRAVEL_DISTANCE) {
                                                admin.sendMessage(ChatColor.RED + "That item doesn't match Travel tags. Use COMPASS, CARROT_ON_A_STICK, LEATHER_BOOTS, HORSE_SPAWN_EGG, DONKEY_SPAWN_EGG, MULE_SPAWN_EGG, CAMEL_SPAWN_EGG, LLAMA_SPAWN_EGG, PIG_SPAWN_EGG, STRIDER_SPAWN_EGG, any BOAT, any MINECART, CLOCK, REDSTONE_TORCH, or DEEPSLATE.");
                                                return;
                                        }
                                        admin.sendMessage(ChatColor.RED + "That item doesn't match this objective type. " + objectiveConstraintHint(ctx.questEditorObjectiveType));
                                        return;
                                }
                                mats.add(normalized);
                                openQuestEditorMaterials(admin, ctx.categoryId, ctx.questEditorObjectiveType, ctx.questEditorAllowedTypes, mats);
                        }
                        return;
                }

                // Anti-exploit clicks; each change is persisted and reloaded at once, then the
                // screen is rebuilt from the new values.
                if (holder.view == View.ANTI_EXPLOIT) {
                if (rawSlot == SLOT_BACK) {
                    openMain(admin);
                    return;
                }
                // Reading all four flags and writing them together keeps the three untouched
                // settings at their current values.
                if (rawSlot == AE_TOGGLE_SURVIVAL_ONLY || rawSlot == AE_TOGGLE_CREATIVE_CRAFT || rawSlot == AE_TOGGLE_FISH_STATE || rawSlot == AE_TOGGLE_CRAFT_RESULT) {
                    boolean survival = config.isAntiExploitSurvivalOnly();
                    boolean creativeCraft = config.isAllowCraftObjectivesInCreative();
                    boolean fish = config.isAntiExploitFishStateOnly();
                    boolean craftResult = config.isAntiExploitCraftResultSlotOnly();
                    if (rawSlot == AE_TOGGLE_SURVIVAL_ONLY) survival = !survival;
                    else if (rawSlot == AE_TOGGLE_CREATIVE_CRAFT) creativeCraft = !creativeCraft;
                    else if (rawSlot == AE_TOGGLE_FISH_STATE) fish = !fish;
                    else craftResult = !craftResult;
                    boolean ok = config.persistAntiExploitBooleansAndReload(survival, creativeCraft, fish, craftResult);
                    admin.sendMessage(ok ? ChatColor.GREEN + "Anti-exploit settings saved and config reloaded." : ChatColor.RED + "Failed to save anti-exploit settings.");
                    openAntiExploit(admin);
                    return;
                }
                if (rawSlot == SLOT_RUN_AUDIT) {
                    sendAuditTo(admin);
                    openAntiExploit(admin);
                    return;
                }
                if (rawSlot == SLOT_COOLDOWN_DEC || rawSlot == SLOT_COOLDOWN_INC) {
                    // The default ITEM_USE cooldown moves by 1000 ms within 0..60000, e.g. 500
                    // minus a step gives 0 and 59500 plus a step gives 60000; per-material
                    // overrides are passed back unchanged.
                    long step = 1000L;
                    long current = config.getItemUseCooldownDefaultMs();
                    long next = rawSlot == SLOT_COOLDOWN_DEC ? Math.max(0L, current - step) : Math.min(60_000L, current + step);
                    boolean ok = config.persistItemUseCooldownsAndReload(next, config.getItemUseCooldownOverridesMs());
                    admin.sendMessage(ok
                            ? ChatColor.GREEN + "Updated ITEM_USE default cooldown to " + ChatColor.YELLOW + next + "ms" + ChatColor.GREEN + " and reloaded config."
                            : ChatColor.RED + "Failed to save cooldowns. Check console.");
                    openAntiExploit(admin);
                    return;
                }
                return;
            }

            // Database actions run inside the click handler and the screen is rebuilt afterwards
            // so its stats reflect the result.
            if (holder.view == View.DATABASE) {
                if (rawSlot == SLOT_BACK) {
                    openMain(admin);
                    return;
                }
                if (rawSlot == 22) {
                        try {
                                // Backups go to a backups folder under the plugin's folder, named
                                // with a yyyyMMdd-HHmmss timestamp of the click; the path reported
                                // is the file the service returns.
                                java.io.File folder = new java.io.File(Bukkit.getPluginsFolder(), "QuestCitizens/backups");
                                String ts = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
                                java.io.File out = new java.io.File(folder, "questcitizens-backup-" + ts + ".db");
                                java.io.File created = questService.backupDatabase(out);
                                admin.sendMessage(ChatColor.GREEN + "DB backup created: " + ChatColor.GRAY + created.getAbsolutePath());
                        } catch (Exception ex) {
                                admin.sendMessage(ChatColor.RED + "Backup failed: " + ex.getMessage());
                        }
                        openDatabase(admin);
                        return;
                }
                if (rawSlot == 24) {
                        try {
                                // The screen reopens only after vacuumDatabase returns, so the
                                // admin waits on this screen until then.
                                admin.sendMessage(ChatColor.YELLOW + "Running VACUUM...");
                                questService.vacuumDatabase();
                                admin.sendMessage(ChatColor.GREEN + "VACUUM complete.");
                        } catch (Exception ex) {
                                admin.sendMessage(ChatColor.RED + "VACUUM failed: " + ex.getMessage());
                        }
                        openDatabase(admin);
                }
                return;
            }

        // Bind-hub clicks; quest-menu mode stores a Context with page 0 first, since openNpcList
        // takes its page from there.
        if (holder.view == View.BIND_NPCS) {
            if (rawSlot == SLOT_BACK) {
                openMain(admin);
                return;
            }
            if (rawSlot == SLOT_BIND_MODE_MENU) {
                contexts.put(admin.getUniqueId(), new Context(View.BIND_NPCS, null, null, null, 0, NpcBindMode.QUEST_MENU, null, null, null, null, null));
                openNpcList(admin, NpcBindMode.QUEST_MENU, null);
                return;
            }
            if (rawSlot == SLOT_BIND_MODE_CATEGORY) {
                openCategoryPicker(admin, View.BIND_NPCS, null, PendingActionTemplate.BIND_NPC_CATEGORY);
                return;
            }
            // Rewrites the bindings exactly as config currently holds them, then reloads.
            if (rawSlot == SLOT_BIND_MODE_SAVE) {
                boolean ok = config.persistNpcBindingsAndReload(config.getNpcBindings(), config.getQuestMenuNpcs());
                admin.sendMessage(ok ? ChatColor.GREEN + "Saved npc bindings and reloaded config." : ChatColor.RED + "Failed to save npc bindings.");
                openBindNpcs(admin);
                return;
            }
            return;
        }

        // NPC list clicks: scrolling stores the new page in Context before reopening, and
        // openNpcList clamps it. Any other click reads the NPC id from the head's "ID:" lore and
        // edits copies of the config's bindings, persisted and reloaded on each click.
        if (holder.view == View.NPC_LIST && ctx != null) {
            if (rawSlot == SLOT_NPCS_BACK) {
                openBindNpcs(admin);
                return;
            }
            if (rawSlot == SLOT_NPCS_SCROLL_UP) {
                int page = Math.max(0, ctxPlayersPage(admin) - 1);
                contexts.put(admin.getUniqueId(), new Context(View.NPC_LIST, null, ctx.categoryId, null, page, ctx.npcBindMode, null, null, null, null, null));
                openNpcList(admin, ctx.npcBindMode, ctx.categoryId);
                return;
            }
            if (rawSlot == SLOT_NPCS_SCROLL_DOWN) {
                // Scrolling past the last page is harmless because the page is clamped when the
                // list is rebuilt.
                int page = ctxPlayersPage(admin) + 1;
                contexts.put(admin.getUniqueId(), new Context(View.NPC_LIST, null, ctx.categoryId, null, page, ctx.npcBindMode, null, null, null, null, null));
                openNpcList(admin, ctx.npcBindMode, ctx.categoryId);
                return;
            }

            ItemStack clicked = event.getCurrentItem();
            if (clicked == null) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || meta.getLore() == null) return;
            Integer npcId = null;
            for (String line : meta.getLore()) {
                String plain = ChatColor.stripColor(line);
                if (plain == null) continue;
                if (plain.toLowerCase(Locale.ROOT).startsWith("id:")) {
                    try {
                        npcId = Integer.parseInt(plain.substring(3).trim());
                    } catch (NumberFormatException ignored) {
                        npcId = null;
                    }
                    break;
                }
            }
            if (npcId == null) return;

            // Changes go to copies, so config's own collections change only through the persist
            // call.
            Map<Integer, String> bindings = new HashMap<>(config.getNpcBindings());
            Set<Integer> menuNpcs = new HashSet<>(config.getQuestMenuNpcs());

            // Quest-menu mode toggles the NPC's membership whichever mouse button is used.
            if (ctx.npcBindMode == NpcBindMode.QUEST_MENU) {
                if (menuNpcs.contains(npcId)) menuNpcs.remove(npcId);
                else menuNpcs.add(npcId);
                boolean ok = config.persistNpcBindingsAndReload(bindings, menuNpcs);
                admin.sendMessage(ok ? ChatColor.GREEN + "Updated quest-menu-npcs." : ChatColor.RED + "Failed to update quest-menu-npcs.");
                // The list is rebuilt from config after each change so the head lore shows the
                // saved state.
                openNpcList(admin, ctx.npcBindMode, ctx.categoryId);
                return;
            }

            // Category mode: right-click removes this NPC's binding whatever category it had;
            // left-click binds it to the chosen category, replacing any earlier one since the map
            // holds one category per NPC id.
            if (ctx.npcBindMode == NpcBindMode.CATEGORY) {
                if (event.getClick().isRightClick()) {
                    bindings.remove(npcId);
                    boolean ok = config.persistNpcBindingsAndReload(bindings, menuNpcs);
                    admin.sendMessage(ok ? ChatColor.GREEN + "Unbound NPC #" + npcId + "." : ChatColor.RED + "Failed to unbind NPC.");
                    openNpcList(admin, ctx.npcBindMode, ctx.categoryId);
                    return;
                }
                if (ctx.categoryId != null) {
                    bindings.put(npcId, ctx.categoryId.toLowerCase(Locale.ROOT));
                    boolean ok = config.persistNpcBindingsAndReload(bindings, menuNpcs);
                    admin.sendMessage(ok ? ChatColor.GREEN + "Bound NPC #" + npcId + " -> " + ctx.categoryId + "." : ChatColor.RED + "Failed to bind NPC.");
                    openNpcList(admin, ctx.npcBindMode, ctx.categoryId);
                }
            }
            return;
        }

        // Player-list clicks: scrolling works as in the NPC list, and a head opens the player
        // whose exact name matches its stripped display name, doing nothing if that player has
        // left.
        if (holder.view == View.PLAYERS) {
            if (rawSlot == SLOT_PLAYERS_BACK) {
                openMain(admin);
                return;
            }
            if (rawSlot == SLOT_PLAYERS_SCROLL_UP) {
                int page = Math.max(0, ctxPlayersPage(admin) - 1);
                contexts.put(admin.getUniqueId(), new Context(View.PLAYERS, null, null, null, page, NpcBindMode.NONE, null, null, null, null, null));
                openPlayers(admin);
                return;
            }
            if (rawSlot == SLOT_PLAYERS_SCROLL_DOWN) {
                int page = ctxPlayersPage(admin) + 1;
                contexts.put(admin.getUniqueId(), new Context(View.PLAYERS, null, null, null, page, NpcBindMode.NONE, null, null, null, null, null));
                openPlayers(admin);
                return;
            }

            ItemStack clicked = event.getCurrentItem();
            if (clicked == null || clicked.getType() != Material.PLAYER_HEAD) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || meta.getDisplayName() == null) return;
            String name = ChatColor.stripColor(meta.getDisplayName());
            Player target = Bukkit.getPlayerExact(name);
            if (target != null) openPlayer(admin, target.getUniqueId());
            return;
        }

        // Player-hub clicks; the target comes from Context. Slots 19 and 21 open the player's own
        // quest menus on their screen and skip an offline target without a message; the others
        // lead to stats, debug, or the pickers and confirm screen for destructive actions.
        if (holder.view == View.PLAYER && ctx != null && ctx.targetPlayerId != null) {
            UUID targetId = ctx.targetPlayerId;
            if (rawSlot == 19) {
                Player target = Bukkit.getPlayer(targetId);
                if (target != null) {
                    questGui.openActiveQuests(target);
                    admin.sendMessage(ChatColor.GRAY + "Opened /quest for " + target.getName() + ".");
                }
                return;
            }
            if (rawSlot == 21) {
                Player target = Bukkit.getPlayer(targetId);
                if (target != null) {
                    questGui.openCategoryMenu(target, -1);
                    admin.sendMessage(ChatColor.GRAY + "Opened category menu for " + target.getName() + ".");
                }
                return;
            }
                        if (rawSlot == 23) {
                                openStats(admin, targetId);
                                return;
                        }
                        if (rawSlot == 25) {
                                openActiveDebug(admin, targetId);
                                return;
                        }
            if (rawSlot == 28) {
                openConfirm(admin, PendingAction.resetAll(targetId));
                return;
            }
            if (rawSlot == 30) {
                openCategoryPicker(admin, View.PLAYER, targetId, PendingActionTemplate.RESET_CATEGORY);
                return;
            }
            if (rawSlot == 32) {
                openCategoryPicker(admin, View.PLAYER, targetId, PendingActionTemplate.FORCE_COMPLETE);
                return;
            }
            if (rawSlot == 34) {
                openCategoryPicker(admin, View.PLAYER, targetId, PendingActionTemplate.SKIP);
                return;
            }
            if (rawSlot == SLOT_GIVE_TEST_QUEST) {
                openCategoryPicker(admin, View.PLAYER, targetId, PendingActionTemplate.GIVE_TEST_QUEST);
            }
            return;
        }

        // Leaderboard clicks: reset-all confirms at once, while the category reset first picks a
        // category with no player target.
        if (holder.view == View.LEADERBOARD) {
            if (rawSlot == 20) {
                openConfirm(admin, PendingAction.leaderboardResetAll());
                return;
            }
            if (rawSlot == 22) {
                openCategoryPicker(admin, View.LEADERBOARD, null, PendingActionTemplate.LEADERBOARD_RESET_CATEGORY);
            }
            return;
        }

        // Category chosen: the id is taken from the item's lore line starting with "id:" in any
        // case, keeping the id's own case. The pending template then decides the next step: the
        // NPC list in category mode, a confirm screen for the two resets, or the kind picker for
        // force complete, skip and test quests.
        if (holder.view == View.CATEGORY_PICKER && ctx != null && ctx.pending != null) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || meta.getLore() == null) return;
            String catId = null;
            for (String line : meta.getLore()) {
                String plain = ChatColor.stripColor(line);
                if (plain == null) continue;
                if (plain.toLowerCase(Locale.ROOT).startsWith("id:")) {
                    catId = plain.substring(3).trim();
                    break;
                }
            }
            if (catId == null || catId.isBlank()) return;

            PendingActionTemplate tpl = ctx.pending.template;
            UUID targetId = ctx.pending.targetPlayerId;
            if (tpl == PendingActionTemplate.BIND_NPC_CATEGORY) {
                contexts.put(admin.getUniqueId(), new Context(View.NPC_LIST, null, catId, null, 0, NpcBindMode.CATEGORY, null, null, null, null, null));
                openNpcList(admin, NpcBindMode.CATEGORY, catId);
                return;
            }
            if (tpl == PendingActionTemplate.RESET_CATEGORY) {
                openConfirm(admin, PendingAction.resetCategory(targetId, catId));
                return;
            }
            if (tpl == PendingActionTemplate.LEADERBOARD_RESET_CATEGORY) {
                openConfirm(admin, PendingAction.leaderboardResetCategory(catId));
                return;
            }
            if (tpl == PendingActionTemplate.FORCE_COMPLETE || tpl == PendingActionTemplate.SKIP || tpl == PendingActionTemplate.GIVE_TEST_QUEST) {
                openKindPicker(admin, targetId, catId, tpl);
            }
            return;
        }

        // Kind chosen: force complete and skip go straight to confirmation, test quests to the
        // objective-type picker; clicks outside slots 11 and 15 do nothing.
        if (holder.view == View.KIND_PICKER && ctx != null && ctx.pending != null
            && ctx.targetPlayerId != null && ctx.categoryId != null) {
            PendingActionTemplate tpl = ctx.pending.template;
            QuestModels.QuestKind kind = null;
            if (rawSlot == 11) {
                kind = QuestModels.QuestKind.STANDARD;
            } else if (rawSlot == 15) {
                kind = QuestModels.QuestKind.TIMED;
            }
            if (kind == null) return;

            if (tpl == PendingActionTemplate.FORCE_COMPLETE) {
                openConfirm(admin, PendingAction.forceComplete(ctx.targetPlayerId, ctx.categoryId, kind));
            } else if (tpl == PendingActionTemplate.SKIP) {
                openConfirm(admin, PendingAction.skip(ctx.targetPlayerId, ctx.categoryId, kind));
            } else if (tpl == PendingActionTemplate.GIVE_TEST_QUEST) {
                openObjectiveTypePicker(admin, ctx.targetPlayerId, ctx.categoryId, kind);
            }
            return;
        }

        // Type chosen from the "Type:" lore line; an unknown name is ignored, otherwise the test
        // quest is created right away without a confirm step.
        if (holder.view == View.OBJECTIVE_PICKER && ctx != null && ctx.pending != null
            && ctx.targetPlayerId != null && ctx.categoryId != null && ctx.pending.kind != null) {
            ItemStack clicked = event.getCurrentItem();
            if (clicked == null) return;
            ItemMeta meta = clicked.getItemMeta();
            if (meta == null || meta.getLore() == null) return;
            QuestModels.ObjectiveType picked = null;
            for (String line : meta.getLore()) {
                String plain = ChatColor.stripColor(line);
                if (plain == null) continue;
                if (!plain.toLowerCase(Locale.ROOT).startsWith("type:")) continue;
                String raw = plain.substring(5).trim();
                try {
                    picked = QuestModels.ObjectiveType.valueOf(raw.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    picked = null;
                }
                break;
            }
            if (picked != null) {
                giveTestQuest(admin, ctx.targetPlayerId, ctx.categoryId, ctx.pending.kind, picked);
            }
            return;
        }

        // Cancel and confirm both return to the leaderboard for leaderboard actions, to the player
        // when a target exists, else to the hub; confirm runs the action before navigating.
        if (holder.view == View.CONFIRM && ctx != null && ctx.pending != null) {
            if (rawSlot == 11) {
                if (ctx.pending.returnView == View.LEADERBOARD) openLeaderboard(admin);
                else if (ctx.pending.targetPlayerId != null) openPlayer(admin, ctx.pending.targetPlayerId);
                else openMain(admin);
                return;
            }
            if (rawSlot == 15) {
                runPending(admin, ctx.pending);
                if (ctx.pending.returnView == View.LEADERBOARD) openLeaderboard(admin);
                else if (ctx.pending.targetPlayerId != null) openPlayer(admin, ctx.pending.targetPlayerId);
                else openMain(admin);
            }
        }
    }

    /**
     * LOWEST priority with ignoreCancelled makes this see the line before other chat listeners;
     * cancelling the event keeps the captured command out of normal chat. Only admins with a
     * pending capture and a complete chest target are affected, and the flag is cleared at once so
     * exactly one line is consumed.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    @SuppressWarnings("deprecation")
    public void onTierChestPendingChat(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        if (!p.hasPermission("questcitizens.admin")) {
            return;
        }
        TierChestSession sess = tierChestSessions.get(p.getUniqueId());
        if (sess == null || !sess.pendingCommandChat || sess.categoryId == null || sess.chestObjectiveType == null) {
            return;
        }
        event.setCancelled(true);
        sess.pendingCommandChat = false;
        // The target is copied into finals before leaving the chat thread, so a later change to
        // the session cannot redirect this line.
        final String cat = sess.categoryId;
        final QuestModels.ObjectiveType obj = sess.chestObjectiveType;
        final String msg = event.getMessage();
        final String trimmed = msg == null ? "" : msg.trim();
        // Config writes and inventory opening move to the server thread with runTask, because
        // AsyncPlayerChatEvent can fire off that thread and Bukkit inventories belong to it. A
        // message of "cancel" in any case writes nothing; any other trimmed text, even an empty
        // one, goes to config, which decides whether to accept it.
        Bukkit.getScheduler().runTask(config.getPlugin(), () -> {
            if ("cancel".equalsIgnoreCase(trimmed)) {
                p.sendMessage(ChatColor.YELLOW + "Cancelled.");
                openObjectiveRewardChestCommands(p, cat, obj);
                return;
            }
            String err = config.persistObjectiveChestAddCommandAndReload(cat, obj, trimmed);
            if (err == null) {
                p.sendMessage(ChatColor.GREEN + "Command line added to reward chest.");
            } else {
                p.sendMessage(ChatColor.RED + err);
            }
            openObjectiveRewardChestCommands(p, cat, obj);
        });
    }

    /**
     * Drops only the reward-chest session on quit, which also ends a pending chat capture; the
     * screen Context stays in its map.
     */
    @EventHandler
    public void onTierChestSessionQuit(PlayerQuitEvent e) {
        tierChestSessions.remove(e.getPlayer().getUniqueId());
    }

    /**
     * Executes a confirmed action. Each case ends without a message when a needed field is
     * missing; resets and force complete also require the target online, while skip works from the
     * id alone. Any exception is reported to the admin as one failure line.
     */
    private void runPending(Player admin, PendingAction a) {
        try {
            switch (a.template) {
                case RESET_ALL -> {
                    if (a.targetPlayerId == null) return;
                    Player t = Bukkit.getPlayer(a.targetPlayerId);
                    if (t == null) return;
                    questService.resetAll(t.getUniqueId());
                    admin.sendMessage(ChatColor.GREEN + "Reset all quests/progress for " + t.getName() + ".");
                }
                case RESET_CATEGORY -> {
                    if (a.targetPlayerId == null || a.categoryId == null) return;
                    Player t = Bukkit.getPlayer(a.targetPlayerId);
                    if (t == null) return;
                    questService.resetCategory(t.getUniqueId(), a.categoryId);
                    admin.sendMessage(ChatColor.GREEN + "Reset " + a.categoryId + " for " + t.getName() + ".");
                }
                case FORCE_COMPLETE -> {
                    if (a.targetPlayerId == null || a.categoryId == null || a.kind == null) return;
                    Player t = Bukkit.getPlayer(a.targetPlayerId);
                    if (t == null) return;
                    QuestService.CompletionResult r = questService.forceComplete(t, a.categoryId, a.kind);
                    admin.sendMessage(r.success() ? (ChatColor.GREEN + "Force completed " + a.kind.name().toLowerCase(Locale.ROOT) + " for " + t.getName() + ".") : (ChatColor.RED + "Force complete failed for " + t.getName() + "."));
                }
                case SKIP -> {
                    if (a.targetPlayerId == null || a.categoryId == null || a.kind == null) return;
                    boolean removed = questService.skipActiveQuest(a.targetPlayerId, a.categoryId, a.kind);
                    admin.sendMessage(removed ? (ChatColor.YELLOW + "Skipped " + a.kind.name().toLowerCase(Locale.ROOT) + " quest in " + a.categoryId + ".") : (ChatColor.GRAY + "No quest to skip."));
                }
                case LEADERBOARD_RESET_ALL -> {
                    questService.clearLeaderboardAll();
                    admin.sendMessage(ChatColor.GREEN + "Cleared all leaderboard statistics.");
                }
                case LEADERBOARD_RESET_CATEGORY -> {
                    if (a.categoryId == null) return;
                    questService.clearLeaderboardCategory(a.categoryId);
                    admin.sendMessage(ChatColor.GREEN + "Cleared leaderboard data for category " + a.categoryId + ".");
                }
                default -> {
                }
            }
        } catch (Exception e) {
            admin.sendMessage(ChatColor.RED + "Failed: " + e.getMessage());
        }
    }

    /**
     * Page number from the admin's current Context, never negative; 0 when there is no admin or no
     * Context.
     */
    private int ctxPlayersPage(Player admin) {
        if (admin == null) return 0;
        Context ctx = contexts.get(admin.getUniqueId());
        return ctx == null ? 0 : Math.max(0, ctx.playersPage);
    }

    /**
     * Creates a test quest for an online target. The quest's NPC is the one bound to the category,
     * else any quest-menu NPC, else any bound NPC; with none configured the admin gets setup
     * hints. A null quest is explained by checking disabled timed quests first, then an unknown
     * category, else a generic message, and each outcome after the NPC lookup reopens the player
     * hub.
     */
    @SuppressWarnings({"unused", "deprecation"})
    private void giveTestQuest(Player admin, UUID targetId, String categoryId, QuestModels.QuestKind kind, QuestModels.ObjectiveType objectiveType) {
        if (targetId == null || categoryId == null || kind == null || objectiveType == null) {
            return;
        }
        Player target = Bukkit.getPlayer(targetId);
        if (target == null) {
            admin.sendMessage(ChatColor.RED + "Player not online.");
            openPlayers(admin);
            return;
        }
        Integer npcId = config.findNpcIdForCategory(categoryId);
        if (npcId == null) {
            Integer menuNpc = config.getAnyQuestMenuNpcId();
            npcId = menuNpc != null ? menuNpc : config.getAnyBoundQuestNpcId();
            if (npcId == null) {
                admin.sendMessage(ChatColor.RED + "No quest NPC is configured.");
                admin.sendMessage(ChatColor.GRAY + "Add a Quest Menu NPC via " + ChatColor.YELLOW + "quest-menu-npcs"
                        + ChatColor.GRAY + " or bind at least one category under " + ChatColor.YELLOW + "npc-bindings"
                        + ChatColor.GRAY + ".");
                openPlayer(admin, targetId);
                return;
            }
        }
        try {
            QuestModels.ActiveQuest q = questService.forceCreateQuestWithObjectiveType(target, categoryId, npcId, kind, objectiveType);
            if (q != null) {
                admin.sendMessage(ChatColor.GREEN + "Test quest ready for " + target.getName() + " (" + kind.name().toLowerCase(Locale.ROOT) + ", " + categoryId + ", " + objectiveTypeLabel(objectiveType).toLowerCase(Locale.ROOT) + ").");
                target.sendMessage(ChatColor.YELLOW + "An admin prepared a test quest for you. Open /quest and return to NPC #" + npcId + ".");
                openPlayer(admin, targetId);
                return;
            }
            if (kind == QuestModels.QuestKind.TIMED && !config.isTimedQuestsEnabled()) {
                admin.sendMessage(ChatColor.RED + "Timed quests are disabled in config.");
            } else if (config.getCategory(categoryId) == null) {
                admin.sendMessage(ChatColor.RED + "Unknown category '" + categoryId + "'.");
            } else {
                admin.sendMessage(ChatColor.RED + "Could not create quest of that type for this category.");
            }
            openPlayer(admin, targetId);
        } catch (Exception e) {
            admin.sendMessage(ChatColor.RED + "Failed: " + e.getMessage());
            openPlayer(admin, targetId);
        }
    }

    /**
     * Plain button with name and lore; null or empty lore leaves the item's lore unset, and
     * attribute lines are hidden so tools and weapons show only the given text.
     */
    private static ItemStack navItem(Material mat, String name, List<String> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) im.setLore(lore);
            im.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            it.setItemMeta(im);
        }
        return it;
    }

    /**
     * NPC list head: when the NPC has a Citizens SkinTrait with a skin name, that name is looked
     * up as the owning player so the head can show the skin. Any Throwable during the lookup is
     * swallowed, leaving the default head, while name and lore are still applied.
     */
    @SuppressWarnings("deprecation")
    private static ItemStack npcHead(NPC npc, String name, List<String> lore) {
        ItemStack it = new ItemStack(org.bukkit.Material.PLAYER_HEAD);
        org.bukkit.inventory.meta.ItemMeta base = it.getItemMeta();
        if (base instanceof org.bukkit.inventory.meta.SkullMeta sm) {
            try {
                if (npc != null && npc.hasTrait(SkinTrait.class)) {
                    SkinTrait st = npc.getTrait(SkinTrait.class);
                    String skinName = st == null ? null : st.getSkinName();
                    if (skinName != null && !skinName.isBlank()) {
                        OfflinePlayer op = Bukkit.getOfflinePlayer(skinName);
                        sm.setOwningPlayer(op);
                    }
                }
            } catch (Throwable ignored) {
            }
            sm.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) sm.setLore(lore);
            sm.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            it.setItemMeta(sm);
        } else if (base != null) {
            base.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) base.setLore(lore);
            base.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            it.setItemMeta(base);
        }
        return it;
    }

    /**
     * Same as navItem plus a hidden Unbreaking enchantment, which gives the item the enchanted
     * glint used to mark risky buttons.
     */
    private static ItemStack dangerItem(Material mat, String name, List<String> lore) {
        ItemStack it = navItem(mat, name, lore);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.addEnchant(Enchantment.UNBREAKING, 1, true);
            im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            it.setItemMeta(im);
        }
        return it;
    }

    /**
     * The player list reads this item's display name back, so once colour is stripped it must stay
     * the player's exact name.
     */
    private static ItemStack playerHead(Player player) {
        ItemStack it = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta raw = it.getItemMeta();
        if (raw instanceof SkullMeta meta) {
            meta.setOwningPlayer(player);
            meta.setDisplayName(ChatColor.AQUA + player.getName());
            meta.setLore(List.of(ChatColor.DARK_GRAY + "Click to manage"));
            it.setItemMeta(meta);
        } else if (raw != null) {
            raw.setDisplayName(ChatColor.AQUA + player.getName());
            it.setItemMeta(raw);
        }
        return it;
    }

    // --- Category icons ---

    private Material categoryIconMaterial(String categoryId) {
        // Icons for known category ids, compared lowercased; any other id, and null, gets a book.
        if (categoryId == null) return Material.BOOK;
        String key = categoryId.toLowerCase(Locale.ROOT);
        return switch (key) {
            case "miner" -> Material.DIAMOND_PICKAXE;
            case "lumberjack" -> Material.OAK_LOG;
            case "farmer" -> Material.WHEAT;
            case "fisher" -> Material.FISHING_ROD;
            case "builder" -> Material.STONE_BRICKS;
            case "explorer" -> Material.COMPASS;
            case "monster_slayer" -> Material.NETHERITE_SWORD;
            case "chef" -> Material.SMOKER;
            case "crafter" -> Material.CRAFTING_TABLE;
            case "redstoner" -> Material.REDSTONE;
            case "enchanter" -> Material.ENCHANTING_TABLE;
            case "brewer" -> Material.BREWING_STAND;
            case "trader" -> Material.EMERALD;
            case "nether_runner" -> Material.NETHERITE_BOOTS;
            case "end_raider" -> Material.ENDER_EYE;
            case "archaeologist" -> Material.BRUSH;
            case "rail_engineer" -> Material.POWERED_RAIL;
            case "animal_breeder" -> Material.SHEARS;
            default -> Material.BOOK;
        };
    }

    /**
     * One active quest as a debug item: timed quests are coloured red and get the remaining
     * seconds from the service, and a negative npcId is shown as "any".
     */
    private ItemStack activeQuestDebugItem(QuestModels.ActiveQuest q) {
        Material icon = categoryIconMaterial(q.categoryId());
        ItemStack it = new ItemStack(icon);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            String kindColor = q.questKind() == QuestModels.QuestKind.TIMED ? ChatColor.RED.toString() : ChatColor.GREEN.toString();
            im.setDisplayName(ChatColor.WHITE + QuestObjectiveFormat.categoryPlain(config, q.categoryId()) + ChatColor.DARK_GRAY + " — " + kindColor + q.questKind().name());
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Objective: " + ChatColor.YELLOW + q.objectiveType().name());
            lore.add(ChatColor.GRAY + "Material: " + ChatColor.YELLOW + q.material().name());
            lore.add(ChatColor.GRAY + "Progress: " + ChatColor.YELLOW + q.progress() + ChatColor.GRAY + "/" + ChatColor.YELLOW + q.amount());
            lore.add(ChatColor.GRAY + "NPC: " + ChatColor.YELLOW + (q.npcId() >= 0 ? ("#" + q.npcId()) : "any"));
            if (q.questKind() == QuestModels.QuestKind.TIMED) {
                long sec = questService.remainingSeconds(q);
                lore.add(ChatColor.GRAY + "Time left: " + ChatColor.AQUA + sec + "s");
            }
            im.setLore(lore);
            it.setItemMeta(im);
        }
        return it;
    }

    // --- Anti-exploit GUI ---

    private static String bool(boolean v) {
        return v ? (ChatColor.GREEN + "ON") : (ChatColor.RED + "OFF");
    }

    /**
     * Toggle button: the name is green when on and red when off, the state and click hint come
     * first, then the detail lines, and an enabled toggle also gets the hidden enchant glint.
     */
    private ItemStack antiExploitToggleItem(Material icon, String title, boolean on, List<String> detailLore) {
        ArrayList<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "State: " + bool(on));
        lore.add(ChatColor.DARK_GRAY + "Click to toggle");
        if (detailLore != null) lore.addAll(detailLore);

        ItemStack it = new ItemStack(icon);
        ItemMeta im = it.getItemMeta();
        if (im != null) {
            im.setDisplayName((on ? ChatColor.GREEN : ChatColor.RED) + title);
            im.setLore(lore);
            if (on) {
                im.addEnchant(Enchantment.UNBREAKING, 1, true);
                im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            it.setItemMeta(im);
        }
        return it;
    }
}
