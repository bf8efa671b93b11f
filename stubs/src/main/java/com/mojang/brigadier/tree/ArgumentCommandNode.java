// Stand-in for Mojang Brigadier's ArgumentCommandNode.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {

    private final ArgumentType<T> type;
    private final SuggestionProvider<S> suggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, SuggestionProvider<S> suggestions,
            Predicate<S> requirement, Command<S> command, List<CommandNode<S>> children) {
        super(name, requirement, command, children);
        this.type = type;
        this.suggestions = suggestions;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    /**
     * Null when no provider was set. Brigadier calls this getCustomSuggestions and then falls back
     * to the type's own suggestions; here such a node offers none.
     */
    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }
}
