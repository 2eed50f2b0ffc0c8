package netapp.daemons.ndmpd;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import netapp.device.EOMException;

/**
 * This class interfaces between the Movelet and the backup device.  
 * It provides an abstract stream interface to the Movelet thread 
 * independent of the EOM conditions.  EOM (end of media) conditions 
 * are handled by issuing a streamPaused() to the NDMP client and 
 * waiting for the new output stream to be installed.
 * Other I/O errors generate an abort so that the Movelet thread 
 * will terminate before closing in the backup device.
 */

class MoveletOutputStream extends OutputStream {
    private NdmpdMover ndmpdMover;
    private NdmpdTape ndmpdTape;
    private NdmpdServerIf ndmpdServerIf;

    private OutputStream output;
    private long position; 
    private long windowOffset;
    private long windowLen;
    private long dataWritten;
    private boolean abortflag;                  
    private String abortString;
    private int recordSize; 

    protected MoveletOutputStream (NdmpdMover mover,
                                   NdmpdServerIf serverIf,
                                   OutputStream outStream) {
	ndmpdMover = mover;
        ndmpdTape = null;
        ndmpdServerIf = serverIf;
        output = outStream;
	position = 0;
        windowOffset = 0;
        // A negative length means no window is set, so windowOverflow never reports overflow until
        // setWindowLen is called.
        windowLen = -1;
	dataWritten = 0L;
	abortflag = false;
        recordSize = 0;
    }
    
    protected OutputStream getOutputStream () {
        return output;
    }

    protected OutputStream getTapeOutputStream () {
        if (ndmpdTape == null) {
            return null;
        }
        return ndmpdTape.getOutputStream();
    }

    protected int getRecordSize () {
        if (ndmpdTape == null) {
            return 0;
        }
        return ndmpdTape.getRecordSize();
    }

    protected void setOutputStream (OutputStream newOutput,
                                    NdmpdTape tape) {
        output = newOutput;
        ndmpdTape = tape;
        if (ndmpdTape != null) {
            // recordSize is refreshed only when a tape is supplied; passing a null tape keeps the
            // previous record size for getPosition and flush.
            recordSize = getRecordSize();
        }
    }

    /*
     * Stop the stream by recording the error and setting
     * abort
     */
    
    protected synchronized void abort (int haltReason, 
				       String errorString) {

	// Only the first abort counts: later calls keep the original halt reason and message and do
	// not notify the server again.
	if (aborted()) {
	    return;
	}

        ndmpdMover.setHaltReason(haltReason);
        // halted state
        ndmpdMover.setState(4);
	abortString = errorString;

	/*
	 *  No point calling catching the return code since we're already halting,
	 *  but we have to catch the exception since it's the only way to signal an
	 *  I/O error.
	 */

	try {
            ndmpdServerIf.moverHalted(haltReason, abortString);
        } catch (IOException e) {
        }
	// The flag is set only after the server has been told, so write and flush throw abortString
	// from here on.
	abortflag = true;
    }

    protected boolean aborted () {
	return abortflag;
    }

    /*
     * count number of bytes out
     */
    
    protected long getDataWritten () {
        // This returns the record-aligned position, not the dataWritten counter.
        return getPosition();
    }
    
    protected void setDataWritten (long bytes) {
    	dataWritten = bytes;
    }
    
    /*
     * get current output stream position
     */

    protected long getPosition () {
        if (recordSize == 0)
            return position;
        // Rounds down to the last whole record, e.g. recordSize 10240 and position 25000 give
        // 20480.
        return (position - (position % recordSize));
    }

    protected void setPosition (long pos) {
        position = pos;
    }
    
    protected void setWindowOffset (long offset) {
        windowOffset = offset;
    }

    protected long getWindowOffset () {
        return windowOffset;
    }
    
    protected void setWindowLen (long len) {
        windowLen = len;
    }

    protected long getWindowLen () {
        return windowLen;
    }
       
    protected void streamPaused (int reason) {
        // called without destination offset
        streamPaused(reason, 0L);
    }

    protected void streamPaused (int reason, long dest) {
        Thread t = Thread.currentThread();

        try {
            ndmpdMover.setStreamUser(Thread.currentThread());
            // paused state
            ndmpdMover.setState(3);
            // Reason 3 is the seek pause from a window overflow and reports the destination
            // offset; the other reasons report only the reason code.
            if (reason == 3) {
                ndmpdServerIf.moverPausedSeek(dest);
            } else {
                ndmpdServerIf.moverPaused(reason);
            }

	    /*
	     * Record the pause reason.
	     */
	    
	    ndmpdMover.setPauseReason(reason);

            /*
             *  Wait, checking every two minutes, until the mover
             *  leaves the paused state.
             */
            while (ndmpdMover.getState() == 3) {
                // Polls every 120000 ms (two minutes), so a state change is seen at the next poll.
                // An InterruptedException from sleep falls into the silent catch below and ends
                // the wait.
                t.sleep(120000);
            }

        } catch (IOException e) {
            // A failed pause notification aborts the stream, which the caller sees through its
            // post-loop aborted() check.
            abort(7,
                  "I/O error returned from NdmpdServerIf");
        } catch (Exception e) {
        } finally {
	    /*
	     * Reset the pause reason since we are apparently
	     * running again.
	     */
		                                
	    ndmpdMover.setPauseReason(0);
            // Clears this thread's interrupt status so a wake-up interrupt does not disturb later
            // I/O.
            t.interrupted();
        }
    }

