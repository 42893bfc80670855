package valvadex.agent.asm;

import valvadex.agent.conf.ConfHook;

/**
 * The exception DispatcherServlet hands to Spring's exception handlers is recorded on the
 * transaction, which then ends as an error though the handler answered the request.
 */
public class SpringExceptionHandlerASM extends CaptureASM {
	public SpringExceptionHandlerASM() {
		// The flag is read once, when the hook is built.
		super(ConfHook.hook_spring_exception_handler_enabled
				? "org.springframework.web.servlet.DispatcherServlet.processHandlerException" : "", 3, TraceMV.TX_HOOK,
				"exception");
	}
}
