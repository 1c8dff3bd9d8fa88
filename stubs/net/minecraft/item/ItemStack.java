/*
 * Stand-in for a Minecraft item stack: an item and its data components. Not shipped: the real one
 * comes with Minecraft on the server.
 */
package net.minecraft.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.component.ComponentType;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;
    private final Map<ComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean isEmpty() {
        return item == null;
    }

    public Item getItem() {
        return item;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ComponentType<T> type) {
        return (T) components.get(type);
    }

    /** Returns the value the component had before. */
    @SuppressWarnings("unchecked")
    public <T> T set(ComponentType<T> type, T value) {
        return (T) components.put(type, value);
    }
}
