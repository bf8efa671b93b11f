// Stand-in for the Paper server: loads plug-ins as a server does and holds what they reach through it.
package org.bukkit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.RegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File root;
    private final String version;
    private final Consumer<String> out;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The console holds every permission. */
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(Component message) {
            print("console", message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public Set<PermissionAttachmentInfo> getEffectivePermissions() {
            // Empty even though hasPermission grants every node, unlike Bukkit, whose console
            // lists the default permissions it holds as an operator.
            return Set.of();
        }
    };

    /** A server in the folder {@code root}, reporting the Bukkit version given and printing each line to {@code out}. */
    public Server(File root, String version, Consumer<String> out) {
        this.root = root;
        this.version = version;
        this.out = out;
        // Each new Server replaces the one that Bukkit's static calls reach, where
        // Bukkit.setServer refuses a second server.
        Bukkit.server = this;
    }

    /** Loads a plug-in jar or class folder: its plugin.yml, its main class and its data folder plugins/&lt;name&gt;/. */
    public JavaPlugin load(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        PluginMeta meta;
        try (Reader reader = new InputStreamReader(loader.findResource("plugin.yml").openStream(), StandardCharsets.UTF_8)) {
            meta = new PluginMeta(YamlConfiguration.loadConfiguration(reader));
        }
        permissionDefaults.putAll(meta.getPermissionDefaults());
        JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, meta, new File(root, "plugins/" + meta.getName()), loader, logger(meta.getName()));
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    /** Enables every loaded plug-in, then hands those still enabled the command registrar. */
    public void enablePlugins() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
            pluginManager.enablePlugin(plugin);
        }
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin.isEnabled()) {
                ((JavaPlugin) plugin).getLifecycleManager()
                        .fire(LifecycleEvents.COMMANDS, new RegistrarEvent<>(new Commands(dispatcher)));
            }
        }
    }

    public void stop() {
        // Plug-ins are disabled here in load order, where Bukkit disables them in reverse order.
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
    }

    /** Runs a typed command line, with or without its leading slash, as the sender. */
    public void dispatch(CommandSender sender, String line) {
        try {
            dispatcher.execute(line.strip().replaceFirst("^/", ""), () -> sender);
        } catch (CommandSyntaxException ex) {
            sender.sendMessage(Component.text(ex.getMessage(), NamedTextColor.RED));
        }
    }

    public List<String> complete(CommandSender sender, String partial) {
        return dispatcher.complete(partial.stripLeading().replaceFirst("^/", ""), () -> sender);
    }

    public String getBukkitVersion() {
        return version;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld() {
        return world;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** The player of that name, online or not; the server makes one up the first time. */
    public Player getPlayer(String name) {
        return players.computeIfAbsent(name, n -> new Player(this, n));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        // Only players already made by getPlayer are found, where Bukkit also looks up players
        // known from saved data.
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return () -> null;
    }

    public Set<String> declaredPermissions() {
        return permissionDefaults.keySet();
    }

    /** What a plugin.yml default gives; an undeclared node is for operators only. */
    public boolean permissionDefault(String permission, boolean op) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public void print(String receiver, Component message) {
        print("[" + receiver + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void print(String line) {
        out.accept(line);
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel() + ": " + record.getMessage()
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }
}
