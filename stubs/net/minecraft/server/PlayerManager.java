/*
 * Stand-in for Minecraft's player manager: the list of online players. Not shipped: the real one
 * comes with Minecraft on the server.
 */
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.network.ServerPlayerEntity;

public class PlayerManager {
    private final List<ServerPlayerEntity> players = new ArrayList<>();

    public List<ServerPlayerEntity> getPlayerList() {
        return players;
    }
}
