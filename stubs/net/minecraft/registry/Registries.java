/*
 * Stand-in for Minecraft's registries; only the item registry is used. Not shipped: the real one
 * comes with Minecraft on the server.
 */
package net.minecraft.registry;

import net.minecraft.item.Item;

public final class Registries {
    public static final Registry<Item> ITEM = new Registry<>();

    private Registries() {
    }
}
