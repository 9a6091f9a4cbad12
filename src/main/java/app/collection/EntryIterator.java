/*
 * Iterates the rows of a CompactCollections table and is itself the Map.Entry for the current row:
 * next moves position forward and returns this. The entry methods read or write row position
 * through the table. Because one object stands for every entry, an entry returned earlier shows
 * the current row after another next. Every entry method throws IllegalStateException before the
 * first next and after remove.
 */
package app.collection;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class EntryIterator implements Iterator, Map.Entry {
    public boolean entryValid;
    public final CompactCollections table;
    public int lastIndex;
    public int position;
    
    public EntryIterator(CompactCollections map) {
        table = map;
        entryValid = false;
        // lastIndex holds the last row index and position starts before row 0. For size 2, next
        // succeeds for rows 0 and 1; an empty table gives lastIndex -1, so hasNext is false at
        // once.
        lastIndex = table.getSize() - 1;
        position = -1;
    }
    
    public final boolean equals(Object object) {
        if (!entryValid)
            throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");
    
        if (!(object instanceof Map.Entry))
            return false;
        final Map.Entry e = (Map.Entry) object;
        final Object key = e.getKey();
        final Object storedKey = table.getEntry(position, 0);
        // Equal only when both key and value match under null-aware equality.
        if (key == storedKey || (key != null && key.equals(storedKey))) {
            final Object value = e.getValue();
            final Object storedValue = table.getEntry(position, 1);
            return value == storedValue || (value != null && value.equals(storedValue));
        }
        return false;
    }
    public final Object getKey() {
        if (!entryValid)
            throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");

        return table.getEntry(position, 0);
    }
    public final Object getValue() {
        if (!entryValid)
            throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");

        return  table.getEntry(position, 1);
    }
    public final boolean hasNext() {
        return position < lastIndex;
    }
    public final int hashCode() {
        if (!entryValid)
            throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");

        final Object key = table.getEntry(position, 0);
        final Object value = table.getEntry(position, 1);
        return (key == null ? 0 : key.hashCode()) ^
                (value == null ? 0 : value.hashCode());
    }
    public final Object next() {
        if (hasNext()) {
            ++position;
            entryValid = true;
            return this;
        }
        throw new NoSuchElementException();
    }
    public final void remove() {
        if (!entryValid)
            throw new IllegalStateException();
        table.removeAt(position);
        // Moving position back one makes the next call land on the same index, which now holds the
        // following row; lastIndex drops with it.
        --position;
        --lastIndex;
        entryValid = false;
    }
    public final Object setValue(Object object) {
        if (!entryValid)
            throw new IllegalStateException(
                    "This container does not support retaining Map.Entry objects");

        switch (table.kind) {
            case 0:
                // values sit at the odd slots of the map's backing array
                final int index = (position << 1) + 1;
                final Object[] array = ((CompactMap) table.owner).array;
                final Object old = array[index];
                array[index] = object;
                return old;
            default:
                throw new UnsupportedOperationException("not a map");
        }
    }
    public final String toString() {
            return getKey() + "=" + getValue();
    }

}
