/*
 * Minimal debug logger: DEBUG prints when any bit of mask is set, to System.out by default or to a
 * stream or appended file given to setOutput, which closes the previous stream unless it is
 * standard output or error.
 */
package se.dradedex.util.httpClient;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Log {
	public static int mask = 0;
	public static final int ALL = 0xffffffff;

	private static PrintStream out = null;


	public static void DEBUG(Object s) {
		if(out == null)
			out = System.out;
		if((mask & ALL) != 0)
			out.print(s);
	}

	public static void setOutput(PrintStream out) {
		if(Log.out != null && Log.out != System.out && Log.out != System.err)
			Log.out.close();
		Log.out = out;
	}

	public static void setOutput(String file) {
		try {
			setOutput(new PrintStream(new FileOutputStream(file, true)));
		} catch(FileNotFoundException exc) {
			Log.DEBUG("\n>> Log.setOutput cannot find the file " + file + "<<\n");
		}
	}
}
