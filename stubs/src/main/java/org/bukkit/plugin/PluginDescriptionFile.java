/* Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: the parsed plugin.yml. */
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;

/**
 * @param commands command name to its plugin.yml section (usage, aliases …)
 * @param permissions permission node to its default ({@code true}, {@code false}, {@code op}, {@code not op})
 */
public record PluginDescriptionFile(String getName, String getVersion, String getMain, List<String> getDepend,
        List<String> getSoftDepend, Map<String, Map<String, Object>> commands, Map<String, String> permissions)
        implements PluginMeta {
}
