/*
 * Adapts a ComponentFactory and its container into a Provider: every get calls the factory again
 * with the same container, so nothing is cached here; SingletonProvider wraps one to build a value
 * only once.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class FactoryProvider implements Provider {
    private final ComponentFactory factory;
    private final ComponentContainer container;

    private FactoryProvider(ComponentFactory factory, ComponentContainer container) {
        this.factory = factory;
        this.container = container;
    }

    public static Provider create(ComponentFactory factory, ComponentContainer container) {
        return new FactoryProvider(factory, container);
    }

    @Override
    public final Object get() {
        return this.factory.create(this.container);
    }
}
