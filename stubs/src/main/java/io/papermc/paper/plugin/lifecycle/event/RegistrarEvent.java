// Stand-in for Paper's registrar lifecycle event: hands a registrar to the plug-in's handler.
package io.papermc.paper.plugin.lifecycle.event;

public record RegistrarEvent<R>(R registrar) {
}
