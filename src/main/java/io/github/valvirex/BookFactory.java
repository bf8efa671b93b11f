package io.github.valvirex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.WritableBookMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds and reads the two kinds of newsletter book:
 *
 * <ul>
 *   <li>the <em>published</em> book — a {@code WRITTEN_BOOK} holding the newsletter's published pages; and</li>
 *   <li>the <em>editable</em> book — a {@code WRITABLE_BOOK} carrying the newsletter key plus the
 *       version it was forked from, which the editor modifies via the vanilla book-and-quill interface.</li>
 * </ul>
 */
public final class BookFactory {

    /** Per-book page cap. Pages beyond this are dropped. */
    public static final int MAX_PAGES = 100;
    /** Per-page character cap. We truncate anything longer rather than refuse the book. */
    public static final int MAX_PAGE_CHARS = 1024;
    /** Title length cap for published books. */
    private static final int MAX_TITLE_CHARS = 32;

    private final NewsletterPlugin plugin;
    /**
     * Both tag keys are namespaced to the plugin, so other plugins' data on the same item is never
     * read as ours.
     */
    private final NamespacedKey keyTag;
    private final NamespacedKey versionTag;

    public BookFactory(NewsletterPlugin plugin) {
        this.plugin = plugin;
        this.keyTag = new NamespacedKey(plugin, "newsletter");
        this.versionTag = new NamespacedKey(plugin, "base_version");
    }

    // ---------------------------------------------------------------------
    // Published (read-only) book
    // ---------------------------------------------------------------------

    /** Builds a fresh, signed, read-only book reflecting {@code newsletter}'s currently <em>published</em> version. */
    public ItemStack published(Newsletter newsletter) {
        ItemStack item = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) item.getItemMeta();

        // Titles are cut to 32 characters; a 40-character rendered title keeps only its first 32.
        meta.title(Component.text(truncate(titleOf(newsletter), MAX_TITLE_CHARS)));
        meta.author(Messages.parse(plugin.getConfig().getString("book.author", "Server Staff")));
        meta.setGeneration(BookMeta.Generation.ORIGINAL);
        meta.pages(renderPages(newsletter.pages()));

