package netapp.daemons.ndmpd;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import netapp.device.Tape;

/**
 * The session's tape: TAPE_OPEN opens the device, TAPE_CLOSE closes it and
 * MOVER_SET_RECORD_SIZE sets its record size. Each returns an NDMP error code.
 */
class NdmpdTape {
    private Tape tape;
    private String device;
    private int recordSize;

    int open (String name, int mode) {
	if (tape != null)
	    return 3;
	try {
	    tape = new Tape(name, mode == 1);
	} catch (FileNotFoundException e) {
	    return 16;
	} catch (IOException e) {
	    return 7;
	}
	device = name;
	return 0;
    }

    int close () {
	if (tape == null)
	    return 6;
	Tape closing = tape;
	tape = null;
	device = null;
	try {
	    closing.close();
	} catch (IOException e) {
	    return 7;
	}
	return 0;
    }

    protected OutputStream getOutputStream () {
	return tape;
    }

    protected String getDevice () {
	return device;
    }

    protected int getRecordSize () {
	return recordSize;
    }

    void setRecordSize (int size) {
	recordSize = size;
    }
}
