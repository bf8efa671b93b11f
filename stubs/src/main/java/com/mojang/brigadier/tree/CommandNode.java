// Stand-in for Mojang Brigadier's CommandNode: a node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.List;
import java.util.function.Predicate;

public abstract class CommandNode<S> {

    private final String name;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final List<CommandNode<S>> children;

    protected CommandNode(String name, Predicate<S> requirement, Command<S> command, List<CommandNode<S>> children) {
        this.name = name;
        this.requirement = requirement;
        this.command = command;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** The child that takes a typed word: the literal of that name, else the first argument. */
    public CommandNode<S> childFor(String word) {
        for (CommandNode<S> child : children) {
            if (child instanceof LiteralCommandNode && child.name.equals(word)) {
                return child;
            }
        }
        // Only the first argument child is tried; Brigadier tries each argument child.
        return children.stream().filter(child -> child instanceof ArgumentCommandNode).findFirst().orElse(null);
    }
}
