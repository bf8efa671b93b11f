/*
 * Plugin entry point: on enable it runs startup checks, then builds the newsletter store, read
 * tracker, book factory and session registry. It loads stored data, registers the listeners and
 * the Brigadier command with two aliases, and schedules saving of read state off the main thread.
 * The four components are shared with the command handlers through accessors. They stay null when
 * the startup checks fail, which is why onDisable checks each one. deliver is the common way to
 * hand a book to a player.
 */
package io.github.valvirex;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** Entry point: wires storage, read tracking, the book factory and the edit guard. */
public final class NewsletterPlugin extends JavaPlugin {

    private NewsletterStore store;
    private ReadTracker readers;
    private BookFactory books;
    private EditSessions sessions;

    @Override
    public void onEnable() {
        // The default config is written before anything reads it, so getConfig has the bundled
        // defaults on a first start.
        saveDefaultConfig();

        // Disable before touching anything else.
        if (!passesStartupChecks()) {
            // Returning straight after disabling leaves every component null and registers no
            // listeners, commands or tasks.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.store = new NewsletterStore(this);
        this.readers = new ReadTracker(this);
        this.books = new BookFactory(this);
        this.sessions = new EditSessions();

        store.loadAll();
        readers.load();
        // Pruning runs after load so it works on the stored read state. It uses a 90-day cutoff
        // when the key is absent.
        readers.prune(getConfig().getInt("storage.prune-readers-after-days", 90));

        getServer().getPluginManager().registerEvents(new JoinListener(this), this);
        getServer().getPluginManager().registerEvents(new BookEditListener(this), this);

        // Register the command tree through Paper's Brigadier lifecycle.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands commands = event.registrar();
            commands.register(
                    NewsletterCommand.build(this),
                    "Read and manage server newsletters",
                    List.of("news", "nl"));
        });

        // Save read state periodically off the main thread.
        long interval = Math.max(20L, getConfig().getLong("storage.save-interval-seconds", 60L) * 20L);
        // The config value is in seconds and is turned into ticks at 20 per second, with a floor
        // of 20 ticks. The default of 60 seconds gives 1200 ticks, and the first save runs one
        // full interval after enable.
        getServer().getScheduler().runTaskTimerAsynchronously(
                this, readers::saveIfDirty, interval, interval);
    }

    @Override
    public void onDisable() {
        // Each component is null-checked because a failed startup check returns before any of them
        // is created. Read state and newsletters are saved before the sessions are dropped.
        if (readers != null) {
            readers.saveIfDirty();
        }
        if (store != null) {
            store.saveAll();
        }
        if (sessions != null) {
            sessions.clear();
        }
    }

    /** Guards against running on a server shape the plugin cannot support. */
    private boolean passesStartupChecks() {
        if (isFolia()) {
            getLogger().severe("Newsletter does not support Folia: it uses the main-thread scheduler"
                    + " and cross-region inventory access. Disabling cleanly.");
            return false;
        }

        // The version string is cut at the first '-' and then at the first '.', so one starting
        // with '26.1-' yields 26. A string that cannot be parsed yields 0, which skips the check
        // and lets the plugin start.
        int major = majorVersion(Bukkit.getBukkitVersion());
        if (major > 0 && major < 26) {
            getLogger().severe("Newsletter requires Minecraft 26.1 or newer (found "
                    + Bukkit.getBukkitVersion() + ").");
            return false;
        }
        return true;
    }

    private static boolean isFolia() {
        try {
            // Folia is detected by whether this class can be loaded. It is never used beyond that
            // probe.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    private static int majorVersion(String bukkitVersion) {
        try {
            String head = bukkitVersion.split("-")[0];
            return Integer.parseInt(head.split("\\.")[0]);
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    // --- shared helpers ------------------------------------------------------------

    /**
     * Give a book to a player without ever deleting it: whatever does not fit in the
     * inventory is dropped in front of them.
     */
    public void deliver(Player player, ItemStack book) {
        // addItem returns the stacks that did not fit, keyed by their index, so an empty map means
        // the book was fully stored.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(book);
        if (leftover.isEmpty()) {
            return;
        }
        for (ItemStack rest : leftover.values()) {
            Item dropped = player.getWorld().dropItem(player.getEyeLocation(), rest);
            // With an owner set, only this player can pick the item up. A pickup delay of 0 lets
            // them collect it at once, and the small velocity pushes it forward along their look
            // direction.
            dropped.setOwner(player.getUniqueId());
            dropped.setPickupDelay(0);
            dropped.setVelocity(player.getLocation().getDirection().multiply(0.2));
        }
        player.sendMessage(Messages.info("Your inventory was full, so the book was dropped in front of you."));
    }

    public void tell(Player player, Component message) {
        player.sendMessage(message);
    }

    public NewsletterStore store() {
        return store;
    }

    public ReadTracker readers() {
        return readers;
    }

    public BookFactory books() {
        return books;
    }

    public EditSessions sessions() {
        return sessions;
    }
}
