/*
 * Stand-in for Minecraft's identifier, namespace:path. Not shipped: the real one comes with
 * Minecraft on the server.
 */
package net.minecraft.util;

public record Identifier(String namespace, String path) {
    /** An id without a namespace is in "minecraft". */
    public static Identifier of(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
