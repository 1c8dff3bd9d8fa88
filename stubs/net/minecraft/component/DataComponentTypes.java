/*
 * Stand-in for Minecraft's data component types; only custom data is used. Not shipped: the real
 * one comes with Minecraft on the server.
 */
package net.minecraft.component;

import net.minecraft.component.type.NbtComponent;

public final class DataComponentTypes {
    public static final ComponentType<NbtComponent> CUSTOM_DATA = new ComponentType<>();

    private DataComponentTypes() {
    }
}
