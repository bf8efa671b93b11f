// Stand-in for Paper's Commands registrar: node builders, and registration (with aliases) on the server's dispatcher.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;

public final class Commands {

    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public Commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Registers the node, and a copy of it under each alias. The description is not shown by the stand-in. */
    public void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        dispatcher.register(node);
        for (String alias : aliases) {
            dispatcher.register(new LiteralCommandNode<>(alias, node.getRequirement(), node.getCommand(), node.getChildren()));
        }
    }
}
