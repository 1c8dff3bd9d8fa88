/*
 * Stand-in for a Cobblemon party: six slots, the changes made to it, and its sending to the player.
 * Not shipped: the real one comes with Cobblemon on the server.
 */
package com.cobblemon.mod.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.network.ServerPlayerEntity;

public class PartyStore implements Iterable<Pokemon> {
    private final Pokemon[] slots = new Pokemon[6];
    private final List<Pokemon> changed = new ArrayList<>();

    public int size() {
        return slots.length;
    }

    public Pokemon get(int slot) {
        return slots[slot];
    }

    public void set(int slot, Pokemon pokemon) {
        slots[slot] = pokemon;
    }

    /** Records that the Pokémon changed, once per call. */
    public void onPokemonChanged(Pokemon pokemon) {
        changed.add(pokemon);
    }

    public List<Pokemon> getChangedPokemon() {
        return changed;
    }

    public void sendTo(ServerPlayerEntity player) {
        System.out.println("Party sent to " + player.getName() + ".");
    }

    /** The Pokémon in the party, empty slots left out. */
    @Override
    public Iterator<Pokemon> iterator() {
        return Arrays.stream(slots).filter(Objects::nonNull).iterator();
    }
}
