/*
 * Exercises ndmpd end to end. A loopback Client speaks the wire format that NdmpdServerIf reads
 * and writes, and the tests feed the mover real bytes through its data connection into temporary
 * tape files. The server is switched on once through NdmpAdmin before any test runs. The tests
 * cover a backup split by a window and by a full tape, an abort while paused, the error codes for
 * requests made in the wrong state, and the console commands, whose output is captured from
 * System.out.
 */
package netapp.daemons.ndmpd;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives ndmpd as a backup application would, over loopback, and through the ndmpd command.
 */
public class NdmpdTest {
    /**
     * A small NDMP client: one XDR record a message; messages that arrive before the one
     * expected wait for their turn.
     */
    static class Client {
	Socket socket;
	DataInputStream in;
	int session;
	int headerError;
	List<byte[]> unclaimed = new ArrayList<byte[]>();

	Client() throws IOException {
	    socket = new Socket("localhost", 10000);
	    // A ten-second read timeout makes a missing message fail the test instead of hanging it.
	    socket.setSoTimeout(10000);
	    in = new DataInputStream(socket.getInputStream());
	    expect(0x502);
	    // Takes the highest session number as its own. This holds because sessions are numbered
	    // upward and the tests connect one client at a time.
	    session = Collections.max(NdmpServer.sessions.keySet());
	}

	DataInputStream request(int message, Object... body) throws IOException {
	    ByteArrayOutputStream record = new ByteArrayOutputStream();
	    DataOutputStream x = new DataOutputStream(record);
	    // After the marker placeholder the header holds sequence 1, time 0, type 0 for a request
	    // and the message, then the reply sequence and error written together as one zero long.
	    x.writeInt(0);
	    x.writeInt(1);
	    x.writeInt(0);
	    x.writeInt(0);
	    x.writeInt(message);
	    x.writeLong(0);
	    for (Object o : body) {
		if (o instanceof Long)
		    x.writeLong((Long)o);
		else if (o instanceof String) {
		    x.writeInt(((String)o).length());
		    // Pads the string to a multiple of four with (length + 3) & ~3, since + binds tighter
		    // than &. For example, the 13 bytes of /no/such/tape become 16.
		    x.write((o + "\0\0\0").substring(0, ((String)o).length() + 3 & ~3).getBytes());
		} else
		    x.writeInt((Integer)o);
	    }
	    byte[] b = record.toByteArray();
	    // Marks the record as a single last fragment. The length goes in the low byte only and
	    // bytes 1 and 2 stay 0, so a record of up to 255 bytes after the marker is encoded
	    // correctly.
	    b[0] = (byte)0x80;
	    b[3] = (byte)(b.length - 4);
	    socket.getOutputStream().write(b);
	    // The close request gets no reply, so nothing is awaited for it.
	    return message == 0x902 ? null : expect(message);
	}

	int error(int message, Object... body) throws IOException {
	    return request(message, body).readInt();
	}

	/**
	 * Checks the stored records first and reads a new one only after all of them have been
	 * examined, so a notice that arrives before a reply waits for a later expect.
	 */
	DataInputStream expect(int message) throws IOException {
	    for (int i = 0; ; i++) {
		if (i == unclaimed.size()) {
		    byte[] record = new byte[in.readInt() & 0x7fffffff];
		    in.readFully(record);
		    unclaimed.add(record);
		}
		DataInputStream m = new DataInputStream(new ByteArrayInputStream(unclaimed.get(i)));
		// Skips the sequence, time and type to reach the message code. On a match it skips the
		// reply sequence and keeps the header error, which leaves the stream at the body.
		m.skipBytes(12);
		if (m.readInt() == message) {
		    unclaimed.remove(i);
		    m.readInt();
		    headerError = m.readInt();
		    return m;
		}
	    }
	}

