/*
 * Shows the stops of one or two route entries from midlet.routes as a scrollable list of names
 * taken from midlet.stopNames. loadList rebuilds lines, lineCount and the two marked rows, then
 * makes this canvas current. paint draws the window starting at scrollOffset plus a scroll bar,
 * and keys and pointer drags move scrollOffset. FIRE, or a tap left of the scroll strip, returns
 * to midlet.mainScreen. Each route entry is a Vector holding a name String, an Integer code whose
 * hundreds give the kind, and Integer indexes into stopNames.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final class ListCanvas extends Canvas {
    private int width;
    private int height;
    private transport midlet;
    private int mode;
    /**
     * Index of the first visible line, kept at 0 or more by every handler.
     */
    private int scrollOffset;
    private int lineCount;
    private int entryCode;
    private int entryIndex;
    private int lineIndex;
    private int rowY;
    private int itemIndex;
    private int entryCount;
    /**
     * Number of lines that fit on screen, recomputed by each paint and used by the scroll
     * handlers.
     */
    private int visibleCount;
    private int endIndex;
    /**
     * Rows of the from and to stops in mode 1, or -1 when absent; rows between them are tinted.
     */
    private int selectedLine;
    private int highlightedLine;
    private int textColor;
    private Vector lines;
    private Vector entry;
    private boolean bold;

    ListCanvas(transport midlet) {
        this.mode = 0;
        this.midlet = midlet;
        this.lines = new Vector();
        try {
            if(this.midlet.displayMode == 2) {
                this.setFullScreenMode(true);
            }
        }
        catch(Exception ignored) {
        }
    }

    /**
     * Fills lines from the entries matching name. Mode 1 also marks the rows holding the
     * mainScreen.fromStop and mainScreen.toStop items. name must be non-empty, and the prefix checks read up
     * to charAt(2).
     */
    final void loadList(String name, int mode) {
        boolean found = false;
        String text = name;
        this.mode = mode;
        this.highlightedLine = -1;
        this.selectedLine = -1;
        this.lines.removeAllElements();
        this.scrollOffset = 0;
        this.lineCount = 0;
        int kind = 0;
        // A recognised prefix selects the entry kind and is cut off below
        switch(text.charAt(0)) {
            case 1052: {
                if(text.charAt(1) == 0x430) {
                    kind = 1;
                }
                break;
            }
            case 1040: {
                if(text.charAt(2) == 1090) {
                    kind = 4;
                }
                break;
            }
            case 1058: {
                char third = text.charAt(2);
                if(third == 1083) {
                    kind = 3;
                }
                else if(third == 1084) {
                    kind = 2;
                }

                break;
            }
        }

        if(kind > 0) {
            // A recognised prefix drops four characters. Otherwise the midlet's viewMode
            // applies, or transportType when that is 0.
            text = text.substring(4);
        }
        else if(this.midlet.viewMode != 0) {
            kind = this.midlet.viewMode;
        }
        else {
            kind = this.midlet.transportType;
        }

        // The name is cut at its first space, but a space at index 0 is left in place.
        if(text.indexOf(32) > 0) {
            text = text.substring(0, text.indexOf(32));
        }

        this.entryCount = this.midlet.routes.size();
        this.entryIndex = 0;
        while(this.entryIndex < this.entryCount) {
            this.entry = (Vector)this.midlet.routes.elementAt(this.entryIndex);
            this.entryCode = ((Integer)this.entry.elementAt(1)).intValue();
            // An entry qualifies when its code divided by 100 equals kind and its name equals text
            // exactly.
            if(kind == this.entryCode / 100) {
                if(text.compareTo(((String)this.entry.elementAt(0))) == 0) {
                    // A code ending in 2 gets a header row before its stops, and that row counts
                    // in lineCount.
                    if(this.entryCode % 100 == 2) {
                        this.lines.addElement("--обратно--");
                        ++this.lineCount;
                    }

                    // bold marks codes ending in 00. In such an entry a later fromStop row can
                    // replace selectedLine, and toStop may be marked before fromStop.
                    this.bold = this.entryCode % 100 == 0;
                    this.lineIndex = 2;
                    while(this.lineIndex < this.entry.size()) {
                        this.itemIndex = ((Integer)this.entry.elementAt(this.lineIndex)).intValue();
                        this.lines.addElement(this.midlet.stopNames.elementAt(this.itemIndex));
                        // Outside a 00 entry, fromStop is tracked only until the to stop has been
                        // marked, and the to stop is marked only after the from stop.
                        if(this.mode == 1 && this.midlet.mainScreen.fromStop == this.itemIndex && (this.bold || this.highlightedLine < 0)) {
                            this.selectedLine = this.lineCount;
                        }

                        if(this.mode == 1 && this.highlightedLine < 0 && (this.midlet.mainScreen.toStop == this.itemIndex && (this.bold || this.selectedLine >= 0))) {
                            this.highlightedLine = this.lineCount;
                        }

                        ++this.lineCount;
                        ++this.lineIndex;
                    }

                    // At most two matching entries are shown
                    if(found) {
                        break;
                    }

                    found = true;
                }
                else if(found) {
                    break;
                }
            }

            ++this.entryIndex;
        }

        // The display is switched even when nothing matched, which shows an empty list.
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    protected final void paint(Graphics graphics) {
        this.width = this.getWidth() - 2;
        this.height = this.getHeight();
        this.midlet.font.setAlignment(5, 1);
        // visibleCount uses a row pitch of lineHeight+1; with height 320 and lineHeight 15 it is
        // 322/16 = 20.
        this.visibleCount = (this.height + 2) / (this.midlet.font.getLineHeight() + 1);
        graphics.setColor(13164254);
        graphics.fillRect(0, 0, this.width + 2, this.height);
        this.rowY = 0;
        this.endIndex = this.scrollOffset + this.visibleCount;
        this.midlet.font.setAlignment(5, 1);
        this.entryIndex = this.scrollOffset;
        while(this.entryIndex < this.endIndex && this.entryIndex < this.lineCount) {
            this.textColor = 0;
            // Rows strictly between the two marks get the tint whichever mark comes first; the
            // marks themselves are drawn in the same colour below.
            if(this.entryIndex > this.selectedLine && this.entryIndex < this.highlightedLine || this.entryIndex > this.highlightedLine && this.entryIndex < this.selectedLine) {
                this.textColor = 1056976;
            }

            if(this.entryIndex == this.selectedLine || this.entryIndex == this.highlightedLine) {
                graphics.setColor(1056976);
                this.midlet.font.drawText(graphics, 2, this.rowY, ((String)this.lines.elementAt(this.entryIndex)));
            }
            else {
                graphics.setColor(this.textColor);
                this.midlet.font.drawText(graphics, 2, this.rowY, ((String)this.lines.elementAt(this.entryIndex)));
            }

            this.rowY += this.midlet.font.getLineHeight() + 1;
            ++this.entryIndex;
        }

        // The bar is drawn only when the lines overflow, which also keeps the divisor below
        // positive.
        if(this.visibleCount < this.lines.size()) {
            graphics.setColor(8364991);
            graphics.drawLine(this.width - 3, 0, this.width - 3, this.height);
            graphics.setColor(9944023);
            graphics.drawLine(this.width - 2, 0, this.width - 2, this.height);
            graphics.setColor(12572655);
            graphics.drawLine(this.width - 1, 0, this.width - 1, this.height);
            graphics.setColor(14676983);
            graphics.drawLine(this.width, 0, this.width, this.height);
            // entryIndex and lineIndex are reused as the thumb's bottom and top. The thumb is
            // height/10 long, and its top runs from 0 to 9/10 of height. With height 300, 50
            // lines, 20 visible and offset 15, the top is 15*9*300/10/30 = 135 and the bottom is
            // 165.
            this.entryIndex = this.height / 10;
            this.lineIndex = this.scrollOffset * 9 * this.height / 10 / (this.lines.size() - this.visibleCount);
            this.entryIndex += this.lineIndex;
            graphics.setColor(12567543);
            graphics.drawLine(this.width - 3, this.lineIndex, this.width - 3, this.entryIndex);
            graphics.setColor(7303159);
            graphics.drawLine(this.width - 2, this.lineIndex, this.width - 2, this.entryIndex);
            graphics.setColor(3619823);
            graphics.drawLine(this.width - 1, this.lineIndex, this.width - 1, this.entryIndex);
            graphics.setColor(1052887);
            graphics.drawLine(this.width, this.lineIndex, this.width, this.entryIndex);
        }
    }

    public final void keyPressed(int keyCode) {
        switch(this.getGameAction(keyCode)) {
            case Canvas.UP: {
                if(this.scrollOffset > 0) {
                    --this.scrollOffset;
                }

                break;
            }
            case Canvas.LEFT: {
                // Paging moves visibleCount-1 lines so that one line of the previous page stays
                // visible.
                this.scrollOffset -= this.visibleCount - 1;
                if(this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }

                break;
            }
            case Canvas.RIGHT: {
                // RIGHT pages forward, then clamps to the last full window. With 50 lines, 20
                // visible and offset 25, it goes to 44 and then back to 30.
                if(this.scrollOffset + this.visibleCount < this.lineCount) {
                    this.scrollOffset += this.visibleCount - 1;
                }

                if(this.scrollOffset + this.visibleCount > this.lineCount) {
                    this.scrollOffset = this.lineCount - this.visibleCount;
                }

                if(this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }

                break;
            }
            case Canvas.DOWN: {
                if(this.scrollOffset + this.visibleCount < this.lineCount) {
                    ++this.scrollOffset;
                }

                break;
            }
            case Canvas.FIRE: {
                Display.getDisplay(this.midlet).setCurrent(this.midlet.mainScreen);
                break;
            }
        }

        this.repaint();
    }

    protected final void pointerPressed(int x, int y) {
        if(x > this.width - 6) {
            // A tap in the scroll strip maps y proportionally to an offset, rounded to the nearest
            // line. With 50 lines, 20 visible, height 300 and y 150 it gives 4650/300 = 15. width
            // comes from the last paint.
            this.scrollOffset = ((this.lines.size() - this.visibleCount) * y + this.height / 2) / this.height;
            if(this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }

            this.repaint();
            return;
        }

        // Any other tap returns to the main screen.
        Display.getDisplay(this.midlet).setCurrent(this.midlet.mainScreen);
    }

    protected final void pointerDragged(int x, int y) {
        if(x > this.width - 6) {
            // Dragging in the strip uses the same mapping, so the list follows the pointer.
            this.scrollOffset = ((this.lines.size() - this.visibleCount) * y + this.height / 2) / this.height;
            if(this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }

            this.repaint();
        }
    }
}
