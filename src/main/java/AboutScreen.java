/*
 * Shows a fixed about page and returns to the midlet's mainScreen on any key or pointer press.
 * Fonts are chosen once in the constructor. Layout is recomputed from the current canvas size on
 * every paint, with text rows spaced at one eighth of the height.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AboutScreen extends Canvas {
    Display display;
    private transport midlet;
    private int width;
    private int height;
    private int centerX;
    private Font titleFont;
    private Font textFont;
    private Font hintFont;
    private int lineHeight;

    public AboutScreen(transport midlet) {
        this.midlet = midlet;
        this.hintFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        try {
            // Full-screen mode is switched on only when displayMode is 2. Any exception from the
            // call is swallowed, so the screen is still built in its default mode.
            if (midlet.displayMode == 2) {
                this.setFullScreenMode(true);
            }
        } catch (Exception ignored) {
        }

        // The display is kept so the key and pointer handlers can switch screens directly.
        this.display = Display.getDisplay(midlet);
    }

    protected final void paint(Graphics graphics) {
        // The size is read on every paint rather than once, so the layout follows size changes
        // such as entering full-screen mode.
        this.width = this.getWidth();
        this.height = this.getHeight();
        this.centerX = this.width / 2;
        // The height is split into eight rows. For a 320-pixel canvas lineHeight is 40, so the
        // text rows start at 42, 82 and so on up to 242.
        this.lineHeight = this.height / 8;

        // The whole canvas is filled first so earlier content does not show through, then colour 0
        // is set for all the text.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(0);

        graphics.setFont(this.titleFont);
        // The anchor is horizontal centre plus top, so each line is centred on centerX.
        graphics.drawString("Маршрутки", this.centerX, 0, Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(this.textFont);
        graphics.drawString("v 0.9.2", this.centerX, this.lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("© Author", this.centerX, 2 * this.lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("ICQ: 12345678", this.centerX, 3 * this.lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("e-mail:", this.centerX, 4 * this.lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("author@mail.example", this.centerX, 5 * this.lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("routes.example", this.centerX, 6 * this.lineHeight + 2, Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(this.hintFont);
        // The anchor is horizontal centre plus bottom, keeping the hint 3 pixels above the bottom
        // edge.
        graphics.drawString("Press any key", this.centerX, this.height - 3, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void keyPressed(int keyCode) {
        // Any key leaves the screen without the key code being checked. mainScreen is read at
        // press time, so it must already be set on the midlet.
        this.display.setCurrent(this.midlet.mainScreen);
    }

    protected final void pointerPressed(int x, int y) {
        this.display.setCurrent(this.midlet.mainScreen);
    }
}
