/*
 * Stand-in for a Cobblemon Pokémon, only as far as its id and held item. Not shipped: the real one
 * comes with Cobblemon on the server.
 */
package com.cobblemon.mod.common;

import java.util.UUID;

import net.minecraft.item.ItemStack;

public class Pokemon {
    private final UUID uuid = UUID.randomUUID();
    private ItemStack heldItem = ItemStack.EMPTY;

    public UUID getUuid() {
        return uuid;
    }

    public ItemStack getHeldItem$common() {
        return heldItem;
    }

    public void setHeldItem$common(ItemStack stack) {
        heldItem = stack;
    }

    /** Gives the Pokémon the stack and returns the one it held. The two flags are not used here. */
    public ItemStack swapHeldItem(ItemStack stack, boolean firstFlag, boolean secondFlag) {
        ItemStack old = heldItem;
        heldItem = stack;
        return old;
    }
}
