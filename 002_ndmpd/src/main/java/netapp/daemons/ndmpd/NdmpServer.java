/*
 * Runs the NDMP listener thread and holds the shared state and the static commands that the admin
 * tool uses. Constructing an NdmpServer opens TCP port 10000 and starts the thread. The thread
 * gives each accepted connection the next session number, registers it in sessions and starts its
 * thread. The accept loop wakes at least once a second to check enabled; once enabled is false the
 * thread closes the port and kills every session. The static commands look sessions up by number
 * and print to standard output.
 */
package netapp.daemons.ndmpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The NDMP server: while enabled it accepts control connections on TCP port 10000, each a
 * numbered session. NdmpAdmin controls it through these statics.
 */
public class NdmpServer extends Thread {
    static final int PORT = 10000;
    static volatile boolean enabled;
    static Thread serverThread;
    static boolean logical_find;
    static boolean ignore_ctime;
    static boolean debugAll;
    /**
     * Sorted by number, so listings come out in order. Concurrent, so sessions can remove
     * themselves while killall or probe is iterating.
     */
    static Map<Integer, NdmpdServerIf> sessions = new ConcurrentSkipListMap<Integer, NdmpdServerIf>();
    private static int lastSession;
    private ServerSocket listener;

    NdmpServer () {
	super("ndmpd");
	// On failure, for example when the port is taken, only a message is printed: no thread starts
	// and enabled keeps its previous value.
	try {
	    listener = new ServerSocket(PORT);
	    // Wakes once a second to see whether the server was switched off.
	    listener.setSoTimeout(1000);
	    enabled = true;
	    start();
	} catch (IOException e) {
	    System.out.println("ndmpd: " + e.getMessage());
	}
    }

    public void run () {
	while (enabled) {
	    try {
		Socket s = listener.accept();
		// Numbers start at 1 and only ever grow, so "kill 0" never finds a session.
		NdmpdServerIf session = new NdmpdServerIf(++lastSession, s);
		sessions.put(lastSession, session);
		session.start();
	    } catch (SocketTimeoutException e) {
	    } catch (IOException e) {
		System.out.println("ndmpd: " + e.getMessage());
	    }
	}
	try {
	    // The port is closed before the sessions are killed, so new connections are refused while
	    // the existing ones shut down.
	    listener.close();
	} catch (IOException e) {
	}
	killall();
    }

    static void probe (boolean detail) {
	System.out.println("ndmpd " + (enabled ? "ON" : "OFF") + ", port " + PORT);
	for (NdmpdServerIf s : sessions.values())
	    s.probe(detail);
    }

    private static NdmpdServerIf session (int n) {
	NdmpdServerIf s = sessions.get(n);
	if (s == null)
	    System.out.println("ndmpd: no session " + n);
	return s;
    }

    static void probe (int n) {
	NdmpdServerIf s = session(n);
	if (s != null)
	    s.probe(true);
    }

    static void kill (int n) {
	NdmpdServerIf s = session(n);
	if (s != null)
	    s.kill();
    }

    /**
     * Closes the session without aborting the mover, so the client gets no halt notice before the
     * connection drops.
     */
    static void hkill (int n) {
	NdmpdServerIf s = session(n);
	if (s != null)
	    s.close();
    }

    static void killall () {
	for (NdmpdServerIf s : sessions.values())
	    s.kill();
    }

    static void version (int n) {
	NdmpdServerIf s = session(n);
	if (s != null)
	    System.out.println("session " + n + ": NDMP version " + s.version);
    }

    static void debug (int n) {
	NdmpdServerIf s = session(n);
	if (s != null) {
	    s.debug = !s.debug;
	    System.out.println("session " + n + ": debug " + (s.debug ? "on" : "off"));
	}
    }

    /**
     * "on" or "off" sets debug for every session and those to come.
     */
    static void debug (String word) {
	if (!word.equals("on") && !word.equals("off")) {
	    System.out.println("usage: ndmpd debug [on|off|session]");
	    return;
	}
	// Applies to existing sessions here, and new sessions copy debugAll in their constructor.
	debugAll = word.equals("on");
	for (NdmpdServerIf s : sessions.values())
	    s.debug = debugAll;
    }

    static void debugstatus () {
	System.out.println("debug " + (debugAll ? "on" : "off") + " for new sessions");
	for (NdmpdServerIf s : sessions.values())
	    System.out.println("session " + s.session + ": debug " + (s.debug ? "on" : "off"));
    }
}
