/*
 * Provider that builds its value through a FactoryProvider on the first get and returns that same
 * value to every later caller.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class SingletonProvider<T> implements Provider<T> {
    /**
     * Sentinel for the unbuilt state, so a factory result of null still counts as built and the
     * factory is not called again.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Object instance = UNINITIALIZED;
    private volatile Provider<T> provider;

    SingletonProvider(ComponentFactory<T> factory, ComponentContainer container) {
        this.provider = FactoryProvider.create(factory, container);
    }

    // Double-checked lazy initialization; the delegate is released once the value is created.
    @Override
    public final T get() {
        T result = (T) this.instance;
        if (result != UNINITIALIZED) {
            return result;
        }
        T current;
        synchronized (this) {
            current = (T) this.instance;
            // Checked again under the lock because another thread may have built the value between
            // the unlocked read and entering this block.
            if (current == UNINITIALIZED) {
                current = this.provider.get();
                this.instance = current;
                this.provider = null;
            }
        }
        return current;
    }
}
