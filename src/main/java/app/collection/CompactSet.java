/*
 * A set kept in one array, in insertion order; iteration and removal go through a key view.
 */
package app.collection;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

public final class CompactSet extends AbstractSet {
   /**
    * Four slots at first; add doubles the array when size reaches its length.
    */
   public Object[] array = new Object[4];
   public int size;

   public int indexOf(Object element) {
      for (int i = 0; i < size; i++) {
         if (Objects.equals(array[i], element)) {
            return i;
         }
      }
      return -1;
   }

   @Override
   public boolean add(Object element) {
      // Duplicates by Objects.equals are refused, so adding x twice keeps one x.
      if (indexOf(element) >= 0) {
         return false;
      }
      if (size == array.length) {
         array = Arrays.copyOf(array, size * 2);
      }
      array[size++] = element;
      return true;
   }

   public void removeAt(int index) {
      // With size 5 and index 1, three elements move left and slot 4 is nulled.
      System.arraycopy(array, index + 1, array, index, size - index - 1);
      array[--size] = null;
   }

   @Override
   public void clear() {
      Arrays.fill(array, null);
      size = 0;
   }

   @Override
   public int size() {
      return size;
   }

   @Override
   public Iterator iterator() {
      // The set's accessor has kind 1, so each row reads array[row] whatever the column asked for.
      return new MapSetView(new CompactCollections(this), 1).iterator();
   }
}
