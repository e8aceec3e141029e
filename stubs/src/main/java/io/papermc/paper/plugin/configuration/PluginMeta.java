/* Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta. */
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();
}
