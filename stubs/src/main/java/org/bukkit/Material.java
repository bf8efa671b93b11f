// Stand-in for Bukkit's Material: the item types the stand-in handles.
package org.bukkit;

public enum Material {
    WRITABLE_BOOK, WRITTEN_BOOK, DIRT
}
