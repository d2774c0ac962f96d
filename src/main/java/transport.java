/*
 * Serves as the MIDlet entry point and holds the state the screens share: the screen objects, the
 * city index, the display mode, the transport-type flags and the per-city values. On first start
 * it shows a SplashCanvas and starts a LoaderThread for it. After a pause it goes straight back to
 * mainScreen. It also provides static Windows-1251 decoding, a bevelled button painter that draws
 * its label through the TextFont field, and readFile, which loads a bundled resource and decodes
 * it with the same table.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class transport extends MIDlet {
    BookmarkStore store;
    AboutScreen aboutScreen;
    ScheduleLoader scheduleLoader;
    ListCanvas listScreen;
    KeyedListIndex keyedResults;
    RouteCanvas mainScreen;
    LetterListCanvas letterScreen;
    MenuCanvas menuScreen;
    TextFont font;
    private SplashCanvas splashScreen;
    ConfigCanvas configScreen;
    int cityIndex;
    int displayMode;
    private boolean paused = false;
    Vector routes;
    Vector stopNames;
    Vector cityNames = new Vector();
    boolean minibusEnabled;
    boolean tramEnabled;
    boolean trolleyEnabled;
    boolean busEnabled;
    int[] lastDates = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    boolean menuButton = false;
    int cityCount;
    int fromIndex;
    String[] cityOptions;
    Hashtable equalStops;
    int toIndex;
    int transportType;
    int fontSize;
    int menuKey;
    int transferMode;
    int columnCount;
    int variantLimit;
    int viewMode;
    /**
     * Holds 64 characters, one for each code from 192 to 255 in order. Both decoders index it with
     * the code minus 192.
     */
    private static String cyrillicTable = "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдежзийклмнопрстуфхцчшщъыьэюя";

    // Maps a Windows-1251 code unit to its Unicode character.
    static char decodeChar(char ch) {
        // 'À' to 'ÿ' are codes 192 to 255, so for example code 200 maps to index 8 of
        // cyrillicTable.
        if (ch >= 'À' && ch <= 'ÿ') {
            return cyrillicTable.charAt(ch - 192);
        } else if (ch == '¸') {
            return 'ё';
        } else if (ch == '¨') {
            return 'Ё';
        } else {
            // Any other char, including ASCII, is returned unchanged.
            return ch == '¹' ? '№' : ch;
        }
    }

    // Decodes Windows-1251 bytes into a string.
    static String decodeBytes(byte[] bytes, int offset, int length) {
        char[] chars = new char[length];

        for (int i = 0; i < length; i++) {
            // Adding 256 and then taking the remainder by 256 turns a signed byte into the range 0
            // to 255, so byte -56 becomes 200.
            int value = (bytes[i + offset] + 256) % 256;
            if (value >= 192 && value <= 255) {
                chars[i] = cyrillicTable.charAt(value - 192);
            } else if (value == 184) {
                chars[i] = 'ё';
            } else if (value == 168) {
                chars[i] = 'Ё';
            } else if (value == 185) {
                chars[i] = '№';
            } else {
                // Codes below 128, and codes from 128 to 191 that are not handled above, pass
                // through as the same char value.
                chars[i] = (char) value;
            }
        }

        return new String(chars);
    }

    public transport() {
        try {
            // A missing or non-numeric City property leaves cityIndex at -1.
            this.cityIndex = Integer.parseInt(this.getAppProperty("City"));
        } catch (Exception ignored) {
            this.cityIndex = -1;
        }
    }

    /**
     * startApp runs on first launch and again after each resume, and paused tells the two cases
     * apart.
     */
    protected final void startApp() {
        if (this.paused) {
            // A resume always returns to mainScreen, not to whichever screen was showing at the
            // pause.
            Display.getDisplay(this).setCurrent(this.mainScreen);
            this.paused = false;
        } else {
            this.splashScreen = new SplashCanvas(this);
            this.splashScreen.display.setCurrent(this.splashScreen);
            // The loader is stored on the splash screen and started only after the splash has been
            // made current.
            this.splashScreen.loader = new LoaderThread(this.splashScreen);
            this.splashScreen.loader.start();
        }
    }

    protected final void pauseApp() {
        this.paused = true;
    }

    protected final void destroyApp(boolean unconditional) {
        // The references are dropped so the screens can be collected, then notifyDestroyed reports
        // that the MIDlet has ended. The unconditional flag is not consulted.
        this.scheduleLoader = null;
        this.store = null;
        this.listScreen = null;
        this.mainScreen = null;
        this.letterScreen = null;
        this.menuScreen = null;
        this.aboutScreen = null;
        this.splashScreen = null;
        this.configScreen = null;
        this.font = null;
        this.notifyDestroyed();
    }

    protected final void drawButton(Graphics graphics, int x, int y, int width, int height, boolean highlighted, String label) {
        if (highlighted) {
            graphics.setColor(14505301);
            // The highlight fill is inset by 2 pixels so the bevel lines drawn next stay visible.
            graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        }

        // The top and left edges are drawn two pixels thick in one colour and the bottom and right
        // edges in another. The frame spans x to x + width inclusive, so width and height are
        // outer extents.
        graphics.setColor(11381404);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x + 1, y + 1, x + width - 1, y + 1);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x + 1, y + 1, x + 1, y + height - 1);
        graphics.setColor(7564643);
        graphics.drawLine(x, y + height, x + width, y + height);
        graphics.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        graphics.drawLine(x + width, y, x + width, y + height);
        graphics.setColor(0);
        // The label is placed at the horizontal middle of the button, 3 pixels below its top edge.
        this.font.drawAligned(graphics, x + width / 2, y + 3, label, 4, 1);
    }

    protected final String readFile(String name) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            // getResourceAsStream returns null for a missing resource. The resulting
            // NullPointerException is swallowed, so readFile then returns an empty string rather
            // than failing.
            InputStream input = this.getClass().getResourceAsStream(name);

            int value;
            while ((value = input.read()) != -1) {
                stream.write(value);
            }

            input.close();
        } catch (Exception ignored) {
        }

        byte[] bytes = stream.toByteArray();
        // Bundled files go through the same decoder, so they are read as Windows-1251.
        return decodeBytes(bytes, 0, bytes.length);
    }
}
