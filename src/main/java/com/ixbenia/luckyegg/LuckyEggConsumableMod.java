/*
 * Counts down how long each party Pokémon has held a Lucky Egg and deletes the egg when the
 * configured duration runs out. onInitialize reads the properties config and hooks an
 * end-of-server-tick listener. Every 20 ticks onServerTick walks each online player's party, and
 * processPokemon lowers the held stack's stored remaining ticks by one second, then either writes
 * the new value back into the stack's custom data or, at zero, empties the held slot and resyncs
 * the party. Game and party access goes through reflection, trying readable names first and
 * alternate names or method shapes second, and many resolved members are cached in fields after
 * the first lookup. When custom data cannot be written, an identity map keeps that stack's
 * countdown in memory instead.
 */
package com.ixbenia.luckyegg;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;

/**
 * The suppression covers the unchecked casts of reflective results to List<Object> and
 * Iterable<Object> in getOnlinePlayers and getPokemonFromParty.
 */
@SuppressWarnings("unchecked")
public final class LuckyEggConsumableMod implements ModInitializer {

    /**
     * Used both as the prefix on every log line and as the config file's base name.
     */
    private static final String MOD_ID = "ixbenia_lucky_egg_consumable";
    private static final String LUCKY_EGG_ID = "cobblemon:lucky_egg";
    /**
     * Serves as both the scan interval and the amount subtracted per scan, so one scan always
     * accounts for one second; a duration_seconds of 3600 becomes 72000 ticks.
     */
    private static final int TICKS_PER_SECOND = 20;
    // Namespace this mod's timer inside the item's stored custom-data component.
    private static final String REMAINING_TICKS_KEY = "ixbenia_lucky_egg_remaining_ticks";
    /**
     * A relative path, so it resolves against the process working directory to
     * config/ixbenia_lucky_egg_consumable.properties.
     */
    private static final Path CONFIG_PATH = Paths.get("config", MOD_ID + ".properties");

    /**
     * Incremented once per end-of-tick callback; only multiples of 20 trigger a scan, and counter
     * / 20 gives the elapsed seconds used to throttle logging.
     */
    private long serverTickCounter = 0L;
    /**
     * Default of 72000 ticks matches the 3600-second config default; it is both the starting value
     * for a new egg and the cap applied to any stored value.
     */
    private long durationTicks = 72000L;
    private boolean debug = true;

    /**
     * Resolved lazily on the first tick that needs them and never cleared, so the classes seen at
     * that first call decide the methods used for the rest of the run.
     */
    private Object cobblemonStorage;
    private Method getPartyMethod;
    private Method serverGetPlayerManagerMethod;
    private Method playerManagerGetPlayerListMethod;

    /**
     * Filled by getItemRegistry and getItemRegistryGetIdMethod on first use.
     */
    private Object itemRegistry;
    private Method itemRegistryGetIdMethod;
    /**
     * Limits the detection message to the first egg seen in a run.
     */
    private boolean loggedSawLuckyEgg = false;
    /**
     * Second of the last player-count log line; starting at -1 leaves the first ten seconds to the
     * second <= 10 rule.
     */
    private long lastSummaryLogSecond = -1L;

    /**
     * Keys compare by identity, not equals, so two stacks that look equal keep separate timers.
     * Entries are added only when a custom-data write fails and are removed when a later write
     * succeeds or the egg is consumed.
     */
    private final Map<Object, Long> runtimeFallbackTimers = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * NBT and component reflection cache, filled by ensureNbtReflectionReady,
     * getCustomDataComponentType and getStackSetComponentMethod.
     */
    private Object customDataComponentType;
    private Class<?> nbtCompoundClass;
    private Class<?> nbtComponentClass;
    private Method nbtComponentSetMethod;
    private Method nbtComponentOfMethod;
    private Method stackSetComponentMethod;
    private Method nbtComponentCopyNbtMethod;
    private Method nbtContainsLongMethod;
    private Method nbtGetLongMethod;
    private Method nbtPutLongMethod;

    @Override
    public void onInitialize() {
        // Config is loaded before the tick hook is registered, so the first scan already uses the
        // configured duration and debug flag.
        loadConfig();
        registerServerTickCallback();
        log("Loaded v1.2.3. Duration=" + (durationTicks / TICKS_PER_SECOND) + " seconds. Debug=" + debug + ".");
    }

    /**
     * Builds a dynamic proxy for the end-tick listener interface and registers it through
     * Event.register, so no Fabric event type is referenced at compile time. A failure is only
     * logged, which leaves the mod loaded but doing nothing.
     */
    private void registerServerTickCallback() {
        try {
            Class<?> eventsClass = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents");
            Object endTickEvent = eventsClass.getField("END_SERVER_TICK").get(null);
            Class<?> endTickListenerClass = Class.forName("net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents$EndTick");
            // Every call on the proxy, including Object methods such as toString, reaches this
            // handler; only a call with exactly one argument is treated as the tick, with that
            // argument taken as the server.
            Object listener = Proxy.newProxyInstance(endTickListenerClass.getClassLoader(), new Class<?>[]{endTickListenerClass}, (proxy, method, args) -> {
                if (args != null && args.length == 1) {
                    onServerTick(args[0]);
                }
                return null;
            });
            Class<?> eventType = Class.forName("net.fabricmc.fabric.api.event.Event");
            // Looked up with an Object parameter because the generic register method erases to
            // Object at runtime.
            Method register = eventType.getMethod("register", Object.class);
            register.invoke(endTickEvent, listener);
            log("Registered Fabric END_SERVER_TICK callback via public Event interface.");
        } catch (Throwable error) {
            log("FAILED to register server tick callback. The mod cannot work without this. Is Fabric API installed? " + describe(error));
        }
    }

