package unnamed;

import java.util.Hashtable;

/**
 * One run of script: its variables (the function's locals, then the scope it runs in, then the
 * global scope), its "this", the text that a template writes, and whether it was stopped.
 */
public final class ScriptContext {
	public final PageEngine engine;

	/** The function's own variables, or null for a whole script, whose vars go to scope. */
	public final Hashtable locals;

	/** The page's scope, or the global scope for the startup script. */
	public final Hashtable scope;

	public final Widget self;

	/** Where _i and _d write, or null. */
	public final StringBuffer out;

	/** The engine's run generation when this run started; PageEngine.stop starts a new one. */
	final int generation;

	/**
	 * Set only by abort and never cleared.
	 */
	private boolean aborted = false;

	/** Set by return; the value the run gives back. */
	ScriptValue result = null;

	/** The value of the last expression statement, which a handler without return gives back. */
	ScriptValue last = null;

	ScriptContext(PageEngine engine, Hashtable locals, Hashtable scope, Widget self, StringBuffer out, int generation) {
		this.engine = engine;
		this.locals = locals;
		this.scope = scope;
		this.self = self;
		this.out = out;
		this.generation = generation;
	}

	/** Stops the run before its next statement. */
	public final void abort() {
		aborted = true;
	}

	final boolean isAborted() {
		// Also true once PageEngine.stop has raised the engine's volatile generation, so a stop
		// from another thread is seen at the next statement.
		return aborted || generation != engine.generation;
	}
}
