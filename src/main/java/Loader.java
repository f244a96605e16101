import java.io.IOException;
import java.io.InputStream;

/**
 * Loader copies a voice stream into a DataLine in its own thread
 * and marks the end of the stream with setEOF().
 */
class Loader extends Thread {
    /**
     * inputStream is read again before every read, so setting it to null from outside stops the
     * copy at the next pass.
     */
    InputStream inputStream;
    DataLine dataLine;

    public Loader(VimasPlayer player, InputStream is, DataLine dline, boolean wait) throws InterruptedException {
        inputStream = is;
        dataLine = dline;
        // The thread starts before the optional join, so with wait true the constructor returns
        // only after the whole stream is copied.
        start();
        if (wait) join();
    }

    public void run() {
        byte[] buff = new byte[Messages.BufferSize];
        try {
            InputStream in;
            int count;
            while ((in = inputStream) != null && (count = in.read(buff)) != -1) {
                dataLine.write(buff, count);
            }
        } catch (IOException ex) {
            System.out.println("Loader: " + ex);
        }
        // This runs after an IOException too, so the line's reader always gets an end.
        dataLine.setEOF();
    }
}