        // Meta changes apply only once set back onto the item.
        item.setItemMeta(meta);
        // The published copy is not stamped with our tags.
        return item;
    }

    private String titleOf(Newsletter newsletter) {
        if (newsletter.isDefault()) {
            return plugin.getConfig().getString("book.default-title", "Server Newsletter");
        }
        String template = plugin.getConfig().getString("book.named-title", "<name> Newsletter");
        // The rendered title is flattened to plain text because the title is cut by character
        // count, where tags would skew the length.
        return Messages.plain(Messages.parse(template, Messages.name(newsletter.displayName())));
    }

    /** Converts stored page sources to components according to the configured page format. */
    private List<Component> renderPages(List<String> sources) {
        // Any page-format value other than minimessage, in any case, renders pages as literal
        // text.
        boolean mini = "minimessage".equalsIgnoreCase(plugin.getConfig().getString("book.page-format", "minimessage"));
        List<Component> out = new ArrayList<>(sources.size());
        for (String source : sources) {
            // A malformed MiniMessage page falls back to its raw text rather than failing the
            // whole book.
            out.add(mini ? Messages.parse(source) : Messages.literal(source));
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Editable (writable) book
    // ---------------------------------------------------------------------

    /** Builds an editable copy of {@code newsletter}'s working pages, stamped with its key and version. */
    public ItemStack draft(Newsletter newsletter) {
        ItemStack item = new ItemStack(Material.WRITABLE_BOOK);
        WritableBookMeta meta = (WritableBookMeta) item.getItemMeta();
        // The list is copied because workingPages returns an unmodifiable view tied to the
        // newsletter.
        meta.setPages(new ArrayList<>(newsletter.workingPages()));
        // The version stamped here is the published version the copy was forked from, not a draft
        // counter.
        stamp(meta.getPersistentDataContainer(), newsletter);
        item.setItemMeta(meta);
        return item;
    }

    /** Reads the current pages of a writable book, or empty if {@code item} isn't one. */
    public Optional<List<String>> readDraftPages(ItemStack item) {
        if (item == null || item.getType() != Material.WRITABLE_BOOK) {
            return Optional.empty();
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }
        WritableBookMeta writable = (WritableBookMeta) meta;
        return Optional.of(new ArrayList<>(writable.getPages()));
    }

    /** The newsletter key an editable copy is associated with, if it carries our tag. */
    public Optional<String> newsletterKeyOf(ItemStack item) {
        if (item == null || item.getType() != Material.WRITABLE_BOOK) {
            return Optional.empty();
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }
        // An untagged writable book yields empty, which callers treat as an ordinary book.
        return Optional.ofNullable(meta.getPersistentDataContainer().get(keyTag, PersistentDataType.STRING));
    }

    /** The version an editable copy is based on, or {@code -1} if it carries no version stamp. */
    public int baseVersionOf(ItemStack item) {
        if (item == null || item.getType() != Material.WRITABLE_BOOK) {
            return -1;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return -1;
        }
        Integer version = meta.getPersistentDataContainer().get(versionTag, PersistentDataType.INTEGER);
        // -1 sits below any stored version, so an unstamped copy compares as older than every
        // published one.
        return version == null ? -1 : version;
    }

    /** Overwrites the pages of a writable book, returning {@code false} if {@code item} isn't one. */
    public boolean writePages(ItemStack item, List<String> pages) {
        if (item == null || item.getType() != Material.WRITABLE_BOOK) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        WritableBookMeta writable = (WritableBookMeta) meta;
        writable.setPages(new ArrayList<>(pages));
        // Without setting the meta back, the new pages would not reach the item.
        item.setItemMeta(writable);
        return true;
    }

    /** Re-stamps NBT identity onto a writable book. */
    public void restamp(ItemStack item, Newsletter newsletter) {
        if (item == null || item.getType() != Material.WRITABLE_BOOK) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        stamp(meta.getPersistentDataContainer(), newsletter);
        // Unlike stampMeta, this writes the meta back onto the item itself.
        item.setItemMeta(meta);
    }

    /** Stamps NBT identity onto arbitrary {@link ItemMeta} (used when the editor re-emits its output). */
    public void stampMeta(ItemMeta meta, Newsletter newsletter) {
        if (meta != null) {
            stamp(meta.getPersistentDataContainer(), newsletter);
        }
    }

    private void stamp(PersistentDataContainer pdc, Newsletter newsletter) {
        pdc.set(keyTag, PersistentDataType.STRING, newsletter.key());
        pdc.set(versionTag, PersistentDataType.INTEGER, newsletter.version());
    }

    // ---------------------------------------------------------------------
    // Size safety
    // ---------------------------------------------------------------------

    /** Result of clamping pages to the book limits. */
    public record Clamped(List<String> pages, int droppedPages, int truncatedPages) {
        public boolean lostContent() {
            return droppedPages > 0 || truncatedPages > 0;
        }
    }

    /** Clamps {@code pages} to the 100-page / 1024-char limits, reporting how much was lost. */
    public static Clamped clamp(List<String> pages) {
        List<String> out = new ArrayList<>();
        int truncated = 0;
        for (String page : pages) {
            // The loop stops at 100 kept pages, so 130 input pages keep 100 and report 30 dropped.
            if (out.size() >= MAX_PAGES) {
                break;
            }
            // Length is in UTF-16 chars; a 1500-char page keeps its first 1024 and counts as one
            // truncated page.
            if (page.length() > MAX_PAGE_CHARS) {
                out.add(page.substring(0, MAX_PAGE_CHARS));
                truncated++;
            } else {
                out.add(page);
            }
        }
        // Dropped is counted from the input size, so pages past the cap are never checked for
        // truncation.
        int dropped = Math.max(0, pages.size() - MAX_PAGES);
        return new Clamped(out, dropped, truncated);
    }

    private static String truncate(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max);
    }
}
