/*
 * Example host, standing in for Fabric Loader and a Minecraft server: it loads the mod named in
 * fabric.mod.json, then runs a server with one online player, Steve, for some seconds. Not shipped.
 * Arguments: <seconds> <held item id>..., one Pokémon in Steve's party per item id.
 */
package example;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.PartyStore;
import com.cobblemon.mod.common.Pokemon;
import com.google.gson.JsonParser;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.component.DataComponentTypes;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.registry.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerPlayerEntity;
import net.minecraft.util.Identifier;

public final class ExampleServer {
    private ExampleServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: <seconds> <held item id>...");
            return;
        }
        loadMod().onInitialize();
        ItemStack[] held = new ItemStack[args.length - 1];
        for (int i = 1; i < args.length; i++) held[i - 1] = stack(args[i]);
        MinecraftServer server = serverWithParty(held);
        tick(server, Integer.parseInt(args[0]));

        int slot = 0;
        for (Pokemon pokemon : party(server)) {
            ItemStack stack = pokemon.getHeldItem$common();
            String holds = stack.isEmpty() ? "nothing" : Registries.ITEM.getId(stack.getItem()) + " custom data " + stack.get(DataComponentTypes.CUSTOM_DATA);
            System.out.println("Pokémon " + slot++ + " holds " + holds);
        }
    }

    /** Creates the main entrypoint that fabric.mod.json on the classpath names, as Fabric Loader does. */
    public static ModInitializer loadMod() throws Exception {
        try (Reader reader = new InputStreamReader(ExampleServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            String entrypoint = JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
            return (ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance();
        }
    }

    /** A stack of the item with this id; the item is registered on first use. */
    public static ItemStack stack(String id) {
        Identifier identifier = Identifier.of(id);
        Item item = Registries.ITEM.get(identifier);
        return new ItemStack(item != null ? item : Registries.ITEM.register(identifier, new Item()));
    }

    /** A server whose one online player, Steve, has a party of one Pokémon per held stack. */
    public static MinecraftServer serverWithParty(ItemStack... held) {
        MinecraftServer server = new MinecraftServer();
        server.getPlayerManager().getPlayerList().add(new ServerPlayerEntity("Steve"));
        for (int slot = 0; slot < held.length; slot++) {
            Pokemon pokemon = new Pokemon();
            pokemon.setHeldItem$common(held[slot]);
            party(server).set(slot, pokemon);
        }
        return server;
    }

    public static PartyStore party(MinecraftServer server) {
        return Cobblemon.INSTANCE.getStorage().getParty(server.getPlayerManager().getPlayerList().get(0));
    }

    /** Runs the seconds as 20 ticks each, calling the end-of-tick listeners after every tick. */
    public static void tick(MinecraftServer server, int seconds) {
        for (int tick = 0; tick < seconds * 20; tick++) {
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }
    }
}
