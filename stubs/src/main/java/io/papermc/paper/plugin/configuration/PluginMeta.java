// Stand-in for Paper's PluginMeta: what a plug-in's plugin.yml declares.
package io.papermc.paper.plugin.configuration;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public final class PluginMeta {

    private final ConfigurationSection yaml;

    public PluginMeta(ConfigurationSection yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMainClass() {
        return yaml.getString("main");
    }

    /** Each declared permission node with its default: true, false, op (the default) or not op. */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> defaults = new HashMap<>();
        if (yaml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, spec) -> defaults.put(node.toString(),
                    spec instanceof Map<?, ?> map && map.get("default") != null ? map.get("default").toString() : "op"));
        }
        return defaults;
    }
}
