// Stand-in for Bukkit's WritableBookMeta: the pages of a book and quill.
package org.bukkit.inventory.meta;

import java.util.List;

public interface WritableBookMeta extends ItemMeta {

    List<String> getPages();

    void setPages(List<String> pages);
}
