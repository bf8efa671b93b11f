// Stand-in for Bukkit's JavaPlugin: what the server hands a plug-in, and its config.yml handling.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private final LifecycleEventManager lifecycle = new LifecycleEventManager();
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private YamlConfiguration config;
    private boolean enabled;

    /** Called by the server's loader, before onEnable. */
    public final void init(Server server, PluginMeta meta, File dataFolder, URLClassLoader loader, Logger logger) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Enabling runs onEnable and disabling onDisable, each only on a change. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return meta.getName();
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public LifecycleEventManager getLifecycleManager() {
        return lifecycle;
    }

    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads the data folder's config.yml over the jar's. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        URL defaults = loader.findResource("config.yml");
        if (defaults != null) {
            try (Reader reader = new InputStreamReader(defaults.openStream(), StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException ex) {
                // An unreadable config.yml in the jar throws here, unlike Bukkit, whose
                // getResource gives null for it, so the defaults are just left unset.
                throw new UncheckedIOException(ex);
            }
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL defaults = loader.findResource("config.yml");
        // A jar without config.yml returns here quietly in this stub, unlike Bukkit, whose
        // saveResource throws IllegalArgumentException for a missing embedded resource.
        if (file.exists() || defaults == null) {
            return;
        }
        try (InputStream in = defaults.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException ex) {
            // A failed copy throws here, where Bukkit logs it as severe instead.
            throw new UncheckedIOException(ex);
        }
    }
}
