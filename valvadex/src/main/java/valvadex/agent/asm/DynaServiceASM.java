package valvadex.agent.asm;

import valvadex.agent.control.dyna.DynaBCIMethod;

/**
 * The service patterns DynaBCIMethod holds start transactions as services do.
 */
public class DynaServiceASM extends ServiceASM {
	public DynaServiceASM() {
		// The field is read once, when this hook is built.
		super(DynaBCIMethod.servicePatterns);
	}
}
