/* Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration, backed by SnakeYAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, ex);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            config.loadFromString(text.toString());
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load configuration from stream", ex);
        }
        return config;
    }

    private void loadFromString(String contents) {
        values.clear();
        Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        // A root that is not a mapping leaves the configuration empty with no error, whereas
        // Bukkit rejects it as not a Map, and loadConfiguration then logs that.
        if (root instanceof Map<?, ?> map) {
            fill(this, map);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map<?, ?> child) {
                fill(section.createSection(key), child);
            } else if (entry.getValue() != null) {
                section.set(key, entry.getValue());
            }
        }
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // Comments read from the file are not kept on save, unlike Bukkit, which parses them and
        // writes them back.
        String dumped = new Yaml(new Representer(options), options).dump(toMap(this));
        return "{}\n".equals(dumped) ? "" : dumped;
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            out.put(key, value instanceof ConfigurationSection child ? toMap(child) : value);
        }
        return out;
    }
}
