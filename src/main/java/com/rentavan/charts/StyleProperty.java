// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/**
 * One style value. set() marks it as set by the app (owner EXPLICIT); assign() changes only the
 * value; copy() takes the value and the owner of another property.
 */
final class StyleProperty<V> {
    static final Object EXPLICIT = new Object();

    V value;
    Object owner;

    StyleProperty(V initial) {
        this.value = initial;
    }

    void set(V newValue) {
        value = newValue;
        owner = EXPLICIT;
    }

    void assign(V newValue) {
        value = newValue;
    }

    void copy(V newValue, Object newOwner) {
        value = newValue;
        owner = newOwner;
    }
}
