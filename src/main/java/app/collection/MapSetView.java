/*
 * Presents a CompactCollections table as a java.util.Set: its entries when which is 0 and its keys
 * otherwise, with every method switching on which. Reads go to the table by row index, column 0
 * for keys and column 1 for values. The iterators are EntryIterator or ColumnIterator over the
 * same table, so the view reflects the table's current contents. Key-view containsAll and bulk
 * removals work through the Map returned by table.asMap(), while the entry view rejects single
 * adds, removal and both toArray methods.
 */
package app.collection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapSetView implements Set {
    public final int which;
    public final CompactCollections table;

    public MapSetView(CompactCollections map, int i) {
        which = i;
        table = map;
    }

    /**
     * The entry view casts before throwing, so a non-entry argument raises ClassCastException
     * instead of UnsupportedOperationException.
     */
    public final boolean add(Object o) {
        switch(which) {
            case 0:
                final Map.Entry e = (Map.Entry) o;
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }
    public final boolean addAll(Collection c) {
        switch(which) {
            case 0:
                // Success is judged by size alone: a put that only replaces an existing key's
                // value leaves the size unchanged, so adding {a=2} to {a=1} returns false even
                // though the value changed.
                int oldSize = table.getSize();
                for (final Object element : c) {
                    final Map.Entry entry = (Map.Entry) element;
                    final Object key = entry.getKey();
                    final Object value = entry.getValue();
                    // the backing store is either a map or a set
                    switch (table.kind) {
                        // Kind 0 passes key and value to the CompactMap; any other kind adds just
                        // the key to the CompactSet and drops the value.
                        case 0:
                            ((CompactMap) table.owner).put(key, value);
                            break;
                        default:
                            ((CompactSet) table.owner).add(key);
                            break;
                    }
                }
                return oldSize != table.getSize();
            default:
                throw new UnsupportedOperationException();
        }
    }
    public final void clear() {
        switch(which) {
            case 0:
                table.clear();
                break;
            default:
                table.clear();
                break;
        }
    }
    public final boolean contains(Object o) {
        switch(which) {
            case 0:
                if (!(o instanceof Map.Entry))
                    return false;
                final Map.Entry entry = (Map.Entry) o;
                // An entry is present only if its key is found and the stored value matches under
                // null-aware equality; with {a=1}, a=1 is contained but a=2 is not.
                final int index = table.indexOfKey(entry.getKey());
                if (index >= 0) {
                    final Object value = table.getEntry(index, 1);
                    final Object otherValue = entry.getValue();
                    return (value == otherValue || (value != null && value.equals(otherValue)));
                }
                return false;
            default:
                return table.indexOfKey(o) >= 0;
        }
    }
    public final boolean containsAll(Collection c) {
        Iterator it;
        switch(which) {
            case 0:
                it = c.iterator();
                while(it.hasNext())
                    if (!contains(it.next()))
                        return false;
                return true;
            default:
                // Each element is checked as a key of the Map returned by table.asMap().
                final Map temp = table.asMap();
                it = c.iterator();
                while(it.hasNext()) {
                    final Object element = it.next();
                    if (!temp.containsKey(element)) {
                        return false;
                    }
                }
                return true;
        }
    }
    public final boolean equals(Object o) {
        switch(which) {
            case 0:
                return CompactCollections.setEquals(this, o);
            default:
                return CompactCollections.setEquals(this, o);
        }
    }
    public final int hashCode() {
        switch(which) {
            case 0:
                // Sums key hash XOR value hash per row, with null counting as 0, matching the Set
                // and Map.Entry hash rules; a row with key hash 3 and value hash 5 adds 6.
                // Addition ignores order, so walking backwards gives the same sum.
                int h = 0;
                for (int i = table.getSize() - 1; i >= 0; --i) {
                    final Object key = table.getEntry(i, 0);
                    final Object value = table.getEntry(i, 1);
                    h += (key == null ? 0 : key.hashCode()) ^
                            (value == null ? 0 : value.hashCode());
                }
                return h;
            default:
                // The key view sums key hashes only.
                int hash = 0;
                for (int i = table.getSize() - 1; i >= 0; --i) {
                    final Object key = table.getEntry(i, 0);
                    hash += (key == null ? 0 : key.hashCode());
                }
                return hash;
        }
    }
    public final boolean isEmpty() {
        switch(which) {
            case 0:
                return table.getSize() == 0;
            default:
                return table.getSize() == 0;

        }
    }
    public final Iterator iterator() {
        switch(which) {
            case 0:
                // EntryIterator hands out itself as every entry, so a returned entry changes when
                // the iterator advances.
                return new EntryIterator(table);
            default:
                return new ColumnIterator(table, 0);
        }
    }
    public final boolean remove(Object o) {
        switch(which) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // Removing a key removes its whole row, value included.
                final int i = table.indexOfKey(o);
                if (i >= 0) {
                    table.removeAt(i);
                    return true;
                }
                return false;
        }
    }
    public final boolean removeAll(Collection c) {
        switch(which) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // Removal runs against the Map from table.asMap(), and the result compares that
                // map's size before and after.
                final Map temp = table.asMap();
                final int size = temp.size();
                for (Object o : c) {
                    temp.remove(o);
                }
                return size != temp.size();
        }
    }
    public final boolean retainAll(Collection c) {
        switch(which) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                final Map temp = table.asMap();
                final int size = temp.size();
                // Keys that c does not contain are dropped through the key-set iterator of that
                // map.
                final Iterator it = temp.keySet().iterator();
                while (it.hasNext()) {
                    if (!c.contains((it.next())))
                        it.remove();
                }
                return size != temp.size();
        }
    }
    public final int size() {
        switch(which) {
            case 0:
                return table.getSize();
            default:
                return table.getSize();
        }
    }
    public final Object[] toArray(Object[] a) {
        switch(which) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                return table.toArray(a, 0);
        }
    }
    public final Object[] toArray() {
        switch(which) {
            case 0:
                throw new UnsupportedOperationException();
            default:
                // Copies column 0 into a new array sized to the table at this moment; an empty
                // table yields a zero-length array.
                final int resultSize = table.getSize();
                final Object[] result = new Object[resultSize];
                for (int i = 0; i < resultSize; ++i) {
                    result[i] = table.getEntry(i, 0);
                }
                return result;
        }
    }
}
