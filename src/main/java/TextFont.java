import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Custom pixel font with Cyrillic support
// Characters stored as rectangle draw commands (x, y, width, height)
public final class TextFont {
    private InputStream input;
    private DataInputStream dataIn;
    private int vAlign = 1; // vertical anchor: 1, 2 or 3 (3=center)
    private int hAlign = 5; // 4=center, 5=left, 6=right
    /**
     * Id of the loaded set; it stays -1 until loadSet runs, and getLineHeight then returns 11.
     */
    private int setId = -1;
    private int[] glyph;
    /**
     * Scratch counter shared by the loading loops and drawGlyph.
     */
    private int index;
    private int innerIndex; // inner loop index
    private int glyphIndex; // glyph index
    private int charCount;
    /**
     * Extra downward shift added to every drawn line: 1 for set 7, otherwise 0.
     */
    private int baseOffset = 0;
    private char[] charTable;
    private int[] charWidths;
    private int[] glyphByteCounts;
    /**
     * For each character, flattened x, y, width, height quadruples relative to the pen position.
     */
    private int[][] glyphs;

    // Load character table from resources
    public TextFont(transport midlet) {
        try {
            input = getClass().getResourceAsStream("/s");
            dataIn = new DataInputStream(input);
        } catch (Exception e) {
        }
        try {
            // One unsigned byte, so the count lies between 0 and 255.
            charCount = dataIn.read() & 0xff;
        } catch (IOException e) {
        }
        try {
            dataIn.close();
        } catch (IOException e) {
        }

        dataIn = null;
        // Table index i pairs with width, byte count and glyph i of every set loaded later, so all
        // resources must list characters in the same order.
        charTable = new char[charCount];

        try {
            input = getClass().getResourceAsStream("/m");
            dataIn = new DataInputStream(input);
        } catch (Exception e) {
        }

        try {
            index = 0;

            while (index < charCount) {
                // Each byte is widened to a char and mapped through transport.decodeChar before it
                // is stored.
                charTable[index] = transport.decodeChar((char) dataIn.read());
                index++;
            }
        } catch (IOException e) {
        }

        try {
            dataIn.close();
        } catch (IOException e) {
        }

        dataIn = null;
        input = null;
        glyphs = new int[charCount][];
    }

    // Set horizontal alignment (4=center, 5=left, 6=right) and reset the vertical anchor
    final void setAlignment(int align, int extra) {
        // Any other value leaves the horizontal anchor as it was; extra is not used.
        if (align == 5 || align == 6 || align == 4) {
            hAlign = align;
        }

        // Always resets to the top anchor, where y names the top of the line.
        vAlign = 1;
    }

    // Load glyph set 7 (small), 8 (medium) or 9 (large)
    final void loadSet(int id) {
        // Reloading the current set is skipped, as is any id other than 7, 8 or 9.
        if (setId != id && (id == 9 || id == 7 || id == 8)) {
            baseOffset = 0;
            String glyphsPath;
            String widthsPath;
            String countsPath;
            switch (id) {
                case 7:
                    widthsPath = "/l1";
                    countsPath = "/k1";
                    glyphsPath = "/d1";
                    baseOffset = 1;
                    break;
                case 9:
                    widthsPath = "/l3";
                    countsPath = "/k3";
                    glyphsPath = "/d3";
                    break;
                default:
                    widthsPath = "/l2";
                    countsPath = "/k2";
                    glyphsPath = "/d2";
                    break;
            }

            // Each width is one unsigned byte, read in table order.
            charWidths = new int[charCount];

            try {
                input = getClass().getResourceAsStream(widthsPath);
                dataIn = new DataInputStream(input);
            } catch (Exception e) {
            }

            try {
                index = 0;

                while (index < charCount) {
                    charWidths[index] = dataIn.read();
                    index++;
                }
            } catch (IOException e) {
            }

            try {
                dataIn.close();
            } catch (IOException e) {
            }

            glyphByteCounts = new int[charCount];

            try {
                input = getClass().getResourceAsStream(countsPath);
                dataIn = new DataInputStream(input);
            } catch (Exception e) {
            }

            try {
                index = 0;

                while (index < charCount) {
                    glyphByteCounts[index] = dataIn.read();
                    index++;
                }
            } catch (IOException e) {
            }

            try {
                dataIn.close();
            } catch (IOException e) {
            }

            try {
                input = getClass().getResourceAsStream(glyphsPath);
                dataIn = new DataInputStream(input);
            } catch (Exception e) {
            }

            try {
                index = 0;

                while (index < charCount) {
                    // Arrays are sized from glyphByteCounts, so the counts file has to be read
                    // before this one.
                    glyphs[index] = new int[glyphByteCounts[index]];
                    innerIndex = 0;

                    while (innerIndex < glyphByteCounts[index]) {
                        // Values are stored as signed bytes so offsets can be negative; for
                        // example, a byte 0xF6 becomes -10.
                        glyphs[index][innerIndex] = (byte) dataIn.read();
                        innerIndex++;
                    }

                    index++;
                }
            } catch (IOException e) {
            }

            try {
                dataIn.close();
            } catch (IOException e) {
            }

            input = null;
            dataIn = null;
            this.setId = id;
        }
    }

