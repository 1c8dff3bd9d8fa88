package com.ixbenia.luckyegg;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import example.ExampleServer;
import net.minecraft.component.DataComponentTypes;
import net.minecraft.item.ItemStack;

/**
 * Starts the mod as the host does, through fabric.mod.json, and catches what is printed. Tests run
 * in target/, each test class in its own JVM.
 */
final class ModHost {
    static final Path CONFIG = Paths.get("config", "ixbenia_lucky_egg_consumable.properties");
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    static {
        System.setOut(new PrintStream(PRINTED, true, StandardCharsets.UTF_8));
    }

    private ModHost() {
    }

    /** Writes the config file, or deletes it when config is null, then loads and starts the mod. */
    static void start(String config) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        if (config == null) Files.deleteIfExists(CONFIG);
        else Files.writeString(CONFIG, config);
        ExampleServer.loadMod().onInitialize();
    }

    /** What was printed since the last call. */
    static String printed() {
        String text = PRINTED.toString(StandardCharsets.UTF_8);
        PRINTED.reset();
        return text;
    }

    static long remainingTicks(ItemStack stack) {
        return stack.get(DataComponentTypes.CUSTOM_DATA).copyNbt().getLong("ixbenia_lucky_egg_remaining_ticks");
    }
}
