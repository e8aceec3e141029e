/* Stand-in for Bukkit's org.bukkit.configuration.ConfigurationSection (Bukkit's MemorySection behaviour):
 * dotted paths, nested sections, typed getters with defaults, set(path, null) deletes, keys keep file order. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    /**
     * An empty path is looked up as a key here, whereas Bukkit returns the section itself; this
     * stub also has no default values to fall back on, which Bukkit's get consults.
     */
    public Object get(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof ConfigurationSection child)) {
                return null;
            }
            section = child;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        ConfigurationSection child = values.get(head) instanceof ConfigurationSection s ? s : null;
        if (child == null) {
            if (value == null) {
                return;
            }
            child = new ConfigurationSection();
            values.put(head, child);
        }
        child.set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        // A nested section yields def here, whereas Bukkit returns the section's toString.
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return getList(path, null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(o.toString());
            }
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) {
            // Character entries are skipped here, whereas Bukkit adds their char code.
            if (o instanceof Number n) {
                out.add(n.intValue());
            } else if (o instanceof String s) {
                try {
                    out.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException ignored) {
                    // Bukkit skips entries that are not numbers.
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : listOrEmpty(path)) {
            if (o instanceof Map<?, ?> map) {
                out.add(map);
            }
        }
        return out;
    }

    private List<?> listOrEmpty(String path) {
        List<?> list = getList(path);
        return list == null ? List.of() : list;
    }
}
