/*
 * Stand-in for Minecraft's custom-data component: an NBT compound that is never handed out itself,
 * only as a copy. Not shipped: the real one comes with Minecraft on the server.
 */
package net.minecraft.component.type;

import net.minecraft.nbt.NbtCompound;

public final class NbtComponent {
    private final NbtCompound nbt;

    private NbtComponent(NbtCompound nbt) {
        this.nbt = nbt;
    }

    public static NbtComponent of(NbtCompound nbt) {
        return new NbtComponent(nbt.copy());
    }

    public NbtCompound copyNbt() {
        return nbt.copy();
    }

    @Override
    public String toString() {
        return nbt.toString();
    }
}
