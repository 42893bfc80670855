package tiny;

/**
 * A tiny application for the start tests, outside valvadex, whose classes the agent never rewrites:
 * it calls work() for two minutes, and sets the project code itself as soon as the agent is there
 * (the licence check refuses every key).
 */
public class TinyMain {
	public static final String STARTED = "tiny started";

	public static int work(int i) {
		return i + 1;
	}

	public static void main(String[] args) throws Exception {
		System.out.println(STARTED);
		for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			try {
				Object secu = Class.forName("valvadex.agent.SecurityMaster").getMethod("getInstance").invoke(null);
				secu.getClass().getField("PCODE").setLong(secu, 1234L);
			} catch (ClassNotFoundException e) {
			}
			work(1);
		}
	}
}