    /**
     * Runs once per server tick but does real work only every 20th call: ticks 1 to 19 return at
     * once, tick 20 is second 1. A throw from any player ends that scan for the remaining players
     * until the next second; the catch keeps it out of the server tick.
     */
    private void onServerTick(Object server) {
        serverTickCounter++;
        if (serverTickCounter % TICKS_PER_SECOND != 0L) return;

        try {
            List<Object> players = getOnlinePlayers(server);
            long second = serverTickCounter / TICKS_PER_SECOND;
            // Logs every scan for the first ten seconds, then at most once per 30 seconds: second
            // 10 sets lastSummaryLogSecond to 10, seconds 11 to 39 are skipped, and second 40 logs
            // again.
            if (debug && (second <= 10L || second - lastSummaryLogSecond >= 30L)) {
                lastSummaryLogSecond = second;
                log("Tick scan: onlinePlayers=" + players.size());
            }

            for (Object player : players) {
                Object party = getParty(player);
                List<Object> pokemonList = getPokemonFromParty(party);
                if (debug && second <= 10L) {
                    log("Player " + safeName(player) + " partyClass=" + party.getClass().getName() + " pokemonChecked=" + pokemonList.size());
                }
                for (Object pokemon : pokemonList) {
                    if (pokemon == null) continue;
                    processPokemon(player, party, pokemon);
                }
            }
        } catch (Throwable error) {
            log("Tick processing error: " + describe(error));
        }
    }

    /**
     * Tries iteration first and falls back to size() plus get(int) only when iteration produced
     * nothing, so an empty party goes through both routes and returns an empty list. Null slots
     * are skipped either way, and each route's failure is only logged.
     */
    private List<Object> getPokemonFromParty(Object party) {
        List<Object> list = new ArrayList<>();

        try {
            if (party instanceof Iterable<?>) {
                for (Object pokemon : (Iterable<Object>) party) {
                    if (pokemon != null) list.add(pokemon);
                }
            }
        } catch (Throwable error) {
            if (debug) log("Party iterable scan failed: " + describe(error));
        }

        if (!list.isEmpty()) return list;

        try {
            Method sizeMethod = findZeroArgMethod(party.getClass(), "size");
            Method getMethod = findMethod(party.getClass(), new String[]{"get"}, 1, int.class);
            Object sizeObj = sizeMethod.invoke(party);
            // A size result that is not a Number makes the loop fall back to 6 slots.
            int size = sizeObj instanceof Number ? ((Number) sizeObj).intValue() : 6;
            for (int i = 0; i < size; i++) {
                Object pokemon = getMethod.invoke(party, i);
                if (pokemon != null) list.add(pokemon);
            }
        } catch (Throwable error) {
            if (debug) log("Party slot scan failed: " + describe(error));
        }

        return list;
    }

    private void processPokemon(Object player, Object party, Object pokemon) throws Exception {
        Object heldItem;
        try {
            // Accessor names are tried in order and the first that can be called wins; a Pokémon
            // whose held item cannot be read is skipped for this second.
            heldItem = invokeFirst(pokemon, "getHeldItem$common", "heldItem", "heldItemNoCopy$common");
        } catch (Throwable error) {
            if (debug) log("Could not read held item from pokemon " + safePokemon(pokemon) + ": " + describe(error));
            return;
        }
        // Only Lucky Egg stacks are counted down; any other held item is left untouched.
        if (!isLuckyEggStack(heldItem)) return;

        TimerRead timer = readTimer(heldItem);
        long remaining = timer.remainingTicks;
        // Out-of-range values restart at the full duration. With durationTicks 12000 (a 600-second
        // config), a stored 50000 clamps to 12000 and becomes 11980 after the subtraction; a fresh
        // egg reading 72000 becomes 71980.
        if (remaining <= 0L || remaining > durationTicks) remaining = durationTicks;
        // A stored value of 20 or less reaches zero or below here and takes the expiry branch this
        // same second; for example a stored 1 becomes -19.
        remaining -= TICKS_PER_SECOND;

        if (debug) {
            log("Lucky Egg tick: pokemon=" + safePokemon(pokemon) + " remainingSeconds=" + Math.max(0L, remaining / TICKS_PER_SECOND) + " source=" + timer.source);
        }

        // Expiry: the slot is emptied first and the party resynced, and the fallback entry is
        // dropped so the old stack object no longer holds a timer.
        if (remaining <= 0L) {
            setPokemonHeldItemToEmpty(pokemon);
            forcePartySync(player, party, pokemon);
            runtimeFallbackTimers.remove(heldItem);

            // Re-reads the held item only so the log can report whether an egg is still there
            // after the removal.
            Object after = null;
            try {
                after = invokeFirst(pokemon, "getHeldItem$common", "heldItem", "heldItemNoCopy$common");
            } catch (Throwable ignored) {
            }
            log("Consumed expired Lucky Egg from pokemon=" + safePokemon(pokemon) + ". Post-removal-stillLuckyEgg=" + isLuckyEggStack(after));
            return;
        }

        try {
            // The new value is written into the stack's custom data, so the countdown travels with
            // the item.
            setRemainingTicksOnStack(heldItem, remaining);
            // After a successful write the custom data becomes the source again, so readTimer
            // stops preferring any earlier in-memory value.
            runtimeFallbackTimers.remove(heldItem);
            // Passes the same stack back through the Pokémon's setter, and then the party is
            // notified of the change.
            invokeMethodIfPresent(pokemon, "setHeldItem$common", heldItem);
            markPartyDirtyWithoutUiPacket(player, party, pokemon);
        } catch (Throwable error) {
            // The stack's custom data could not be written, so its countdown lives only in memory
            // from now on. readTimer takes this map's entry first while the stack has one.
            runtimeFallbackTimers.put(heldItem, remaining);
            log("Could not write timer to Lucky Egg item custom data; using runtime fallback for this stack this session. " + describe(error));
        }
    }

