// Stand-in for Mojang Brigadier's CommandDispatcher: runs and completes typed lines through the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {

    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", source -> true, null, new ArrayList<>());

    public void register(LiteralCommandNode<S> node) {
        // Replaces an earlier node of the same name, unlike Brigadier, which merges the new node's
        // command and children into the existing node.
        root.getChildren().removeIf(child -> child.getName().equals(node.getName()));
        root.getChildren().add(node);
    }

    /** Runs a line: each word takes a literal of its name before an argument; a node the source may not use is not there. */
    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split(" +");
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(words, words.length, source, arguments);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Completes the last word of a line with the literals and argument suggestions the source may use. */
    public List<String> complete(String input, S source) {
        String[] words = input.stripLeading().split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(words, words.length - 1, source, arguments);
        List<String> out = new ArrayList<>();
        if (node == null) {
            return out;
        }
        String last = words[words.length - 1];
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getSuggestions() != null) {
                out.addAll(argument.getSuggestions()
                        .getSuggestions(new CommandContext<>(source, arguments), new SuggestionsBuilder(last))
                        .join().getList());
            } else if (child instanceof LiteralCommandNode && child.getName().startsWith(last)) {
                // Matching here is case-sensitive, whereas Brigadier offers a literal whose
                // lower-case form starts with the typed text in lower case.
                out.add(child.getName());
            }
        }
        return out;
    }

    private CommandNode<S> walk(String[] words, int count, S source, Map<String, Object> arguments) {
        CommandNode<S> node = root;
        for (int i = 0; i < count && node != null; i++) {
            node = node.childFor(words[i]);
            if (node != null && !node.canUse(source)) {
                return null;
            }
            if (node instanceof ArgumentCommandNode<S, ?> argument) {
                arguments.put(argument.getName(), argument.getType().parse(words[i]));
            }
        }
        return node;
    }
}