    /**
     * Reports overflow when position + len reaches or passes the window end. For example, with
     * offset 0, length 1000 and position 990, len 10 overflows because 1000 is not below 1000.
     */
    protected boolean windowOverflow (int len) {
        if (windowLen < 0)
            return false;
        // There may be a boundary issue here:  should the window end be 
        // inclusive, exclusive, or the byte one before the end.
        if ((position + len) < (windowOffset + windowLen))
            return false;
        return true;
    }

    /**
     *  Write a byte to the output stream.  Windowed, so position
     *  set, data count incremented, and windowOverflow tested.
     *  In this single-byte writing routine, we test
     *  beforehand that the window still has room for the byte.
     */

    public void write (int b) throws IOException {
        boolean wrote = false;

	if (aborted()) {
	    throw new IOException(abortString);
	}

        while (wrote != true && !aborted()) {
            try {
                // On overflow nothing is written; the loop retries the same byte once the mover
                // resumes.
                if (windowOverflow(0)) 
                    streamPaused(3, position);
                else {
	            output.write(b);
	            position++;
		    dataWritten++;
                    wrote = true;
                }
		
            } catch (EOFException ef) {
                // EOFException must be caught before IOException, since it is a subclass and would
                // otherwise abort. The byte is retried after the pause.
                streamPaused(2);

            } catch (EOMException ee) {
                streamPaused(1);

            } catch (IOException e) {
                abort(3,
		    "MoveletOutput: error writing to backup device");
	        throw e;

            } catch (NullPointerException ne) {
                // A NullPointerException is taken to mean that no output stream is installed.
                abort(3,
		    "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
                throw new IOException(abortString);
            }
	}

	// A pause inside the loop may have aborted the stream, so the state is checked again.
	if (aborted()) {
	    throw new IOException(abortString);
	}
    }
    
    public void write (byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /**
     *  Write a buffer to the output stream.
     */
    
    public void write (byte[] b, 
		       int offset, 
		       int len) throws IOException {
        boolean wrote = false;
	
	if (aborted()) {
	    throw new IOException(abortString);
	}

        while (wrote != true && !aborted()) {
            try {
                if (windowOverflow(len)) {
                    // Can we do better by using assumption that the 
                    // number of bytes to write will only cross one
                    // record boundary?
                    int partialBuffSize = (int)(windowOffset+windowLen-position);
                    output.write(b, offset, partialBuffSize);
                    len -= partialBuffSize;
                    offset += partialBuffSize;
		    position += partialBuffSize;
		    dataWritten += partialBuffSize;
                    // Pauses at the window end; after resume the loop writes the remaining len
                    // bytes from the advanced offset.
                    streamPaused(3, position);
                } else {

	            output.write(b, offset, len);
	            position += len;
		    dataWritten += len;
                    wrote = true;
                }
	            
            } catch (EOFException ef) {
                streamPaused(2);

	    } catch (EOMException ee) {
	        streamPaused(1);

	    } catch (IOException e) {
	        abort(3,
		    "MoveletOutput: error writing to backup device");
	        throw e;
            } catch (NullPointerException ne) {
                abort(3,
		    "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
                throw new IOException(abortString);
            }
	}

	if (aborted()) {
	    throw new IOException(abortString);
	}
	
    }

    /**
     *  Flush the output stream.
     */
    
    public void flush () throws IOException {
        boolean flushed = false;

	if (aborted()) {
	    throw new IOException(abortString);
	}

        while (flushed != true) {
            try {
                output.flush();
                if (recordSize != 0) 
                    if ((position % recordSize) != 0) {
                        // Rounds position up to the next record boundary, e.g. recordSize 10240
                        // and position 25000 add 5480 to reach 30720. Only the counters move here;
                        // no padding bytes are written.
                        long padding = recordSize - (position % recordSize);
                        position += padding;
	                dataWritten += padding;
		    }
                    // Set whenever output.flush returned, whatever the record size.
                    flushed = true;
            } catch (EOMException ee) {
                streamPaused(1);

            } catch (IOException e) {
                // An EOFException from flush is not paused on; it lands here and aborts.
                abort(3,
		    "MoveletOutput: error flushing to backup device");
	        throw e;

            } catch (NullPointerException ne) {
                abort(3,
		    "MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
                throw new IOException(abortString);
            }
        }
	
	if (aborted()) {
	    throw new IOException(abortString);
	}
    }

    /**
     *  Close the output stream.
     */
    
    public void close () throws IOException {

	if (aborted()) {
	    throw new IOException(abortString);
	}
        try {
            output.flush();
            // A normal close halts the mover with reason 1, so any later write, flush or close
            // throws.
            abort(1, 
			    "MoveletOutput: connection closed");
        } catch (IOException e) {
            abort(3,
		    "MoveletOutput: error closing stream to backup device");
	    throw e;
        } catch (NullPointerException ne) {
            abort(3,
		"MoveletOutput: backup device not opened and/or record size not set.  Maybe use 63KB?");
            throw new IOException(abortString);
        }
    }

}
