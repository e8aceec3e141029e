/*
 * Bukkit plugin entry point that builds the quest system at enable time and takes it down at
 * disable. Configuration loads first, then the SQLite database opens; if that fails the plugin
 * disables itself before any other component exists. The quest service is built from both and
 * shared by the GUIs, listeners, commands, tab-list HUD and placeholder expansion. Citizens, Vault
 * and PlaceholderAPI are optional: each is touched only after a runtime check that it is enabled.
 * Two repeating tasks then keep the tab-list HUD current and reload config.yml when it changes.
 */
package com.sydedex.minecraft.questcitizens;

import com.sydedex.minecraft.questcitizens.command.QuestAdminCommand;
import com.sydedex.minecraft.questcitizens.command.QuestPlayerCommand;
import com.sydedex.minecraft.questcitizens.config.ConfigManager;
import com.sydedex.minecraft.questcitizens.data.DatabaseManager;
import com.sydedex.minecraft.questcitizens.gui.QuestAdminGui;
import com.sydedex.minecraft.questcitizens.gui.QuestGui;
import com.sydedex.minecraft.questcitizens.hook.QuestCitizensPlaceholderExpansion;
import com.sydedex.minecraft.questcitizens.hud.TabListQuestHud;
import com.sydedex.minecraft.questcitizens.listener.CitizensQuestNpcListener;
import com.sydedex.minecraft.questcitizens.listener.QuestListener;
import com.sydedex.minecraft.questcitizens.service.QuestService;

import java.sql.SQLException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the components created in onEnable. They stay null when enabling stops early, so onDisable
 * null-checks each one.
 */
