package valvadex.agent.boot;

/**
 * The kinds of Java process the valvadex.type property names, with the short form used in agent
 * names.
 */
public enum JavaTypeEnum {
	AP("AP"), TOMCAT("TC"), JBOSS("JB"), JETTY("JT"), WEBLOGIC("WL"), WEBSPHERE("WS"), BATCH("BT");

	private final String shortName;

	JavaTypeEnum(String shortName) {
		this.shortName = shortName;
	}

	/**
	 * A name this enum does not know is used as it is.
	 */
	public static String getShortName(String type) {
		for (JavaTypeEnum t : values()) {
			// Either form matches, in any case: "tomcat" and "tc" both give "TC".
			if (t.name().equalsIgnoreCase(type) || t.shortName.equalsIgnoreCase(type)) {
				return t.shortName;
			}
		}
		// A null type matches nothing and comes back as null.
		return type;
	}
}
