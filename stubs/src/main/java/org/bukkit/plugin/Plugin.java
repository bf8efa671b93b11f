// Stand-in for Bukkit's Plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {

    String getName();

    boolean isEnabled();

    PluginMeta getPluginMeta();

    File getDataFolder();

    Logger getLogger();
}