	InetSocketAddress listen() throws IOException {
	    DataInputStream reply = request(0xa01, 0, 1);
	    assertEquals(0, reply.readInt());
	    assertEquals(1, reply.readInt());
	    byte[] ip = new byte[4];
	    reply.readFully(ip);
	    return new InetSocketAddress(InetAddress.getByAddress(ip), reply.readInt());
	}
    }

    @BeforeClass
    public static void on() {
	NdmpAdmin.main(new String[] {"on"});
    }

    static File tape() throws IOException {
	File f = File.createTempFile("tape", null);
	f.deleteOnExit();
	// Each tape holds 64 KiB, so the 100 KiB backup fills the first file and runs onto the second.
	new RandomAccessFile(f, "rw").setLength(64 * 1024);
	return f;
    }

    @Test
    public void backupPausesAtTheWindowAndTheEndOfTape() throws Exception {
	Client c = new Client();
	File first = tape(), second = tape();
	assertEquals(0, c.error(0x900, 3));
	assertEquals(0, c.error(0x300, first.getPath(), 1));
	assertEquals(0, c.error(0xa08, 10240));
	InetSocketAddress mover = c.listen();
	// Sets the window to the first 30000 bytes.
	assertEquals(0, c.error(0xa05, 0L, 30000L));
	Socket data = new Socket(mover.getAddress(), mover.getPort());
	byte[] sent = new byte[100 * 1024];
	for (int i = 0; i < sent.length; i++)
	    sent[i] = (byte)(i % 251 + 1);
	new Thread(() -> {
	    try (OutputStream out = data.getOutputStream()) {
		out.write(sent);
	    } catch (IOException e) {
	    }
	}).start();
	// A pause with reason 3 and position 30000 means the mover stopped at the end of the window.
	DataInputStream paused = c.expect(0x504);
	assertEquals(3, paused.readInt());
	assertEquals(30000L, paused.readLong());
	// A length of -1 leaves the window open-ended, so the next pause comes from the full first
	// tape.
	assertEquals(0, c.error(0xa05, 30000L, -1L));
	assertEquals(0, c.error(0xa02));
	assertEquals(1, c.expect(0x504).readInt());
	// Changes tapes while the mover is paused; opening the second file redirects the mover's
	// stream to it.
	assertEquals(0, c.error(0x301));
	assertEquals(0, c.error(0x300, second.getPath(), 1));
	assertEquals(0, c.error(0xa02));
	// This halt follows the writer thread closing the data connection.
	assertEquals(1, c.expect(0x503).readInt());
	assertEquals(0, c.error(0xa04));
	assertEquals(0, c.error(0x301));
	c.request(0x902);

	byte[] tape1 = Files.readAllBytes(first.toPath()), tape2 = Files.readAllBytes(second.toPath());
	int n = 0;
	while (tape1[n] == sent[n])
	    n++;
	// More than the window's 30000 bytes reached the first tape, and the second tape starts
	// exactly where the first left off, with nothing lost or repeated.
	assertTrue(n > 50000);
	assertArrayEquals(Arrays.copyOfRange(sent, n, sent.length), Arrays.copyOf(tape2, sent.length - n));
    }

    @Test
    public void abortWhilePausedEndsTheMovelet() throws Exception {
	Client c = new Client();
	assertEquals(0, c.error(0x300, tape().getPath(), 1));
	InetSocketAddress mover = c.listen();
	assertEquals(0, c.error(0xa05, 0L, 1000L));
	Socket data = new Socket(mover.getAddress(), mover.getPort());
	data.getOutputStream().write(new byte[5000]);
	// The 5000 bytes overrun the 1000-byte window, so the mover pauses.
	assertEquals(3, c.expect(0x504).readInt());
	assertEquals(0, c.error(0xa03));
	assertEquals(2, c.expect(0x503).readInt());
	// Finds the mover's thread by its name and requires it to end within five seconds of the
	// abort.
	for (Thread t : Thread.getAllStackTraces().keySet()) {
	    if (t.getName().equals("Movelet " + c.session)) {
		t.join(5000);
		assertFalse(t.isAlive());
	    }
	}
	// The abort left the mover halted, and stop returns it to idle.
	assertEquals(0, c.error(0xa04));
    }

