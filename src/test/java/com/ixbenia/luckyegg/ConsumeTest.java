/*
 * Checks that, with a 3-second duration, a held lucky egg survives 2 seconds and is removed on the
 * third. Other held items must stay, and the party must be resynced to the player. The mod is
 * started once for the class, so the whole class runs under that config.
 */
package com.ixbenia.luckyegg;

import static example.ExampleServer.party;
import static example.ExampleServer.serverWithParty;
import static example.ExampleServer.stack;
import static example.ExampleServer.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.PartyStore;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsumeTest {
    @BeforeAll
    static void startMod() throws Exception {
        ModHost.start("duration_seconds=3\n");
    }

    @Test
    void removesTheEggAtExactlyTheDurationAndResyncsTheParty() {
        ItemStack egg = stack("cobblemon:lucky_egg");
        ItemStack apple = stack("minecraft:apple");
        MinecraftServer server = serverWithParty(egg, apple);
        PartyStore party = party(server);

        // After 40 of 60 ticks the egg is still held, and 60 - 40 = 20 ticks remain.
        tick(server, 2);
        assertSame(egg, party.get(0).getHeldItem$common());
        assertEquals(20, ModHost.remainingTicks(egg));
        // Clears the captured output so the next checks see only the lines from the removal tick.
        ModHost.printed();

        // The 60th tick reaches zero: slot 0 then holds an empty stack, and the apple in slot 1 is
        // untouched.
        tick(server, 1);
        assertTrue(party.get(0).getHeldItem$common().isEmpty());
        assertSame(apple, party.get(1).getHeldItem$common());
        String printed = ModHost.printed();
        assertTrue(printed.contains("Forced party sync via PartyStore#set(slot=0, pokemon)."), printed);
        assertTrue(printed.contains("Party sent to Steve."), printed);
        assertTrue(printed.contains("Post-removal-stillLuckyEgg=false"), printed);
    }
}
