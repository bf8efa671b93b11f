// Stand-in for Paper's LifecycleEventType: names an event a plug-in can handle.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
}
