/*
 * Checks an egg whose set method always throws, so its countdown cannot be stored in custom data.
 * With a 2-second duration, the egg is expected to stay after one second with a fallback logged,
 * and to be gone after the next second.
 */
package com.ixbenia.luckyegg;

import static example.ExampleServer.party;
import static example.ExampleServer.serverWithParty;
import static example.ExampleServer.stack;
import static example.ExampleServer.tick;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.PartyStore;
import net.minecraft.component.ComponentType;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuntimeFallbackTest {
    @BeforeAll
    static void startMod() throws Exception {
        ModHost.start("duration_seconds=2\n");
    }

    @Test
    void anEggWhoseCustomDataCannotBeWrittenIsStillConsumedOnTime() {
        // The anonymous subclass keeps the lucky egg item but rejects every component write.
        ItemStack egg = new ItemStack(stack("cobblemon:lucky_egg").getItem()) {
            @Override
            public <T> T set(ComponentType<T> type, T value) {
                throw new UnsupportedOperationException("read-only stack");
            }
        };
        MinecraftServer server = serverWithParty(egg);
        PartyStore party = party(server);

        tick(server, 1);
        assertSame(egg, party.get(0).getHeldItem$common());
        String printed = ModHost.printed();
        assertTrue(printed.contains("using runtime fallback for this stack"), printed);

        // The second second reaches the 40-tick duration, so the timer kept outside the stack must
        // have counted both seconds.
        tick(server, 1);
        assertTrue(party.get(0).getHeldItem$common().isEmpty());
    }
}
