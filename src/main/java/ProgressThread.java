/*
 * Downloads one file for the current city on a background thread and passes the result to a
 * MenuCanvas. The mode given at construction picks the file. Mode 1 fetches last.txt and stores
 * its text as lastDateText. Modes 2 to 7 each fetch a data file and on success call startAction
 * with the mode minus one. While it runs, the thread sets owner.busy, streams bytes into
 * owner.inputBuffer and updates owner.progress with repaints. After the switch it clears busy and
 * owner.worker, whatever the outcome, and a mode outside 1 to 7 does nothing else.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class ProgressThread extends Thread {
    private final MenuCanvas owner;
    private int mode;

    ProgressThread(MenuCanvas owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    public final void run() {
        String baseUrl = "http://routes.example/data/";
        // busy stays true through the whole switch, including any startAction call, and is cleared
        // only after that call returns.
        owner.busy = true;

        switch (mode) {
            case 1:
                owner.progressLabel = "Проверка";
                // Each URL is built from the base, the city index and a file name, so cityIndex 3
                // gives the path data/3/last.txt.
                if (download(baseUrl + owner.midlet.cityIndex + "/last.txt")) {
                    // download leaves the response body in owner.inputBuffer, so the buffer is
                    // read only after a true return.
                    owner.lastDateText = owner.inputBuffer.toString();
                    owner.repaint();
                } else {
                    owner.markLoadError();
                }
                break;
            case 2:
                if (download(baseUrl + owner.midlet.cityIndex + "/stoping.dat")) {
                    // Each data mode maps to an action number one lower (2 gives 1, through 7
                    // gives 6). The downloaded text is left in owner.inputBuffer for that call.
                    owner.startAction(1);
                } else {
                    owner.markLoadError();
                }
                break;
            case 3:
                if (download(baseUrl + owner.midlet.cityIndex + "/busing.dat")) {
                    owner.startAction(2);
                } else {
                    owner.markLoadError();
                }
                break;
            case 4:
                if (download(baseUrl + owner.midlet.cityIndex + "/tram.dat")) {
                    owner.startAction(3);
                } else {
                    owner.markLoadError();
                }
                break;
            case 5:
                if (download(baseUrl + owner.midlet.cityIndex + "/equality.dat")) {
                    owner.startAction(4);
                } else {
                    owner.markLoadError();
                }
                break;
            case 6:
                if (download(baseUrl + owner.midlet.cityIndex + "/trol.dat")) {
                    owner.startAction(5);
                } else {
                    owner.markLoadError();
                }
                break;
            case 7:
                if (download(baseUrl + owner.midlet.cityIndex + "/autob.dat")) {
                    owner.startAction(6);
                } else {
                    owner.markLoadError();
                }
        }

        owner.busy = false;
        owner.worker = null;
    }

    private boolean download(String url) {
        int count = 0;
        // progress and inputBuffer are reset before connecting, so a failed request leaves an
        // empty buffer and progress 0.
        owner.progress = 0;
        owner.inputBuffer = new StringBuffer();

        HttpConnection connection = null;
        DataInputStream input = null;

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod("GET");
            // Only status 200 counts as success. Any other status closes the connection and
            // returns false without reading the body.
            int code = connection.getResponseCode();

            if (code == 200) {
                input = connection.openDataInputStream();
                // getLength returns -1 when the server sends no length.
                int length = (int) connection.getLength();
                owner.progress = 0;
                owner.repaint();

                int value;
                while ((value = input.read()) != -1) {
                    // Each byte becomes one char with values 0 to 255 and no charset decoding.
                    owner.inputBuffer.append((char) value);
                    count++;
                    // Percent of the declared length, e.g. 250 of 1000 bytes gives 25. An unknown
                    // length (-1) leaves it at 0.
                    int progress = length > 0 ? count * 100 / length : 0;
                    // The owner is repainted only when the whole percent changes, so a large file
                    // causes about 100 repaints rather than one per byte.
                    if (progress != owner.progress) {
                        owner.progress = progress;
                        owner.repaint();
                    }
                }

                input.close();
                connection.close();
                connection = null;
                input = null;
                return true;
            } else {
                connection.close();
                connection = null;
                input = null;
                return false;
            }
        } catch (Exception exception) {
            try {
                input.close();
            } catch (Exception ignored) {
            }

            try {
                connection.close();
            } catch (Exception ignored) {
            }

            return false;
        }
    }
}
