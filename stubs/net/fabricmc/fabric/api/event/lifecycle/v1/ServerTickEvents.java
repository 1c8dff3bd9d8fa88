/*
 * Stand-in for Fabric API's server tick events: the host calls END_SERVER_TICK's invoker at the end
 * of every server tick. Not shipped: the real one comes with Fabric API on the server.
 */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(listeners -> server -> {
        for (EndTick listener : listeners) listener.onEndTick(server);
    });

    private ServerTickEvents() {
    }

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
