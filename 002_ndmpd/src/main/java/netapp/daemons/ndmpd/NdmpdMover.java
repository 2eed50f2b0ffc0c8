package netapp.daemons.ndmpd;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The session's mover. MOVER_LISTEN starts the Movelet thread, which accepts one data connection
 * and writes everything it receives into a MoveletOutputStream on the session's tape. The
 * request methods return an NDMP error code.
 */
class NdmpdMover implements Runnable {
    static final String[] STATES = {"IDLE", "LISTEN", "ACTIVE", "PAUSED", "HALTED"};
    private volatile int state;
    private int haltReason;
    private int pauseReason;
    private Thread streamUser;
    private NdmpdServerIf serverIf;
    private NdmpdTape tape;
    private Socket data;
    ServerSocket listener;
    MoveletOutputStream stream;

    NdmpdMover (NdmpdServerIf session, NdmpdTape sessionTape) {
	serverIf = session;
	tape = sessionTape;
    }

    protected void setState (int s) {
	state = s;
    }

    protected int getState () {
	return state;
    }

    protected void setHaltReason (int reason) {
	haltReason = reason;
    }

    protected void setPauseReason (int reason) {
	pauseReason = reason;
    }

    protected void setStreamUser (Thread t) {
	streamUser = t;
    }

    int listen (int mode, int addrType, InetAddress addr) {
	if (state != 0)
	    return 19;
	if (mode != 0 || addrType != 1)
	    return 9;
	try {
	    listener = new ServerSocket(0, 1, addr);
	} catch (IOException e) {
	    return 7;
	}
	stream = new MoveletOutputStream(this, serverIf, tape.getOutputStream());
	stream.setOutputStream(tape.getOutputStream(), tape);
	haltReason = 0;
	state = 1;
	streamUser = new Thread(this, "Movelet " + serverIf.session);
	streamUser.start();
	return 0;
    }

    /**
     * The Movelet: the end of the data connection closes the stream, which halts the mover
     * CONNECT_CLOSED.
     */
    public void run () {
	try {
	    data = listener.accept();
	    state = 2;
	    InputStream in = data.getInputStream();
	    byte[] buf = new byte[10240];
	    int n;
	    while ((n = in.read(buf)) >= 0)
		stream.write(buf, 0, n);
	    stream.close();
	} catch (IOException e) {
	    stream.abort(4, "Movelet: data connection error");
	}
	close();
    }

    /**
     * In LISTEN or PAUSED; a length of -1 (the largest u_quad) sets no window end.
     */
    int setWindow (long offset, long len) {
	if (state != 1 && state != 3)
	    return 19;
	stream.setWindowOffset(offset);
	stream.setWindowLen(len);
	return 0;
    }

    int resume () {
	if (state != 3)
	    return 19;
	state = 2;
	streamUser.interrupt();
	return 0;
    }

    int abort () {
	if (state == 0 || state == 4)
	    return 19;
	stream.abort(2, "Mover aborted");
	close();
	return 0;
    }

    int stop () {
	if (state != 4)
	    return 19;
	state = 0;
	return 0;
    }

    /**
     * Closes the mover's connections and wakes the Movelet, telling nobody.
     */
    void close () {
	for (Closeable c : new Closeable[] {listener, data}) {
	    try {
		if (c != null)
		    c.close();
	    } catch (IOException e) {
	    }
	}
	if (streamUser != null)
	    streamUser.interrupt();
    }

    void probe () {
	System.out.println("  mover state " + STATES[state] + ", pause reason " + pauseReason
			   + ", halt reason " + haltReason + ", record size "
			   + tape.getRecordSize() + ", tape device " + tape.getDevice());
	if (stream != null)
	    System.out.println("  bytes written " + stream.getDataWritten() + ", position "
			       + stream.getPosition() + ", window offset "
			       + stream.getWindowOffset() + ", window length "
			       + stream.getWindowLen());
    }
}
