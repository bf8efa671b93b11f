package io.github.valvirex;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Handles the "you have new newsletters" experience: when a player joins, we schedule a short delay, then
 * send the configured greeting and a notice for every newsletter whose published version is newer than the
 * one this player has read.
 */
public final class JoinListener implements Listener {

    private final NewsletterPlugin plugin;

    public JoinListener(NewsletterPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.getConfig().getBoolean("join.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // The known check must come before touch, otherwise every player would look returning.
        boolean firstTime = !plugin.readers().isKnown(id);
        plugin.readers().touch(id);

        // Optionally treat a brand-new player as fully caught-up instead of flooding them with every
        // newsletter the server has ever had.
        if (firstTime && !plugin.getConfig().getBoolean("join.notify-first-time-players", false)) {
            // Marking everything read now means only versions published after the first join raise
            // notices.
            plugin.readers().markAllRead(id, plugin.store());
        }

        // Deliver after the configured delay.
        long delay = Math.max(0, plugin.getConfig().getLong("join.delay-ticks", 40L));
        // The player object is captured, so greet must recheck that they are still online when it
        // runs.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> greet(player), delay);
    }

    private void greet(Player player) {
        if (!player.isOnline()) {
            return; // they left before the delayed task fired
        }

        if (player.hasPermission(Permissions.READ)) {
            String greeting = plugin.getConfig().getString("join.greeting");
            if (greeting != null && !greeting.isBlank()) {
                player.sendMessage(Messages.parse(greeting));
            }
        }

        // Greeting and update notices have separate permissions; a player may get either alone.
        if (!player.hasPermission(Permissions.NOTIFY)) {
            return;
        }

        for (Newsletter newsletter : plugin.store().all()) {
            // Version 0 means never published, so newsletters holding only drafts are skipped.
            if (!newsletter.isPublished()) {
                continue;
            }
            int seen = plugin.readers().seenVersion(player.getUniqueId(), newsletter.key());
            // A reader is caught up once their seen version reaches the current one; seeing
            // nothing is not recorded here.
            if (seen >= newsletter.version()) {
                continue;
            }
            if (newsletter.isDefault()) {
                // An empty default template parses to an empty component rather than failing.
                player.sendMessage(Messages.parse(plugin.getConfig().getString("join.updated-default", "")));
            } else {
                player.sendMessage(Messages.parse(
                        plugin.getConfig().getString("join.updated-named", ""),
                        Messages.name(newsletter.displayName())));
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting drops the session so the player no longer counts as a concurrent editor.
        plugin.sessions().close(event.getPlayer().getUniqueId());
    }
}
