package io.github.valvirex;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks which newsletter each player last edited a book for, so that simultaneous editing of the same
 * newsletter by several players can be detected. Tracking is best-effort and never blocks anyone.
 */
public final class EditSessions {

    /** player UUID -> newsletter key they last edited a book for. */
    private final Map<UUID, String> editing = new ConcurrentHashMap<>();

    public void open(UUID player, String newsletterKey) {
        // One entry per player: opening a new session replaces the previous newsletter rather than
        // adding to it.
        editing.put(player, newsletterKey);
    }

    public void close(UUID player) {
        editing.remove(player);
    }

    public Optional<String> current(UUID player) {
        return Optional.ofNullable(editing.get(player));
    }

    /** Some player other than {@code except} with an open editing session on the newsletter, if any. */
    public Optional<UUID> otherEditorOf(String newsletterKey, UUID except) {
        // The scan covers every session, costs time in proportion to online editors, and returns
        // an arbitrary match when several exist.
        return editing.entrySet().stream()
                .filter(e -> e.getValue().equals(newsletterKey) && !e.getKey().equals(except))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /** Drops all sessions. */
    public void clear() {
        // Clearing loses only detection; no drafts or books depend on these entries.
        editing.clear();
    }
}
