/*
 * Stand-in for a Minecraft registry: entries by id, and the id of each entry. Not shipped: the real
 * one comes with Minecraft on the server.
 */
package net.minecraft.registry;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.util.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> entries = new HashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();

    public T register(Identifier id, T entry) {
        entries.put(id, entry);
        ids.put(entry, id);
        return entry;
    }

    public T get(Identifier id) {
        return entries.get(id);
    }

    public Identifier getId(T entry) {
        return ids.get(entry);
    }
}
