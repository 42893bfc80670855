package valvadex.logsink.std;

import java.io.PrintStream;

/**
 * Once made, System.out still prints everything and also sends each line under
 * logsink_category_stdout while logsink_stdout_enabled is on.
 */
public class StdOutSenderThread extends StdSender {
	private static StdOutSenderThread instance;

	public static synchronized StdOutSenderThread getInstance() {
		if (instance == null) {
			instance = new StdOutSenderThread();
			// The constructor took the old System.out before this swap, so output still reaches
			// it; autoflush is on.
			System.setOut(new PrintStream(instance, true));
		}
		return instance;
	}

	private StdOutSenderThread() {
		super(System.out, false);
	}
}
