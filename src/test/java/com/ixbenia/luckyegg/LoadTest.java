/*
 * Checks how the mod's entrypoint starts in two setups. In the first, it is loaded through
 * fabric.mod.json with no config file. In the second, its class is defined again in a loader that
 * hides Fabric API. There the initializer must survive the missing tick-event classes and print a
 * failure instead of registering the END_SERVER_TICK callback.
 */
package com.ixbenia.luckyegg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import net.fabricmc.api.ModInitializer;
import org.junit.jupiter.api.Test;

class LoadTest {
    @Test
    void loadsThroughFabricModJsonAndRegistersTheTickCallback() throws Exception {
        // A null config deletes the file, so the defaults of 3600 seconds and debug on are
        // expected.
        ModHost.start(null);
        String printed = ModHost.printed();
        assertTrue(printed.contains("Registered Fabric END_SERVER_TICK callback"), printed);
        assertTrue(printed.contains("Loaded v1.2.3. Duration=3600 seconds. Debug=true."), printed);
    }

    @Test
    void withoutFabricApiLogsThatTheCallbackFailed() throws Exception {
        // The mod's classes are defined again in a loader that finds no Fabric API class.
        ClassLoader withoutFabricApi = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Any Fabric API class, ServerTickEvents among them, fails to load through this
                // loader.
                if (name.startsWith("net.fabricmc.fabric.")) throw new ClassNotFoundException(name);
                // Only the mod class and names starting with it, such as its nested classes, are
                // defined again. Everything else, ModInitializer included, comes from the parent,
                // so the cast below works.
                if (!name.startsWith(LuckyEggConsumableMod.class.getName())) return super.loadClass(name, resolve);
                // Taking the per-name lock and checking findLoadedClass stop a name from being
                // defined twice, which defineClass would reject with a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    // The bytes are the parent's own class file, so the class has the same code
                    // but resolves its references through this loader.
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException error) {
                        throw new ClassNotFoundException(name, error);
                    }
                }
            }
        };
        // Clears earlier output so only this initializer's lines are checked.
        ModHost.printed();
        Class<?> mod = withoutFabricApi.loadClass(LuckyEggConsumableMod.class.getName());
        ((ModInitializer) mod.getDeclaredConstructor().newInstance()).onInitialize();
        String printed = ModHost.printed();
        assertTrue(printed.contains("FAILED to register server tick callback"), printed);
        assertFalse(printed.contains("Registered Fabric END_SERVER_TICK callback"), printed);
    }
}
