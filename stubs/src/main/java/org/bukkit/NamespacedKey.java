/* Stand-in for Bukkit's org.bukkit.NamespacedKey: a lower-case "namespace:key" identifier. */
package org.bukkit;

import java.util.Objects;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+")) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (!key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** "namespace:key", or a bare key in the minecraft namespace; null when a part has characters keys may not hold. */
    public static NamespacedKey fromString(String string) {
        // An empty string gives null in this stub, whereas Bukkit's fromString throws
        // IllegalArgumentException for it.
        int colon = string.indexOf(':');
        try {
            return new NamespacedKey(colon < 1 ? "minecraft" : string.substring(0, colon), string.substring(colon + 1));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