    // Line height per font set
    final int getLineHeight() {
        // The default covers set 8 and the state where no set has been loaded yet.
        switch (setId) {
            case 7:
                return 7;
            case 9:
                return 15;
            default:
                return 11;
        }
    }

    // Measure string width in pixels
    final int measureWidth(String text) {
        int length = text.length();
        int width = 0;

        for (int i = 0; i < length; i++) {
            try {
                char ch;
                int code;
                // Example: 'Б' gives index 1. A character absent from the table leaves code at
                // charCount, the array access throws, and the width at index 90 is used instead.
                if ((ch = text.charAt(i)) >= '\u0410' && ch <= '\u044f') {
                    code = ch - 1040;
                } else {
                    for (code = 64; code < charCount && ch != charTable[code]; code++) {
                    }
                }

                width += charWidths[code];
            } catch (ArrayIndexOutOfBoundsException e) {
                width += charWidths[90];
            }
        }

        return width;
    }

    // Draw aligned text
    public final void drawAligned(Graphics graphics, int x, int y, String text, int align, int mode) {
        // Unlike setAlignment, this updates both anchors, and both stay in effect for later calls.
        if (align == 5 || align == 6 || align == 4) {
            hAlign = align;
        }

        if (mode == 1 || mode == 2 || mode == 3) {
            vAlign = mode;
        }

        drawText(graphics, x, y, text);
    }

    // Octagonal radio mark at a fixed x position, filled in the middle when set
    public static void drawRadioMark(Graphics graphics, int x, int y, boolean selected) {
        // The x argument is not used; the mark spans x 5 to 15 and y - 5 to y + 5.
        graphics.drawLine(8, y - 5, 12, y - 5);
        graphics.drawLine(8, y + 5, 12, y + 5);
        graphics.drawLine(5, y - 2, 5, y + 2);
        graphics.drawLine(15, y - 2, 15, y + 2);
        graphics.drawLine(8, y - 5, 5, y - 2);
        graphics.drawLine(12, y - 5, 15, y - 2);
        graphics.drawLine(8, y + 5, 5, y + 2);
        graphics.drawLine(12, y + 5, 15, y + 2);
        if (selected) {
            // Two crossing rectangles form a rounded dot 5 pixels wide.
            graphics.fillRect(8, y - 1, 5, 3);
            graphics.fillRect(9, y - 2, 3, 5);
        }
    }

    // Draw text with current alignment settings
    public final void drawText(Graphics graphics, int x, int y, String text) {
        int drawX = x;
        int drawY = y + baseOffset;
        int length = text.length();
        // With anchor 1, y is the top of the line and glyphs are drawn from line height - 1 below
        // it. Anchor 3 puts y at mid-height, and anchor 2 uses y as given. Example: set 8 with y 0
        // and anchor 1 gives drawY 10.
        if (vAlign == 1) {
            drawY += getLineHeight() - 1;
        } else if (vAlign == 3) {
            drawY += getLineHeight() / 2;
        }

        // Example: centered text 30 pixels wide at x 60 starts at x 45.
        if (hAlign == 4) {
            drawX -= measureWidth(text) / 2;
        } else if (hAlign == 6) {
            drawX -= measureWidth(text);
        }

        for (int i = 0; i < length; i++) {
            // Each glyph returns its width, which advances the pen.
            drawX += drawGlyph(graphics, drawX, drawY, text.charAt(i));
        }
    }

