/*
 * Exercises each user job end to end by pressing keys, tapping and painting through Phone, then
 * asserting on transport's fields, on screen fields read by reflection, and on record-store
 * values. Each test begins with a fresh MIDlet and empty stores. Only restarts made with keepStore
 * true inside a test see earlier writes. Record numbers used below are the ones the assertions tie
 * to settings: 0 and 1 hold the chosen stop indexes, 2 the transport type, 3 the font size, 5 the
 * transfer mode, 9 the view mode, 19 the city and 20 the downloaded data's date text. Searches run
 * on MatchThread, and Phone.search waits for them to finish before the list is read.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** One test a job of ../shared/JOBS.md, through the MIDlet as MicroEmulator starts it. */
public class JobsTest {
    private transport t;

    @Before
    public void start() throws Exception {
        // A fresh start with empty stores, so each test begins from the bundled data and default
        // settings.
        t = Phone.start(false);
    }

    /**
     * These are the display strings of the last search, in list order, for example "12 (2 ост.)".
     */
    private Vector found() {
        return t.mainScreen.routeList.names;
    }

    /** Stores a minibus file of n routes, named 1 to n, each from stop 0 to stop 1, and loads it. */
    private void manyRoutes(int n) throws Exception {
        StringBuilder text = new StringBuilder();
        // Each line is name, direction field, then the stops. ScheduleLoaderTest shows "5,0,0,1"
        // loading as "5", 100, 0, 1, so every route here gets the minibus key 100.
        for (int i = 1; i <= n; i++) text.append(i).append(",0,0,1\n");
        t.store.writeValue((byte) 22, text.toString());
        // The loader is rerun so that t.routes is rebuilt from the stored text.
        t.scheduleLoader.load();
    }

    @Test
    public void j01StartShowsSplashThenMainScreenWithStoredSettings() throws Exception {
        SplashCanvas splash = (SplashCanvas) Phone.get(t, "splashScreen");
        assertEquals("Новоград", splash.title);
        assertEquals(12, splash.progress);
        assertSame(t.mainScreen, Phone.current());
        // The values are written, then the MIDlet is restarted with keepStore true, which is how
        // stored settings reach a new start.
        t.store.writeValue((byte) 0, "3");
        t.store.writeValue((byte) 1, "5");
        t.store.writeValue((byte) 3, "2");
        t = Phone.start(true);
        assertEquals(3, t.fromIndex);
        assertEquals(5, t.toIndex);
        Phone.paint();
        // A stored font size of "2" gives a 15-pixel line height once the main screen has painted.
        assertEquals(15, t.font.getLineHeight());
    }

    @Test
    public void j02ChoosingStopsThroughTheLetterGrid() throws Exception {
        // With focus on the origin field, FIRE opens the letter grid.
        Phone.action(Canvas.FIRE);
        assertSame(t.letterScreen, Phone.current());
        Phone.paint();
        // The grid starts on "№", so three RIGHT moves reach "В".
        for (int i = 0; i < 3; i++) Phone.action(Canvas.RIGHT); // №, А, Б, В
        Phone.action(Canvas.FIRE);
        Phone.paint();
        Phone.action(Canvas.DOWN); // Вокзал, Вокзал-2
        Phone.action(Canvas.FIRE);
        assertSame(t.mainScreen, Phone.current());
        // The stop chosen with FIRE becomes fromIndex at once and is written to record 0.
        assertEquals(25, t.fromIndex);
        assertEquals("25", t.store.readValue((byte) 0));

        Phone.action(Canvas.FIRE); // the focus moved on to the destination
        Phone.paint();
        for (int i = 0; i < 3; i++) Phone.action(Canvas.LEFT);
        Phone.action(Canvas.FIRE); // №
        Phone.paint();
        Phone.key(Canvas.KEY_NUM3); // back to the grid
        // Key 3 on the stop list goes back to the grid with no cell selected, shown as -1.
        assertEquals(-1, t.letterScreen.selectedIndex);
        Phone.action(Canvas.FIRE);
        Phone.paint();
        Phone.action(Canvas.FIRE);
        assertEquals(24, t.toIndex);
        assertEquals("24", t.store.readValue((byte) 1));

        // Key 3 from the grid leaves without choosing, which returns to the main screen.
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE);
        Phone.key(Canvas.KEY_NUM3);
        assertSame(t.mainScreen, Phone.current());

