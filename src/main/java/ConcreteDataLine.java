/**
 * Holds a stream in a fixed-size memory buffer that a writer fills in order and a reader drains
 * byte by byte. read polls until data arrives or setEOF is called, and restart rewinds so the data
 * can be read again. head is the write position, tail the read position, full the count of unread
 * bytes and realsize the highest head reached.
 */
class ConcreteDataLine extends DataLine {

	public ConcreteDataLine(Object dummy, int id, int predictedsize)
	{
		super();
		this.id = id;
		this.size = predictedsize;
		// The capacity is fixed here, and write returns -1 for any chunk that would run past it.
		buffer = new byte[this.size];
		reset();
	}
	
	public void reset()
	{
		synchronized(this) {
			head = tail = full = realsize = 0;
			eof = false;
		}
	}

	public void setEOF() {
		eof = true;
		if(DEBUG)
		{
			System.out.println("setEOF for stream " + id);
			dump();
		}
		head = realsize;
	}

	public synchronized void restart()
	{
		tail = 0;
		// After 100 bytes are written and 40 are read, restart sets tail to 0 and full back to
		// 100, so all of the data can be read again.
		full = realsize;
		if(DEBUG) System.out.println("DataLine::restart(): full = " + full);
	}

	public int read() {
		int returnval;

		// wait until the writer has put data in or marked the end of the stream
		while(full == 0 && !eof)
		{
			try {
				Thread.currentThread().sleep(WAITINGPERIOD);
			} catch(InterruptedException ie) {
			}
		}		

		if(eof && (full == 0))
		{
			return(-1);
		}

		synchronized(this)
		{
			returnval = buffer[tail];
			full--;
			tail++;
		}

		if(tail > head)
		{
			// this is the end of the stream!
			return(-1);
		}
		
		// Turns the signed byte into 0..255, so -1 turns into 255 and -1 is left free to mean end
		// of stream.
		if(returnval < 0)
			returnval += 0x100;


		return(returnval);
	}
	
	public int size()
	{
		return(realsize);
	}

	public void dump()
	{
		System.out.println("" + 
			"full = " + full + "\n" +
			" head = " + head + "\n" +
			" tail = " + tail + "\n" +
			" realsize = " + realsize);
	}

	public int write(byte indata[], int size)
	{
		if(head + size > this.size) {
			return(-1);
		}
		synchronized(this) {
			System.arraycopy(indata, 0, buffer, head, size);
			full += size;
			head += size;
			if(realsize < head)
				realsize = head;
		}
		return(size);
	}

	public byte[] getBuffer(int offset, int size)
	{
		byte outdata[] = new byte[size];
		System.arraycopy(buffer, offset, outdata, 0, size);
		return(outdata);
	}
}
