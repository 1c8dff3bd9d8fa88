/*
 * Stand-in for the Minecraft server, only as far as its online players. Not shipped: the real one
 * is the server the mod is installed on.
 */
package net.minecraft.server;

public class MinecraftServer {
    private final PlayerManager playerManager = new PlayerManager();

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
