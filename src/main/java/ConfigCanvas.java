/*
 * Runs a settings dialog on a Canvas and keeps pending values in fontChoice, columnChoice,
 * variantChoice and keyChoice until OK commits them. paint lays out the current screen, sets
 * maxIndex and stores the button tops, so handleAction and pointerPressed act on the layout from
 * the latest paint. Keys go through keyPressed into handleAction. Pointer taps set the focus and
 * the pressed flag, and the next paint runs handleAction(FIRE) after drawing. OK copies the four
 * choices into midlet fields, writes them to midlet.store under keys 3, 6, 7 and 14, and shows
 * mainScreen. Cancel shows mainScreen and saves nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Settings dialog with four screens: 0 font size, 1 column count, 2 transfer variants, 3 menu key.
 * focusArea 0 is the option list and 1 to 3 are the buttons below it. Screen 3 has no Next button,
 * so there 1 means OK and 2 means Cancel.
 */
public final class ConfigCanvas extends Canvas {
    /**
     * Used only to switch back to midlet.mainScreen when OK or Cancel fires.
     */
    Display display;
    private int width;
    private int height;
    private int lineHeight;
    private int cursorY;
    private int textInset;
    transport midlet;
    /**
     * Current screen, 0 to 3. Next adds one, and nothing here decrements it.
     */
    int screen;
    /**
     * Row in the option list, which handleAction keeps within 0 to maxIndex.
     */
    int selectedIndex;
    int focusArea;
    private int buttonX;
    private int buttonWidth;
    /**
     * Last row index of the current screen, set by paint to 2, 0, 4 and 0 for screens 0 to 3.
     */
    int maxIndex;
    /**
     * Button tops from the last paint, read by pointerPressed.
     */
    private int nextTop;
    private int cancelTop;
    private int okTop;
    /**
     * Set by pointerPressed and cleared by the next paint, which then fires the tapped button.
     */
    private boolean pressed;
    /**
     * fontChoice is a row from 0 to 2, variantChoice runs from 1 to 5, columnChoice is a digit,
     * and keyChoice is a raw key code where -1 is shown as not assigned.
     */
    int fontChoice;
    int columnChoice;
    int variantChoice;
    int keyChoice;

    public ConfigCanvas(transport midlet) {
        this.pressed = false;
        this.midlet = midlet;
        try {
            // SplashCanvas sets displayMode to 2 when the platform reports MIDP-2.0. An exception
            // here leaves the canvas in normal screen mode.
            if(this.midlet.displayMode == 2) {
                this.setFullScreenMode(true);
            }
        }
        catch(Exception ignored) {
        }

        this.screen = 0;
        this.display = Display.getDisplay(this.midlet);
    }