        Phone.action(Canvas.FIRE);
        Phone.paint();
        // The cell index is turned into a tap point: column = last % columnCount and row = last /
        // columnCount, plus one pixel inside the cell. For example, cell 13 with 4 columns is
        // tapped at (cellWidth + 1, 3 * rowHeight + 1).
        int last = (Integer) Phone.get(t.letterScreen, "lastCell"); // Я
        Phone.tap(last % t.columnCount * (Integer) Phone.get(t.letterScreen, "cellWidth") + 1,
                last / t.columnCount * (Integer) Phone.get(t.letterScreen, "rowHeight") + 1);
        Phone.paint();
        assertEquals(last, t.letterScreen.selectedIndex);
        // Two presses of key 3 back out of the stop list and then out of the grid.
        Phone.key(Canvas.KEY_NUM3);
        Phone.key(Canvas.KEY_NUM3);

        // A name is appended and the grid is rebuilt. The test only requires initLetters to
        // complete with that name present.
        t.stopNames.addElement("улица Мира");
        t.letterScreen.initLetters();
    }

    @Test
    public void j03DirectSearchListsRoutesFewestStopsFirst() throws Exception {
        // Two DOWN moves put focus on the transport-type row, whose default type 1 gives
        // unprefixed names. The list is sorted by stop count, so 2 stops comes before 6.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.search();
        assertEquals(Arrays.asList("12 (2 ост.)", "5 (6 ост.)"), found());
        assertEquals("1", t.store.readValue((byte) 2));

        // Type 0 covers all types, so each name gains its type prefix, here "Мар.".
        Phone.action(Canvas.LEFT);
        assertEquals(0, t.transportType);
        Phone.search();
        assertEquals(Arrays.asList("Мар.12 (2 ост.)", "Мар.5 (6 ост.)"), found());
        // Key 1 moves the selection to the first result, which is item 3 of the main screen.
        Phone.key(Canvas.KEY_NUM1);
        assertEquals(3, Phone.get(t.mainScreen, "selectedItem"));

        t.tramEnabled = false;
        // With trams off, RIGHT from type 0 goes to 1 and then skips 2, so two presses reach 3.
        Phone.action(Canvas.UP);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        assertEquals(3, t.transportType);

        t.fromIndex = 0;
        t.toIndex = 22;
        Phone.search();
        assertEquals(0, found().size());
        assertEquals(true, Phone.get(t.mainScreen, "noResults"));

        // The screen is marked as searching, so the tap below must start nothing and the store
        // must keep "3".
        t.mainScreen.searching = true; // a search is still running: a tap on "поиск" starts no other
        Phone.action(Canvas.LEFT); // Маршрутки, stored only when a search starts
        int lineHeight = t.font.getLineHeight();
        // Three lines down, plus a margin, is the row of the "поиск" button.
        Phone.tap(2, 3 * lineHeight + 9);
        Phone.paint();
        assertEquals("3", t.store.readValue((byte) 2));
        t.mainScreen.searching = false;

        t.fromIndex = 7;
        t.toIndex = 23;
        // When all results fit on screen, neither a tap nor a drag on the strip may move scrollPos
        // off 0.
        Phone.search(); // two routes, fewer than the list shows
        int width = t.mainScreen.getWidth(), height = t.mainScreen.getHeight();
        Phone.paint();
        Phone.tap(width - 1, height - 1); // the scroll strip
        Phone.paint();
        assertEquals(0, Phone.get(t.mainScreen, "scrollPos"));
        Phone.drag(width - 1, height - lineHeight - 4);
        Phone.paint();
        assertEquals(0, Phone.get(t.mainScreen, "scrollPos"));

        manyRoutes(30);
        t.fromIndex = 0;
        t.toIndex = 1;
        Phone.search();
        Phone.paint();
        int visible = (Integer) Phone.get(t.mainScreen, "visibleItems");
        // The strip begins below four lines and a 12-pixel margin.
        Phone.tap(width - 1, 4 * lineHeight + 12); // the top of the strip
        Phone.paint();
        assertEquals(0, Phone.get(t.mainScreen, "scrollPos"));
        Phone.tap(width - 1, height - 1);
        Phone.paint();
        // A tap at the bottom scrolls to the end, 30 - visibleItems. With 8 visible rows that
        // gives 22.
        assertEquals(30 - visible, Phone.get(t.mainScreen, "scrollPos"));
        // A drag back to the strip's top returns the list to the start.
        Phone.drag(width - 1, 4 * lineHeight + 12);
        Phone.paint();
        assertEquals(0, Phone.get(t.mainScreen, "scrollPos"));
    }

    /** Turns transfers on and searches all types from Автовокзал to Юбилейная, which only a transfer joins. */
    private void transferSearch() throws Exception {
        // Menu item 0 toggles transfers on. The three moves set the type from 1 back to 0, so
        // every type joins the search.
        Phone.menu(0);
        t.fromIndex = 0;
        t.toIndex = 22;
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.LEFT);
        Phone.search();
    }

    @Test
    public void j04TransferSearchAppendsVariants() throws Exception {
        transferSearch();
        assertEquals(1, t.transferMode);
        assertEquals("1", t.store.readValue((byte) 5));
        // No direct route joins these stops, so the list holds only the variant. wrapStart, the
        // index of the first variant, is therefore 0.
        assertEquals(Arrays.asList("Вар 1:  Мар.31 \"Горсовет\" Трл.2 (8 ост.)"), found());
        assertEquals(0, t.mainScreen.wrapStart);
        Phone.paint();
    }

    @Test
    public void j05FoundRouteShowsItsStops() throws Exception {
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.search();
        // Key 1 selects the first result, and FIRE opens its stops on listScreen.
        Phone.key(Canvas.KEY_NUM1);
        Phone.action(Canvas.FIRE);
        assertSame(t.listScreen, Phone.current());
        Phone.paint();
        assertEquals(Arrays.asList("Заводская", "Центр", "Ярмарка"), Phone.get(t.listScreen, "lines"));
        assertEquals(0, Phone.get(t.listScreen, "selectedLine"));
        assertEquals(2, Phone.get(t.listScreen, "highlightedLine"));
        // A tap or drag on the scroll strip of a list that fits on screen must leave scrollOffset
        // at 0.
        Phone.tap(t.listScreen.getWidth() - 1, t.listScreen.getHeight() - 1); // the strip of a short list
        Phone.paint();
        assertEquals(0, Phone.get(t.listScreen, "scrollOffset"));
        Phone.drag(t.listScreen.getWidth() - 1, t.listScreen.getHeight() - 1);
        Phone.paint();
        assertEquals(0, Phone.get(t.listScreen, "scrollOffset"));
        Phone.action(Canvas.FIRE);
        assertSame(t.mainScreen, Phone.current());

        t.fromIndex = 1;
        t.toIndex = 4;
        // The type is changed before searching from stop 1 to stop 4.
        Phone.action(Canvas.UP);
        Phone.search();
        Phone.key(Canvas.KEY_NUM1);
        Phone.action(Canvas.FIRE);
        Vector lines = (Vector) Phone.get(t.listScreen, "lines");
        // This route's list has 11 lines, with the "--обратно--" separator line between the two
        // runs.
        assertEquals(11, lines.size());
        assertEquals("--обратно--", lines.elementAt(6));
        // A tap anywhere on the stop list returns to the main screen.
        Phone.tap(10, 10);
        assertSame(t.mainScreen, Phone.current());

        transferSearch();
        Phone.key(Canvas.KEY_NUM1);
        // A transfer variant has no single route, so FIRE stays on the main screen.
        Phone.action(Canvas.FIRE); // a "Вар" line opens nothing
        assertSame(t.mainScreen, Phone.current());
    }

    @Test
    public void j06OverviewByType() throws Exception {
        // Menu item 2 opens the overview-by-type chooser, and the item picked is stored in record
        // 9 as viewMode.
        Phone.menu(2);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // Маршрутки
        assertEquals(1, t.viewMode);
        assertEquals("1", t.store.readValue((byte) 9));
        Phone.paint();
        assertEquals(4, Phone.get(t.mainScreen, "cellCount")); // 5, 12, 31, 24: the return run of 31 is hidden
        // Two RIGHT moves reach the third cell, route 31, whose list has 11 lines.
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        Phone.paint();
        Phone.action(Canvas.FIRE);
        assertSame(t.listScreen, Phone.current());
        assertEquals(11, ((Vector) Phone.get(t.listScreen, "lines")).size());
        Phone.action(Canvas.FIRE);
        int columnWidth = (Integer) Phone.get(t.mainScreen, "columnWidth"), lineHeight = t.font.getLineHeight();
        // Cells are columnWidth wide, so x = 3 * columnWidth + 1 taps the fourth cell in the top
        // row.
        Phone.tap(3 * columnWidth + 1, 1); // the last cell, 24
        Phone.paint();
        assertSame(t.listScreen, Phone.current());
        assertEquals("24", Phone.get(t.mainScreen, "selectedRouteName"));
        Phone.action(Canvas.FIRE);

        // The minibus data is replaced by 300 routes named 1 to 300, enough to need scrolling.
        manyRoutes(300);
        Phone.paint();
        // UP from the first row wraps to the last row, which has to scroll the grid, so topRow
        // becomes greater than 0.
        Phone.action(Canvas.UP); // to the last row, scrolled down
        Phone.paint();
        int topRow = (Integer) Phone.get(t.mainScreen, "topRow");
        assertTrue(topRow > 0);
        Phone.tap(columnWidth + 1, lineHeight + 1);
        Phone.paint();
        // The tap hits column 1 of the second visible row, route index (topRow + 1) * columnCount
        // + 1. Names start at 1, so the name is one more. For example, topRow 40 with 4 columns
        // gives "166".
        assertEquals("" + ((topRow + 1) * t.columnCount + 2), Phone.get(t.mainScreen, "selectedRouteName"));
        Phone.action(Canvas.FIRE);
        // Menu item 1 switches back to the search view, which is viewMode 0.
        Phone.menu(1);
        assertEquals(0, t.viewMode);
        assertEquals("0", t.store.readValue((byte) 9));
    }

    @Test
    public void j07ChoosingTheCityLoadsItsData() throws Exception {
        Phone.menu(3);
        // The first item of the city chooser is "Отмена", which keeps city 1.
        Phone.action(Canvas.FIRE); // Отмена
        assertEquals(1, t.cityIndex);
        Phone.menu(3);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertEquals(2, t.cityIndex);
        assertEquals("2", t.store.readValue((byte) 19));
        // Choosing city 2 reloads its four stops and resets the route to the first and last stop.
        // That city has no tram data.
        assertEquals(Arrays.asList("Вокзал", "Площадь", "Рынок", "Школа"), t.stopNames);
        assertEquals(0, t.fromIndex);
        assertEquals(3, t.toIndex);
        assertFalse(t.tramEnabled);

        Phone.menu(2);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        // The tram item shows "---" when trams have no data, and picking it leaves viewMode at 0.
        Phone.action(Canvas.FIRE); // "---" for trams
        assertEquals(0, t.viewMode);

        Phone.action(Canvas.FIRE);
        Phone.paint();
        // The grid has five cells, so the index of the last one is 4.
        assertEquals(4, Phone.get(t.letterScreen, "lastCell")); // №, В, П, Р, Ш
    }

    @Test
    public void j08SettingsAreStoredAndUsed() throws Exception {
        Phone.menu(4);
        assertSame(t.configScreen, Phone.current());
        Phone.paint();
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE); // Крупный
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // Далее
        Phone.paint();
        // Key 5 and the later "все" choice set the values that end up as "5" in records 6 and 7.
        Phone.key(Canvas.KEY_NUM5);
        Phone.action(Canvas.FIRE);
        Phone.paint();
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE); // все
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.paint();
        Phone.action(Canvas.UP);
        // The star key is redefined as the menu key and stored as its key code in record 14.
        Phone.key(Canvas.KEY_STAR); // the menu key
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // ОК
        assertSame(t.mainScreen, Phone.current());
        assertEquals("2", t.store.readValue((byte) 3));
        assertEquals("5", t.store.readValue((byte) 6));
        assertEquals("5", t.store.readValue((byte) 7));
        assertEquals("" + Canvas.KEY_STAR, t.store.readValue((byte) 14));
        Phone.paint();
        assertEquals(15, t.font.getLineHeight());
        // The redefined key now opens the menu, and a second press closes it.
        Phone.key(Canvas.KEY_STAR);
        assertEquals(true, Phone.get(t.mainScreen, "menuOpen"));
        Phone.key(Canvas.KEY_STAR);

        Phone.menu(4);
        Phone.paint();
        Phone.action(Canvas.UP);
        Phone.action(Canvas.UP);
        Phone.action(Canvas.FIRE); // Средний
        for (int i = 0; i < 4; i++) Phone.action(Canvas.DOWN);
        // "Отмена" drops the pending "Средний" choice, so both the field and record 3 keep 2.
        Phone.action(Canvas.FIRE); // Отмена
        assertSame(t.mainScreen, Phone.current());
        assertEquals(2, t.fontSize);
        assertEquals("2", t.store.readValue((byte) 3));

        Phone.menu(4);
        Phone.paint();
        // The second line of the first page is "Мелкий", which is stored as "0".
        Phone.tap(20, t.font.getLineHeight() + 4); // Мелкий
        for (int i = 0; i < 3; i++) Phone.action(Canvas.FIRE); // Далее
        Phone.paint();
        // The OK button is tapped at its own coordinates, read from the config screen's fields.
        Phone.tap((Integer) Phone.get(t.configScreen, "buttonX") + 5, (Integer) Phone.get(t.configScreen, "okTop") + 2);
        Phone.paint(); // ОК
        assertSame(t.mainScreen, Phone.current());
        assertEquals("0", t.store.readValue((byte) 3));
    }

    @Test
    public void j09UpdatesFromTheServer() throws Exception {
        // The stub serves stubs/site through the JVM's HTTP proxy settings, so the MIDlet's
        // requests reach it.
        Process server = Phone.startServer("stubs/site");
        try {
            Phone.menu(5);
            assertSame(t.menuScreen, Phone.current());
            Phone.paint();
            assertEquals("Последние данные от 15 мая 2009г.", t.menuScreen.dateInfo);
            Phone.action(Canvas.FIRE); // Проверить
            // The check runs on a worker thread. Waiting for both the worker to clear and the date
            // text to arrive avoids reading a half-done state.
            Phone.waitFor(() -> t.menuScreen.worker == null && "1300".equals(t.menuScreen.lastDateText));
            Phone.paint();
            assertEquals("Данные есть", t.menuScreen.statusText);
            Phone.action(Canvas.FIRE); // Загрузить
            Phone.waitFor(() -> t.menuScreen.dateInfo.startsWith("Имеем") && !t.menuScreen.busy);
            assertEquals("Имеем данные от 29 июня 2009г.", t.menuScreen.dateInfo);
            // "6 из 6" shows that all six parts downloaded. Record 20 keeps the new date text for
            // the next check.
            assertEquals("6 из 6", t.menuScreen.progressLabel);
            assertEquals("1300", t.store.readValue((byte) 20));
        } finally {
            server.destroy();
            server.waitFor();
        }
        // With the server stopped, the same check fails and sets loadError.
        Phone.action(Canvas.FIRE); // Проверить, with the server gone
        Phone.waitFor(() -> t.menuScreen.loadError);
        Phone.paint();
        assertEquals("Ошибка загрузки", t.menuScreen.statusText);

        // The restart keeps the stores, so the downloaded stops and routes must load in place of
        // the bundled ones.
        t = Phone.start(true);
        assertEquals("Новая", t.stopNames.lastElement());
        assertEquals("77", ((Vector) t.routes.elementAt(5)).elementAt(0));

        Phone.menu(5);
        Phone.action(Canvas.DOWN);
        // "Стереть РМС" empties record 21 and the screen falls back to the bundled data's date.
        Phone.action(Canvas.FIRE); // Стереть РМС
        assertEquals("Последние данные от 15 мая 2009г.", t.menuScreen.dateInfo);
        assertEquals("", t.store.readValue((byte) 21));
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE); // Выход
        assertSame(t.mainScreen, Phone.current());
    }

    @Test
    public void j10AboutScreenReturnsOnAnyKey() throws Exception {
        Phone.menu(6);
        assertSame(t.aboutScreen, Phone.current());
        Phone.paint();
        Phone.key(Canvas.KEY_NUM0);
        assertSame(t.mainScreen, Phone.current());
    }

    @Test
    public void j11ExitEndsTheMidlet() throws Exception {
        Phone.menu(7);
        // Exiting clears mainScreen, and the bridge no longer reports this MIDlet as current.
        assertNull(t.mainScreen);
        assertNotSame(t, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void j12PauseAndResumeReturnToTheMainScreen() throws Exception {
        Vector stops = t.stopNames;
        Phone.menu(6);
        t.pauseApp();
        t.startApp();
        assertSame(t.mainScreen, Phone.current());
        // Resuming shows the main screen even though the about screen was up. The same stop Vector
        // proves the data was not reloaded.
        assertSame(stops, t.stopNames);
    }
}
