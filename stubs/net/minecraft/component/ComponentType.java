/*
 * Stand-in for a Minecraft data component type, the key of a component on a stack. Not shipped:
 * the real one comes with Minecraft on the server.
 */
package net.minecraft.component;

public final class ComponentType<T> {
}
