/*
 * An abstract byte store that is written in chunks, read back as an InputStream and can be
 * replayed; the fields hold the position bookkeeping for subclasses.
 */
import java.io.InputStream;

abstract class DataLine extends InputStream {
	int id;

	boolean DEBUG;
	int size;
	byte buffer[];
	int head = 0;
	int tail = 0;
	int full = 0;
	int realsize = 0;
	boolean eof = false;
	static final int WAITINGPERIOD=50;
	public abstract int read();
	public abstract byte[] getBuffer(int offset, int size);
	public abstract int size();
	public abstract int write(byte[] g, int size);
	public abstract void restart();
	public abstract void setEOF();
	public abstract void reset();
}
