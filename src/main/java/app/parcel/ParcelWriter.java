/*
 * Writes keyed entries into an Android Parcel, each entry starting with a header of two ints: a
 * size and the key. beginEntry records where each header starts in offsets and, when the next
 * entry begins, goes back and fills in the previous entry's size. containsKey moves position
 * forward one entry at a time using those sizes. createChild makes an indented writer at the
 * parcel's current position that shares this writer's three caches.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import app.collection.MapBacking;

public final class ParcelWriter extends ParcelBase {
   public final Parcel parcel;
   public final String prefix;
   public final int startPos;
   public final int endPos;
   /**
    * Offset of the next unread entry header, used by containsKey; it starts at startPos and grows
    * by each entry's size.
    */
   public int position;
   /**
    * Key of the last header read by containsKey; -1 until a header has been read.
    */
   public int lastKey;
   /**
    * Key of the entry whose size is still 0 in its header; -1 means no entry is open yet.
    */
   public int openEntryKey;
   public final SparseIntArray offsets;

   @Override
   public final ParcelWriter createChild() {
      Parcel delegate = this.parcel;
      int delegatePos = delegate.dataPosition();
      // The child ends where this writer has read up to, or at this writer's end if it has not
      // read any entry yet.
      int childEnd = this.position != this.startPos?this.position:this.endPos;
      StringBuilder childPrefix = new StringBuilder();
      childPrefix.append(this.prefix);
      childPrefix.append("  ");
      return new ParcelWriter(delegate, delegatePos, childEnd, childPrefix.toString(), this.readCache, this.writeCache, this.parcelizerCache);
   }

   // Walks the (size, key) entries until the key is found or a larger key is reached.
   @Override
   public final boolean containsKey(int key) {
      while(this.position < this.endPos) {
         if(this.lastKey == key) {
            return true;
         }

         // Keys are ordered by their decimal string form, so with lastKey 9 and key 10 the search
         // stops, because "9" sorts after "10".
         if(String.valueOf(this.lastKey).compareTo(String.valueOf(key)) > 0) {
            return false;
         }

         Parcel delegate = this.parcel;
         delegate.setDataPosition(this.position);
         int size = delegate.readInt();
         this.lastKey = delegate.readInt();
         // An entry that no later beginEntry closed still has size 0 and runs to the end.
         this.position = size == 0 ? this.endPos : this.position + size;
      }

      return this.lastKey == key;
   }

   // Writes the size of the previous entry back into its header, then starts a new entry.
   @Override
   public final void beginEntry(int key) {
      if(this.openEntryKey >= 0) {
         // The stored offset is the start of the open entry's header, so the size written counts
         // the header itself: a header at 100 with data ending at 140 gets 40.
         int pos = this.offsets.get(this.openEntryKey);
         int end = this.parcel.dataPosition();
         this.parcel.setDataPosition(pos);
         this.parcel.writeInt(end - pos);
         this.parcel.setDataPosition(end);
      }

      this.openEntryKey = key;
      this.offsets.put(key, this.parcel.dataPosition());
      // Placeholder size, overwritten by the next beginEntry call.
      this.parcel.writeInt(0);
      this.parcel.writeInt(key);
   }

   public ParcelWriter(Parcel parcel, int startPos, int endPos, String prefix, MapBacking readCache, MapBacking writeCache, MapBacking parcelizerCache) {
      super(readCache, writeCache, parcelizerCache);
      this.offsets = new SparseIntArray();
      this.lastKey = -1;
      this.openEntryKey = -1;
      this.parcel = parcel;
      this.startPos = startPos;
      this.endPos = endPos;
      this.position = startPos;
      this.prefix = prefix;
   }

   public ParcelWriter(Parcel parcel) {
      // Starts at the parcel's current data position, ends at its data size, and gets fresh
      // caches.
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new MapBacking(), new MapBacking(), new MapBacking());
   }
}
