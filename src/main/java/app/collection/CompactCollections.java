/*
 * Gives MapSetView, ValuesView and the iterators row-and-column access to a CompactMap (kind 0:
 * column 0 the keys, column 1 the values) or a CompactSet (any other kind: one column of elements).
 */
package app.collection;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;

public final class CompactCollections {
   public final int kind;
   public final Object owner;

   public CompactCollections(CompactMap map) {
      this.kind = 0;
      this.owner = map;
   }

   public CompactCollections(CompactSet set) {
      this.kind = 1;
      this.owner = set;
   }

   public int getSize() {
      return kind == 0 ? ((CompactMap) owner).size : ((CompactSet) owner).size;
   }

   public Object getEntry(int row, int column) {
      return kind == 0 ? ((CompactMap) owner).array[(row << 1) + column] : ((CompactSet) owner).array[row];
   }

   public int indexOfKey(Object key) {
      return kind == 0 ? ((CompactMap) owner).indexOfKey(key) : ((CompactSet) owner).indexOf(key);
   }

   // A set's elements stand for its values too.
   public int indexOfValue(Object value) {
      return kind == 0 ? ((CompactMap) owner).indexOfValue(value) : ((CompactSet) owner).indexOf(value);
   }

   public Map asMap() {
      if (kind != 0) {
         throw new UnsupportedOperationException("not a map");
      }
      return (CompactMap) owner;
   }

   public void removeAt(int row) {
      if (kind == 0) {
         ((CompactMap) owner).removeAt(row);
      } else {
         ((CompactSet) owner).removeAt(row);
      }
   }

   public void clear() {
      if (kind == 0) {
         ((CompactMap) owner).clear();
      } else {
         ((CompactSet) owner).clear();
      }
   }

   // Follows Collection.toArray(T[]): a new array when the given one is too small, and a null
   // after the last element when it is larger.
   public Object[] toArray(Object[] array, int column) {
      int size = getSize();
      if (array.length < size) {
         array = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
      }
      for (int i = 0; i < size; i++) {
         array[i] = getEntry(i, column);
      }
      if (array.length > size) {
         array[size] = null;
      }
      return array;
   }

   public static boolean setEquals(Set set, Object object) {
      if (set == object) {
         return true;
      }
      if (!(object instanceof Set)) {
         return false;
      }
      Set other = (Set) object;
      try {
         return set.size() == other.size() && set.containsAll(other);
      } catch (NullPointerException | ClassCastException e) {
         return false;
      }
   }
}
