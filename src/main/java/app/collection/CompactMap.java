/*
 * A map kept in one array, in insertion order: the key of row i at slot 2i and its value at slot
 * 2i+1. Lookups scan the rows, which suits the small maps it is meant for.
 */
package app.collection;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

/**
 * Room for four rows at first; put doubles the array when full, and slots from 2*size on stay
 * null.
 */
public class CompactMap extends AbstractMap {
   public Object[] array = new Object[8];
   public int size;
   /**
    * Made on the first view request and reused by every later view.
    */
   private CompactCollections collections;

   /**
    * Scans the key slots in row order with Objects.equals, so null matches a stored null key;
    * returns the row, not the slot, or -1.
    */
   public int indexOfKey(Object key) {
      for (int i = 0; i < size; i++) {
         if (Objects.equals(array[i << 1], key)) {
            return i;
         }
      }
      return -1;
   }

   public int indexOfValue(Object value) {
      for (int i = 0; i < size; i++) {
         if (Objects.equals(array[(i << 1) + 1], value)) {
            return i;
         }
      }
      return -1;
   }

   @Override
   public Object put(Object key, Object value) {
      int index = indexOfKey(key);
      if (index >= 0) {
         Object old = array[(index << 1) + 1];
         array[(index << 1) + 1] = value;
         return old;
      }
      // Full when the rows fill every slot: the fifth put finds 4 rows in 8 slots and copies to 16
      // before writing slots 8 and 9.
      if ((size << 1) == array.length) {
         array = Arrays.copyOf(array, array.length * 2);
      }
      array[size << 1] = key;
      array[(size << 1) + 1] = value;
      size++;
      return null;
   }

   @Override
   public Object get(Object key) {
      int index = indexOfKey(key);
      return index >= 0 ? array[(index << 1) + 1] : null;
   }

   @Override
   public boolean containsKey(Object key) {
      return indexOfKey(key) >= 0;
   }

   @Override
   public boolean containsValue(Object value) {
      return indexOfValue(value) >= 0;
   }

   @Override
   public Object remove(Object key) {
      int index = indexOfKey(key);
      return index >= 0 ? removeAt(index) : null;
   }

   // Removes row index and returns its value; the later rows move up one.
   public Object removeAt(int index) {
      Object old = array[(index << 1) + 1];
      // Shifts the later rows up; with size 3 and index 0 it copies 4 slots from slot 2 down to
      // slot 0.
      System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
      size--;
      // The old last row now duplicates its neighbour, so both its slots are nulled for put.
      array[size << 1] = null;
      array[(size << 1) + 1] = null;
      return old;
   }

   @Override
   public int size() {
      return size;
   }

   @Override
   public void clear() {
      Arrays.fill(array, null);
      size = 0;
   }

   private CompactCollections collections() {
      if (collections == null) {
         collections = new CompactCollections(this);
      }
      return collections;
   }

   @Override
   public Set entrySet() {
      // Entry views pass 0 and key views pass 1; each call builds a new view over the shared
      // accessor, so it writes through to this map.
      return new MapSetView(collections(), 0);
   }

   @Override
   public Set keySet() {
      return new MapSetView(collections(), 1);
   }

   @Override
   public Collection values() {
      return new ValuesView(collections());
   }
}