    /**
     * Checks sources in order: the in-memory fallback, then the stack's custom-data component, its
     * compound, and the key. Each missing piece yields the full duration with a label for the
     * debug log. A read failure also yields the full duration but adds no map entry; that only
     * happens in processPokemon when the following write fails.
     */
    private TimerRead readTimer(Object stack) {
        Long runtime = runtimeFallbackTimers.get(stack);
        if (runtime != null) return new TimerRead(runtime, "runtime-fallback");
        try {
            Object component = getStackCustomDataComponent(stack);
            if (component == null) return new TimerRead(durationTicks, "new-item");

            Object nbt = copyNbtFromComponent(component);
            if (nbt == null) return new TimerRead(durationTicks, "no-nbt");
            if (containsLong(nbt, REMAINING_TICKS_KEY)) {
                return new TimerRead(getLong(nbt, REMAINING_TICKS_KEY), "item-custom-data");
            }
            return new TimerRead(durationTicks, "no-key");
        } catch (Throwable error) {
            if (debug) log("Could not read Lucky Egg item custom data; starting runtime fallback. " + describe(error));
            return new TimerRead(durationTicks, "runtime-fallback-new");
        }
    }

    /**
     * Pairs the tick value with a label of where it came from; the label is used only in the debug
     * log line.
     */
    private record TimerRead(long remainingTicks, String source) {
    }

    /**
     * Starts from the component's existing compound when there is one, otherwise a new compound,
     * and sets only this mod's key before writing the compound back. The max(1) keeps a stored
     * value at 1 or more.
     */
    private void setRemainingTicksOnStack(Object stack, long ticks) throws Exception {
        Object component = getStackCustomDataComponent(stack);
        Object nbt = component == null ? newNbtCompound() : copyNbtFromComponent(component);
        if (nbt == null) nbt = newNbtCompound();
        putLong(nbt, REMAINING_TICKS_KEY, Math.max(1L, ticks));
        setStackCustomData(stack, nbt);
    }

    /**
     * Uses three checks. Null and empty stacks are rejected first, and a failing isEmpty call is
     * ignored. If the item id can be read, its result is returned without looking further; only
     * when the item or id lookup throws does the string form of the stack decide.
     */
    private boolean isLuckyEggStack(Object stack) {
        if (stack == null) return false;
        try {
            Object empty = invokeFirst(stack, "isEmpty", "method_7960");
            if (empty instanceof Boolean && ((Boolean) empty)) return false;
        } catch (Throwable ignored) {
        }

        try {
            Object item = invokeFirst(stack, "getItem", "method_7909");
            String id = getItemIdString(item);
            // Accepts the exact namespaced id, a bare lucky_egg, or any namespace ending in
            // :lucky_egg. An empty id from a null item matches none of the three.
            boolean matches = LUCKY_EGG_ID.equals(id) || "lucky_egg".equals(id) || id.endsWith(":lucky_egg");
            if (matches && !loggedSawLuckyEgg) {
                loggedSawLuckyEgg = true;
                log("Detected held Lucky Egg as item id '" + id + "'. Countdown is active.");
            }
            return matches;
        } catch (Throwable ignored) {
        }

        // Last resort: the stack's toString text containing lucky_egg in any form counts as a
        // match.
        String text = String.valueOf(stack);
        boolean matches = text.contains(LUCKY_EGG_ID) || text.contains("lucky_egg");
        if (matches && !loggedSawLuckyEgg) {
            loggedSawLuckyEgg = true;
            log("Detected held Lucky Egg by stack text fallback. Countdown is active. stack=" + text);
        }
        return matches;
    }

