/*
 * The compact map that ParcelWriter's caches are kept in.
 */
package app.collection;

public final class MapBacking extends CompactMap {
}
