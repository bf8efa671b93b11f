// Stand-in for Mojang Brigadier's LiteralCommandNode.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.List;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {

    /**
     * Uses the given children list itself; Brigadier's literal node starts with no children and
     * gains them through addChild.
     */
    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command, List<CommandNode<S>> children) {
        super(literal, requirement, command, children);
    }
}