    /**
     * Returns the registry id's string form when the lookup works; otherwise it returns the item's
     * own toString, and a null item returns an empty string.
     */
    private String getItemIdString(Object item) {
        if (item == null) return "";
        try {
            Object registry = getItemRegistry();
            Method getId = getItemRegistryGetIdMethod(registry, item);
            Object identifier = getId.invoke(registry, item);
            if (identifier != null) return identifier.toString();
        } catch (Throwable ignored) {
        }
        return item.toString();
    }

    /**
     * Tries the readable class name first, then the alternate, and the field names in the same
     * order. Only a non-null value is cached, so a failed lookup is retried on the next call.
     */
    private Object getItemRegistry() throws Exception {
        if (itemRegistry != null) return itemRegistry;
        Class<?> registriesClass = loadClass("net.minecraft.registry.Registries", "net.minecraft.class_7923");
        for (String name : new String[]{"ITEM", "field_41178"}) {
            try {
                Field field = findField(registriesClass, name);
                Object value = field.get(null);
                if (value != null) {
                    itemRegistry = value;
                    return itemRegistry;
                }
            } catch (Throwable ignored) {
            }
        }
        throw new NoSuchFieldException("Could not find Minecraft item registry.");
    }

    /**
     * Takes the first public getId-named single-argument method whose parameter accepts the item's
     * class or is Object. The result is cached, so the item class seen on the first call decides
     * the method for all later calls.
     */
    private Method getItemRegistryGetIdMethod(Object registry, Object item) throws Exception {
        if (itemRegistryGetIdMethod != null) return itemRegistryGetIdMethod;
        for (String name : new String[]{"getId", "method_10221"}) {
            for (Method method : registry.getClass().getMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
                Class<?> parameter = method.getParameterTypes()[0];
                if (parameter.isAssignableFrom(item.getClass()) || parameter.equals(Object.class)) {
                    method.setAccessible(true);
                    itemRegistryGetIdMethod = method;
                    return method;
                }
            }
        }
        throw new NoSuchMethodException("Could not find Registry#getId(Item).");
    }

    /**
     * The getter is matched only by name and a single parameter, and it is looked up again on
     * every call. readTimer and setRemainingTicksOnStack treat a null result as no custom data.
     */
    private Object getStackCustomDataComponent(Object stack) throws Exception {
        Object componentType = getCustomDataComponentType();
        Method getComponent = findMethod(stack.getClass(), new String[]{"get", "method_57824"}, 1);
        return getComponent.invoke(stack, componentType);
    }

    /**
     * Two write routes. The preferred one wraps the compound in a component through the static
     * factory and sets it on the stack. The other calls the static three-argument method with a
     * Consumer that receives the stack's compound, and only this mod's key is copied into it from
     * nbt.
     */
    private void setStackCustomData(Object stack, Object nbt) throws Exception {
        ensureNbtReflectionReady();
        Object componentType = getCustomDataComponentType();

        if (nbtComponentOfMethod != null) {
            Object nbtComponent = nbtComponentOfMethod.invoke(null, nbt);
            Method setComponent = getStackSetComponentMethod(stack, componentType, nbtComponent);
            setComponent.invoke(stack, componentType, nbtComponent);
            return;
        }

        if (nbtComponentSetMethod != null) {
            // The proxy handles only a non-null single-argument accept call; any other method call
            // on it returns null.
            Object consumer = Proxy.newProxyInstance(Consumer.class.getClassLoader(), new Class<?>[]{Consumer.class}, (proxy, method, args) -> {
                if (method.getName().equals("accept") && args != null && args.length == 1 && args[0] != null) {
                    copyRemainingTicksKey(nbt, args[0]);
                }
                return null;
            });
            // Called statically with the arguments in the order component type, stack, consumer;
            // the shape search checked only that the third parameter accepts a Consumer.
            nbtComponentSetMethod.invoke(null, componentType, stack, consumer);
            return;
        }

        throw new NoSuchMethodException("Could not find a supported way to write custom data to ItemStack.");
    }

    /**
     * Cached after the first successful lookup; a missing class or field throws to the caller on
     * every attempt.
     */
    private Object getCustomDataComponentType() throws Exception {
        if (customDataComponentType != null) return customDataComponentType;
        Class<?> componentTypes = loadClass("net.minecraft.component.DataComponentTypes", "net.minecraft.class_9334");
        Field field = findField(componentTypes, "CUSTOM_DATA", "field_49628");
        customDataComponentType = field.get(null);
        return customDataComponentType;
    }

    /**
     * Requires a public no-argument constructor on the compound class.
     */
    private Object newNbtCompound() throws Exception {
        ensureNbtReflectionReady();
        Constructor<?> constructor = nbtCompoundClass.getConstructor();
        return constructor.newInstance();
    }

    private Object copyNbtFromComponent(Object component) throws Exception {
        ensureNbtReflectionReady();
        return nbtComponentCopyNbtMethod.invoke(component);
    }

    private boolean containsLong(Object nbt, String key) throws Exception {
        ensureNbtReflectionReady();
        // The literal 4 is passed as the int second argument of contains(String, int). Only an
        // actual Boolean true counts as present.
        Object result = nbtContainsLongMethod.invoke(nbt, key, 4);
        return result instanceof Boolean && (Boolean) result;
    }

