package valvadex.perfx.plugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import valvadex.agent.Logger;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.TextValue;
import valvadex.perfx.sys.PerfXSystem;
import valvadex.util.DateUtil;

public class PerfXUtil {
	/**
	 * Whole numbers go as decimals; fractions (loads), names and object names as text, since packs
	 * carry no floating type.
	 */
	public static void setAttr(TagCountPack p, String name, Object v) {
		// Double and Float values go as text. A null value is left out, so the key is absent
		// rather than empty.
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte)
			p.put(name, ((Number) v).longValue());
		else if (v != null)
			p.put(name, new TextValue(v.toString()));
	}

	// A system pack at this second with the agent's tags.
	public static TagCountPack pack(String category) {
		TagCountPack p = new TagCountPack();
		// Truncated to whole seconds, e.g. 1234567 ms becomes 1234000.
		p.time = DateUtil.currentTime() / 1000 * 1000;
		p.category = category;
		PerfXSystem.setTagAgentInfo(p);
		return p;
	}

	// The standard output lines of a command; none when it fails.
	public static List<String> exec(String... cmd) {
		try {
			// Standard error is discarded so that an unread error stream cannot fill up and block
			// the child process.
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				// Reads until the child closes its output. The exit code is not checked.
				return r.lines().collect(Collectors.toList());
			}
		} catch (Throwable t) {
			// The failure is logged and an empty list is returned, so callers loop over nothing.
			Logger.println("PX002", 60, t);
			return new ArrayList<String>();
		}
	}
}
