/*
 * Iterable whose iterator method hands out a fresh EmptyIterator on each call and records it as a
 * key in a WeakHashMap, so an entry can be dropped once no caller holds that iterator. equals,
 * hashCode and toString each request an iterator too, so calling them adds entries. Any two
 * WeakIterables compare equal, every instance hashes to 0, and every instance prints as [].
 */
package app.collect;

import java.util.Iterator;
import java.util.WeakHashMap;

public class WeakIterable implements Iterable {

    public final WeakHashMap iterators = new WeakHashMap();

    public WeakIterable() {
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof WeakIterable))
            return false;
        WeakIterable ref = (WeakIterable) obj;
        ref.getClass();
        iterator();
        ref.iterator();
        return true;
    }

    @Override
    public final int hashCode() {
        iterator();
        return 0;
    }

    @Override
    public final Iterator iterator() {
        EmptyIterator iterator = new EmptyIterator();
        // every handed-out iterator is tracked weakly
        iterators.put(iterator, false);
        return iterator;
    }

    @Override
    public final String toString() {
        StringBuilder stringbuilder = new StringBuilder("[");
        iterator();
        return stringbuilder.append("]").toString();
    }
}