    protected final void paint(Graphics graphics) {
        // Size is read on each paint, so the layout follows the current canvas size.
        this.width = this.getWidth();
        this.height = this.getHeight();
        graphics.setColor(13164254);
        graphics.fillRect(0, 0, this.width, this.height);
        graphics.setColor(15601937);
        graphics.drawRect(0, 0, this.width - 1, this.height - 1);
        this.lineHeight = this.midlet.font.getLineHeight();
        // All three buttons share this width, which is the measured Cancel label plus 20 pixels,
        // and each is centred horizontally.
        this.buttonWidth = this.midlet.font.measureWidth("Отмена") + 20;
        this.buttonX = (this.width - this.buttonWidth) / 2;
        this.cursorY = 0;
        // Offset from a row's top to the centre of its radio mark; with a 14-pixel line it is 8.
        this.textInset = this.lineHeight / 2 + 1;
        graphics.setColor(0xFF);
        if(this.screen == 0) {
            this.maxIndex = 2;
            this.midlet.font.drawAligned(graphics, this.width / 2, this.cursorY, "Размер шрифта", 4, 1);
            // Rows start one line below the title and sit lineHeight+3 apart; with lineHeight 14
            // they are at 17, 34 and 51.
            this.cursorY = this.lineHeight + 3;
            graphics.setColor(0);
            TextFont.drawRadioMark(graphics, 10, this.cursorY + this.textInset, this.fontChoice == 0);
            this.midlet.font.drawAligned(graphics, 10 + this.lineHeight, this.cursorY, "Мелкий", 5, 1);
            this.cursorY += this.lineHeight + 3;
            TextFont.drawRadioMark(graphics, 10, this.cursorY + this.textInset, this.fontChoice == 1);
            this.midlet.font.drawText(graphics, 10 + this.lineHeight, this.cursorY, "Средний");
            this.cursorY += this.lineHeight + 3;
            TextFont.drawRadioMark(graphics, 10, this.cursorY + this.textInset, this.fontChoice == 2);
            this.midlet.font.drawText(graphics, 10 + this.lineHeight, this.cursorY, "Крупный");
            this.cursorY += this.lineHeight + 3;
        }
        else if(this.screen == 1) {
            // Screens 1 and 3 have a single row, so UP and DOWN only move between that row and the
            // buttons. On screen 1 the value is changed by digit keys in keyPressed.
            this.maxIndex = 0;
            this.midlet.font.drawAligned(graphics, this.width / 2, this.cursorY, "Кол-во столбцов", 4, 1);
            this.cursorY = this.lineHeight + 3;
            graphics.setColor(0);
            this.midlet.font.drawAligned(graphics, 10, this.cursorY, this.columnChoice + " (более 3)", 5, 1);
            this.cursorY += this.lineHeight + 3;
        }
        else if(this.screen == 2) {
            this.maxIndex = 4;
            this.midlet.font.drawAligned(graphics, this.width / 2, this.cursorY, "Вариантов пересадок", 4, 1);
            this.cursorY = this.lineHeight + 3;
            graphics.setColor(0);
            TextFont.drawRadioMark(graphics, 10, this.cursorY + this.textInset, this.variantChoice == 1);
            this.midlet.font.drawAligned(graphics, 10 + this.lineHeight, this.cursorY, "1", 5, 1);
            this.cursorY += this.lineHeight + 3;
            TextFont.drawRadioMark(graphics, 10, this.cursorY + this.textInset, this.variantChoice == 2);
            this.midlet.font.drawAligned(graphics, 10 + this.lineHeight, this.cursorY, "2", 5, 1);
            this.cursorY += this.lineHeight + 3;
            TextFont.drawRadioMark(graphics, 10, this.cursorY + this.textInset, this.variantChoice == 3);
            this.midlet.font.drawAligned(graphics, 10 + this.lineHeight, this.cursorY, "3", 5, 1);
            this.cursorY += this.lineHeight + 3;
            TextFont.drawRadioMark(graphics, 10, this.cursorY + this.textInset, this.variantChoice == 4);
            this.midlet.font.drawAligned(graphics, 10 + this.lineHeight, this.cursorY, "4", 5, 1);
            this.cursorY += this.lineHeight + 3;
            TextFont.drawRadioMark(graphics, 10, this.cursorY + this.textInset, this.variantChoice == 5);
            this.midlet.font.drawAligned(graphics, 10 + this.lineHeight, this.cursorY, "все", 5, 1);
            this.cursorY += this.lineHeight + 3;
        }
        else if(this.screen == 3) {
            this.maxIndex = 0;
            this.midlet.font.drawAligned(graphics, this.width / 2, this.cursorY, "Клавиша МЕНЮ\\назад", 4, 1);
            this.cursorY = this.lineHeight + 3;
            graphics.setColor(0);
            // keyChoice -1 means no key is assigned.
            this.midlet.font.drawAligned(graphics, 10, this.cursorY, (this.keyChoice == -1 ? "не " : "") + "назначена", 5, 1);
            this.cursorY += this.lineHeight + 3;
            // While the row has focus, this second line shows whether keyChoice still equals the
            // saved midlet.menuKey.
            if(this.selectedIndex == 0 && this.focusArea == 0) {
                this.midlet.font.drawAligned(graphics, 10, this.cursorY, this.midlet.menuKey == this.keyChoice ? "нажми нужную." : "переназначена.", 5, 1);
            }
        }

        if(this.focusArea == 0) {
            // The frame uses the same row pitch as the rows; for selectedIndex 1 and lineHeight 14
            // its top is 17*2-1 = 33.
            graphics.drawRect(2, (this.lineHeight + 3) * (this.selectedIndex + 1) - 1, this.width - 5, this.lineHeight + 3);
        }

        this.nextTop = -1;
        if(this.screen != 3) {
            this.cursorY += 5;
            this.nextTop = this.cursorY;
            this.midlet.drawButton(graphics, this.buttonX, this.cursorY, this.buttonWidth, this.lineHeight + 6, this.focusArea == 1, "Далее");
        }

        // Buttons are lineHeight+6 tall with a 2-pixel gap, so each following button starts
        // lineHeight+8 lower.
        this.cursorY += this.lineHeight + 8;
        this.okTop = this.cursorY;
        this.midlet.drawButton(graphics, this.buttonX, this.cursorY, this.buttonWidth, this.lineHeight + 6, this.screen != 3 && this.focusArea == 2 || this.screen == 3 && this.focusArea == 1, "ОК");

        this.cursorY += this.lineHeight + 8;
        this.cancelTop = this.cursorY;
        this.midlet.drawButton(graphics, this.buttonX, this.cursorY, this.buttonWidth, this.lineHeight + 6, this.screen != 3 && this.focusArea == 3 || this.screen == 3 && this.focusArea == 2, "Отмена");
        // A tap is handled here, once the layout and button tops are fresh. repaint then shows the
        // state that handleAction left behind, such as a new screen.
        if(this.pressed) {
            this.pressed = false;
            this.handleAction(Canvas.FIRE);
            this.repaint();
        }
    }

