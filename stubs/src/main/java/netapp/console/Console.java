package netapp.console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Stand-in for the filer's command console: reads command lines from standard input and hands
 * the words of each "ndmpd ..." line to NdmpAdmin.main in this JVM, so that the server started by
 * "ndmpd on" answers later commands.
 */
public class Console {
    public static void main(String args[]) throws Exception {
	Method ndmpd = Class.forName("netapp.daemons.ndmpd.NdmpAdmin")
	    .getMethod("main", String[].class);
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	String line;
	while ((line = in.readLine()) != null) {
	    String[] words = line.trim().split("\\s+");
	    if (words[0].equals("ndmpd"))
		ndmpd.invoke(null, (Object)Arrays.copyOfRange(words, 1, words.length));
	    else if (words[0].length() > 0)
		System.out.println(words[0] + ": not found");
	}
	System.exit(0);
    }
}
