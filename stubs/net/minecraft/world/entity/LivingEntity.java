// Stand-in for the game's LivingEntity: an entity with health.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {

    private float health = 20.0F;

    public LivingEntity(Level level) {
        super(level);
    }

    public float getHealth() {
        return health;
    }

    /**
     * Unclamped here; the game clamps.
     */
    public void setHealth(float health) {
        this.health = health;
    }
}
