package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The return value (or argument #N) of the methods of hook_httpc_name_patterns names the outgoing
 * call in progress.
 */
public class HttpcNameASM extends CaptureASM {
	public HttpcNameASM() {
		// Unnamed: setName gets only the value, with no class.method label.
		super(ConfHook.hook_httpc_name_patterns, CaptureMV.RETURN_VALUE, HttpcASM.TRACE, "setName");
	}
}
