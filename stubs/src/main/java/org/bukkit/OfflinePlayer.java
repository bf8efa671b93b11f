// Stand-in for Bukkit's OfflinePlayer: a player the server may or may not know.
package org.bukkit;

public interface OfflinePlayer {
    /** Null for a player the server has never seen. */
    String getName();
}
