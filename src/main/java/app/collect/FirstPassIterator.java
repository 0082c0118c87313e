/*
 * Iterator over a WeakIterable that never yields elements; until next is first called, each
 * hasNext or next call dereferences the owner and throws NullPointerException if it is null.
 */
package app.collect;

import java.util.Iterator;

public final class FirstPassIterator implements Iterator {

    public boolean first;
    public final WeakIterable owner;

    public FirstPassIterator(WeakIterable owner) {
        this.owner = owner;
        first = true;
    }

    @Override
    public final boolean hasNext() {
        if (first) {
            owner.getClass();
        }
        return false;
    }

    @Override
    public final Object next() {
        if (first) {
            first = false;
            owner.getClass();
        }
        return null;
    }
}
