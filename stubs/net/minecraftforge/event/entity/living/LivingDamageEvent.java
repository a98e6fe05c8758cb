// Stand-in for Forge's LivingDamageEvent: posted before a living entity loses health to a hit.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public class LivingDamageEvent extends Event {

    private final LivingEntity entity;
    /**
     * Amount fixed; Forge's has setAmount.
     */
    private final float amount;

    public LivingDamageEvent(LivingEntity entity, float amount) {
        this.entity = entity;
        this.amount = amount;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public float getAmount() {
        return amount;
    }
}
