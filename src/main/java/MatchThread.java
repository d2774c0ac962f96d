import java.util.Vector;

// Route search between the start and destination stops
// Runs in a background thread, populates session.routeList with results
final class MatchThread extends Thread {
    private int rowIndex; // current route index
    private int altIndex; // stop position (direct search) or second route index (transfer search)
    private int rowValue; // stop id being compared
    private int walkIndex; // stop position walked along the second route
    private int scanIndex; // stop position scanned along the first route
    private int matchIndex; // position of the start stop
    private int otherMatchIndex; // position of the destination stop
    private int rowSize;
    private int rowKey; // route type code (element 1 of the route)
    private Vector row;
    private Vector otherRow;
    private String text;
    private int bestGap; // backward transfer distance
    private int bestValue; // backward transfer stop
    private int otherGap; // forward transfer distance
    private int otherValue; // forward transfer stop
    private final RouteCanvas session;

    MatchThread(RouteCanvas session) {
        this.session = session;
    }

    public final void run() {
        // Per-route arrays are reallocated only when there are more routes than before. Otherwise
        // they are reused, and entries past routesSearched are ignored.
        session.routesSearched = session.midlet.routes.size();
        if (session.routesSearched > session.routeCount) {
            session.routeCount = session.routesSearched;
            session.matchBits = new int[session.routeCount];
            session.fromPositions = new int[session.routeCount];
            session.toPositions = new int[session.routeCount];
        }

        // Start (fromStop) and destination (toStop) stops, remapped through the equalStops table if listed
        session.fromStop = session.midlet.fromIndex;
        session.toStop = session.midlet.toIndex;
        // A stop id listed in equalStops under its decimal string is replaced by the parsed value.
        text = (String) session.midlet.equalStops.get("" + session.fromStop);
        if (text != null) {
            session.fromStop = Integer.parseInt(text);
        }

        text = (String) session.midlet.equalStops.get("" + session.toStop);
        if (text != null) {
            session.toStop = Integer.parseInt(text);
        }

        // Find routes passing through both stops
        session.wrapStart = 0;
        // Tests the configured destination before remapping. A negative value skips both phases.
        if (session.midlet.toIndex >= 0) {
            rowIndex = 0;

            // searching is polled in every loop, so clearing it from another thread ends the
            // search early.
            while (rowIndex < session.routesSearched && session.searching) {
                // This is a bit mask per route: 1 means start found, 2 destination found, and 4
                // start found again after both, on a route whose key % 100 is nonzero. 3 is a
                // direct match, and 7 has both stops but only with the destination before the
                // start.
                session.matchBits[rowIndex] = 0;
                row = (Vector) session.midlet.routes.elementAt(rowIndex);
                // Element 0 is the name and element 1 the key, whose hundreds select the type for
                // transportType and abbreviations. Stop ids start at element 2.
                rowKey = (Integer) row.elementAt(1);

                if (session.midlet.transportType <= 0 || session.midlet.transportType == rowKey / 100) {
                    text = (String) row.elementAt(0);

                    // Scan the route's stops for the start and destination
                    altIndex = 2;

                    while (altIndex < row.size()) {
                        rowValue = (Integer) row.elementAt(altIndex);
                        if (rowValue == session.fromStop) {
                            // fromPositions holds the start's position and toPositions the
                            // destination's. A later repeat overwrites them.
                            session.fromPositions[rowIndex] = altIndex;
                            session.matchBits[rowIndex] |= 1;
                            matchIndex = altIndex;
                            if ((session.matchBits[rowIndex] & 3) == 3) {
                                // When key % 100 is 0 the order does not matter and the scan
                                // stops.
                                if (rowKey % 100 <= 0) {
                                    break;
                                }
                                session.matchBits[rowIndex] |= 4;
                            }
                        }

                        if (rowValue == session.toStop) {
                            session.toPositions[rowIndex] = altIndex;
                            session.matchBits[rowIndex] |= 2;
                            // Clears bit 4, so a destination after a later start turns 7 back into
                            // 3.
                            session.matchBits[rowIndex] &= 3;
                            otherMatchIndex = altIndex;
                            if (session.matchBits[rowIndex] == 3) {
                                break;
                            }
                        }

                        altIndex++;
                    }

                    if (session.matchBits[rowIndex] == 3) {
                        // Stops between the two. For example, start at 3 and destination at 9
                        // gives 6.
                        rowValue = Math.abs(matchIndex - otherMatchIndex);
                        // The abbreviation prefix is added only when all types are shown
                        // (transportType 0).
                        session.routeList.insertSorted((session.midlet.transportType != 0
                                        ? ""
                                        : session.abbreviations[rowKey / 100])
                                + text + " (" + rowValue + " ост.)", rowValue);
                        session.wrapStart++;
                        session.repaint();
                    }
                }

                rowIndex++;
            }
        }

        // Transfer search, pairing routes through the start with routes through the destination
        if (session.midlet.toIndex >= 0 && session.midlet.transferMode == 1 && session.searching) {
            // Same bound as the flush loop below: variantLimit when it is below 5, else 999.
            session.midlet.keyedResults.setCapacity(
                    session.midlet.variantLimit < 5 ? session.midlet.variantLimit : 999);

            rowIndex = 0;

            while (rowIndex < session.routesSearched && session.searching) {
                // Pairs a route holding the start (1 or 7) with a route holding the destination (2
                // or 7).
                if (session.matchBits[rowIndex] == 1 || session.matchBits[rowIndex] == 7) {
                    row = (Vector) session.midlet.routes.elementAt(rowIndex);

                    altIndex = 0;

                    while (altIndex < session.routesSearched && session.searching) {
                        if (session.matchBits[altIndex] == 2 || session.matchBits[altIndex] == 7) {
                            otherGap = -1;
                            bestGap = -1;
                            otherRow = (Vector) session.midlet.routes.elementAt(altIndex);

                            // Walk back from the destination along the second route to a stop shared with the first
                            walkIndex = session.toPositions[altIndex] - 1;

                            while (walkIndex > 1 && bestGap < 0) {
                                rowValue = (Integer) otherRow.elementAt(walkIndex);
                                rowSize = row.size();
                                scanIndex = 2;

                                while (scanIndex < rowSize) {
                                    // A shared stop counts if the first route's key % 100 is 0, or
                                    // if it lies after the start on that route.
                                    if (rowValue == ((Integer) row.elementAt(scanIndex)).intValue()
                                            && (((Integer) row.elementAt(1)).intValue() % 100 == 0
                                            || scanIndex > session.fromPositions[rowIndex])) {
                                        // Total stops are start to transfer on the first route
                                        // plus transfer to destination on the second. For example,
                                        // start 4 and transfer 9, then transfer 7 and destination
                                        // 12, gives 5 + 5 = 10.
                                        bestGap = Math.abs(session.fromPositions[rowIndex] - scanIndex)
                                                + session.toPositions[altIndex] - walkIndex;
                                        bestValue = rowValue;
                                        // Walking back from the destination, the first shared stop
                                        // found is the one nearest to it on the second route.
                                        break;
                                    }

                                    scanIndex++;
                                }

                                walkIndex--;
                            }

                            // Walk forward from the destination along the second route to a stop shared with the first
                            rowSize = otherRow.size();
                            // The forward walk runs only when the second route's key % 100 is 0.
                            if (((Integer) otherRow.elementAt(1)).intValue() % 100 == 0) {
                                walkIndex = session.toPositions[altIndex] + 1;

                                while (walkIndex < rowSize && otherGap < 0) {
                                    rowValue = (Integer) otherRow.elementAt(walkIndex);
                                    scanIndex = 2;

                                    while (scanIndex < row.size()) {
                                        if (rowValue == ((Integer) row.elementAt(scanIndex)).intValue()
                                                && (((Integer) row.elementAt(1)).intValue() % 100 == 0
                                                || scanIndex > session.fromPositions[rowIndex])) {
                                            // The forward part counts from the destination up to
                                            // the transfer, walkIndex - toPositions.
                                            otherGap = Math.abs(session.fromPositions[rowIndex] - scanIndex) + walkIndex
                                                    - session.toPositions[altIndex];
                                            otherValue = rowValue;
                                            break;
                                        }

                                        scanIndex++;
                                    }

                                    walkIndex++;
                                }
                            }

                            if (bestGap >= 0 || otherGap >= 0) {
                                // Pick the closer of backward (bestGap) and forward (otherGap) matches
                                if (otherGap < 0 || bestGap > 0 && bestGap < otherGap) {
                                    otherGap = bestGap;
                                    otherValue = bestValue;
                                }

                                if (session.midlet.transportType == 0) {
                                    rowKey = (Integer) row.elementAt(1);
                                    session.pendingRoute = session.abbreviations[rowKey / 100] + row.elementAt(0);
                                    rowKey = (Integer) otherRow.elementAt(1);
                                    text = session.abbreviations[rowKey / 100] + otherRow.elementAt(0);
                                } else {
                                    session.pendingRoute = (String) row.elementAt(0);
                                    text = (String) otherRow.elementAt(0);
                                }

                                // Arguments are the first route label, the transfer stop, the
                                // second route label and the total stops.
                                session.midlet.keyedResults.add(session.pendingRoute, otherValue, text, otherGap);
                            }
                        }

                        altIndex++;
                    }
                }

                rowIndex++;
            }

            // Flush keyedResults into the display list
            rowIndex = 0;

            // A priority of 999 marks the first unused slot.
            while (rowIndex < (session.midlet.variantLimit < 5 ? session.midlet.variantLimit : 999)
                    && session.midlet.keyedResults.priorities[rowIndex] < 999) {
                text = "Вар " + (rowIndex + 1) + ":  ";

                for (walkIndex = 0; walkIndex < session.midlet.keyedResults.nameLists[rowIndex].size(); walkIndex++) {
                    text = text + session.midlet.keyedResults.nameLists[rowIndex].elementAt(walkIndex) + " ";
                }

                // keys holds the transfer stop, looked up as an index into stopNames.
                text = text + "\"" + session.midlet.stopNames.elementAt(session.midlet.keyedResults.keys[rowIndex]) + "\"";

                for (walkIndex = 0; walkIndex < session.midlet.keyedResults.valueLists[rowIndex].size(); walkIndex++) {
                    text = text + " " + session.midlet.keyedResults.valueLists[rowIndex].elementAt(walkIndex);
                }

                // Appended at the end of the list, not sorted in
                session.routeList.names.addElement(text + " (" + session.midlet.keyedResults.priorities[rowIndex] + " ост.)");
                // Transfer lines carry value 999.
                session.routeList.priorities.addElement(new Integer(999));
                session.routeList.size++;
                rowIndex++;
            }
        }

        // Cleared before the repaint so it draws the finished state.
        session.searching = false;
        session.repaint();
        session.searchWorker = null;
    }
}
