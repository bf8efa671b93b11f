package io.github.valvirex;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Tracks, per player, the newest version they have read of each newsletter —
 * the data behind "read and unread newsletters". Persisted to
 * {@code readers.yml}, rewritten as a whole when dirty.
 */
public final class ReadTracker {

    private final Plugin plugin;
    private final File file;
    /**
     * Player -> newsletter key -> newest version read; a missing player or key reads as version 0.
     */
    private final Map<UUID, Map<String, Integer>> seen = new ConcurrentHashMap<>();
    // Last sign-in time per player. Kept separately so a pruned player can be
    // forgotten from both structures.
    private final Map<UUID, Long> lastSeen = new ConcurrentHashMap<>();
    /**
     * Volatile so a save on another thread sees changes made through markRead() and touch().
     */
    private volatile boolean dirty;

    public ReadTracker(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "readers.yml");
    }

    public void load() {
        seen.clear();
        lastSeen.clear();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) {
            return;
        }
        for (String rawId : players.getKeys(false)) {
            UUID id;
            try {
                id = UUID.fromString(rawId);
            } catch (IllegalArgumentException ex) {
                // Entries whose key is not a valid UUID are skipped and are dropped on the next
                // save.
                continue;
            }
            ConfigurationSection entry = players.getConfigurationSection(rawId);
            if (entry == null) {
                continue;
            }
            // A missing last-seen loads as 0, so prune() with any positive day count removes that
            // player.
            lastSeen.put(id, entry.getLong("last-seen", 0));
            ConfigurationSection read = entry.getConfigurationSection("seen");
            if (read == null) {
                continue;
            }
            Map<String, Integer> versions = new ConcurrentHashMap<>();
            for (String key : read.getKeys(false)) {
                versions.put(key, read.getInt(key, 0));
            }
            seen.put(id, versions);
        }
    }

    /**
     * Drop players whose last sign-in is older than {@code days}, so read-state
     * stays bounded by active players rather than every UUID that ever joined.
     * {@code days <= 0} disables pruning. Players absent from {@code lastSeen}
     * are untouched.
     */
    public void prune(int days) {
        if (days <= 0) {
            return;
        }
        // For example, days = 30 gives a cutoff of now minus 2,592,000,000 ms.
        long cutoff = System.currentTimeMillis() - Duration.ofDays(days).toMillis();
        int before = seen.size();
        // Pruning goes through lastSeen, so players who have read-state but no last-seen entry are
        // never pruned.
        lastSeen.entrySet().removeIf(e -> {
            if (e.getValue() < cutoff) {
                seen.remove(e.getKey());
                return true;
            }
            return false;
        });
        // Dirty is set only when read-state shrank; a player with only a last-seen entry who is
        // dropped does not mark the file dirty.
        if (seen.size() != before) {
            dirty = true;
            plugin.getLogger().info("Pruned "
                    + (before - seen.size()) + " stale reader record(s).");
        }
    }

    /** True if this player has any recorded read-state or sign-in time. */
    public boolean isKnown(UUID player) {
        return seen.containsKey(player) || lastSeen.containsKey(player);
    }

    /** The newest version this player has read of a newsletter; 0 if none. */
    public int seenVersion(UUID player, String newsletterKey) {
        Map<String, Integer> versions = seen.get(player);
        return versions == null ? 0 : versions.getOrDefault(newsletterKey, 0);
    }

    public void markRead(UUID player, String newsletterKey, int version) {
        // The inner map is concurrent because it may be written while a save iterates it.
        seen.computeIfAbsent(player, p -> new ConcurrentHashMap<>())
                .put(newsletterKey, version);
        dirty = true;
    }

    /** Mark every current newsletter as read by this player. */
    public void markAllRead(UUID player, NewsletterStore store) {
        for (Newsletter n : store.all()) {
            markRead(player, n.key(), n.version());
        }
    }

    /**
     * Record that this player is currently online, updating their last-seen
     * timestamp.
     */
    public void touch(UUID player) {
        lastSeen.put(player, System.currentTimeMillis());
        dirty = true;
    }

    public void saveIfDirty() {
        if (!dirty) {
            return;
        }
        // Cleared before writing so that changes made during the save leave it set again and get
        // saved next time.
        dirty = false;
        YamlConfiguration yaml = new YamlConfiguration();
        // Only players with a last-seen entry are written, so read-state for a player never
        // touched is lost on save.
        for (Map.Entry<UUID, Long> entry : lastSeen.entrySet()) {
            String base = "players." + entry.getKey();
            yaml.set(base + ".last-seen", entry.getValue());
            Map<String, Integer> versions = seen.get(entry.getKey());
            if (versions != null) {
                for (Map.Entry<String, Integer> read : versions.entrySet()) {
                    // The key is used as a YAML path segment; this works because keys never
                    // contain '.'.
                    yaml.set(base + ".seen." + read.getKey(), read.getValue());
                }
            }
        }
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("could not create " + parent);
            }
            yaml.save(file);
        } catch (IOException ex) {
            // On failure the flag is set again so the next call retries the full write.
            dirty = true;
            plugin.getLogger().log(Level.SEVERE, "Failed to save reader index", ex);
        }
    }
}
