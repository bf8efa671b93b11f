// Stand-in for Mojang Brigadier's CommandSyntaxException: a line the tree cannot run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
