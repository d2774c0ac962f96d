/*
 * Checks MatchThread's search rules on small hand-built route tables. Each route row is name, key,
 * then stop indexes. As the results show, the key's hundreds digit picks the type and its prefix
 * (1 "Мар.", 2 "Трм.", 3 "Трл.", 4 "Авт."). A key ending in 0 matches in both directions, while
 * one ending in 1 matches only in listed stop order. Setting transportType to a single type
 * filters to that type and drops the prefix. Results list fewest stops first, then transfer
 * variants.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** MatchThread's rules: direct matches by kind and order, types, equality, transfer variants. */
public class MatchThreadTest {
    private transport t;

    @Before
    public void start() throws Exception {
        t = Phone.start(false);
        // Emptying routes and equalStops keeps the bundled data out of the results.
        t.routes = new Vector();
        t.equalStops = new Hashtable();
        t.transportType = 0;
    }

    private void route(String name, int key, int... stops) {
        Vector row = new Vector();
        row.addElement(name);
        row.addElement(key);
        for (int stop : stops) row.addElement(stop);
        t.routes.addElement(row);
    }

    private Vector search(int from, int to) {
        t.fromIndex = from;
        t.toIndex = to;
        t.mainScreen.routeList.clear();
        // The flag is set as the screen does before a search starts, and run() is called directly
        // so the results are complete on return.
        t.mainScreen.searching = true;
        new MatchThread(t.mainScreen).run();
        return t.mainScreen.routeList.names;
    }

    @Test
    public void directMatchesFollowKindOrderTypeAndEquality() throws Exception {
        route("A", 100, 1, 5, 6, 2);
        route("B", 201, 2, 1);
        route("C", 301, 1, 2);
        route("D", 400, 1, 7, 8, 9, 2);
        // From stop 1 to stop 2, A counts 3 stops (positions 0 to 3). B, key 201, is listed 2 then
        // 1, so only the reverse search finds it.
        assertEquals(Arrays.asList("Трл.C (1 ост.)", "Мар.A (3 ост.)", "Авт.D (4 ост.)"), search(1, 2));
        assertEquals(Arrays.asList("Трм.B (1 ост.)", "Мар.A (3 ост.)", "Авт.D (4 ост.)"), search(2, 1));
        t.transportType = 3;
        assertEquals(Arrays.asList("C (1 ост.)"), search(1, 2));
        t.transportType = 4;
        // Stop 20 is treated as equal to stop 1, so it finds D.
        t.equalStops.put("20", "1");
        assertEquals(Arrays.asList("D (4 ост.)"), search(20, 2));
        // A destination index of -1 finds nothing.
        assertEquals(0, search(1, -1).size());
    }

    @Test
    public void transfersAreAppendedNearestFirstUpToTheLimit() throws Exception {
        t.transferMode = 1;
        t.variantLimit = 5;
        route("X", 100, 1, 5);
        route("E", 100, 1, 2, 3);
        route("K", 101, 3, 1);
        route("F", 300, 3, 4, 5);
        route("G", 200, 5, 8, 2);
        // E to stop 2 and then G backwards to 5 makes 3 stops. E to stop 3 and then F makes 4. K
        // runs only from 3 to 1, so it adds no variant.
        assertEquals(Arrays.asList("Мар.X (1 ост.)",
                "Вар 1:  Мар.E \"Вокзал\" Трм.G (3 ост.)",
                "Вар 2:  Мар.E \"Горсовет\" Трл.F (4 ост.)"), search(1, 5));
        // wrapStart is the index of the first variant, after the single direct match.
        assertEquals(1, t.mainScreen.wrapStart);
        t.variantLimit = 1;
        assertEquals(2, search(1, 5).size());
        t.transferMode = 0;
        assertEquals(1, search(1, 5).size());
    }
}
