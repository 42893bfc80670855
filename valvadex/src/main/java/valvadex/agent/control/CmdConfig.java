package valvadex.agent.control;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.lang.value.MapValue;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;

public class CmdConfig {
	/**
	 * Merges m into the saved configuration, with keys in m replacing existing ones. Writes the
	 * result back as sorted key=value lines, with backslashes and line breaks in values escaped so
	 * that the next load reads them back. Parse errors in the saved text are ignored.
	 */
	public static void update(MapValue m) {
		String text = Configure.getInstance().loadText();
		Properties p = new Properties();
		try {
			if (text != null) {
				p.load(new StringReader(text));
			}
		} catch (Exception e) {
		}
		StringEnumer en = m.keys();
		while (en.hasMoreElements()) {
			String key = en.nextString();
			String value = m.getText(key);
			p.put(key, value);

		}

		StringBuilder sb = new StringBuilder();
		String[] keys = SortUtil.sort_string(p.keys(), p.size());
		for (int i = 0; i < keys.length; i++) {
			sb.append(keys[i]).append("=").append(p.getProperty(keys[i]).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"))
					.append("\n");
		}
		Configure.getInstance().saveText(sb.toString());
	}

	public static MapValue readConfig() {
		String text = Configure.getInstance().loadText();
		Properties p = new Properties();
		try {
			if (text != null) {
				// Properties.load(Reader) does not exist on Java 5, so the byte stream overload is
				// used there instead.
				if (Configure.isJava5()) {
					p.load(new ByteArrayInputStream(text.getBytes()));
				} else
					p.load(new StringReader(text));
			}
		} catch (Exception e) {
		}
		MapValue m = new MapValue();
		Enumeration<String> en = (Enumeration<String>) p.propertyNames();
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			String value = p.getProperty(key);
			m.put(key, value);
		}
		return m;
	}
}
