/*
 * Wraps one fixed value as a ComponentFactory; create ignores the container and returns what a
 * static Component helper yields for the stored value.
 */
package com.google.firebase.components;

final class ObjectFactory implements ComponentFactory {
    private final Object value;

    private ObjectFactory(Object value) {
        this.value = value;
    }

    public static ComponentFactory of(Object value) {
        return new ObjectFactory(value);
    }

    @Override
    public final Object create(ComponentContainer container) {
        return Component.access$9600(this.value);
    }
}
