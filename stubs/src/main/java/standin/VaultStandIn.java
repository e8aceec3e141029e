/* Stand-in for the Vault plug-in together with an economy plug-in: registers an Economy provider keeping balances
 * in memory (every deposit is logged); the console word 'balance <player>' prints a balance. */
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultStandIn extends JavaPlugin {
    /** The economy provider: balances by player id, starting at 0. */
    public static class MemoryEconomy implements Economy {
        private final Map<UUID, Double> balances = new HashMap<>();
        private final Logger logger;

        MemoryEconomy(Logger logger) {
            this.logger = logger;
        }

        @Override
        public String getName() {
            return "StandInEconomy";
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0D);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) {
                // A negative amount leaves the balance unchanged and is not logged, yet it returns
                // the same empty response as a real deposit, whereas Vault economies usually
                // report a failure here.
                return new EconomyResponse();
            }
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            logger.info("Deposited " + money(amount) + " to " + player.getName() + ", balance " + money(balance) + ".");
            return new EconomyResponse();
        }
    }

    static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    @Override
    public void onEnable() {
        MemoryEconomy economy = new MemoryEconomy(getLogger());
        getServer().getServicesManager().register(Economy.class, economy, this);
        StandInServer server = (StandInServer) getServer();
        server.addWord("balance", args -> {
            OfflinePlayer player = server.getOfflinePlayer(args[0]);
            server.print("Balance of " + player.getName() + ": " + money(economy.getBalance(player)));
        });
    }

    @Override
    public void onDisable() {
        ((StandInServer) getServer()).removeWord("balance");
    }
}
