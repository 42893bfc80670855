/*
 * Attribute key names for messages: hash array, type, error and error stack.
 */
package valvadex.agent.trace;

public class MessageAttributeConstant {
	public final static String HASH_ARRAY = "hash_array";
	public final static String TYPE = "type";
	public final static String ERROR = "error";
	public final static String ERROR_STACK = "error_stack";
}
