/*
 * Checks two rendering rules of TextFont and the failure handling of ProgressThread. The font
 * tests draw onto small images on the display's event thread and compare pixels and returned
 * heights. The download test runs ProgressThread synchronously on the test thread against three
 * failures: a 404 from the stub server, a refused connection, and a proxy selector that throws
 * SecurityException. After each failure it inspects the fields that the update screen reads.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** TextFont's glyph for characters it lacks, and ProgressThread's failure path. */
public class FontAndDownloadTest {
    /**
     * Returns the 400 ARGB pixels (20 wide by 20 high, row stride 20) of text drawn at (2,2), so
     * two strings can be compared pixel for pixel.
     */
    private static int[] draw(TextFont font, String text) {
        Image image = Image.createImage(20, 20);
        font.drawText(image.getGraphics(), 2, 2, text);
        int[] pixels = new int[400];
        image.getRGB(pixels, 0, 20, 0, 0, 20, 20);
        return pixels;
    }

    @Test
    public void aCharacterNotInTheTableIsDrawnAsTheQuestionMark() throws Exception {
        TextFont font = Phone.start(false).font;
        Phone.onEventThread(() -> {
            // Glyph set 8 is loaded inside the event-thread call because measuring and drawing
            // depend on the loaded set.
            font.loadSet(8);
            // The euro sign has no glyph, so both its width and its pixels must equal those of
            // "?". The "ё" case keeps this from passing merely because every glyph draws the same.
            assertEquals(font.measureWidth("?"), font.measureWidth("\u20ac"));
            assertArrayEquals(draw(font, "?"), draw(font, "\u20ac"));
            assertFalse(java.util.Arrays.equals(draw(font, "?"), draw(font, "ё")));
            return null;
        });
    }

    @Test
    public void aWordWiderThanTheLineKeepsItsLineAndItsLetters() throws Exception {
        TextFont font = Phone.start(false).font;
        Phone.onEventThread(() -> {
            font.loadSet(8);
            // The width is one pixel less than "Широкое", so even that word alone does not fit.
            int line = font.getLineHeight(), width = font.measureWidth("Широкое") - 1;
            javax.microedition.lcdui.Graphics graphics = Image.createImage(20, 20).getGraphics();
            // The returned value is the height used. Two words give two lines, so the overlong
            // word is put on its own line and is not split into letters.
            assertEquals(2 * line, font.drawWrapped(graphics, 0, 0, width, "Широкое слово", -1));
            assertEquals(line, font.drawWrapped(graphics, 0, 0, width, "Широкое", -1));
            return null;
        });
    }

    @Test
    public void aFailedRequestMarksTheLoadErrorAndFreesTheScreen() throws Exception {
        transport t = Phone.start(false);
        Phone.menu(5);
        // The folder does not exist, so the stub answers the request with 404.
        Process server = Phone.startServer("target/no-such-folder");
        try {
            // run() is called directly rather than started as a thread, so every field is final
            // when the asserts read it.
            new ProgressThread(t.menuScreen, 1).run(); // 404
        } finally {
            server.destroy();
            server.waitFor();
        }
        assertTrue(t.menuScreen.loadError);
        assertFalse(t.menuScreen.busy);
        // The worker reference must be cleared on failure, or the screen would still treat a
        // download as running.
        assertNull(t.menuScreen.worker);
        // The flag is reset before each case so that each assert sees only the new failure.
        t.menuScreen.loadError = false;
        // The server is gone but http.proxyHost still points at its port, so the connection is
        // refused. No bytes arrive and inputBuffer stays empty.
        new ProgressThread(t.menuScreen, 2).run(); // no server
        assertTrue(t.menuScreen.loadError);
        assertEquals(0, t.menuScreen.inputBuffer.length());
        t.menuScreen.loadError = false;
        ProxySelector proxies = ProxySelector.getDefault();
        // The default selector is swapped for one that throws, and the finally block restores it
        // so later tests in the JVM get normal proxy lookup.
        ProxySelector.setDefault(new ProxySelector() { // the network permission is refused
            public List<Proxy> select(URI uri) {
                throw new SecurityException();
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            new ProgressThread(t.menuScreen, 1).run();
        } finally {
            ProxySelector.setDefault(proxies);
        }
        assertTrue(t.menuScreen.loadError);
        assertFalse(t.menuScreen.busy);
        // statusText is checked only after a paint, which fills it from loadError.
        Phone.paint();
        assertEquals("Ошибка загрузки", t.menuScreen.statusText);
    }
}