public class QuestCitizensPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private QuestService questService;
    private TabListQuestHud tabListQuestHud;
    private QuestAdminGui questAdminGui;
    /** PlaceholderAPI expansion instance (only set when PAPI is present and registration succeeded). */
    private Object placeholderExpansion;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        configManager.loadInitial();

        databaseManager = new DatabaseManager(this);
        // On failure the method returns before listeners, commands or timers are registered, so
        // nothing is left running against a database that never opened.
        try {
            databaseManager.open();
        } catch (SQLException sqlException) {
            getLogger().log(Level.SEVERE, "Failed to open SQLite database. Disabling plugin.", sqlException);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        this.questService = new QuestService(configManager, databaseManager);
        // Must run after questService is assigned, because a found Vault provider is installed
        // through questService.setEconomyAdapter.
        setupOptionalEconomy();
        logOptionalPluginCompatibility();

        QuestGui questGui = new QuestGui(questService, configManager);

        Bukkit.getPluginManager().registerEvents(new QuestListener(this, configManager, questGui, questService), this);
        // Checked once at enable, so Citizens enabled later gets no NPC listener until the plugin
        // is enabled again.
        if (Bukkit.getPluginManager().isPluginEnabled("Citizens")) {
            Bukkit.getPluginManager().registerEvents(new CitizensQuestNpcListener(configManager, questGui), this);
        } else {
            getLogger().warning("Citizens not found. NPC quest opening is disabled; /quest and /questadmin still work.");
        }

        questAdminGui = new QuestAdminGui(configManager, questService, questGui);
        Bukkit.getPluginManager().registerEvents(questAdminGui, this);

        QuestAdminCommand adminCommand = new QuestAdminCommand(configManager, questGui, questService, questAdminGui);
        PluginCommand cmd = getCommand("questadmin");
        // getCommand returns null when the command is not declared in plugin.yml; the command then
        // stays unbound without an error.
        if (cmd != null) {
            cmd.setExecutor(adminCommand);
            cmd.setTabCompleter(adminCommand);
        }

        this.tabListQuestHud = new TabListQuestHud(this, configManager, questService);
        // Runs after questService and configManager exist, since the expansion is constructed from
        // them.
        setupPlaceholderApiCompatibility();

        QuestPlayerCommand questCommand = new QuestPlayerCommand(configManager, questGui, questService, tabListQuestHud);
        PluginCommand questCmd = getCommand("quest");
        if (questCmd != null) {
            questCmd.setExecutor(questCommand);
            questCmd.setTabCompleter(questCommand);
        }

        Bukkit.getPluginManager().registerEvents(tabListQuestHud, this);
        // Bukkit timers count in ticks, 20 per second. A configured interval of 5 gives 100 ticks,
        // and 0 or a negative value is raised to 1 second, giving 20 ticks. The period is read
        // once here, so a later config reload does not change it.
        long tabHudPeriod = 20L * Math.max(1, configManager.getHudIntervalSeconds());
        // The enabled flag is read on every run, so turning the tab-list HUD on or off in a
        // reloaded config refreshes or clears it without restarting the task.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (tabListQuestHud == null) {
                return;
            }
            if (configManager.isHudTabListEnabled()) {
                tabListQuestHud.refreshAllOnline();
            } else {
                tabListQuestHud.clearAllOnline();
            }
        }, tabHudPeriod, tabHudPeriod);
        // A one-tick delayed first refresh, so online players see the HUD without waiting a full
        // timer period.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (tabListQuestHud != null && configManager.isHudTabListEnabled()) {
                tabListQuestHud.refreshAllOnline();
            }
        }, 1L);

        // The period is 20 ticks times the configured seconds, read once at enable. For example,
        // 10 seconds gives 200 ticks.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            boolean reloaded = configManager.reloadIfChanged();
            if (reloaded) {
                getLogger().info("Detected config.yml changes and reloaded configuration.");
            }
        }, 20L * configManager.getAutoReloadSeconds(), 20L * configManager.getAutoReloadSeconds());

        getLogger().info("QuestCitizens enabled.");
    }

    /**
     * Registers placeholders only when PlaceholderAPI is enabled. {@code PlaceholderExpansion} is loaded only here.
     */
    private void setupPlaceholderApiCompatibility() {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }
        try {
            // Probes for the PlaceholderAPI class before constructing the expansion, which depends
            // on it. Catching Throwable also covers linkage errors, so a missing or incompatible
            // API only logs a warning.
            Class.forName("me.clip.placeholderapi.expansion.PlaceholderExpansion");
            QuestCitizensPlaceholderExpansion exp = new QuestCitizensPlaceholderExpansion(
                    configManager, questService, getDescription().getVersion());
            boolean ok = exp.register();
            if (ok) {
                // Kept only after a successful register, matching the field's documented meaning.
                placeholderExpansion = exp;
                getLogger().info("PlaceholderAPI detected: registered QuestCitizens placeholders (%questcitizens_...%).");
            } else {
                getLogger().warning("PlaceholderAPI detected, but QuestCitizens placeholder registration failed.");
            }
        } catch (Throwable throwable) {
            getLogger().warning("PlaceholderAPI detected, but could not register placeholders: " + throwable.getMessage());
        }
    }

    private void setupOptionalEconomy() {
        if (!configManager.isEconomyIntegrationEnabled()) {
            return;
        }
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            getLogger().info("Vault not found. Economy integration stays disabled (optional).");
            return;
        }
        try {
            // Vault's Economy type is looked up by name so this class has no compile-time
            // dependency on Vault. Without Vault, ClassNotFoundException leads to the log line
            // below.
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            RegisteredServiceProvider registration = Bukkit.getServicesManager().getRegistration(economyClass);
            // With no provider the method returns before setting an adapter, so the quest service
            // gets no economy adapter from here.
            if (registration == null || registration.getProvider() == null) {
                getLogger().info("Vault detected but no economy provider is registered.");
                return;
            }
            Object provider = registration.getProvider();
            // Each deposit looks up depositPlayer(OfflinePlayer, double) on the provider's runtime
            // class and invokes it. A reflective failure is logged and that single deposit is
            // skipped.
            questService.setEconomyAdapter((player, amount) -> {
                try {
                    provider.getClass()
                            .getMethod("depositPlayer", OfflinePlayer.class, double.class)
                            .invoke(provider, player, amount);
                } catch (ReflectiveOperationException ex) {
                    // Non-fatal integration mismatch; the deposit is skipped.
                    getLogger().warning("Vault deposit of " + amount + " to " + player.getName() + " failed: " + ex);
                }
            });
            getLogger().info("Economy integration enabled through Vault provider: " + provider.getClass().getSimpleName());
        } catch (ClassNotFoundException classNotFoundException) {
            getLogger().info("Vault API not available at runtime. Economy integration stays disabled.");
        }
    }

    private void logOptionalPluginCompatibility() {
        // Only logs which of these plugins are enabled; nothing else depends on the result.
        String[] optionalPlugins = {"Citizens", "Towny", "mcMMO", "AdvancedEnchantments", "ExcellentEnchants"};
        for (String pluginName : optionalPlugins) {
            if (Bukkit.getPluginManager().isPluginEnabled(pluginName)) {
                getLogger().info("Optional compatibility detected: " + pluginName);
            }
        }
    }

    @Override
    public void onDisable() {
        // onDisable can follow an enable that stopped after the database failure, so each field
        // may be null. The database closes last, after the components built on it are cleared.
        if (tabListQuestHud != null) {
            tabListQuestHud.clearAllOnline();
        }
        this.placeholderExpansion = null;
        if (questService != null) {
            questService.clearAllHudFrames();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
    }
}
