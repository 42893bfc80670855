package valvadex.agent.proxy;

import java.lang.reflect.Method;

import valvadex.agent.Logger;

/**
 * The java.sql readers. On Java 9 and up java.sql is no longer a boot class, so the agent may not
 * see it; there the reader goes through the loader that loaded the driver.
 */
public class SqlTraceFactory {
	/**
	 * Makes direct calls, for where java.sql is visible to the agent. It is also the fallback when
	 * the reflective reader cannot be built.
	 */
	public static final ISqlTrace java8 = new ISqlTrace() {
		public String getUrl(Object conn) throws Exception {
			return ((java.sql.Connection) conn).getMetaData().getURL();
		}

		public int getErrorCode(Throwable t) {
			return t instanceof java.sql.SQLException ? ((java.sql.SQLException) t).getErrorCode() : 0;
		}
	};

	/**
	 * Resolved at first use: the caller may run while java.sql.Connection itself is being defined.
	 */
	public static ISqlTrace create(final ClassLoader loader) {
		return new ISqlTrace() {
			// Volatile so other threads see the reader. Two threads may both load it, which only
			// builds an equal reader twice.
			private volatile ISqlTrace isql;

			private ISqlTrace isql() {
				return isql != null ? isql : (isql = load(loader));
			}

			public String getUrl(Object conn) throws Exception {
				return isql().getUrl(conn);
			}

			public int getErrorCode(Throwable t) throws Exception {
				return isql().getErrorCode(t);
			}
		};
	}

	private static ISqlTrace load(ClassLoader loader) {
		try {
			// false keeps the lookup from running these classes' static initializers.
			final Method meta = Class.forName("java.sql.Connection", false, loader).getMethod("getMetaData");
			final Method url = Class.forName("java.sql.DatabaseMetaData", false, loader).getMethod("getURL");
			final Class<?> ex = Class.forName("java.sql.SQLException", false, loader);
			final Method code = ex.getMethod("getErrorCode");
			return new ISqlTrace() {
				public String getUrl(Object conn) throws Exception {
					return (String) url.invoke(meta.invoke(conn));
				}

				public int getErrorCode(Throwable t) throws Exception {
					// Any other Throwable gives 0. The cast unboxes the int that getErrorCode
					// returns.
					return ex.isInstance(t) ? (Integer) code.invoke(t) : 0;
				}
			};
		} catch (Throwable t) {
			Logger.println("SQL-FACTORY", 10, t);
			return java8;
		}
	}
}
