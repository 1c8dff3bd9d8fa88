/*
 * Stand-in for an online Minecraft player. Not shipped: the real one comes with Minecraft on the
 * server.
 */
package net.minecraft.server.network;

public class ServerPlayerEntity {
    private final String name;

    public ServerPlayerEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
