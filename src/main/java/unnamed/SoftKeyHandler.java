package unnamed;

/**
 * This class ignores the softkey and end key commands.
 */
public class SoftKeyHandler extends AbstractCommandHandler {

	/**
	 * Accepts the four softkey and end-key commands as no-ops; any other command type gets a null
	 * result.
	 */
	public final void execute (final Statement cmd, final AppController context) {

		if ("setsoftkey".equals (cmd.type))
			return;
		if ("clearsoftkey".equals (cmd.type))
			return;
		
		if ("activateendkey".equals (cmd.type))
			return;
		if ("deactivateendkey".equals (cmd.type))
			return;
		
		cmd.value = null;
		
	}

}
