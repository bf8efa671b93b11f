// Stand-in for Bukkit's static server access.
package org.bukkit;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }
}
