// Stand-in for Bukkit's Item entity: an item stack lying in the world.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public final class Item {

    private final ItemStack stack;
    private UUID owner;
    private int pickupDelay = 10;
    private Vector velocity;

    public Item(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public void setPickupDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    /**
     * Only stored; nothing here moves the item.
     */
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }
}
