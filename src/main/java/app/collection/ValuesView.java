/*
 * Exposes the value column (column 1) of a CompactCollections table as a Collection, reading by
 * row index and removing whole rows through table.removeAt. Adding is unsupported, and clear
 * empties the table.
 */
package app.collection;

import java.util.Collection;
import java.util.Iterator;

final public class ValuesView implements Collection {
    public final CompactCollections table;

    public ValuesView(CompactCollections map) {
        table = map;
    }
    
    public final boolean add(Object o) {
        throw new UnsupportedOperationException();
    }
    public final boolean addAll(Collection c) {
        throw new UnsupportedOperationException();
    }
    public final void clear() {
        table.clear();
    }
    public final boolean contains(Object o) {
        // Membership depends on indexOfValue finding any row.
        return table.indexOfValue(o) >= 0;
    }
    public final boolean containsAll(Collection c) {
         for(final Iterator it = c.iterator(); it.hasNext();)
             if (!contains(it.next()))
                 return false;
        return true;
    }
    public final boolean isEmpty() {
        return table.getSize() == 0;
    }
    public final Iterator iterator() {
        return new ColumnIterator(table, 1);
    }
    public final boolean remove(Object o) {
        // Only the row at the index indexOfValue reports is removed, key included.
        final int index = table.indexOfValue(o);
        if (index >= 0) {
            table.removeAt(index);
            return true;
        }
        return false;
    }
    public final boolean removeAll(Collection c) {
        boolean result = false;
        int size = table.getSize();
        for (int i = 0; i < size; ++i) {
            final Object j = table.getEntry(i, 1);
            if (c.contains(j)) {
                // After a removal the index and the bound both step back, so the row that moved
                // into index i is tested next; values [x, x, y] with c = {x} lose both x rows and
                // keep y.
                table.removeAt(i);
                --size;
                --i;
                result = true;
            }
        }
        return result;
    }
    public final boolean retainAll(Collection c) {
        boolean result = false;
        int size = table.getSize();
        for (int i = 0; i < size; ++i) {
            final Object j = table.getEntry(i, 1);
            if (!c.contains(j)) {
                // Uses the same step-back as removeAll, keeping only rows whose value c contains.
                table.removeAt(i);
                --size;
                --i;
                result = true;
            }
        }
        return result;
    }
    public final int size() {
        return table.getSize();
    }
    final public Object[] toArray() {
        final int length = table.getSize();
        final Object[] result = new Object[length];
        for (int i = 0; i < length; ++i)
           result[i] = table.getEntry(i, 1);
        return result;
    }
    public final Object[] toArray(Object[] a) {
        return table.toArray(a, 1);
    }
}
