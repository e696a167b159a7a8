/*
 * Wraps one fixed value as a ComponentFactory; create ignores the container and returns what a
 * static Component helper yields for the stored value.
 */
package com.google.firebase.components;

final class ValueFactory implements ComponentFactory {
    private final Object value;

    private ValueFactory(Object value) {
        this.value = value;
    }

    public static ComponentFactory of(Object value) {
        return new ValueFactory(value);
    }

    @Override
    public final Object create(ComponentContainer container) {
        return Component.access$9700(this.value);
    }
}
