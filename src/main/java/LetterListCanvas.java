/*
 * Shows a grid of index cells, a '№' cell followed by one cell per letter slot that starts at
 * least one stop name. Choosing a cell switches to a scrolling list of the names that start with
 * that letter or, for '№', with a character up to '9'. selectedIndex selects the mode: negative
 * means the grid, otherwise it holds the chosen cell number. paint computes the geometry that
 * pointerPressed and handleAction use, and it rebuilds the list when currentLetter or totalRows
 * has been zeroed. Keys and taps funnel into handleAction, and confirming a name passes its
 * stopNames index to mainScreen.selectStop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Alphabet index grid for stop name navigation, or scrollable filtered stop list
public final class LetterListCanvas extends Canvas {
    transport owner;
    private int canvasWidth;
    private int canvasHeight;
    private int index;
    private int position;
    /**
     * Negative for the grid, 0 for the '№' cell, and k > 0 for the k-th available letter slot
     * counted in slot order.
     */
    int selectedIndex;
    private int letterCount;
    /**
     * In list mode, the first character that names must have; 0 tells paint to derive it from
     * selectedIndex. initLetters also uses it as a scratch variable.
     */
    private int currentLetter;
    /**
     * One flag per slot, true when some stop name starts with character 1040 + slot.
     */
    private boolean[] letterAvailable;
    private String currentItem;
    private int cursorCol;
    private int cursorRow;
    private int cellCount;
    /**
     * Number of the last grid cell drawn, the bound that cursor wrapping keeps to.
     */
    private int lastCell;
    private int cellWidth;
    private int rowHeight;
    private int rowY;
    private int visibleRows;
    /**
     * Matching-row index shown at the top of the list window.
     */
    private int scrollTop;
    /**
     * Matching-row index of the highlighted name, kept within 0 to totalRows - 1.
     */
    private int selectedRow;
    /**
     * Count of names matching the current letter; 0 tells paint to recount and reset the
     * selection.
     */
    private int totalRows;
    /**
     * Set by a tap, so that the next paint runs FIRE after the touched item has been drawn
     * highlighted.
     */
    private boolean actionPending = false;

    LetterListCanvas(transport midlet) {
        owner = midlet;

        try {
            // Display mode 2 requests full screen; if that throws, the canvas keeps its default
            // mode.
            if (owner.displayMode == 2) {
                setFullScreenMode(true);
            }
        } catch (Exception e) {
        }

        initLetters();
    }

    // Scan stop names to determine which letters are available
    final void initLetters() {
        cursorRow = 0;
        cursorCol = 0;
        letterCount = 32;
        letterAvailable = new boolean[letterCount];

        for (index = 0; index < letterCount; index++) {
            letterAvailable[index] = false;
        }

        for (index = 0; index < owner.stopNames.size(); index++) {
            currentLetter = ((String) owner.stopNames.elementAt(index)).charAt(0);
            // Only first characters from 1040 to 1071 mark a slot.
            if (currentLetter >= 1040 && currentLetter < 1040 + letterCount) {
                letterAvailable[currentLetter - 1040] = true;
            }
        }
    }

    protected final void paint(Graphics graphics) {
        // Two columns are kept free at the right for the scroll bar drawn at canvasWidth + 1.
        // rowHeight, cellWidth and visibleRows are set only in paint, and pointer and key handling
        // use the last painted values.
        canvasWidth = getWidth() - 2;
        canvasHeight = getHeight();
        rowHeight = owner.font.getLineHeight() + 1;
        visibleRows = canvasHeight / rowHeight;

        graphics.setColor(13164254);
        graphics.fillRect(0, 0, canvasWidth + 2, canvasHeight);
        graphics.setColor(0);

        if (selectedIndex < 0) {
            // Alphabet grid mode
            cellWidth = canvasWidth / owner.columnCount;

            owner.font.setAlignment(4, 1);

            // Cell 0 is always '№', and slot index - 1 adds a cell only when it is available, so
            // cell numbers run without gaps. With 4 columns, cell 5 lands in column 1 of row 1.
            for (index = 0, cellCount = 0; index <= letterCount; index++) {
                if (index <= 0 || letterAvailable[index - 1]) {
                    // The highlight is filled before the letter is drawn, so the letter stays
                    // visible on top of it.
                    if (cursorCol == cellCount % owner.columnCount && cursorRow == cellCount / owner.columnCount) {
                        graphics.setColor(14505301);
                        graphics.fillRect(cursorCol * cellWidth, cursorRow * rowHeight, cellWidth, rowHeight);
                        graphics.setColor(0);
                    }

                    owner.font.drawText(graphics, cellWidth * (cellCount % owner.columnCount) + cellWidth / 2,
                            rowHeight * (cellCount / owner.columnCount),
                            "" + (index == 0 ? '№' : (char) (1040 + index - 1)));
                    cellCount++;
                }
            }

            lastCell = cellCount - 1;
        } else {
            // Filtered list mode
            owner.font.setAlignment(5, 1);

            if (currentLetter == 0) {
                if (selectedIndex > 0) {
                    // Counts available slots until the selectedIndex-th one is passed, which
                    // leaves index one beyond it. Example: with slots 0 and 2 available and
                    // selectedIndex 2, index stops at 3, giving 1040 + 2.
                    index = 0;

                    for (position = 0; position < selectedIndex; index++) {
                        if (letterAvailable[index]) {
                            position++;
                        }
                    }

                    currentLetter = 1040 + index - 1;
                } else {
                    // Any non-zero value keeps this block from running again; the '№' match tests
                    // charAt(0) <= '9' and never reads currentLetter.
                    currentLetter = 49;
                }
            }

            if (totalRows == 0) {
                // Count matching items
                for (index = 0, totalRows = 0; index < owner.stopNames.size(); index++) {
                    currentItem = (String) owner.stopNames.elementAt(index);
                    if (selectedIndex > 0 && currentItem.charAt(0) == currentLetter || selectedIndex == 0 && currentItem.charAt(0) <= '9') {
                        totalRows++;
                    }
                }

                // A fresh count always starts with the first row selected and at the top of the
                // list.
                selectedRow = 0;
                scrollTop = 0;
            }

            graphics.setColor(14505301);
            // The highlight is placed relative to the window top, so it shows only while
            // selectedRow lies inside the window.
            graphics.fillRect(1, 1 + (selectedRow - scrollTop) * rowHeight, canvasWidth, rowHeight);
            graphics.setColor(0);

            // Draw visible scrolled window of matching items
            for (rowY = 1, index = 0, position = 0; rowY < canvasHeight && index < owner.stopNames.size(); index++) {
                currentItem = (String) owner.stopNames.elementAt(index);
                if (selectedIndex > 0 && currentItem.charAt(0) == currentLetter || selectedIndex == 0 && currentItem.charAt(0) <= '9') {
                    // Matches before scrollTop are counted but not drawn, and the loop ends once
                    // rows pass the bottom edge.
                    if (position >= scrollTop) {
                        owner.font.drawText(graphics, 1, rowY, currentItem);
                        rowY += rowHeight;
                    }

                    position++;
                }
            }

            if (visibleRows < totalRows) {
                // Draw scroll indicator
                graphics.setColor(2267443);
                graphics.fillRect(canvasWidth + 1, 0, 1, canvasHeight);
                graphics.setColor(1122867);
                // The thumb top runs from 0 at the first row to 9/10 of the height at the last
                // row. Example: height 200, 21 rows and selectedRow 20 give 20 * 9 * 200 / 10 / 20
                // = 180, so the 20-pixel thumb ends at the bottom.
                graphics.fillRect(canvasWidth - 1, selectedRow * 9 * canvasHeight / 10 / (totalRows - 1), 3, canvasHeight / 10);
            }
        }

        // A tap is handled here, after the touched cell or row has been drawn highlighted, and the
        // canvas then repaints for the new state.
        if (actionPending) {
            actionPending = false;
            handleAction(Canvas.FIRE);
            repaint();
        }
    }

    // Touch input
    protected final void pointerPressed(int x, int y) {
        if (selectedIndex < 0) {
            // Taps on empty grid cells past the last one are ignored. Example: with 4 columns and
            // 6 cells, a tap in row 1, column 2 gives cell 6 and returns.
            if ((y / rowHeight) * owner.columnCount + x / cellWidth >= cellCount) {
                return;
            }

            cursorCol = x / cellWidth;
            cursorRow = y / rowHeight;
        } else {
            // A tap below the last name only moves the highlight to that name, without selecting
            // it.
            selectedRow = scrollTop + y / rowHeight;
            if (selectedRow >= totalRows) {
                selectedRow = totalRows - 1;
                repaint();
                return;
            }
        }

        actionPending = true;
        repaint();
    }

    // Hardware key handling
    public final void keyPressed(int keyCode) {
        // Back leaves the list for the grid, or leaves the grid for mainScreen.
        if (owner.menuKey != -1 && owner.menuKey == keyCode || keyCode == Canvas.KEY_NUM3) {
            if (selectedIndex >= 0) {
                selectedIndex = -1;
            } else {
                Display.getDisplay(owner).setCurrent(owner.mainScreen);
            }
        } else {
            // Other keys are mapped to game actions; a key with no matching case in handleAction
            // changes nothing.
            handleAction(getGameAction(keyCode));
        }

        repaint();
    }

    // cursor/scroll logic for alphabet grid and list modes
    private void handleAction(int action) {
        switch (action) {
            case Canvas.UP:
                if (selectedIndex < 0) {
                    // From the top row the cursor wraps to the last row, pulling the column back
                    // onto the last cell if that row is short. Example: 4 columns, lastCell 9,
                    // column 3 moves to row 2, and 11 > 9 sets the column to 1.
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else {
                        cursorRow = lastCell / owner.columnCount;
                        if (cursorRow * owner.columnCount + cursorCol > lastCell) {
                            cursorCol = lastCell - cursorRow * owner.columnCount;
                        }
                    }
                } else if (selectedRow > 0) {
                    selectedRow--;
                    // Scrolls up only while the selection sits above the middle of the window and
                    // the list is not already at its top.
                    if (selectedRow - scrollTop < visibleRows / 2 && scrollTop > 0) {
                        scrollTop--;
                    }
                } else {
                    // From the first name the selection wraps to the last one, and the window
                    // shows the final page.
                    selectedRow = totalRows - 1;
                    scrollTop = totalRows - visibleRows;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                }
                break;

            case Canvas.DOWN:
                if (selectedIndex < 0) {
                    cursorRow++;
                    // Past the last cell, a row that starts beyond lastCell wraps to row 0, while
                    // a partly filled row clamps the column. Example: with 4 columns and lastCell
                    // 9, column 3 of row 1 moves to column 1 of row 2, and pressing down again
                    // goes to row 0.
                    if (cursorRow * owner.columnCount + cursorCol > lastCell) {
                        if (cursorRow * owner.columnCount > lastCell) {
                            cursorRow = 0;
                        } else {
                            cursorCol = lastCell - cursorRow * owner.columnCount;
                        }
                    }
                } else if (selectedRow < totalRows - 1) {
                    selectedRow++;
                    if (selectedRow - scrollTop > visibleRows / 2 && scrollTop + visibleRows < totalRows) {
                        scrollTop++;
                    }
                } else {
                    // From the last name the selection wraps to the first one.
                    scrollTop = 0;
                    selectedRow = 0;
                }
                break;

            case Canvas.LEFT:
                if (selectedIndex < 0) {
                    cursorCol--;
                    if (cursorCol < 0) {
                        // Moving left from column 0 wraps to the end of the same row; in the last
                        // row that is its last cell.
                        if (cursorRow < lastCell / owner.columnCount) {
                            cursorCol = owner.columnCount - 1;
                        } else {
                            cursorCol = lastCell - cursorRow * owner.columnCount;
                        }
                    }
                } else {
                    // Pages up by one row less than a screen, which keeps one row of overlap, with
                    // both values clamped at 0.
                    selectedRow -= visibleRows - 1;
                    scrollTop -= visibleRows - 1;
                    if (selectedRow < 0) {
                        selectedRow = 0;
                    }
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                }
                break;

            case Canvas.RIGHT:
                if (selectedIndex < 0) {
                    cursorCol++;
                    // Moving right wraps to column 0 at the end of the row or past the last cell.
                    if (cursorCol == owner.columnCount || cursorRow * owner.columnCount + cursorCol > lastCell) {
                        cursorCol = 0;
                    }
                } else {
                    selectedRow += visibleRows - 1;
                    scrollTop += visibleRows - 1;
                    if (selectedRow >= totalRows) {
                        selectedRow = totalRows - 1;
                    }
                    // Keeps the window from scrolling past the last row; the clamp at 0 that
                    // follows covers lists shorter than a screen.
                    if (scrollTop > totalRows - visibleRows) {
                        scrollTop = totalRows - visibleRows;
                    }
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                }
                break;

            case Canvas.FIRE:
                // The cursor's cell number becomes selectedIndex, matching the counting in paint:
                // 0 is '№' and k is the k-th available slot.
                if (selectedIndex < 0) {
                    // Letter selected, switch to list mode
                    selectedIndex = cursorRow * owner.columnCount + cursorCol;
                    // Zeroing both currentLetter and totalRows makes the next paint derive the
                    // letter and recount the rows.
                    currentLetter = 0;
                    totalRows = 0;
                } else {
                    // Item confirmed at selected row
                    for (index = 0, position = 0; index < owner.stopNames.size(); index++) {
                        currentItem = (String) owner.stopNames.elementAt(index);
                        if (selectedIndex > 0 && currentItem.charAt(0) == currentLetter || selectedIndex == 0 && currentItem.charAt(0) <= '9') {
                            // Walks the names in stopNames order, counting matches until the
                            // selectedRow-th one, whose stopNames index is passed to mainScreen;
                            // the canvas is reset to the grid for its next showing.
                            if (selectedRow == position++) {
                                selectedIndex = -1;
                                owner.mainScreen.selectStop(index);
                                Display.getDisplay(owner).setCurrent(owner.mainScreen);
                                return;
                            }
                        }
                    }
                }
                break;
        }
    }
}
