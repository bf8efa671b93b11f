/*
 * Builds the Brigadier command tree for /newsletter and implements each subcommand as a static
 * handler that returns 1 when it did something and 0 after reporting a refusal or that there was
 * nothing to do. Handlers use the plugin's store to look up and save newsletters, its book factory
 * to produce, read and rewrite books, its read tracker to record the version a player has seen,
 * and its session registry to track which newsletter each player is editing. Bare subcommands act
 * on the default key, while named variants lowercase the typed word first. The intended flow is
 * edit, which hands out a draft book, then amend, which publishes the saved draft, closes the
 * player's session and marks the new version as read for them.
 */
package io.github.valvirex;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** Brigadier tree for {@code /newsletter}. Bare {@code /newsletter} reads the default. */
public final class NewsletterCommand {

    private NewsletterCommand() {
    }

    /**
     * Every node sits under the READ permission check. Editing subcommands also need edit rights,
     * and delete and reload need admin rights. The trailing name argument catches any other single
     * word, so /newsletter events reads 'events'. Brigadier prefers a matching literal over an
     * argument, so a newsletter whose name equals a subcommand word such as list cannot be read
     * this way.
     */
    public static LiteralCommandNode<CommandSourceStack> build(NewsletterPlugin plugin) {
        // Only the typed text is lowercased, not the stored names, so a name is offered only if it
        // starts with that lowercased text. Empty input offers every name.
        SuggestionProvider<CommandSourceStack> names = (ctx, builder) -> {
            String remaining = builder.getRemainingLowerCase();
            for (String name : plugin.store().namedKeys()) {
                if (name.startsWith(remaining)) {
                    builder.suggest(name);
                }
            }
            return builder.buildFuture();
        };

        return Commands.literal("newsletter")
                .requires(source -> source.getSender().hasPermission(Permissions.READ))
                .executes(ctx -> read(plugin, ctx, Newsletter.DEFAULT_KEY))

                .then(Commands.literal("new")
                        .requires(source -> Permissions.canEditAnything(source.getSender()))
                        .executes(ctx -> create(plugin, ctx, Newsletter.DEFAULT_KEY))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .executes(ctx -> createNamed(plugin, ctx))))

