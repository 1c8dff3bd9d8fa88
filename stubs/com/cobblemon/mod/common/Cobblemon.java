/*
 * Stand-in for Cobblemon's main object, only as far as its party storage. Not shipped: the real one
 * comes with Cobblemon on the server.
 */
package com.cobblemon.mod.common;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PokemonStorage storage = new PokemonStorage();

    private Cobblemon() {
    }

    public PokemonStorage getStorage() {
        return storage;
    }
}
