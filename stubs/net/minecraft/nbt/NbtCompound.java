/*
 * Stand-in for Minecraft's NBT compound, holding long values only. Not shipped: the real one comes
 * with Minecraft on the server.
 */
package net.minecraft.nbt;

import java.util.Map;
import java.util.TreeMap;

public final class NbtCompound {
    /** The NBT type number of a long. */
    public static final int LONG_TYPE = 4;

    private final Map<String, Long> values = new TreeMap<>();

    public boolean contains(String key, int type) {
        return type == LONG_TYPE && values.containsKey(key);
    }

    /** A missing key reads as 0. */
    public long getLong(String key) {
        return values.getOrDefault(key, 0L);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public NbtCompound copy() {
        NbtCompound copy = new NbtCompound();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
