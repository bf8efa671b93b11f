package io.github.valvirex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Turns the vanilla book editor into the newsletter editor. When a player finishes editing a writable book
 * tagged with a newsletter key, the edits are diverted into that newsletter's <em>draft</em> — the live
 * published book is untouched until {@code /newsletter amend}.
 *
 * <p>Signing is suppressed: the book stays writable and publishing goes through {@code /newsletter amend}.
 */
public final class BookEditListener implements Listener {

    private final NewsletterPlugin plugin;

    public BookEditListener(NewsletterPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onEditBook(PlayerEditBookEvent event) {
        Player player = event.getPlayer();

        // The newsletter a tagged book belongs to is read from the item in the slot the book came out of.
        ItemStack source = itemAt(player, event.getSlot());
        // Only writable books carrying the newsletter key tag resolve to a key; any other book
        // edit passes through untouched.
        Optional<String> keyOpt = plugin.books().newsletterKeyOf(source);
        if (keyOpt.isEmpty()) {
            return; // not one of ours
        }

        // A tag can outlive its newsletter, so a missing key is reported and the edit proceeds as
        // a normal book edit.
        Newsletter newsletter = plugin.store().get(keyOpt.get()).orElse(null);
        if (newsletter == null) {
            player.sendMessage(Messages.error("That newsletter no longer exists; this book is now just a book."));
            return;
        }
        // Permission is checked on every save, so losing edit rights after taking a copy stops
        // further drafts.
        if (!Permissions.canEdit(player, newsletter)) {
            player.sendMessage(Messages.error("You no longer have permission to edit that newsletter."));
            return;
        }

        // Suppress signing so the book stays editable; publishing is done with /newsletter amend.
        if (event.isSigning()) {
            // Clearing the flag keeps the item a writable book, so the tags read back on the next
            // edit are still present.
            event.setSigning(false);
            player.sendMessage(Messages.info(
                    "Signing is handled for you — run /newsletter amend"
                            + (newsletter.isDefault() ? "" : " " + newsletter.displayName()) + " to publish."));
        }

        BookMeta proposed = event.getNewBookMeta();
        // The copy keeps clamping off the event's own list.
        List<String> pages = new ArrayList<>(proposed.getPages());

        // Clamping before saving keeps stored drafts within the book limits, so the draft always
        // fits back into a book.
        BookFactory.Clamped clamped = BookFactory.clamp(pages);
        // Each save replaces the whole draft and hands ownership to the saving player.
        newsletter.draft(clamped.pages(), player.getUniqueId());
        plugin.store().save(newsletter);

        // Remember that this player is editing this newsletter.
        plugin.sessions().open(player.getUniqueId(), newsletter.key());

        // Re-stamp identity onto the output meta so the in-world book keeps pointing at this newsletter.
        plugin.books().stampMeta(proposed, newsletter);
        // Without handing the stamped meta back, the edited book would lose its key and the next
        // edit would be ignored.
        event.setNewBookMeta(proposed);

        player.sendMessage(Messages.success("Draft saved (" + clamped.pages().size()
                + " page(s)). Run /newsletter amend" + (newsletter.isDefault() ? "" : " " + newsletter.displayName())
                + " to publish it."));
        // Loss is reported after the save, so the clamped draft is kept even when content was cut.
        if (clamped.lostContent()) {
            player.sendMessage(Messages.error("Some content exceeded Minecraft's book limits and was cut: "
                    + clamped.droppedPages() + " page(s) dropped, " + clamped.truncatedPages()
                    + " page(s) truncated."));
        }
    }

    /** The item a book-edit event refers to, mirroring PlayerEditBookEvent's slot convention. */
    private static ItemStack itemAt(Player player, int slot) {
        // Slot -1 means the off hand, 0 to 8 a hotbar slot; anything else falls back to the main
        // hand.
        if (slot == -1) {
            return player.getInventory().getItemInOffHand();
        }
        if (slot >= 0 && slot <= 8) {
            return player.getInventory().getItem(slot);
        }
        return player.getInventory().getItemInMainHand();
    }
}
