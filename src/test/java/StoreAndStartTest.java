/*
 * Checks the phone's one-byte-keyed record store and what a start produces. An empty store yields
 * the default settings. The bundled stop list gives way to stored data only when the stored date
 * is later than the bundled one.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** BookmarkStore's keyed records, and LoaderThread's defaults and its use of stored data. */
public class StoreAndStartTest {
    private transport t;

    @Before
    public void start() throws Exception {
        t = Phone.start(false);
    }

    @Test
    public void recordsAreKeyedByTheirFirstByte() throws Exception {
        assertEquals("-1", t.store.readValue((byte) 40));
        t.store.writeValue((byte) 40, "abc");
        t.store.writeValue((byte) 41, "\u00c0\u00e0\u00b9");
        t.store.writeValue((byte) 40, "xy");
        assertEquals("xy", t.store.readValue((byte) 40));
        assertEquals("Аа№", t.store.readValue((byte) 41)); // Windows-1251
        RecordStore store = RecordStore.openRecordStore("setBM", false);
        // Keys 40 and 41 took the first two record IDs. Rewriting key 40 replaced its record in
        // place, so the next ID minus 2 is key 40's record: the key byte followed by the text.
        byte[] record = store.getRecord(store.getNextRecordID() - 2);
        store.closeRecordStore();
        assertArrayEquals(new byte[]{40, 'x', 'y'}, record);
    }

    @Test
    public void anEmptyStoreGivesTheDefaults() {
        assertEquals(1, t.cityIndex);
        assertArrayEquals(new String[]{"Отмена", "Новоград", "Старград"}, t.cityOptions);
        assertEquals(1255, t.lastDates[0]);
        assertEquals(1200, t.lastDates[1]);
        assertEquals(Arrays.asList(7, 23, 1, 1, 0, 7, 2, 0, -1), Arrays.asList(t.fromIndex, t.toIndex,
                t.transportType, t.fontSize, t.transferMode, t.columnCount, t.variantLimit, t.viewMode, t.menuKey));
    }

    @Test
    public void storedDataIsUsedOnlyWhenNewerThanTheBundledDate() throws Exception {
        t.store.writeValue((byte) 0, "0");
        t.store.writeValue((byte) 1, "1");
        t.store.writeValue((byte) 20, "1255");
        t.store.writeValue((byte) 21, "A\nB\n");
        // Stored date 1255 equals the bundled one, so the stored list is cleared and the 26
        // bundled stops stay.
        t = Phone.start(true);
        assertEquals("", t.store.readValue((byte) 21));
        assertEquals(26, t.stopNames.size());
        t.store.writeValue((byte) 20, "1256");
        t.store.writeValue((byte) 21, "A\nB\n");
        t.store.writeValue((byte) 19, "1");
        // Date 1256 is one past the bundled 1255, so the stored stops A and B replace the bundled
        // list.
        t = Phone.start(true);
        assertEquals(Arrays.asList("A", "B"), t.stopNames);
    }
}
