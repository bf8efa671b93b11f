// Stand-in for Paper's LifecycleEvents: the command registration event.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.RegistrarEvent;

public final class LifecycleEvents {

    public static final LifecycleEventType<RegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>();

    private LifecycleEvents() {
    }
}
