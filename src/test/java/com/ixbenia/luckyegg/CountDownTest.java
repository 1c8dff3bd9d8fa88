/*
 * Checks the countdown stored in each egg's custom data, and the cap put on a timer that is
 * already stored. 3600 seconds is 72000 ticks at 20 ticks a second. The stored value drops by 20
 * once each second, so it is only checked on second boundaries.
 */
package com.ixbenia.luckyegg;

import static example.ExampleServer.party;
import static example.ExampleServer.serverWithParty;
import static example.ExampleServer.stack;
import static example.ExampleServer.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import com.cobblemon.mod.common.PartyStore;
import net.minecraft.component.DataComponentTypes;
import net.minecraft.component.type.NbtComponent;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NbtCompound;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CountDownTest {
    @BeforeAll
    static void startMod() throws Exception {
        ModHost.start("duration_seconds=3600\n");
    }

    @Test
    void takesOneSecondOffEachHeldEggEverySecondAndLeavesOtherItems() {
        ItemStack egg = stack("cobblemon:lucky_egg");
        ItemStack apple = stack("minecraft:apple");
        MinecraftServer server = serverWithParty(egg, apple, ItemStack.EMPTY);
        PartyStore party = party(server);

        // One second is 20 ticks, so 72000 - 20 remain.
        tick(server, 1);
        assertEquals(72000 - 20, ModHost.remainingTicks(egg));
        tick(server, 1);
        assertEquals(72000 - 40, ModHost.remainingTicks(egg));
        assertSame(egg, party.get(0).getHeldItem$common());
        // Two entries for slot 0 after two seconds: the party is told of one change per second,
        // and only for the Pokémon holding the egg.
        assertEquals(List.of(party.get(0), party.get(0)), party.getChangedPokemon());

        assertSame(apple, party.get(1).getHeldItem$common());
        // The apple gets no custom data at all, and the empty slot keeps the shared EMPTY stack.
        assertNull(apple.get(DataComponentTypes.CUSTOM_DATA));
        assertSame(ItemStack.EMPTY, party.get(2).getHeldItem$common());
    }

    @Test
    void capsAStoredTimerAboveTheDurationForAnEggOfAnyNamespace() {
        // With namespace othermod, any item whose path is lucky_egg is expected to be counted.
        ItemStack egg = stack("othermod:lucky_egg");
        NbtCompound stored = new NbtCompound();
        // 100000 ticks is above the 72000-tick duration, so it is expected to be cut to 72000 and
        // then lose 20: 71980.
        stored.putLong("ixbenia_lucky_egg_remaining_ticks", 100000L);
        egg.set(DataComponentTypes.CUSTOM_DATA, NbtComponent.of(stored));

        tick(serverWithParty(egg), 1);
        assertEquals(71980, ModHost.remainingTicks(egg));
    }
}
