/*
 * Walks one column of a CompactCollections table by row index, returning getEntry(cursor, column)
 * while the cursor stays below a size captured at construction. remove deletes the row last
 * returned through table.removeAt and is allowed once per call to next.
 */
package app.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ColumnIterator implements Iterator {
    public final CompactCollections table;
    public boolean removable;
    public int end;
    public int cursor;
    public final int column;

    public ColumnIterator(CompactCollections container, int col) {
        this.table = container;
        removable = false;
        column = col;
        end = table.getSize();
    }
    public final boolean hasNext() {
        return cursor < end;
    }
    public final Object next() {
        if (hasNext()) {
            final Object obj = table.getEntry(cursor, column);
            cursor++;
            removable = true;
            return obj;
        }
        throw new NoSuchElementException();
    }
    public final void remove() {
        if (!removable)
            throw new IllegalStateException();
        // Cursor and end both drop by one, so next reads the removed row's index again; for
        // example, cursor 2 and end 3 become 1 and 2.
        --cursor;
        --end;
        removable = false;
        table.removeAt(cursor);
    }
}
