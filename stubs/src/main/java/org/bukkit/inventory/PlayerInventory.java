// Stand-in for Bukkit's PlayerInventory: 36 slots, 0 to 8 the hotbar; the off hand is always empty.
package org.bukkit.inventory;

import java.util.HashMap;

public final class PlayerInventory {

    private final ItemStack[] slots = new ItemStack[36];
    private int heldSlot;

    /** Puts each item in the first empty slot; what does not fit comes back under its argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // Items never merge into matching stacks as in Bukkit; each takes a slot of its own.
            int free = firstEmpty();
            if (free < 0) {
                leftover.put(i, items[i]);
            } else {
                slots[free] = items[i];
            }
        }
        return leftover;
    }

    public int firstEmpty() {
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] == null) {
                return slot;
            }
        }
        return -1;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItemInMainHand() {
        return slots[heldSlot];
    }

    public ItemStack getItemInOffHand() {
        return null;
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        heldSlot = slot;
    }
}
