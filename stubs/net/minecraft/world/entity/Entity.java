// Stand-in for the game's Entity: its level, its persistent data and the capability instances
// it carries, each made on first use.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public class Entity {

    private final Level level;
    private final CompoundTag persistentData = new CompoundTag();
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();

    public Entity(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /**
     * Unlike Forge, any capability is made on first call, never empty.
     */
    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        return LazyOptional.of((T) capabilities.computeIfAbsent(capability, Capability::createInstance));
    }
}
