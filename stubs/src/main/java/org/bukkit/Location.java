// Stand-in for Bukkit's Location: every stand-in player stands at the origin facing south.
package org.bukkit;

import org.bukkit.util.Vector;

public final class Location {

    public Vector getDirection() {
        return new Vector(0, 0, 1);
    }
}
