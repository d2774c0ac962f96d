/*
 * Checks ordering rules of two list classes directly, with no emulator. KeyedListIndex is a
 * fixed-size table sorted by ascending priority that merges entries with equal key and priority.
 * SortedNameList inserts names by priority and keeps arrival order among equal priorities.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The ordering of KeyedListIndex (transfer variants) and SortedNameList (found routes). */
public class ListsTest {
    @Test
    public void keyedListIndexKeepsAscendingPrioritiesAndMergesEqualSlots() {
        KeyedListIndex index = new KeyedListIndex();
        index.setCapacity(2);
        index.add("a", 5, "x", 7);
        index.add("b", 6, "y", 3);
        // Key 5 with priority 7 already owns a slot, so "c" and "z" join it. The repeated "a" adds
        // nothing more.
        index.add("c", 5, "z", 7);
        index.add("a", 5, "z", 7);
        assertArrayEquals(new int[]{3, 7}, index.priorities);
        assertEquals(Arrays.asList("a", "c"), index.nameLists[1]);
        assertEquals(Arrays.asList("x", "z"), index.valueLists[1]);
        // Priority 1 enters first and pushes out the priority-7 slot. Priority 999 is not below
        // the last kept priority, so it is dropped.
        index.add("d", 8, "w", 1);
        index.add("e", 9, "v", 999);
        assertArrayEquals(new int[]{1, 3}, index.priorities);
        assertArrayEquals(new int[]{8, 6}, index.keys);
        // Resetting the capacity refills every slot with the free priority 999.
        index.setCapacity(2);
        assertArrayEquals(new int[]{999, 999}, index.priorities);

        KeyedListIndex fresh = new KeyedListIndex();
        fresh.setCapacity(1);
        fresh.add("f", 0, "u", 999); // the key of the free slot, and the free slots' priority
        assertArrayEquals(new int[]{999}, fresh.priorities);
    }

    @Test
    public void sortedNameListPutsEqualPrioritiesInArrivalOrder() {
        SortedNameList list = new SortedNameList();
        list.insertSorted("six", 6);
        list.insertSorted("two", 2);
        // Equal priorities keep arrival order, so "six again" stays after "six".
        list.insertSorted("six again", 6);
        list.insertSorted("four", 4);
        assertEquals(Arrays.asList("two", "four", "six", "six again"), list.names);
        assertEquals(4, list.size);
        list.clear();
        assertEquals(0, list.size);
        assertEquals(0, list.priorities.size());
    }
}
