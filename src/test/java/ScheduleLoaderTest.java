/*
 * Checks how ScheduleLoader builds stops, routes and equal-stop pairs. Stored text takes
 * precedence over bundled files. CRLF line ends are accepted and an unterminated last line is
 * ignored. Each type's keys get their own hundreds offset. The hour of day picks between two
 * variants of a tram route. load() sets the loader's private calendar first, so the hour-dependent
 * choice does not depend on when the test runs.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** ScheduleLoader's parsers: stored text before bundled files, CRLF, type offsets, the tram 8/9 choice. */
public class ScheduleLoaderTest {
    private transport t;

    @Before
    public void start() throws Exception {
        t = Phone.start(false);
    }

    private void load(int hour) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        // The loader reads the hour from this field, so setting it makes the choice repeatable.
        Phone.set(t.scheduleLoader, "calendar", calendar);
        t.scheduleLoader.load();
    }

    private Vector route(int index) {
        return (Vector) t.routes.elementAt(index);
    }

    @Test
    public void storedTextWithCrlfIsParsedAndAnUnterminatedLastLineDropped() throws Exception {
        // Record 21 holds stop names. "Gamma" has no line end, so it is dropped.
        t.store.writeValue((byte) 21, "Alpha\r\nBeta\r\nGamma");
        // The one-field title line is skipped. "5,0,0,1" becomes "5", 100, 0, 1, and the
        // unterminated "6,1,1,0" is dropped.
        t.store.writeValue((byte) 22, "Minibuses\r\n5,0,0,1\r\n6,1,1,0"); // a title line of one field
        // Record 24 gives equal-stop pairs, here stop 9 equal to stop 1.
        t.store.writeValue((byte) 24, "9,1\r\n");
        load(12);
        assertEquals(Arrays.asList("Alpha", "Beta"), t.stopNames);
        assertEquals(Arrays.asList("5", 100, 0, 1), route(0));
        assertEquals("1", route(1).elementAt(0)); // the bundled trams follow
        Hashtable expected = new Hashtable();
        expected.put("9", "1");
        assertEquals(expected, t.equalStops);
    }

    @Test
    public void eachTypeGetsItsOffsetAndTheTramVariantFollowsTheHour() throws Exception {
        load(12);
        Vector keys = new Vector();
        for (int i = 0; i < t.routes.size(); i++) keys.addElement(route(i).elementAt(1));
        // Minibuses get 100 and up, trams 200, trolleybuses 300 and buses 400. A direction field
        // of 1 adds 1, and 102 shows a field of 2 adds 2.
        assertEquals(Arrays.asList(100, 100, 101, 102, 100, 200, 201, 300, 300, 400, 400), keys);
        assertEquals(Arrays.asList("3", 201, 2, 3, 13, 14), route(6));
        load(17);
        // At 17:00 the second stop of tram 3 is 4 instead of 3. The count stays 11, so the reload
        // replaced the routes rather than appending to them.
        assertEquals(Arrays.asList("3", 201, 2, 4, 13, 14), route(6));
        assertEquals(11, t.routes.size());
    }

    @Test
    public void missingFilesLeaveTypesWithoutDataAndNoStopList() throws Exception {
        // City 2 has only minibus files, so only minibusEnabled is true.
        t.cityIndex = 2;
        load(12);
        assertTrue(t.minibusEnabled);
        assertFalse(t.tramEnabled || t.trolleyEnabled || t.busEnabled);
        t.cityIndex = 3;
        load(12);
        assertFalse(t.minibusEnabled);
        // City 3 has no files at all, so there are no stops and toIndex is -1.
        assertEquals(-1, t.toIndex);
        assertEquals(0, t.stopNames.size());
    }
}
