/*
 * Base of the parcel writers: the three caches that a writer shares with the children it creates,
 * and the entry operations each writer supplies.
 */
package app.parcel;

import app.collection.MapBacking;

public abstract class ParcelBase {
   public final MapBacking readCache;
   public final MapBacking writeCache;
   public final MapBacking parcelizerCache;

   public ParcelBase(MapBacking readCache, MapBacking writeCache, MapBacking parcelizerCache) {
      this.readCache = readCache;
      this.writeCache = writeCache;
      this.parcelizerCache = parcelizerCache;
   }

   public abstract ParcelBase createChild();

   public abstract boolean containsKey(int key);

   public abstract void beginEntry(int key);
}
