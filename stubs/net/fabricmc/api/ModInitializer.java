/*
 * Stand-in for Fabric Loader's main entrypoint interface, so the mod compiles and runs here.
 * Not shipped: the real one comes with Fabric Loader on the server.
 */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
