/*
 * Stand-in for Cobblemon's storage: one party a player, made on first use. Not shipped: the real
 * one comes with Cobblemon on the server.
 */
package com.cobblemon.mod.common;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.network.ServerPlayerEntity;

public final class PokemonStorage {
    private final Map<ServerPlayerEntity, PartyStore> parties = new IdentityHashMap<>();

    public PartyStore getParty(ServerPlayerEntity player) {
        return parties.computeIfAbsent(player, ignored -> new PartyStore());
    }
}
