/*
 * Reads command-line arguments and acts on the NDMP server through static fields and methods of
 * NdmpServer. With one argument, it toggles the server's enabled flag and its thread, flips one of
 * two global option flags, or asks for status, debug output or killing all sessions. With two
 * arguments, the second is read as a session number and passed to probe, kill, hardkill, version
 * or debug. Any other argument count or unknown command prints the usage line.
 */
package netapp.daemons.ndmpd;

/**
 * This class allows for control of the NDMP server.
 * It supports the following command options:
 * <BR>off</BR> shuts down the server entirely.
 * <BR>on</BR> starts the server.
 * <BR>status</BR> prints status of the server and any running sessions to standard output.
 * <BR>probe [session]</BR> prints status of the server and/or the requested session.
 * <BR>kill session</BR> terminates the requested session.
 */

public class NdmpAdmin {

    private static void usage() {
        System.out.println("usage: ndmpd [on|off|status|probe [session]|kill session]");
    }

    public static void main(String args[]) {
        int session;

        switch(args.length) {
            case 1:
                if (args[0].equals("off")) {
                    // Turning off only clears the flag and interrupts a running thread;
                    // serverThread is kept, so a later "on" can reuse it.
                    if (NdmpServer.enabled) {
                        NdmpServer.enabled = false;
                        if (NdmpServer.serverThread != null) {
                            NdmpServer.serverThread.interrupt();
                        }
                    }
                } else if (args[0].equals("on")) {
                    // A new NdmpServer is built when none exists or the old thread has ended; a
                    // live but disabled thread is re-enabled and interrupted instead.
                    if (NdmpServer.serverThread == null) {
                        NdmpServer.serverThread = new NdmpServer();
                    } else if (! (NdmpServer.serverThread.isAlive())) {
                        NdmpServer.serverThread = new NdmpServer();
                    } else if (! NdmpServer.enabled) {
                        NdmpServer.enabled = true;
                        NdmpServer.serverThread.interrupt();
                    }
                } else if (args[0].equals("status")) {
                    NdmpServer.probe(false);
                } else if (args[0].equals("probe")) {
                    NdmpServer.probe(true);
                } else if (args[0].equals("debug")) {
                    NdmpServer.debugstatus();
                } else if (args[0].equals("killall")) {
                    NdmpServer.killall();
                } else if (args[0].equals("logical_find")) {
                    // Each call flips the current value, so running "logical_find" twice restores
                    // the original setting.
                    NdmpServer.logical_find = !(NdmpServer.logical_find);
                    System.out.println("logical find set to: "+NdmpServer.logical_find);
                } else if (args[0].equals("ignore_ctime")) {
                    NdmpServer.ignore_ctime = !(NdmpServer.ignore_ctime);
                    System.out.println("ignore ctime comparison set to: "+
                        NdmpServer.ignore_ctime);
                } else {
                    usage();
                }
                break;
            case 2:
                try {
                    // A non-numeric second argument throws here before any command is matched, so
                    // "debug abc" reaches the catch block below.
                    session = Integer.parseInt(args[1]);
                    if (args[0].equals("probe")) {
                        NdmpServer.probe(session);
                    } else if (args[0].equals("kill")) {
                        NdmpServer.kill(session);
                    } else if (args[0].equals("hardkill")) {
                        NdmpServer.hkill(session);
                    } else if (args[0].equals("version")) {
                        NdmpServer.version(session);
                    } else if (args[0].equals("debug")) {
                        NdmpServer.debug(session);
                    } else {
                        usage();
                    }
                } catch (NumberFormatException e) {
                    // Only debug also accepts a non-numeric argument, passing the raw string;
                    // "kill abc" prints usage.
                    if(args[0].equals("debug"))
                        NdmpServer.debug(args[1]);
                    else
                        usage();
                }
                break;
            default:
                usage();
                break;
        }
    }
}
