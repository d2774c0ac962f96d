/*
 * Draws the loading screen: an optional logo, the title and a version line at the top, and a
 * caption over a progress bar whose first progress segments out of segmentCount are filled. The
 * constructor also records in the midlet whether the device has pointer events (menuButton) and
 * the screen mode. displayMode is 1, or 2 after switching to full screen when the profiles name
 * MIDP-2.0, and ConfigCanvas and ListCanvas read it. title and progress are package fields changed
 * from outside, and each paint shows their current values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    Display display;
    private int width;
    private int height;
    private int segmentCount;
    transport midlet;
    private Font titleFont;
    private Font smallFont;
    private Image logo;
    LoaderThread loader;
    String title;
    int progress;

    public SplashCanvas(transport midlet) {
        this.title = "";
        this.segmentCount = 12;
        this.midlet = midlet;
        try {
            // A missing or unreadable image leaves logo null, and paint then skips it.
            this.logo = Image.createImage("/images.jpeg");
            this.logo.getWidth();
            this.logo.getHeight();
        }
        catch(Exception ignored) {
            this.logo = null;
        }

        // Monospace face: bold medium for the caption, plain small for the text lines.
        this.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.progress = 0;
        this.midlet.menuButton = this.hasPointerEvents();
        this.midlet.displayMode = 1;
        try {
            // If the property is null, the exception is caught and displayMode stays 1.
            String profiles = System.getProperty("microedition.profiles");
            if(profiles.indexOf("MIDP-2.0") >= 0) {
                this.setFullScreenMode(true);
                this.midlet.displayMode = 2;
            }
        }
        catch(Exception ignored) {
        }

        this.display = Display.getDisplay(midlet);
    }

    protected final void paint(Graphics graphics) {
        this.width = this.getWidth();
        this.height = this.getHeight();
        // The segments split the bar width minus 24 pixels equally; at width 240 each is 18 wide
        // and is filled 17 wide from x 12 + 18*i.
        int segmentWidth = (this.width - 24) / this.segmentCount;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.width, this.height);
        if(this.logo != null) {
            // The logo is anchored by HCENTER|TOP and sits below the two small text lines.
            graphics.drawImage(this.logo, this.width / 2, 2 * this.smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }

        graphics.setFont(this.smallFont);
        graphics.setColor(0);
        graphics.drawString(this.title, this.width / 2, 0, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("v 0.9.2", this.width / 2, this.smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(4590);
        graphics.setFont(this.titleFont);
        // HCENTER|BOTTOM puts the caption just above the bar at height-10.
        graphics.drawString("Загрузка", this.width / 2, this.height - 12, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawRect(10, this.height - 10, this.width - 20, 7);
        int barY = this.height - 8;
        for(int segment = 0; segment < this.progress; ++segment) {
            graphics.fillRect(12 + segment * segmentWidth, barY, segmentWidth - 1, 4);
        }
    }
}
