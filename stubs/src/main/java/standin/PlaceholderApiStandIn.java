/* Stand-in for the PlaceholderAPI plug-in: keeps the registered expansions by identifier; the console word
 * 'papi <player> <text>' prints the text with each %identifier_params% replaced through the expansion's onRequest. */
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiStandIn extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

    /** Files the expansion under its lower-cased identifier, replacing one registered before under it. */
    public boolean register(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        expansions.put(id, expansion);
        getLogger().info("Successfully registered expansion: " + id + " [" + expansion.getVersion() + "]");
        return true;
    }

    /** The text with every placeholder of a registered expansion replaced; others stay as written. */
    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public void onEnable() {
        StandInServer server = (StandInServer) getServer();
        server.addWord("papi", args -> {
            OfflinePlayer player = server.getOfflinePlayer(args[0]);
            String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            server.print("[PAPI] " + player.getName() + ": " + ChatColor.stripColor(setPlaceholders(player, text)));
        });
    }

    @Override
    public void onDisable() {
        ((StandInServer) getServer()).removeWord("papi");
        expansions.clear();
    }
}
