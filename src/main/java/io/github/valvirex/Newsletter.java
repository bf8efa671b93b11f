package io.github.valvirex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A single newsletter: a named (or anonymous default) book of pages, with an in-progress draft and a
 * monotonically increasing published {@link #version() version}.
 *
 * <p>The version is the unit of change for reader notifications: a reader has seen a newsletter when their
 * recorded read version is {@code >= version}. Bumping the version exactly once per <em>publish</em> (never
 * per draft edit) means an unpublished draft never triggers a false "new newsletter" notice.
 *
 * <p>Page bodies are stored as <em>sources</em>: raw MiniMessage when the plugin is configured for it, or
 * plain text otherwise.
 */
public final class Newsletter {

    /** Sentinel key for the anonymous default newsletter. */
    public static final String DEFAULT_KEY = "__default__";

    /**
     * The key is both identity and display name for named newsletters, so it cannot change.
     */
    private final String key;

    private List<String> pages = new ArrayList<>();
    /** Null means "no draft in progress"; edits only take effect on publish. */
    private List<String> draft;
    private UUID draftOwner;

    private int version;
    private long createdAt;
    private long lastAmended;

    public Newsletter(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public boolean isDefault() {
        return DEFAULT_KEY.equals(key);
    }

    /** The name shown to players; {@code null} for the anonymous default newsletter. */
    public String displayName() {
        // Callers must handle null here; message builders add nothing for the default newsletter.
        return isDefault() ? null : key;
    }

    /** The substring used to build this newsletter's permission node suffix. */
    public String permissionSuffix() {
        // The default newsletter's internal key is never exposed in permission nodes; "default" is
        // used instead.
        return isDefault() ? "default" : key;
    }

    /** Currently published pages (raw sources). Unmodifiable view. */
    public List<String> pages() {
        return Collections.unmodifiableList(pages);
    }

    public void pages(List<String> pages) {
        // Copied so later changes to the caller's list never alter published content.
        this.pages = new ArrayList<>(pages);
    }

    public boolean isPublished() {
        return version > 0;
    }

    public boolean hasDraft() {
        return draft != null;
    }

    /** The in-progress draft pages, or null if none. */
    public List<String> draft() {
        return draft == null ? null : Collections.unmodifiableList(draft);
    }

    public void draft(List<String> draft, UUID owner) {
        // Passing null discards the draft and its owner together, so an owner never exists without
        // a draft.
        this.draft = draft == null ? null : new ArrayList<>(draft);
        this.draftOwner = draft == null ? null : owner;
    }

    public UUID draftOwner() {
        return draftOwner;
    }

    public int version() {
        return version;
    }

    public void version(int version) {
        this.version = version;
    }

    public long createdAt() {
        return createdAt;
    }

    public void createdAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long lastAmended() {
        return lastAmended;
    }

    public void lastAmended(long lastAmended) {
        this.lastAmended = lastAmended;
    }

    /**
     * Promotes the current draft to the published pages, clears the draft, bumps the version, and stamps
     * {@link #lastAmended()}. Throws if there is no draft.
     */
    public void publishDraft() {
        // Publishing with no draft throws rather than bumping the version, which would notify
        // readers of nothing new.
        if (draft == null) {
            throw new IllegalStateException("no draft to publish");
        }
        this.pages = new ArrayList<>(draft);
        this.draft = null;
        this.draftOwner = null;
        // The only place the version rises from pages changing; one publish moves 3 to 4 and makes
        // readers at 3 unread.
        this.version = version + 1;
        this.lastAmended = System.currentTimeMillis();
    }

    /** The pages an editable copy should be built from: the live draft if one exists, else published content. */
    public List<String> workingPages() {
        // Copies made while a draft exists start from the draft, so unpublished edits carry over
        // between copies.
        return draft != null ? Collections.unmodifiableList(draft) : pages();
    }
}
