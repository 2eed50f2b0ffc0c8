/*
 * Serves one NDMP control connection on its own thread. run announces the server, then rebuilds
 * each XDR record from its fragments, reads the request header and passes the body to answer.
 * answer drives the session's NdmpdTape and NdmpdMover and sends one reply carrying the result
 * code. send builds every outgoing message, replies and notices alike, and is the only code that
 * writes to the socket. The mover's notices arrive through moverHalted and moverPaused. The
 * session ends on a close-session request, a failed read, kill or close.
 */
package netapp.daemons.ndmpd;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * One NDMP session: its control connection, read by its own thread. Each message travels as one
 * XDR record; each request is answered, and the mover's halts and pauses are sent to the client
 * as NOTIFY messages.
 */
class NdmpdServerIf extends Thread {
    /**
     * This number is the session's key in NdmpServer.sessions.
     */
    int session;
    int version = 3;
    boolean debug;
    private Socket control;
    private OutputStream out;
    /**
     * Sequence number of the last message sent. send increments it first, so the first message
     * carries 1.
     */
    private int sequence;
    private NdmpdTape tape = new NdmpdTape();
    private NdmpdMover mover = new NdmpdMover(this, tape);

    NdmpdServerIf (int number, Socket s) throws IOException {
	session = number;
	control = s;
	out = s.getOutputStream();
	debug = NdmpServer.debugAll;
    }

    public void run () {
	try {
	    // NOTIFY_CONNECTED: connected, the highest version this server speaks.
	    send(0, 0x502, 0, 0, 0, 3, "ndmpd");
	    DataInputStream in = new DataInputStream(new BufferedInputStream(control.getInputStream()));
	    while (true) {
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		int mark;
		// Each fragment starts with a length word whose top bit marks the last fragment. For
		// example, a marker of 0x80000018 is a final 24-byte fragment; it is negative, so the loop
		// ends.
		do {
		    mark = in.readInt();
		    byte[] fragment = new byte[mark & 0x7fffffff];
		    in.readFully(fragment);
		    record.write(fragment);
		} while (mark >= 0);
		DataInputStream req = new DataInputStream(new ByteArrayInputStream(record.toByteArray()));
		// The header is six words: sequence, time, type, message, reply sequence and error. Only
		// the sequence and the message are used here.
		int seq = req.readInt();
		req.skipBytes(8);
		int message = req.readInt();
		req.skipBytes(8);
		trace("received", message, seq, 0);
		// The close request gets no reply: the loop ends and the session closes.
		if (message == 0x902)
		    break;
		try {
		    answer(message, seq, req);
		} catch (EOFException e) {
		    send(1, message, seq, 18);
		}
	    }
	} catch (IOException e) {
	}
	close();
    }

    private void answer (int message, int seq, DataInputStream req) throws IOException {
	int error = 0;
	switch (message) {
	case 0x900:
	    int v = req.readInt();
	    if (v == 2 || v == 3)
		version = v;
	    else
		error = 9;
	    break;
	case 0x300:
	    byte[] device = new byte[req.readInt()];
	    req.readFully(device);
	    // Skips the XDR padding; for example, a 13-byte name has -13 & 3 = 3 pad bytes.
	    req.skipBytes(-device.length & 3);
	    error = tape.open(new String(device), req.readInt());
	    // While the mover is paused, the newly opened tape becomes the stream's output, so a
	    // resume continues onto it.
	    if (error == 0 && mover.getState() == 3)
		mover.stream.setOutputStream(tape.getOutputStream(), tape);
	    break;
	case 0x301:
	    error = tape.close();
	    break;
	case 0xa01:
	    error = mover.listen(req.readInt(), req.readInt(), control.getLocalAddress());
	    // The listen reply carries the error in the body, followed by address type 1, the IPv4
	    // address as one word and the port (0 on failure). Returning here skips the common reply.
	    send(1, message, seq, 0, error, 1,
		 ByteBuffer.wrap(control.getLocalAddress().getAddress()).getInt(),
		 error == 0 ? mover.listener.getLocalPort() : 0);
	    return;
	case 0xa02:
	    error = mover.resume();
	    break;
	case 0xa03:
	    error = mover.abort();
	    break;
	case 0xa04:
	    error = mover.stop();
	    break;
	case 0xa05:
	    error = mover.setWindow(req.readLong(), req.readLong());
	    break;
	case 0xa08:
	    // The record size is stored without any check, so this request always answers 0.
	    tape.setRecordSize(req.readInt());
	    break;
	default:
	    // Unknown messages get error 1 in the header and no body.
	    send(1, message, seq, 1);
	    return;
	}
	// Every other reply has header error 0 and the result as the only word of its body.
	send(1, message, seq, 0, error);
    }

    /**
     * Sends one message: the header, then the body, whose Integers are u_longs, Longs u_quads
     * and Strings XDR strings.
     */
    private synchronized void send (int type, int message, int replySeq, int error,
				    Object... body) throws IOException {
	// Synchronized so that messages sent from different threads never interleave on the socket and
	// each takes its own sequence number.
	ByteArrayOutputStream record = new ByteArrayOutputStream();
	DataOutputStream x = new DataOutputStream(record);
	x.writeInt(0);
	x.writeInt(++sequence);
	x.writeInt((int)(System.currentTimeMillis() / 1000));
	x.writeInt(type);
	x.writeInt(message);
	x.writeInt(replySeq);
	x.writeInt(error);
	for (Object o : body) {
	    if (o instanceof Long) {
		x.writeLong((Long)o);
	    } else if (o instanceof String) {
		byte[] s = ((String)o).getBytes();
		x.writeInt(s.length);
		x.write(s);
		x.write(new byte[-s.length & 3]);
	    } else {
		x.writeInt((Integer)o);
	    }
	}
	byte[] b = record.toByteArray();
	// Fills the placeholder first word to mark one last fragment whose length is the record minus
	// the marker itself. For example, a bare 28-byte reply gets 0x80000018.
	ByteBuffer.wrap(b).putInt(0x80000000 | (b.length - 4));
	trace("sent", message, sequence, error);
	out.write(b);
    }

    private void trace (String what, int message, int seq, int error) {
	if (debug)
	    System.out.println("ndmpd session " + session + " " + what + " message 0x"
			       + Integer.toHexString(message) + " sequence " + seq + " error " + error);
    }

    void moverHalted (int reason, String text) throws IOException {
	send(0, 0x503, 0, 0, reason, text);
    }

    void moverPaused (int reason) throws IOException {
	send(0, 0x504, 0, 0, reason, 0L);
    }

    void moverPausedSeek (long position) throws IOException {
	send(0, 0x504, 0, 0, 3, position);
    }

    void probe (boolean detail) {
	System.out.println("session " + session + ": client " + control.getRemoteSocketAddress()
			   + ", NDMP version " + version + ", mover "
			   + NdmpdMover.STATES[mover.getState()]);
	if (detail)
	    mover.probe();
    }

    /**
     * Aborts the mover, so its client is told, then closes the session.
     */
    void kill () {
	mover.abort();
	close();
    }

    /**
     * Closes the connections and stops the mover at once, telling nobody.
     */
    void close () {
	// The session is removed first, so listings and killall stop seeing it. The session thread's
	// read then fails and it calls close again; on this second call the tape is already closed,
	// and the 6 that tape.close returns is ignored.
	NdmpServer.sessions.remove(session);
	try {
	    control.close();
	} catch (IOException e) {
	}
	mover.close();
	tape.close();
    }
}