    private long getLong(Object nbt, String key) throws Exception {
        ensureNbtReflectionReady();
        Object value = nbtGetLongMethod.invoke(nbt, key);
        // A result that is not a Number falls back to the full duration.
        return value instanceof Number ? ((Number) value).longValue() : durationTicks;
    }

    private void putLong(Object nbt, String key, long value) throws Exception {
        ensureNbtReflectionReady();
        nbtPutLongMethod.invoke(nbt, key, value);
    }

    /**
     * Returns at once when every lookup has been resolved and at least one write route exists;
     * otherwise it re-resolves everything. A class or named method missing throws out of here, so
     * each NBT helper fails with it.
     */
    private void ensureNbtReflectionReady() throws Exception {
        if (nbtCompoundClass != null
                && nbtComponentClass != null
                && nbtComponentCopyNbtMethod != null
                && nbtContainsLongMethod != null
                && nbtGetLongMethod != null
                && nbtPutLongMethod != null
                && (nbtComponentOfMethod != null || nbtComponentSetMethod != null)) {
            return;
        }

        nbtCompoundClass = loadClass("net.minecraft.nbt.NbtCompound", "net.minecraft.class_2487");
        nbtComponentClass = loadClass("net.minecraft.component.type.NbtComponent", "net.minecraft.class_9279");

        nbtComponentCopyNbtMethod = findMethod(nbtComponentClass, new String[]{"copyNbt", "getNbt", "method_57461"}, 0);
        nbtContainsLongMethod = findMethod(nbtCompoundClass, new String[]{"contains", "method_10573"}, 2, String.class, int.class);
        nbtGetLongMethod = findMethod(nbtCompoundClass, new String[]{"getLong", "method_10537"}, 1, String.class);
        nbtPutLongMethod = findMethod(nbtCompoundClass, new String[]{"putLong", "method_10544"}, 2, String.class, long.class);

        // The factory route is found by shape: the first static single-argument method whose
        // parameter accepts a compound and whose return type is the component class or a subtype.
        // Since getDeclaredMethods returns methods in no fixed order, first means first in
        // reflection's order.
        for (Method method : nbtComponentClass.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) continue;
            if (!method.getParameterTypes()[0].isAssignableFrom(nbtCompoundClass)) continue;
            if (!nbtComponentClass.isAssignableFrom(method.getReturnType())) continue;
            method.setAccessible(true);
            nbtComponentOfMethod = method;
            break;
        }

