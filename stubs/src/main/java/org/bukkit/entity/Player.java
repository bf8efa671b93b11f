// Stand-in for Bukkit's Player: op status, per-player permission grants over plugin.yml defaults, an inventory.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player implements CommandSender, OfflinePlayer {

    private final Server server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> grants = new HashMap<>();
    private boolean op;
    private boolean online;

    /** The same name always gives the same UUID, as on an offline-mode server. */
    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return id;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        return new Location();
    }

    public Location getEyeLocation() {
        return new Location();
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public void setPermission(String permission, boolean value) {
        grants.put(permission, value);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, message);
    }

    /** A grant decides; else the plugin.yml default; an undeclared node is for operators only. */
    @Override
    public boolean hasPermission(String permission) {
        // Names match case-sensitively and a node's plugin.yml children are not granted with it,
        // unlike Bukkit.
        Boolean granted = grants.get(permission);
        return granted != null ? granted : server.permissionDefault(permission, op);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        // Declared nodes the player lacks come back with the value false, where Bukkit lists only
        // the defaults that hold for the player.
        return Stream.concat(server.declaredPermissions().stream(), grants.keySet().stream()).distinct()
                .map(permission -> new PermissionAttachmentInfo(permission, hasPermission(permission)))
                .collect(Collectors.toSet());
    }
}
