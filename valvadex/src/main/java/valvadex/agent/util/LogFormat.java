package valvadex.agent.util;

import valvadex.util.DateTimeHelper;

/** Builds one log line: "yyyy-MM-dd HH:mm:ss.SSS [oname] [id] message". */
public class LogFormat {
	public static DateTimeHelper dateHelper = DateTimeHelper.getDateTimeHelper();

	public static String build(String oname, String message) {
		return build(oname, null, message);
	}

	// a null oname (not yet known) or id is left out rather than printed as [null]
	public static String build(String oname, String id, String message) {
		// For example, build("app1", null, "up") gives the timestamp followed by " [app1] up".
		StringBuilder sb = new StringBuilder(dateHelper.datetime(System.currentTimeMillis()));
		if (oname != null) {
			sb.append(" [").append(oname).append(']');
		}
		if (id != null) {
			sb.append(" [").append(id).append(']');
		}
		return sb.append(' ').append(message).toString();
	}
}
