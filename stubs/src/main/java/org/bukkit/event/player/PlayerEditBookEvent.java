// Stand-in for Bukkit's PlayerEditBookEvent: Done or Sign clicked in a book and quill; slot 0 to 8 is the hotbar, -1 the off hand.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Unlike Bukkit's, this event cannot be cancelled.
 */
public class PlayerEditBookEvent extends PlayerEvent {

    private final int slot;
    private BookMeta newBookMeta;
    private boolean signing;

    public PlayerEditBookEvent(Player player, int slot, BookMeta newBookMeta, boolean signing) {
        super(player);
        this.slot = slot;
        this.newBookMeta = newBookMeta;
        this.signing = signing;
    }

    public int getSlot() {
        return slot;
    }

    public BookMeta getNewBookMeta() {
        return newBookMeta;
    }

    public void setNewBookMeta(BookMeta newBookMeta) {
        this.newBookMeta = newBookMeta;
    }

    public boolean isSigning() {
        return signing;
    }

    public void setSigning(boolean signing) {
        this.signing = signing;
    }
}
