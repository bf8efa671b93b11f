/*
 * Keeps every newsletter in an in-memory map keyed by its lowercase name, and mirrors each one to
 * its own YAML file in a folder under the plugin data folder. loadAll empties the map and refills
 * it from disk, so lookups return nothing until it has run. create and save write a single file,
 * and delete removes the entry from both the map and the disk. The static checkName has no side
 * effects, so a name can be validated before anything is created.
 */
package io.github.valvirex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Owns newsletters. Each lives in its own YAML file under
 * {@code newsletters/<key>.yml}.
 */
public final class NewsletterStore {

    /**
     * Names that match these subcommand words are rejected by checkName.
     */
    private static final Set<String> RESERVED = Set.of(
            "new", "edit", "amend", "discard", "delete",
            "plugins", "list", "reload", "help");
    private static final int MAX_NAME_LENGTH = 32;

    /** Result of validating a newsletter name before any side effects. */
    public sealed interface NameCheck permits NameCheck.Valid, NameCheck.Invalid {
        record Valid(String key) implements NameCheck {}
        record Invalid(String reason) implements NameCheck {}
    }

    /** Check a name without creating anything. */
    public static NameCheck checkName(String raw) {
        if (raw == null || raw.isBlank()) {
            return new NameCheck.Invalid("Newsletter names cannot be empty.");
        }
        // Lowercasing happens before the length and pattern checks, so "News_1" is checked and
        // returned as "news_1". Locale.ROOT keeps the result the same whatever the server's locale
        // is.
        String key = raw.toLowerCase(Locale.ROOT);
        if (key.length() > MAX_NAME_LENGTH) {
            return new NameCheck.Invalid("Newsletter names must be at most "
                    + MAX_NAME_LENGTH + " characters.");
        }
        // matches must cover the whole key, so "my news" fails because of the space.
        if (!key.matches("[a-z0-9_-]+")) {
            return new NameCheck.Invalid("Newsletter names may only use letters, "
                    + "numbers, hyphens and underscores.");
        }
        if (RESERVED.contains(key)) {
            return new NameCheck.Invalid("'" + key + "' is a reserved subcommand "
                    + "and cannot be used as a name.");
        }
        // "__default__" passes the pattern check above, since it uses only allowed
        // characters, so it needs its own rule to keep it apart from named newsletters.
        if (key.equals(Newsletter.DEFAULT_KEY)) {
            return new NameCheck.Invalid("That name is reserved. Use "
                    + "/newsletter with no name for the default.");
        }
        return new NameCheck.Valid(key);
    }

    private final Plugin plugin;
    private final File directory;
    /**
     * Insertion order is kept here, but all and namedKeys sort the keys anyway.
     */
    private final Map<String, Newsletter> cache = new LinkedHashMap<>();

    public NewsletterStore(Plugin plugin) {
        this.plugin = plugin;
        this.directory = new File(plugin.getDataFolder(), "newsletters");
    }

    // ---- access --------------------------------------------------------

    public Optional<Newsletter> get(String key) {
        return Optional.ofNullable(cache.get(key));
    }

    /** Direct lookup for a key that must exist. */
    public Newsletter getOrThrow(String key) {
        Newsletter n = cache.get(key);
        if (n == null) {
            throw new IllegalStateException("no newsletter " + key);
        }
        return n;
    }

    public boolean exists(String key) {
        return cache.containsKey(key);
    }

    /** Default first, then named newsletters alphabetically. */
    public List<Newsletter> all() {
        List<Newsletter> out = new ArrayList<>();
        get(Newsletter.DEFAULT_KEY).ifPresent(out::add);
        // The TreeSet sorts keys in natural string order, so the keys "zeta", "alpha" and the
        // default key yield the default, then alpha, then zeta.
        new TreeSet<>(cache.keySet()).stream()
                .filter(k -> !k.equals(Newsletter.DEFAULT_KEY))
                .map(cache::get)
                .forEach(out::add);
        return out;
    }

    public List<String> namedKeys() {
        return new ArrayList<>(new TreeSet<>(cache.keySet().stream()
                .filter(k -> !k.equals(Newsletter.DEFAULT_KEY))
                .toList()));
    }

    // ---- create / delete -----------------------------------------------

    public Newsletter create(String key) {
        // Nothing is validated here, and an existing key is replaced in the cache with its file
        // overwritten. checkName and exists must therefore be consulted first.
        Newsletter n = new Newsletter(key);
        n.createdAt(System.currentTimeMillis());
        cache.put(key, n);
        save(n);
        return n;
    }

    public void delete(String key) {
        // The cache entry is dropped even if the file cannot be deleted, and in that case the next
        // loadAll brings the newsletter back.
        cache.remove(key);
        File file = new File(directory, key + ".yml");
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("Could not delete " + file.getName());
        }
    }

    // ---- persistence ---------------------------------------------------

    public void loadAll() {
        cache.clear();
        // If the folder is missing and cannot be created, the cache stays empty after the clear
        // above.
        if (!directory.exists() && !directory.mkdirs()) {
            plugin.getLogger().severe("Could not create " + directory.getAbsolutePath());
            return;
        }
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            // This strips the four-character ".yml" suffix, so "weekly.yml" becomes key "weekly".
            // Keys read this way are not passed through checkName.
            String key = file.getName().substring(0, file.getName().length() - 4);
            try {
                // Any failure is caught per file, so one unreadable file is logged and skipped
                // while the rest still load.
                cache.put(key, read(key, file));
            } catch (Exception ex) {
                plugin.getLogger().log(Level.WARNING,
                        "Skipping unreadable newsletter " + file.getName(), ex);
            }
        }
        plugin.getLogger().info("Loaded " + cache.size() + " newsletter(s).");
    }

    private Newsletter read(String key, File file) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        Newsletter n = new Newsletter(key);
        n.pages(yaml.getStringList("pages"));
        n.version(yaml.getInt("version", 0));
        // When a field is missing, version falls back to 0, created-at to the load time and
        // last-amended to 0.
        n.createdAt(yaml.getLong("created-at", System.currentTimeMillis()));
        n.lastAmended(yaml.getLong("last-amended", 0L));
        // A draft is restored only when "draft" is a list. A missing or malformed owner string
        // leaves the owner null.
        if (yaml.isList("draft")) {
            String owner = yaml.getString("draft-owner");
            UUID ownerId = null;
            if (owner != null) {
                try { ownerId = UUID.fromString(owner); } catch (IllegalArgumentException ignored) {}
            }
            n.draft(yaml.getStringList("draft"), ownerId);
        }
        return n;
    }

    public void save(Newsletter n) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("pages", new ArrayList<>(n.pages()));
        yaml.set("version", n.version());
        yaml.set("created-at", n.createdAt());
        yaml.set("last-amended", n.lastAmended());
        // The draft keys are written only when a draft exists. Because each save starts from a
        // fresh configuration, a discarded draft disappears from the file.
        if (n.hasDraft()) {
            yaml.set("draft", new ArrayList<>(n.draft()));
            yaml.set("draft-owner", n.draftOwner() == null ? null : n.draftOwner().toString());
        }

        File file = new File(directory, n.key() + ".yml");
        try {
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("could not create " + directory);
            }
            // A failed save is only logged, and the in-memory newsletter keeps its changes.
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE,
                    "Failed to save newsletter " + n.key(), ex);
        }
    }

    public void saveAll() {
        for (Newsletter n : cache.values()) {
            save(n);
        }
    }

    /**
     * This returns a read-only view of the fixed reserved set.
     */
    public Set<String> reservedNames() {
        return Collections.unmodifiableSet(RESERVED);
    }
}
