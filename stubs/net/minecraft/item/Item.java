/*
 * Stand-in for a Minecraft item; its id is kept by Registries.ITEM. Not shipped: the real one comes
 * with Minecraft on the server.
 */
package net.minecraft.item;

public class Item {
}
