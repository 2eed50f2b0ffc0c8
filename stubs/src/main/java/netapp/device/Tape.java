package netapp.device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Stand-in for the filer's tape driver. The tape is an existing file whose length is the medium's
 * capacity; writing starts at its beginning, and a write that would pass its end writes nothing
 * and throws EOMException.
 */
public class Tape extends OutputStream {
    private RandomAccessFile medium;

    public Tape(String device, boolean write) throws IOException {
	if (!new File(device).isFile())
	    throw new FileNotFoundException(device);
	medium = new RandomAccessFile(device, write ? "rw" : "r");
    }

    public void write(int b) throws IOException {
	write(new byte[] {(byte)b}, 0, 1);
    }

    public void write(byte[] b, int offset, int len) throws IOException {
	if (medium.getFilePointer() + len > medium.length())
	    throw new EOMException();
	medium.write(b, offset, len);
    }

    public void close() throws IOException {
	medium.close();
    }
}
