package valvadex.logsink.std;

import java.io.PrintStream;

/**
 * Once made, System.err still prints everything and also sends each line under
 * logsink_category_stderr while logsink_stderr_enabled is on.
 */
public class StdErrSenderThread extends StdSender {
	private static StdErrSenderThread instance;

	public static synchronized StdErrSenderThread getInstance() {
		if (instance == null) {
			instance = new StdErrSenderThread();
			// The constructor took the old System.err before this swap, so output still reaches
			// it; autoflush is on.
			System.setErr(new PrintStream(instance, true));
		}
		return instance;
	}

	private StdErrSenderThread() {
		super(System.err, true);
	}
}
