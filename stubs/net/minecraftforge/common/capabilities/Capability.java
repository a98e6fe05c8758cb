// Stand-in for Forge's Capability: a kind of data that an entity carries, made by a factory.
package net.minecraftforge.common.capabilities;

import java.util.function.Supplier;

public final class Capability<T> {

    private final Supplier<T> factory;

    public Capability(Supplier<T> factory) {
        this.factory = factory;
    }

    public T createInstance() {
        return factory.get();
    }
}