    // Word-wrap text, return new Y position
    public final int drawWrapped(Graphics graphics, int x, int y, int width, String text, int bgColor) {
        int savedColor = graphics.getColor();
        // breakPos is the last space whose prefix fits on the line, or 0 when no space has been
        // found yet on the current line.
        int breakPos = 0;
        int spacePos = 0;

        while (spacePos >= 0) {
            if ((spacePos = text.indexOf(" ", spacePos + 1)) < 0) {
                // No spaces remain. If the rest is still too wide, it is split once at the last
                // fitting break, if any, and the remainder is drawn even if it overflows.
                if (measureWidth(text) > width && breakPos > 0) {
                    if (bgColor != -1) {
                        graphics.setColor(bgColor);
                        // The background fill starts at x 0 rather than at x, spans width, and is
                        // one pixel taller than a line.
                        graphics.fillRect(0, y, width, getLineHeight() + 1);
                        graphics.setColor(savedColor);
                    }

                    drawText(graphics, x, y, text.substring(0, breakPos));
                    text = text.substring(breakPos + 1);
                    y += getLineHeight();
                }

                if (bgColor != -1) {
                    graphics.setColor(bgColor);
                    graphics.fillRect(0, y, width, getLineHeight() + 1);
                    graphics.setColor(savedColor);
                }

                drawText(graphics, x, y, text);
                return y + getLineHeight();
            }

            // The first word always takes the line, even if it overflows. A longer prefix must be
            // strictly narrower than width to fit.
            if (breakPos == 0 || measureWidth(text.substring(0, spacePos)) < width) {
                breakPos = spacePos;
            } else {
                if (bgColor != -1) {
                    graphics.setColor(bgColor);
                    graphics.fillRect(0, y, width, getLineHeight() + 1);
                    graphics.setColor(savedColor);
                }

                // Example: width 50 and text "ab cd ef". "ab" is taken first, so breakPos becomes
                // 2; if "ab cd" measures 50 or more, "ab" is drawn, the text becomes "cd ef", and
                // scanning restarts on the next line.
                drawText(graphics, x, y, text.substring(0, breakPos));
                text = text.substring(breakPos + 1);
                spacePos = 0;
                breakPos = 0;
                y += getLineHeight();
            }
        }

        return y;
    }

    // Word-wrap at x = 2 without background fill
    public final int drawWrappedPlain(Graphics graphics, int x, int y, int width, String text) {
        // The x argument is ignored; lines always start at x 2.
        return drawWrapped(graphics, 2, y, width, text, -1);
    }

    // Render single glyph, return character width
    private int drawGlyph(Graphics graphics, int x, int y, char ch) {
        try {
            // Uses the same index mapping as measureWidth. For an unmatched character the search
            // ends at charCount, that access throws, and glyph 90 is used.
            if (ch >= '\u0410' && ch <= '\u044f') {
                glyphIndex = ch - 1040;
            } else {
                for (glyphIndex = 64; glyphIndex < charCount && ch != charTable[glyphIndex]; glyphIndex++) {
                }
            }

            glyph = this.glyphs[glyphIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
            glyph = this.glyphs[glyphIndex = 90];
        }

        index = 0;

        while (index < glyph.length) {
            // Each step reads four entries and draws one rectangle offset from the pen.
            graphics.fillRect(x + glyph[index], y + glyph[index + 1], glyph[index + 2], glyph[index + 3]);
            index += 4;
        }

        // The width comes from the loaded set and matches what measureWidth adds for the same
        // character.
        return charWidths[glyphIndex];
    }
}
