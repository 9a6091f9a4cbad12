/*
 * Checks how ParcelWriter lays entries out in a parcel, how a reader on the same parcel finds them
 * by key, and what a child shares.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelWriterTest {

    @Test
    public void entriesAreWrittenWithSizesAndFoundByKey() {
        Parcel p = Parcel.obtain();
        ParcelWriter w = new ParcelWriter(p);
        w.beginEntry(1);
        p.writeString("uno");
        w.beginEntry(2);
        p.writeInt(22);
        w.beginEntry(3);
        p.writeLong(3L);
        w.beginEntry(4);

        p.setDataPosition(0);
        int firstSize = p.readInt();
        assertEquals(1, p.readInt());
        // The first entry starts at 0, so its size is also the offset of the next entry.
        p.setDataPosition(firstSize);
        // Entry 2 spans 12 bytes: its size, its key and one int, so a size counts its own header.
        assertEquals(12, p.readInt());
        assertEquals(2, p.readInt());
        assertEquals(22, p.readInt());

        p.setDataPosition(0);
        ParcelWriter r = new ParcelWriter(p);
        // containsKey leaves the position at the entry's payload, so the next read gets 22.
        assertTrue(r.containsKey(2));
        assertEquals(22, p.readInt());
        assertTrue(r.containsKey(3));
        assertEquals(3L, p.readLong());
        assertFalse(r.containsKey(20));

        ParcelWriter child = r.createChild();
        assertEquals("  ", child.prefix);
        assertSame(r.readCache, child.readCache);
        assertSame(r.parcelizerCache, child.parcelizerCache);
        p.recycle();

        // Here entry 3 is last and no beginEntry follows it, yet the reader still finds key 3.
        Parcel open = Parcel.obtain();
        ParcelWriter ow = new ParcelWriter(open);
        ow.beginEntry(1);
        ow.beginEntry(2);
        ow.beginEntry(3);
        open.writeInt(33);
        open.setDataPosition(0);
        ParcelWriter or = new ParcelWriter(open);
        assertTrue(or.containsKey(3));
        assertEquals(33, open.readInt());
        assertFalse(or.containsKey(4));
        open.recycle();
    }
}
