/*
 * Checks CompactMap and CompactSet against the java.util contracts: equality and hash with
 * standard maps, writes through the entry, key and value views, removal through iterators,
 * rejection of a removed entry, and insertion-ordered sets without duplicates.
 */
package app.collection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CompactMapTest {

    /**
     * Takes alternating keys and values, so it needs an even count.
     */
    static CompactMap of(Object... kv) {
        CompactMap m = new CompactMap();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void viewsReadAndWriteTheMap() {
        // Five pairs need 10 slots, more than the initial 8, so this also exercises growth.
        CompactMap m = of("a", 1, "b", 2, "c", 3, "d", 4, "e", 5);
        assertEquals(Map.of("a", 1, "b", 2, "c", 3, "d", 4, "e", 5), m);
        assertEquals(m, Map.of("a", 1, "b", 2, "c", 3, "d", 4, "e", 5));
        assertEquals(new HashMap<>(m).hashCode(), m.hashCode());

        Set entries = m.entrySet();
        assertTrue(entries.contains(new AbstractMap.SimpleEntry<>("b", 2)));
        assertFalse(entries.contains(new AbstractMap.SimpleEntry<>("b", 3)));
        for (Object o : entries) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey().equals("c")) {
                // setValue on a view entry writes into the map's value slot.
                e.setValue(30);
            }
        }
        assertEquals(30, m.get("c"));

        assertTrue(m.keySet().remove("a"));
        assertTrue(m.values().remove(4));
        assertArrayEquals(new Object[]{"b", "c", "e"}, m.keySet().toArray());
        // The empty Integer array is too small, so a new Integer[3] comes back.
        assertArrayEquals(new Object[]{2, 30, 5}, m.values().toArray(new Integer[0]));

        Iterator it = m.values().iterator();
        it.next();
        // Removes the first row, b with 2, leaving c as the first key.
        it.remove();
        assertEquals(Arrays.asList(30, 5), List.copyOf(m.values()));
        assertEquals("c", m.keySet().iterator().next());

        // retainAll through values drops every row whose value is not 5.
        m.values().retainAll(Set.of(5));
        assertEquals(Map.of("e", 5), m);
        m.keySet().clear();
        assertTrue(m.isEmpty());
    }

    @Test
    public void entryIteratorRemovesAndRejectsStaleUse() {
        CompactMap m = of("a", 1, "b", 2, "c", 3);
        Iterator it = m.entrySet().iterator();
        Map.Entry first = (Map.Entry) it.next();
        // After remove the returned entry must throw instead of reading a shifted row, while the
        // iterator goes on with b.
        it.remove();
        try {
            first.getKey();
            throw new AssertionError("entry used after remove");
        } catch (IllegalStateException expected) {
        }
        assertEquals("b", ((Map.Entry) it.next()).getKey());
        assertEquals("c", ((Map.Entry) it.next()).getKey());
        assertFalse(it.hasNext());
        assertEquals(Map.of("b", 2, "c", 3), m);
        assertTrue(m.keySet().containsAll(Set.of("b", "c")));
        // True because b was removed, even though x was absent.
        assertTrue(m.keySet().removeAll(Set.of("b", "x")));
        assertEquals(Set.of("c"), m.keySet());
    }

    @Test
    public void setAddsOnceAndIteratesInOrder() {
        CompactSet s = new CompactSet();
        // Five distinct elements exceed the initial four slots, and the repeated x is ignored.
        for (String x : new String[]{"x", "y", "x", "z", "w", "v"}) {
            s.add(x);
        }
        assertEquals(Set.of("x", "y", "z", "w", "v"), s);
        Iterator it = s.iterator();
        assertEquals("x", it.next());
        it.remove();
        assertEquals(Arrays.asList("y", "z", "w", "v"), List.copyOf(s));
        assertTrue(s.contains("w"));
        assertFalse(s.contains("x"));
    }
}
