/*
 * Keeps the stream in a temporary file named by buffername instead of in memory. One instance
 * switches between writing through fos and reading through fis. A read while writing, or a write
 * while reading, first calls changeMode, which closes the open stream and reopens the file the
 * other way. Opening for output truncates the file, so a switch back to writing discards the
 * earlier data. size counts the bytes written since construction or reset.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class FileDataLine extends DataLine {

	public FileDataLine(int id)
	{
		this.id = id;
		size = 0;
		mode = READ_MODE;
		try {
			path = Messages.WorkingDir==null?new RPPreLoader().findUserDir():Messages.WorkingDir;
		} catch (Exception e ) {
		  System.out.println("FileInputStream.priviliges :( "+e);
 		}
		// mode starts as READ_MODE, so this call opens the file for output, and a new instance
		// begins in WRITE_MODE with an empty file.
		changeMode();
	}

	public void reset()
	{
			try {
				if(fis!=null) {
				fis.close();
				}
				if(fos!=null){
					fos.close();
				}
        // Both streams are closed before the file is deleted, and getO then creates a new empty
        // file.
        deletFile();
				mode = WRITE_MODE;
				size = 0;
				fos = getO();
			} catch (IOException e) {
			System.out.println("FileDataLine.reset error "+e);
			}
	}

	public void setEOF()
	{
	}
	public void close()
	{
		try {
			if(fos!=null) {
				fos.flush();
				fos.close();
			}
			if(fis!=null) {
				fis.close();
			}
		} catch (IOException e) {
			System.out.println("FileDataLine.close error "+e);
		}
	}
	
	public int read() {
		int returnval = 0;
		if(mode == WRITE_MODE)
				changeMode();
		try{
			// Returns the next byte, or -1 at end of file; on an IOException the error is logged
			// and 0 is returned.
			returnval = fis.read();
		} catch (IOException e) {
			System.out.println("FileDataLine.read error "+e);
		}
	  return(returnval);
	}
	
	public int read(byte buf[])
	{
		if(mode == WRITE_MODE)
				changeMode();		
		int returnval = 0;
		try{
			returnval = fis.read(buf);
		} catch (IOException e) {
			System.out.println("FileDataLine.read(byte[]) error "+e);
		}
		return(returnval);
	}
	

	
	public byte[] getBuffer(int offset,int size) {
		byte[] outData = new byte[size];
		try{
			fis = getI();
			int read = 0;
			fis.skip(offset);
			// Loops because a single read may return fewer bytes than were asked for; at end of
			// file it stops early and the rest of outData stays zero.
			while(read != size)
			{
				int n = fis.read(outData,read,size - read);
				if(n < 0)
					break;
				read += n;
			}

		}catch(IOException e) {
			System.out.println("FileDataLine.getBuffer error "+e);
		}
		return(outData);
	}

	public int size() {
	  return(size);
	}

	public int write(byte indata[], int size)
	{				

		if(mode == READ_MODE)
				changeMode();
		try {
			if(indata.length < size)
			{
				System.out.println(indata.length);
				System.out.println(size);
			}
			fos.write(indata,0,size);
			fos.flush();
		} catch(IOException e) {
			System.out.println("FileDataLine.write error "+e);
			// On failure, size is not increased.
			return(0);
		}
		this.size += size;
		return(size);
	}
	
	public synchronized void restart() {
		if(mode == WRITE_MODE)
			changeMode();
		else {
			// In read mode a new input stream starts again at the start of the file; in write mode
			// changeMode does the same after flushing and closing the output.
			fis = getI();
		}
	}
	
	public void deleteAll()
	{
		this.close();
		deletFile();
	}
	public void dump() {
		System.out.println("size = " + size);
	}

	public long skip(long n){
		try {
			// Skipping only moves in read mode; in write mode it returns 0.
			if(mode == READ_MODE)
				return(fis.skip(n));
		} catch(IOException e) {
			System.out.println("FileDataLine.skip error "+e);
		}
		return(0);		
	}
	
	private FileInputStream getI()
	{
		String inURL;
		inURL= Messages.WorkingDir==null?Messages.UserDir:Messages.WorkingDir;
		String completePath;
		completePath = inURL+ System.getProperty("file.separator") + buffername;
		try{
			// When the PolicyEngine class can be loaded, file I/O permission is asserted first;
			// when it is absent, the ClassNotFoundException is ignored.
			if(Class.forName("com.ms.security.PolicyEngine") != null)
					PolicyEngine.assertPermission(PermissionID.FILEIO);
		}catch(ClassNotFoundException e) {}
		try{
			return(new FileInputStream(completePath));
		}catch(Exception e)
		{
			System.out.println("Exception policyEngine");
		} 
		// Returns null if the file cannot be opened, and the error is only logged.
		return(null);
	}

	private FileOutputStream getO()
	{
		String inURL;
		inURL= Messages.WorkingDir==null?Messages.UserDir:Messages.WorkingDir;
		String completePath;
		completePath = inURL + System.getProperty("file.separator") + buffername;
		try{
			if(Class.forName("com.ms.security.PolicyEngine") != null)
					PolicyEngine.assertPermission(PermissionID.FILEIO);
		}catch(ClassNotFoundException e) {}
		try{
			return(new FileOutputStream(completePath));
		}catch(Exception e)
		{
			System.out.println("Exception policyEngine");
		} 
		return(null);
	}

	private void changeMode() {
		try {
			if(mode == READ_MODE) {
				if(fis != null)
					fis.close();
				fis = null;
				// Opening the output stream truncates the file.
				fos = getO();
				mode = WRITE_MODE;
			}
			else if(mode == WRITE_MODE) {
				if(fos != null) {
					fos.flush();
				  fos.close();
				}
				fos = null;
				fis = getI();
				mode = READ_MODE;
			}
		}catch(IOException e) {}
	}

	private void deletFile()
	{
		String inURL;
		inURL= Messages.WorkingDir==null?Messages.UserDir:Messages.WorkingDir;
		String completePath;
		completePath = inURL+ System.getProperty("file.separator") + buffername;
		try{
			if(Class.forName("com.ms.security.PolicyEngine") != null)
					PolicyEngine.assertPermission(PermissionID.FILEIO);
		}catch(ClassNotFoundException e) {}
		try{
			if(fis != null)
				fis.close();
			if(fos != null)
				fos.close();
			File x = new File(completePath);
			x.delete();
		}catch(Exception e)
		{
			System.out.println("Exception policyEngine");
		} 
	}

	/**
	 * The file sits in Messages.WorkingDir if it is set, otherwise in Messages.UserDir.
	 */
	final String buffername = "mp3buf.tmp";
	private final static int READ_MODE = 0;
	private final static int WRITE_MODE =1;
	FileInputStream fis;
	FileOutputStream fos;
	String path;
	int size = 0;
	int id;
	int mode = READ_MODE;
}