        // The consumer route is the first static three-argument method whose third parameter
        // accepts a Consumer; the first two parameter types are not checked.
        for (Method method : nbtComponentClass.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 3) continue;
            Class<?>[] params = method.getParameterTypes();
            if (!Consumer.class.isAssignableFrom(params[2])) continue;
            method.setAccessible(true);
            nbtComponentSetMethod = method;
            break;
        }

        // Both routes may be found; setStackCustomData uses the factory route whenever it exists.
        if (nbtComponentOfMethod == null && nbtComponentSetMethod == null) {
            throw new NoSuchMethodException("Could not find NbtComponent write method.");
        }
    }

    /**
     * Only calls the party's onPokemonChanged with the Pokémon, if a public single-argument method
     * accepting it exists. Unlike forcePartySync it neither resets the slot nor calls sendTo.
     */
    private void markPartyDirtyWithoutUiPacket(Object player, Object party, Object pokemon) {
        try {
            invokeMethodIfPresent(party, "onPokemonChanged", pokemon);
            if (debug) log("Marked Pokémon changed after Lucky Egg timer write.");
        } catch (Throwable error) {
            if (debug) log("Could not mark Pokémon changed after timer write. " + describe(error));
        }
    }

    /**
     * First puts the Pokémon back into its own slot through a two-argument set(int, pokemon).
     * onPokemonChanged and sendTo(player) then run whether or not that worked. The fallback
     * message is logged only when the slot set did not happen.
     */
    private void forcePartySync(Object player, Object party, Object pokemon) {
        boolean setDone = false;
        try {
            int slot = findPokemonSlot(party, pokemon);
            if (slot >= 0) {
                Method setMethod = findTwoArgAssignableMethod(party.getClass(), "set", int.class, pokemon.getClass());
                setMethod.invoke(party, slot, pokemon);
                setDone = true;
                if (debug) log("Forced party sync via PartyStore#set(slot=" + slot + ", pokemon).");
            }
        } catch (Throwable error) {
            if (debug) log("PartyStore#set slot sync failed; falling back. " + describe(error));
        }

        try {
            invokeMethodIfPresent(party, "onPokemonChanged", pokemon);
            invokeMethodIfPresent(party, "sendTo", player);
            if (!setDone && debug) log("Forced party sync via onPokemonChanged + sendTo fallback.");
        } catch (Throwable error) {
            if (debug) log("Fallback party sync failed. " + describe(error));
        }
    }

    /**
     * Each slot is matched by identity first, then by equal getUuid results, so a different object
     * with the same UUID at slot 2 still returns 2. Returns -1 when nothing matches or any lookup
     * fails.
     */
    private int findPokemonSlot(Object party, Object pokemon) {
        try {
            Method sizeMethod = findZeroArgMethod(party.getClass(), "size");
            Method getMethod = findMethod(party.getClass(), new String[]{"get"}, 1, int.class);
            Object sizeObj = sizeMethod.invoke(party);
            // As in getPokemonFromParty, a size result that is not a Number falls back to 6.
            int size = sizeObj instanceof Number ? ((Number) sizeObj).intValue() : 6;
            Object targetUuid = null;
            try {
                targetUuid = invokeFirst(pokemon, "getUuid");
            } catch (Throwable ignored) {
            }

            for (int i = 0; i < size; i++) {
                Object current = getMethod.invoke(party, i);
                if (current == pokemon) return i;
                try {
                    if (current != null && targetUuid != null && targetUuid.equals(invokeFirst(current, "getUuid"))) return i;
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable error) {
            if (debug) log("Could not locate Pokémon slot for forced sync. " + describe(error));
        }
        return -1;
    }

    /**
     * Tries the three-argument swapHeldItem with the empty stack and two false flags; that method
     * is matched only by name and parameter count. If its lookup or call fails, setHeldItem$common
     * is used instead, and a failure there propagates to processPokemon and on to the tick's
     * catch.
     */
    private void setPokemonHeldItemToEmpty(Object pokemon) throws Exception {
        Object empty = getEmptyItemStack();
        try {
            Method swapHeldItem = findMethod(pokemon.getClass(), new String[]{"swapHeldItem"}, 3);
            swapHeldItem.invoke(pokemon, empty, false, false);
            if (debug) log("Removed held item via Cobblemon Pokemon#swapHeldItem(ItemStack.EMPTY, false, false).");
            return;
        } catch (Throwable error) {
            if (debug) log("Pokemon#swapHeldItem removal failed; falling back to setHeldItem$common. " + describe(error));
        }
        Method setHeldItem = findMethod(pokemon.getClass(), new String[]{"setHeldItem$common"}, 1);
        setHeldItem.invoke(pokemon, empty);
    }

    /**
     * Not cached: the class and field are looked up again each time an egg expires. Field names
     * are tried in order and the first non-null value is returned.
     */
    private Object getEmptyItemStack() throws Exception {
        Class<?> itemStackClass = loadClass("net.minecraft.item.ItemStack", "net.minecraft.class_1799");
        for (String name : new String[]{"EMPTY", "field_8037"}) {
            try {
                Field field = findField(itemStackClass, name);
                Object value = field.get(null);
                if (value != null) return value;
            } catch (Throwable ignored) {
            }
        }
        throw new NoSuchFieldException("Could not find ItemStack.EMPTY.");
    }

    /**
     * Moves only this mod's key from the source compound into the target; no other keys in the
     * source are transferred.
     */
    private void copyRemainingTicksKey(Object source, Object target) throws Exception {
        putLong(target, REMAINING_TICKS_KEY, getLong(source, REMAINING_TICKS_KEY));
    }

    /**
     * Matches a public two-argument set, or its alternate name, whose parameters accept the
     * component type's class and the component's class. The first match is cached, and later calls
     * return it without checking their arguments.
     */
    private Method getStackSetComponentMethod(Object stack, Object componentType, Object component) throws Exception {
        if (stackSetComponentMethod != null) return stackSetComponentMethod;
        for (Method method : stack.getClass().getMethods()) {
            if (method.getParameterCount() != 2) continue;
            if (!method.getName().equals("set") && !method.getName().equals("method_57379")) continue;
            Class<?>[] params = method.getParameterTypes();
            if (!params[0].isAssignableFrom(componentType.getClass())) continue;
            if (!params[1].isAssignableFrom(component.getClass())) continue;
            method.setAccessible(true);
            stackSetComponentMethod = method;
            return method;
        }
        throw new NoSuchMethodException("Could not find ItemStack#set(ComponentType, NbtComponent).");
    }

    /**
     * Reaches the storage through the static INSTANCE field and getStorage, cached after the first
     * call. getParty prefers an overload whose parameter accepts the player's class and otherwise
     * takes any single-argument getParty, so the first player seen decides the choice.
     */
    private Object getParty(Object player) throws Exception {
        if (cobblemonStorage == null) {
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object instance = instanceField.get(null);
            Method getStorage = cobblemonClass.getMethod("getStorage");
            cobblemonStorage = getStorage.invoke(instance);
            if (debug) log("Cobblemon storage class=" + cobblemonStorage.getClass().getName());
        }

        if (getPartyMethod == null) {
            for (Method method : cobblemonStorage.getClass().getMethods()) {
                if (method.getName().equals("getParty") && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(player.getClass())) {
                    getPartyMethod = method;
                    break;
                }
            }
            if (getPartyMethod == null) {
                for (Method method : cobblemonStorage.getClass().getMethods()) {
                    if (method.getName().equals("getParty") && method.getParameterCount() == 1) {
                        getPartyMethod = method;
                        break;
                    }
                }
            }
            if (getPartyMethod != null && debug) log("Using Cobblemon getParty method=" + getPartyMethod);
        }

        if (getPartyMethod == null) throw new IllegalStateException("Could not find Cobblemon storage getParty method.");
        return getPartyMethod.invoke(cobblemonStorage, player);
    }

    /**
     * Each getter is resolved by name first, then by shape, and is cached. The returned list is
     * cast without any check on its element types.
     */
    private List<Object> getOnlinePlayers(Object server) throws Exception {
        if (serverGetPlayerManagerMethod == null) {
            try {
                serverGetPlayerManagerMethod = findZeroArgMethod(server.getClass(), "getPlayerManager", "method_3760");
            } catch (NoSuchMethodException ignored) {
                serverGetPlayerManagerMethod = findPlayerManagerGetterByShape(server);
            }
        }
        Object playerManager = serverGetPlayerManagerMethod.invoke(server);

        if (playerManagerGetPlayerListMethod == null) {
            try {
                playerManagerGetPlayerListMethod = findZeroArgMethod(playerManager.getClass(), "getPlayerList", "method_14571");
            } catch (NoSuchMethodException ignored) {
                playerManagerGetPlayerListMethod = findPlayerListGetterByShape(playerManager);
            }
        }
        return (List<Object>) playerManagerGetPlayerListMethod.invoke(playerManager);
    }

    /** Unmapped fallback: the player-manager getter is the no-arg method on MinecraftServer that
     * returns a non-primitive object whose class also declares a no-arg List-returning getter. */
    private static Method findPlayerManagerGetterByShape(Object server) throws Exception {
        // Each candidate is actually called on the live server, in getMethods order, until one
        // returns a non-null object that passes the player-list shape test.
        for (Method method : server.getClass().getMethods()) {
            if (method.getParameterCount() != 0) continue;
            if (method.getReturnType().isPrimitive()) continue;
            try {
                Object manager = method.invoke(server);
                if (manager == null) continue;
                if (tryFindPlayerListGetterByShape(manager) == null) continue;
                method.setAccessible(true);
                return method;
            } catch (Throwable ignored) {
            }
        }
        throw new NoSuchMethodException(server.getClass().getName() + " missing player manager getter");
    }

    /** Unmapped fallback: the player-list getter is a no-arg method on the player-manager class
     * returning a List. */
    private static Method findPlayerListGetterByShape(Object playerManager) throws Exception {
        Method found = tryFindPlayerListGetterByShape(playerManager);
        if (found != null) return found;
        throw new NoSuchMethodException(playerManager.getClass().getName() + " missing player list getter");
    }

    /**
     * Serves both as the test inside findPlayerManagerGetterByShape and as the finder. It calls
     * each public no-argument method declared to return a List and takes the first whose result is
     * a List, or returns null when none qualifies.
     */
    private static Method tryFindPlayerListGetterByShape(Object playerManager) {
        for (Method method : playerManager.getClass().getMethods()) {
            if (method.getParameterCount() != 0) continue;
            if (!List.class.isAssignableFrom(method.getReturnType())) continue;
            try {
                Object list = method.invoke(playerManager);
                if (list instanceof List) {
                    method.setAccessible(true);
                    return method;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * The readable class name is tried first; if the alternate is also missing, its
     * ClassNotFoundException reaches the caller.
     */
    private static Class<?> loadClass(String namedClass, String intermediaryClass) throws ClassNotFoundException {
        try {
            return Class.forName(namedClass);
        } catch (ClassNotFoundException ignored) {
            return Class.forName(intermediaryClass);
        }
    }

    /**
     * Each name is searched through the declared fields of the class and its superclasses, so
     * private fields are found too. Name order wins over hierarchy depth: a first name found on a
     * superclass beats a second name declared on the class itself.
     */
    private static Field findField(Class<?> type, String... names) throws NoSuchFieldException {
        for (String name : names) {
            Class<?> current = type;
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                }
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + " missing fields " + String.join(", ", names));
    }

    /**
     * Searches declared methods up the hierarchy first, then public methods, which also covers
     * interface methods. The first parameter passes if it accepts firstType, or if it is any
     * primitive while firstType is int; the second parameter must accept secondType.
     */
    private static Method findTwoArgAssignableMethod(Class<?> type, String name, Class<?> firstType, Class<?> secondType) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != 2) continue;
                Class<?>[] params = method.getParameterTypes();
                if (!params[0].isAssignableFrom(firstType) && !(params[0].isPrimitive() && firstType.equals(int.class))) continue;
                if (!params[1].isAssignableFrom(secondType)) continue;
                method.setAccessible(true);
                return method;
            }
        }
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != 2) continue;
            Class<?>[] params = method.getParameterTypes();
            if (!params[0].isAssignableFrom(firstType) && !(params[0].isPrimitive() && firstType.equals(int.class))) continue;
            if (!params[1].isAssignableFrom(secondType)) continue;
            method.setAccessible(true);
            return method;
        }
        throw new NoSuchMethodException(type.getName() + " missing assignable two-arg method " + name);
    }

    /**
     * Name order comes before hierarchy depth. The given parameterTypes are compared exactly
     * against the leading parameters only, and none given means name and count alone. The
     * public-method fallback ignores parameterTypes completely, so a get(Object) could satisfy a
     * request for get(int).
     */
    private static Method findMethod(Class<?> type, String[] names, int parameterCount, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (String name : names) {
            for (Class<?> current = type; current != null; current = current.getSuperclass()) {
                for (Method method : current.getDeclaredMethods()) {
                    if (!method.getName().equals(name)) continue;
                    if (method.getParameterCount() != parameterCount) continue;
                    if (parameterTypes.length > 0) {
                        Class<?>[] params = method.getParameterTypes();
                        boolean matches = true;
                        for (int i = 0; i < parameterTypes.length; i++) {
                            if (!params[i].equals(parameterTypes[i])) {
                                matches = false;
                                break;
                            }
                        }
                        if (!matches) continue;
                    }
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        for (Method method : type.getMethods()) {
            for (String name : names) {
                if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + " missing methods " + String.join(", ", names));
    }

    private static Method findZeroArgMethod(Class<?> type, String... names) throws NoSuchMethodException {
        return findMethod(type, names, 0);
    }

    /**
     * Returns the result of the first name that can be found and called with no arguments, which
     * may be null. Lookup failures and exceptions thrown by the call are both caught. If every
     * name fails, the last failure is rethrown as an Exception, or wrapped in a RuntimeException
     * when it is an Error.
     */
    private static Object invokeFirst(Object target, String... methodNames) throws Exception {
        Throwable last = null;
        for (String name : methodNames) {
            try {
                return findZeroArgMethod(target.getClass(), name).invoke(target);
            } catch (Throwable error) {
                last = error;
            }
        }
        if (last instanceof Exception) throw (Exception) last;
        throw new RuntimeException(last);
    }

    /**
     * Uses the first public single-argument method with that name whose parameter accepts the
     * argument's runtime class. A null target or argument does nothing, and every failure is
     * swallowed, so callers cannot tell whether a call happened.
     */
    private static void invokeMethodIfPresent(Object target, String methodName, Object arg) {
        try {
            if (target == null || arg == null) return;
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(arg.getClass())) {
                    method.invoke(target, arg);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the existing file if present and applies the defaults 3600 seconds and debug true.
     * Seconds are clamped to at least 1, so 0 becomes 20 ticks. Any value other than true,
     * ignoring case, turns debug off. The normalized values and a notes entry are then written
     * back, rewriting the file on every startup. A non-numeric duration throws, resets to 72000
     * ticks with debug on, and leaves the file as it was.
     */
    private void loadConfig() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            Properties properties = new Properties();
            if (Files.exists(CONFIG_PATH)) {
                try (InputStream input = Files.newInputStream(CONFIG_PATH)) {
                    properties.load(input);
                }
            }
            long seconds = Math.max(1L, Long.parseLong(properties.getProperty("duration_seconds", "3600").trim()));
            durationTicks = seconds * TICKS_PER_SECOND;
            debug = Boolean.parseBoolean(properties.getProperty("debug", "true").trim());
            properties.setProperty("duration_seconds", Long.toString(seconds));
            properties.setProperty("debug", Boolean.toString(debug));
            properties.setProperty("notes", "Lucky Egg active held usage duration before the held item is consumed. 3600 = 1 hour. Timer should be stored on the item stack; debug build logs what it is doing.");
            try (OutputStream output = Files.newOutputStream(CONFIG_PATH)) {
                properties.store(output, "Poke Isles Lucky Egg Consumable Config");
            }
        } catch (Throwable error) {
            durationTicks = 72000L;
            debug = true;
            log("Could not load config; using 3600 seconds. " + describe(error));
        }
    }

    /**
     * Returns the player's getName result as text, or the class name if neither accessor can be
     * called.
     */
    private static String safeName(Object playerObj) {
        try {
            return String.valueOf(invokeFirst(playerObj, "getName", "method_5477"));
        } catch (Throwable ignored) {
            return playerObj.getClass().getName();
        }
    }

    /**
     * Returns the Pokémon's UUID as text, or the class name when getUuid cannot be called.
     */
    private static String safePokemon(Object pokemon) {
        try {
            return String.valueOf(invokeFirst(pokemon, "getUuid"));
        } catch (Throwable ignored) {
            return pokemon.getClass().getName();
        }
    }

    /**
     * Strips InvocationTargetException wrappers, and any class whose name contains that text, down
     * to the first cause of another kind. For an InvocationTargetException wrapping a
     * RuntimeException that wraps another exception, it reports the RuntimeException.
     */
    private static String describe(Throwable error) {
        Throwable root = error;
        while (root.getCause() != null && (root instanceof InvocationTargetException || root.getClass().getName().contains("InvocationTargetException"))) {
            root = root.getCause();
        }
        return root.getClass().getName() + ": " + root.getMessage();
    }

    /**
     * All output goes to standard output with the mod id prefix; no logging library is used.
     */
    private static void log(String message) {
        System.out.println("[" + MOD_ID + "] " + message);
    }
}