    @Test
    public void requestsOutOfTurnAreRefused() throws Exception {
	Client c = new Client();
	// Version 4 is refused with 9, a missing device reports 16, closing a tape that was never
	// opened reports 6, and mover requests in the idle state report 19.
	assertEquals(9, c.error(0x900, 4));
	assertEquals(16, c.error(0x300, "/no/such/tape", 1));
	assertEquals(6, c.error(0x301));
	assertEquals(19, c.error(0xa02));
	assertEquals(19, c.error(0xa04));
	assertEquals(19, c.error(0xa05, 0L, 1L));
	c.listen();
	// A second listen is refused because the mover has already left the idle state.
	assertEquals(19, c.error(0xa01, 0, 1));
	c.request(0x123);
	assertEquals(1, c.headerError);
    }

    static ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Runs one ndmpd command and returns everything printed since the previous call, including
     * output from session threads.
     */
    static String ndmpd(String... args) {
	NdmpAdmin.main(args);
	String s = printed.toString();
	printed.reset();
	return s;
    }

    @Test
    public void ndmpdCommands() throws Exception {
	PrintStream out = System.out;
	System.setOut(new PrintStream(printed, true));
	Client c = new Client();
	String n = "" + c.session;
	assertEquals(0, c.error(0x900, 2));
	assertTrue(ndmpd("status").matches("(?s)ndmpd ON, port 10000\n.*session " + n
					  + ": client /127.0.0.1:\\d+, NDMP version 2, mover IDLE\n.*"));
	assertTrue(ndmpd("probe", n).contains("mover state IDLE, pause reason 0, halt reason 0"));
	assertEquals("session " + n + ": NDMP version 2\n", ndmpd("version", n));
	assertEquals("ndmpd: no session 0\n", ndmpd("kill", "0"));
	assertEquals("session " + n + ": debug on\n", ndmpd("debug", n));
	c.error(0xa02);
	// With debug on, the trace of the earlier 0xa02 request was printed before this call, so the
	// output starts with that trace and ends with the status listing.
	String debug = ndmpd("debug");
	assertTrue(debug.startsWith("ndmpd session " + n + " received message 0xa02 sequence 1"));
	assertTrue(debug.endsWith("session " + n + ": debug on\n"));
	assertEquals("usage: ndmpd debug [on|off|session]\n", ndmpd("debug", "all"));
	assertEquals("usage: ndmpd [on|off|status|probe [session]|kill session]\n", ndmpd("stop"));

	c.listen();
	// kill aborts the listening mover, so a halt notice with reason 2 comes before the connection
	// closes.
	ndmpd("kill", n);
	assertEquals(2, c.expect(0x503).readInt());
	assertEquals(-1, c.in.read());
	Client hard = new Client();
	hard.listen();
	// hardkill sends nothing, so the very first read already reaches the end of the stream.
	ndmpd("hardkill", "" + hard.session);
	assertEquals(-1, hard.in.read());
	Client rest = new Client();
	ndmpd("killall");
	assertEquals(-1, rest.in.read());
	// After kill, hardkill and killall every session has removed itself.
	assertTrue(NdmpServer.sessions.isEmpty());

	ndmpd("off");
	// Waits for the listener thread to leave its loop, close the port and exit.
	NdmpServer.serverThread.join();
	assertEquals("ndmpd OFF, port 10000\n", ndmpd("status"));
	assertThrows(ConnectException.class, () -> new Socket("localhost", 10000));
	// Switching on again has to bind the port anew, and the new client proves that it did.
	ndmpd("on");
	new Client();
	System.setOut(out);
    }
}
