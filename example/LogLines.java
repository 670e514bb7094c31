import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * desc: logs each line of standard input at INFO to the logger named by the argument
 *
 */
public class LogLines {

	public static void main(String[] args) throws Exception {
		// args[0] is required.
		Logger logger = Logger.getLogger(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = in.readLine(); null != line; line = in.readLine()) {
			logger.info(line);
		}
		// Shutdown closes the appenders so events they still hold are written before the JVM
		// exits.
		LogManager.shutdown();
	}
}
