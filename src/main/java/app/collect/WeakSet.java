/*
 * WeakIterable subtype that adds no members, so it behaves exactly like its parent.
 */
package app.collect;

public final class WeakSet extends WeakIterable {
}
