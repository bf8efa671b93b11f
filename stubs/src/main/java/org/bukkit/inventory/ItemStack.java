// Stand-in for Bukkit's ItemStack: getItemMeta hands out a copy, which changes nothing until set back.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemStack {

    private Material type;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        // The meta is kept unchanged, where Bukkit converts it to the new type's meta.
        this.type = type;
    }

    public ItemMeta getItemMeta() {
        return meta.copy();
    }

    public boolean setItemMeta(ItemMeta meta) {
        // A null meta fails here, where Bukkit takes null as clearing the item's meta.
        this.meta = ((Meta) meta).copy();
        return true;
    }

    /** The stand-in's one meta: every item may carry data, pages, a title and an author. */
    private static final class Meta implements BookMeta {

        private PersistentDataContainer data = new PersistentDataContainer();
        private List<Component> pages = new ArrayList<>();
        private Component title;
        private Component author;
        private Generation generation;

        Meta copy() {
            Meta copy = new Meta();
            copy.data = data.copy();
            copy.pages = new ArrayList<>(pages);
            copy.title = title;
            copy.author = author;
            copy.generation = generation;
            return copy;
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return data;
        }

        @Override
        public List<String> getPages() {
            return pages.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
        }

        @Override
        public void setPages(List<String> pages) {
            pages(pages.stream().<Component>map(Component::text).toList());
        }

        @Override
        public void pages(List<Component> pages) {
            this.pages = new ArrayList<>(pages);
        }

        @Override
        public Component title() {
            return title;
        }

        @Override
        public void title(Component title) {
            this.title = title;
        }

        @Override
        public Component author() {
            return author;
        }

        @Override
        public void author(Component author) {
            this.author = author;
        }

        @Override
        public void setGeneration(Generation generation) {
            this.generation = generation;
        }
    }
}
