/*
 * Iterator with no elements: hasNext always answers false, and next returns null instead of
 * throwing.
 */
package app.collect;

import java.util.Iterator;

public final class EmptyIterator implements Iterator {

    public EmptyIterator() {
    }

    @Override
    public final boolean hasNext() {
        return false;
    }

    @Override
    public final Object next() {
        return null;
    }
}
