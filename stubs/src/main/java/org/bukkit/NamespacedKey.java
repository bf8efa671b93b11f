// Stand-in for Bukkit's NamespacedKey: a key namespaced by the plug-in's name.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {

    public NamespacedKey(Plugin plugin, String key) {
        // Unlike Bukkit, the key is neither lowercased nor checked for valid characters.
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }
}
