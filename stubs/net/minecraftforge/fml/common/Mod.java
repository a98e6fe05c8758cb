// Stand-in for Forge's Mod annotation: marks a mod's class and the classes whose listeners go on
// an event bus.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {

        /**
         * No defaults here, unlike Forge.
         */
        String modid();

        Bus bus();

        enum Bus {
            FORGE, MOD
        }
    }
}
