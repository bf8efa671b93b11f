// Stand-in for Paper's BookMeta: a written book's title, author, generation and formatted pages.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface BookMeta extends WritableBookMeta {

    enum Generation { ORIGINAL }

    Component title();

    void title(Component title);

    Component author();

    void author(Component author);

    void pages(List<Component> pages);

    void setGeneration(Generation generation);
}
