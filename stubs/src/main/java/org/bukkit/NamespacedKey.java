// Stand-in for the Bukkit API, written for this project (see README).
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this.key = plugin.getDescription().getName().toLowerCase(Locale.ROOT) + ":" + key;
    }

    @Override
    public String toString() { return key; }
}