    public final void keyPressed(int keyCode) {
        // On screen 3 with focus on the row, any key whose game action is not UP, DOWN or FIRE is
        // captured as the menu key instead of navigating.
        if(this.screen != 3 || this.focusArea != 0 || this.getGameAction(keyCode) == Canvas.UP || this.getGameAction(keyCode) == Canvas.DOWN || this.getGameAction(keyCode) == Canvas.FIRE) {
            // On screen 1, keys 4 to 8 set columnChoice directly; for example KEY_NUM5 gives 53-48
            // = 5. Keys 0 to 3 and 9 fall through to game actions.
            if(this.screen != 1 || keyCode <= Canvas.KEY_NUM3 || keyCode >= Canvas.KEY_NUM9) {
                this.handleAction(this.getGameAction(keyCode));
            }
            else {
                this.columnChoice = keyCode - Canvas.KEY_NUM0;
            }
        }
        else {
            // The raw key code is stored so that paint can compare it with midlet.menuKey.
            this.keyChoice = keyCode;
        }

        this.repaint();
    }

    /**
     * Moves focus for UP and DOWN and acts on FIRE. Any other action is ignored, but the caller
     * still repaints.
     */
    private void handleAction(int action) {
        switch(action) {
            case Canvas.UP: {
                // Moving up from a button re-enters the list at its last row. Inside the list, the
                // selection stops at row 0.
                if(this.focusArea > 0) {
                    --this.focusArea;
                    if(this.focusArea == 0) {
                        this.selectedIndex = this.maxIndex;
                        return;
                    }
                }
                else if(this.selectedIndex > 0) {
                    --this.selectedIndex;
                }

                break;
            }
            case Canvas.DOWN: {
                // Moving down past the last option row walks focus through the buttons, up to 3
                // (2 on screen 3, which has no Next button).
                if(this.selectedIndex < this.maxIndex) {
                    ++this.selectedIndex;
                }
                else if(this.focusArea < (this.screen == 3 ? 2 : 3)) {
                    ++this.focusArea;
                }

                break;
            }
            case Canvas.FIRE: {
                if(this.focusArea > 0) {
                    // focusArea 3 is Cancel, as is 2 on screen 3. focusArea 2 is OK, as is 1 on
                    // screen 3. The remaining value, 1, is Next.
                    if(this.focusArea != 3 && (this.screen != 3 || this.focusArea != 2)) {
                        if(this.focusArea != 2 && (this.screen != 3 || this.focusArea != 1)) {
                            ++this.screen;
                            break;
                        }

                        // Apply the chosen settings and persist them
                        this.midlet.store.writeValue((byte)3, "" + (this.midlet.fontSize = this.fontChoice));
                        this.midlet.store.writeValue((byte)6, "" + (this.midlet.columnCount = this.columnChoice));
                        this.midlet.store.writeValue((byte)7, "" + (this.midlet.variantLimit = this.variantChoice));
                        this.midlet.store.writeValue((byte)14, "" + (this.midlet.menuKey = this.keyChoice));
                        this.display.setCurrent(this.midlet.mainScreen);
                        break;
                    }

                    // Cancel leaves the midlet and store untouched, but the choice fields keep any
                    // edits.
                    this.display.setCurrent(this.midlet.mainScreen);
                    break;
                }

                switch(this.screen) {
                    case 0: {
                        // FIRE on the list only records the choice. Variants map rows 0 to 4 onto
                        // values 1 to 5, and 5 is shown as all.
                        this.fontChoice = this.selectedIndex;
                        break;
                    }
                    case 2: {
                        this.variantChoice = this.selectedIndex + 1;
                        break;
                    }
                }

                break;
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        // Only screens 0 and 2 have more than one row. Row 0 is the title, so row r selects list
        // index r-1; with lineHeight 14, a tap at y 40 is row 2 and gives fontChoice 1.
        if(this.maxIndex > 0) {
            int row = y / (this.lineHeight + 3);
            if(this.screen == 0 && row > 0 && row < 4) {
                this.fontChoice = (this.selectedIndex = row - 1);
            }
            else if(this.screen == 2 && row > 0 && row < 6) {
                // variantChoice equals the row directly because variants are numbered from 1.
                this.variantChoice = row;
                this.selectedIndex = row - 1;
            }
        }

        // Bounds are strict, so a tap on a button's edge pixel misses it.
        if(x > this.buttonX && x < this.buttonX + this.buttonWidth) {
            // nextTop is the top of the Next button and is -1 on screen 3, so this test fails there.
            // okTop and cancelTop are the tops of OK and Cancel.
            if(this.nextTop > 0 && y > this.nextTop && y < this.nextTop + this.lineHeight + 6) {
                this.focusArea = 1;
                this.pressed = true;
            }
            else if(y > this.okTop && y < this.okTop + this.lineHeight + 6) {
                this.focusArea = this.screen == 3 ? 1 : 2;
                this.pressed = true;
            }
            else if(y > this.cancelTop && y < this.cancelTop + this.lineHeight + 6) {
                this.focusArea = this.screen == 3 ? 2 : 3;
                this.pressed = true;
            }
        }

        this.repaint();
    }
}
