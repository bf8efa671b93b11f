// Stand-in for Bukkit's CommandSender: whoever runs a command and reads the answer.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(Component message);
}