                .then(Commands.literal("edit")
                        .requires(source -> Permissions.canEditAnything(source.getSender()))
                        .executes(ctx -> edit(plugin, ctx, Newsletter.DEFAULT_KEY, false))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests(names)
                                .executes(ctx -> edit(plugin, ctx, named(ctx), true))))

                .then(Commands.literal("amend")
                        .requires(source -> Permissions.canEditAnything(source.getSender()))
                        .executes(ctx -> amend(plugin, ctx, Newsletter.DEFAULT_KEY, false))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests(names)
                                .executes(ctx -> amend(plugin, ctx, named(ctx), true))))

                .then(Commands.literal("discard")
                        .requires(source -> Permissions.canEditAnything(source.getSender()))
                        .executes(ctx -> discard(plugin, ctx, Newsletter.DEFAULT_KEY))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests(names)
                                .executes(ctx -> discard(plugin, ctx, named(ctx)))))

                .then(Commands.literal("plugins")
                        .requires(source -> Permissions.canEditAnything(source.getSender()))
                        .executes(ctx -> appendPlugins(plugin, ctx)))

                .then(Commands.literal("list")
                        .executes(ctx -> list(plugin, ctx)))

                .then(Commands.literal("delete")
                        .requires(source -> Permissions.isAdmin(source.getSender()))
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests(names)
                                .executes(ctx -> delete(plugin, ctx))))

                .then(Commands.literal("reload")
                        .requires(source -> Permissions.isAdmin(source.getSender()))
                        .executes(ctx -> reload(plugin, ctx)))

                // Reading an unknown name simply reports it does not exist.
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests(names)
                        .executes(ctx -> read(plugin, ctx, named(ctx))))

                .build();
    }

    /**
     * Lowercasing with Locale.ROOT makes EVENTS and events the same key, whatever the server's
     * default locale. StringArgumentType.word() has already limited the input to one unquoted
     * word.
     */
    private static String named(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "name").toLowerCase(Locale.ROOT);
    }

    /**
     * Only a published newsletter can be read. One that exists with just a draft gets the same
     * reply as one that does not exist, so unpublished text never reaches readers.
     */
    private static int read(NewsletterPlugin plugin, CommandContext<CommandSourceStack> ctx, String key) {
        CommandSender sender = ctx.getSource().getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.error("Only a player can receive a newsletter book."));
            return 0;
        }

        var found = plugin.store().get(key);
        if (found.isEmpty() || !found.get().isPublished()) {
            player.sendMessage(Messages.info(Newsletter.DEFAULT_KEY.equals(key)
                    ? "No newsletter has been published yet."
                    : "There is no published newsletter called '" + key + "'."));
            return 0;
        }

        Newsletter newsletter = found.get();
        plugin.deliver(player, plugin.books().published(newsletter));
        // The version is recorded only after the book has been handed over, so a refused read
        // never counts as read.
        plugin.readers().markRead(player.getUniqueId(), newsletter.key(), newsletter.version());
        return 1;
    }

    /**
     * The key returned inside Valid is passed on, not the raw argument, so any normalising done by
     * checkName carries through. The cast assumes any result that is not Invalid is Valid.
     */
    private static int createNamed(NewsletterPlugin plugin, CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        var check = NewsletterStore.checkName(named(ctx));
        if (check instanceof NewsletterStore.NameCheck.Invalid invalid) {
            sender.sendMessage(Messages.error(invalid.reason()));
            return 0;
        }
        return create(plugin, ctx, ((NewsletterStore.NameCheck.Valid) check).key());
    }

    /**
     * The permission check comes first, then the existence check, so a sender without rights never
     * learns whether the name is taken. For example, key "events" is checked against the suffix
     * "events", and the default key against "default".
     */
    private static int create(NewsletterPlugin plugin, CommandContext<CommandSourceStack> ctx, String key) {
        CommandSender sender = ctx.getSource().getSender();
        // The default newsletter is checked against the "default" permission suffix.
        String gate = Newsletter.DEFAULT_KEY.equals(key) ? "default" : key;
        if (!Permissions.canEdit(sender, gate)) {
            sender.sendMessage(Messages.error("You do not have permission to create that newsletter."));
            return 0;
        }
        // Refusing here keeps create from replacing a newsletter that already has content. The
        // hint leaves out the name for the default because bare edit targets it.
        if (plugin.store().exists(key)) {
            sender.sendMessage(Messages.error("That newsletter already exists. Use /newsletter edit"
                    + (Newsletter.DEFAULT_KEY.equals(key) ? "" : " " + key) + " instead."));
            return 0;
        }
        Newsletter created = plugin.store().create(key);
        sender.sendMessage(Messages.success("Created "
                + (created.isDefault() ? "the default newsletter" : "newsletter '" + key + "'")
                + ". Run /newsletter edit" + (created.isDefault() ? "" : " " + key) + " to write it."));
        return 1;
    }

    /**
     * explicit is true only when a name was typed. Checks run in this order: player, existence,
     * permission, then the open-session guard, which applies only to the bare form.
     */
    private static int edit(NewsletterPlugin plugin, CommandContext<CommandSourceStack> ctx, String key,
            boolean explicit) {
        CommandSender sender = ctx.getSource().getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.error("Only a player can hold a book and quill."));
            return 0;
        }

        var found = plugin.store().get(key);
        if (found.isEmpty()) {
            player.sendMessage(Messages.error(Newsletter.DEFAULT_KEY.equals(key)
                    ? "The default newsletter does not exist yet. Create it with /newsletter new."
                    : "There is no newsletter called '" + key + "'. Create it with /newsletter new " + key + "."));
            return 0;
        }

        Newsletter newsletter = found.get();
        if (!Permissions.canEdit(player, newsletter)) {
            player.sendMessage(Messages.error("You do not have permission to edit that newsletter."));
            return 0;
        }

        if (!explicit && warnedAboutOpenSession(plugin, player, key, "edit")) {
            return 0;
        }

        // Warn if another operator is editing the same newsletter; the last draft saved wins.
        plugin.sessions().otherEditorOf(key, player.getUniqueId()).ifPresent(other -> {
            // The other editor may be offline, so the UUID is resolved through the offline-player
            // lookup, and describe supplies a fallback when no name is known.
            OfflinePlayer editor = plugin.getServer().getOfflinePlayer(other);
            player.sendMessage(Messages.error("Heads up: " + describe(editor)
                    + " is also editing this newsletter. The last draft saved wins."));
        });

        // The session is recorded only after every refusal path, so a failed edit never leaves a
        // session open that would trip the guard in a later bare command.
        plugin.sessions().open(player.getUniqueId(), key);

        // Going through deliver means a full inventory drops the draft book at the player's feet
        // instead of losing it.
        plugin.deliver(player, plugin.books().draft(newsletter));
        player.sendMessage(Messages.info("Editing " + (newsletter.isDefault()
                ? "the default newsletter" : "'" + key + "'")
                + ". Click Done in the book to save a draft, then /newsletter amend"
                + (newsletter.isDefault() ? "" : " " + key) + " to publish."));
        return 1;
    }

    /**
     * Console senders may publish too. The open-session guard needs a player, so it is skipped for
     * them, and the session and read updates further down also happen only for players.
     */
    private static int amend(NewsletterPlugin plugin, CommandContext<CommandSourceStack> ctx, String key,
            boolean explicit) {
        CommandSender sender = ctx.getSource().getSender();
        if (!explicit && sender instanceof Player player
                && warnedAboutOpenSession(plugin, player, key, "amend")) {
            return 0;
        }
        var found = plugin.store().get(key);
        if (found.isEmpty()) {
            sender.sendMessage(Messages.error(Newsletter.DEFAULT_KEY.equals(key)
                    ? "The default newsletter does not exist yet."
                    : "There is no newsletter called '" + key + "'."));
            return 0;
        }

        Newsletter newsletter = found.get();
        if (!Permissions.canEdit(sender, newsletter)) {
            sender.sendMessage(Messages.error("You do not have permission to publish that newsletter."));
            return 0;
        }

        if (!newsletter.hasDraft()) {
            sender.sendMessage(Messages.error("There are no unpublished changes. If you just typed in the book, "
                    + "click Done first — Minecraft only sends the pages to the server when you do."));
            return 0;
        }

        // The draft is published in memory first and then saved. The version reported afterwards
        // is the one after publishing, which is also the one marked read.
        newsletter.publishDraft();
        plugin.store().save(newsletter);

        // Publishing makes your view current.
        if (sender instanceof Player player) {
            plugin.sessions().close(player.getUniqueId());
            plugin.readers().markRead(player.getUniqueId(), newsletter.key(), newsletter.version());
        }

        sender.sendMessage(Messages.success("Published version " + newsletter.version() + " of "
                + (newsletter.isDefault() ? "the newsletter" : "'" + key + "'")
                + ". Players will be notified when they next log in."));
        return 1;
    }

    /**
     * The draft check comes before the permission check, so a sender without rights gets the "no
     * draft" reply when there is nothing to discard.
     */
    private static int discard(NewsletterPlugin plugin, CommandContext<CommandSourceStack> ctx, String key) {
        CommandSender sender = ctx.getSource().getSender();
        var found = plugin.store().get(key);
        if (found.isEmpty() || !found.get().hasDraft()) {
            sender.sendMessage(Messages.info("There is no draft to discard."));
            return 0;
        }

        Newsletter newsletter = found.get();
        if (!Permissions.canEdit(sender, newsletter)) {
            sender.sendMessage(Messages.error("You do not have permission to edit that newsletter."));
            return 0;
        }

        // Passing null for both the pages and the author is how the draft is dropped here. The
        // published pages are left alone.
        newsletter.draft(null, null);
        plugin.store().save(newsletter);

        if (sender instanceof Player player) {
            // The player's session is closed whichever newsletter it was recorded for.
            plugin.sessions().close(player.getUniqueId());
        }
        sender.sendMessage(Messages.success("Draft discarded. The published newsletter is unchanged."));
        return 1;
    }

    /**
     * Bare commands only target the default newsletter. Warns, and returns true, when the
     * player is currently editing a different newsletter.
     */
    private static boolean warnedAboutOpenSession(NewsletterPlugin plugin, Player player,
            String key, String verb) {
        // For example, with a session open on 'events', a bare edit targets the default key, the
        // keys differ, and the method warns and returns true. With no session, or a session on the
        // default, it returns false and the command goes ahead.
        var open = plugin.sessions().current(player.getUniqueId());
        if (open.isEmpty() || open.get().equals(key)) {
            return false;
        }
        player.sendMessage(Messages.error("You are currently editing '" + open.get()
                + "', but /newsletter " + verb + " with no name means the default newsletter."
                + " Run /newsletter " + verb + " " + open.get() + " instead,"
                + " or /newsletter discard " + open.get() + " to stop editing it."));
        return true;
    }

    /**
     * The target newsletter comes from the stamp on the book in the main hand, not from an
     * argument. The existing pages are read from that same book, the plugin pages are appended,
     * and the result is clamped to the page limit. It is then written back into the item,
     * restamped, and saved as a draft authored by the player.
     */
    private static int appendPlugins(NewsletterPlugin plugin, CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Messages.error("Hold the book and quill from /newsletter edit to use this."));
            return 0;
        }

        ItemStack held = player.getInventory().getItemInMainHand();
        var key = plugin.books().newsletterKeyOf(held);
        if (key.isEmpty()) {
            player.sendMessage(Messages.error("Hold the book and quill from /newsletter edit in your main hand."));
            return 0;
        }

        var found = plugin.store().get(key.get());
        if (found.isEmpty()) {
            player.sendMessage(Messages.error("That newsletter no longer exists."));
            return 0;
        }
        Newsletter newsletter = found.get();
        if (!Permissions.canEdit(player, newsletter)) {
            player.sendMessage(Messages.error("You do not have permission to edit that newsletter."));
            return 0;
        }

        // The result is copied into an ArrayList because List.of() and possibly the returned list
        // cannot be modified. A book with no readable pages starts from empty.
        List<String> pages = new ArrayList<>(plugin.books().readDraftPages(held).orElse(List.of()));

        List<String> appended = pluginPages(plugin);
        // This returns before anything is written, so the book and the stored draft stay as they
        // were.
        if (appended.isEmpty()) {
            player.sendMessage(Messages.info("No plugins matched the current filters."));
            return 0;
        }

        pages.addAll(appended);
        // Clamping happens before the write, so the item and the draft get the same trimmed list.
        // If the limit is 100, as the message below states, 95 existing plus 10 appended pages
        // would keep 100 and drop 5.
        BookFactory.Clamped clamped = BookFactory.clamp(pages);

        // On failure nothing is restamped or saved, so the stored draft does not diverge from the
        // book.
        if (!plugin.books().writePages(held, clamped.pages())) {
            player.sendMessage(Messages.error("Could not update the book in your hand."));
            return 0;
        }

        // Pages changed, so restamp the book before saving the new draft.
        plugin.books().restamp(held, newsletter);
        // The draft saved is exactly the clamped list written into the book, which keeps the held
        // copy and the stored copy in step.
        newsletter.draft(clamped.pages(), player.getUniqueId());
        plugin.store().save(newsletter);

        player.sendMessage(Messages.success("Appended " + appended.size() + " page(s) of plugin information to the book."));
        if (clamped.lostContent()) {
            player.sendMessage(Messages.error("The book hit Minecraft's 100-page limit: "
                    + clamped.droppedPages() + " page(s) were dropped."));
        }
        return 1;
    }

    /** Render the server plugin list as book pages. */
    private static List<String> pluginPages(NewsletterPlugin plugin) {
        // Excluded names are lowercased here and compared against lowercased plugin names below,
        // so the config match ignores case.
        List<String> excluded = plugin.getConfig().getStringList("plugins-command.exclude").stream()
                .map(name -> name.toLowerCase(Locale.ROOT))
                .toList();
        boolean includeDisabled = plugin.getConfig().getBoolean("plugins-command.include-disabled", false);
        boolean includeSelf = plugin.getConfig().getBoolean("plugins-command.include-self", true);
        String entryFormat = plugin.getConfig().getString("plugins-command.entry",
                "<dark_gray>- </dark_gray><name> <gray><version></gray>");
        // The floor of 1 stops a zero or negative setting from making the chunking loop below step
        // by 0 and never end.
        int perPage = Math.max(1, plugin.getConfig().getInt("plugins-command.lines-per-page", 12));

        List<String> lines = new ArrayList<>();
        // getPlugins returns an array, so it is copied into a list that can be sorted.
        // Case-insensitive ordering puts names such as alpha and Beta in alphabetical order
        // instead of capitals first.
        List<Plugin> registered = new ArrayList<>(List.of(plugin.getServer().getPluginManager().getPlugins()));
        registered.sort(Comparator.comparing(Plugin::getName, String.CASE_INSENSITIVE_ORDER));

        for (Plugin candidate : registered) {
            if (!includeDisabled && !candidate.isEnabled()) {
                continue;
            }
            if (!includeSelf && candidate.equals(plugin)) {
                continue;
            }
            if (excluded.contains(candidate.getName().toLowerCase(Locale.ROOT))) {
                continue;
            }
            // Only the literal <name> and <version> tokens are substituted, with plain
            // String.replace. Any other tags in the format are left as they are for whatever
            // renders the page.
            lines.add(entryFormat
                    .replace("<name>", candidate.getName())
                    .replace("<version>", candidate.getPluginMeta().getVersion()));
        }

        // An empty result tells the caller that nothing matched, and it then leaves the book
        // untouched.
        if (lines.isEmpty()) {
            return List.of();
        }

        String header = plugin.getConfig().getString("plugins-command.header", "<bold>Server Plugins</bold>");
        List<String> pages = new ArrayList<>();
        // Lines are split into chunks of perPage. With 30 lines and 12 per page that gives pages
        // of 12, 12 and 6 lines, and only the first page gets the header above its lines.
        for (int i = 0; i < lines.size(); i += perPage) {
            List<String> chunk = lines.subList(i, Math.min(lines.size(), i + perPage));
            StringBuilder page = new StringBuilder();
            // A header that is missing from the config or set to blank text is left out entirely
            // instead of adding an empty first line.
            if (i == 0 && header != null && !header.isBlank()) {
                page.append(header).append('\n');
            }
            page.append(String.join("\n", chunk));
            pages.add(page.toString());
        }
        return pages;
    }

    /**
     * The command tree only requires READ here, so readers can list too. Published newsletters
     * show their version and page count, and the draft marker is kept for senders who can edit.
     */
    private static int list(NewsletterPlugin plugin, CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        List<Newsletter> all = plugin.store().all();
        if (all.isEmpty()) {
            sender.sendMessage(Messages.info("No newsletters exist yet."));
            return 0;
        }

        boolean editor = Permissions.canEditAnything(sender);
        sender.sendMessage(Messages.info("Newsletters:"));
        for (Newsletter newsletter : all) {
            StringBuilder line = new StringBuilder("  ")
                    .append(newsletter.isDefault() ? "(default)" : newsletter.displayName());
            if (newsletter.isPublished()) {
                line.append(" — v").append(newsletter.version())
                        .append(", ").append(newsletter.pages().size()).append(" page(s)");
            } else {
                line.append(" — never published");
            }
            // Only editors are shown pending drafts.
            if (editor && newsletter.hasDraft()) {
                line.append(" [unpublished draft]");
            }
            sender.sendMessage(Messages.info(line.toString()));
        }
        return 1;
    }

    /**
     * The default newsletter is refused before the existence check, so it can never be deleted,
     * even by admins.
     */
    private static int delete(NewsletterPlugin plugin, CommandContext<CommandSourceStack> ctx) {
        CommandSender sender = ctx.getSource().getSender();
        String key = named(ctx);
        if (Newsletter.DEFAULT_KEY.equals(key)) {
            sender.sendMessage(Messages.error("The default newsletter cannot be deleted."));
            return 0;
        }
        if (!plugin.store().exists(key)) {
            sender.sendMessage(Messages.error("There is no newsletter called '" + key + "'."));
            return 0;
        }
        plugin.store().delete(key);
        sender.sendMessage(Messages.success("Deleted newsletter '" + key + "'."));
        return 1;
    }

    /**
     * The config is reloaded first, then newsletters and read state are read back from storage.
     * Edit sessions are cleared last, so no player keeps a session from before the reload.
     */
    private static int reload(NewsletterPlugin plugin, CommandContext<CommandSourceStack> ctx) {
        plugin.reloadConfig();
        plugin.store().loadAll();
        plugin.readers().load();
        plugin.sessions().clear();
        ctx.getSource().getSender().sendMessage(Messages.success("Newsletter reloaded. Any open edit sessions were cleared."));
        return 1;
    }

    /**
     * getName can be null for a player this server has no record of, and the fallback keeps the
     * warning readable.
     */
    private static String describe(OfflinePlayer player) {
        String name = player.getName();
        return name != null ? name : "another operator";
    }
}
