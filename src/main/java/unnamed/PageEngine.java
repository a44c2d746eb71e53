/*
 * Turns script text into Blocks, lists of statement nodes linked through right with each statement
 * in left, and interprets them. A run builds a ScriptContext, registers the top-level functions,
 * then walks the statements: exec handles statements and returns a status, eval handles
 * expressions and hands calls to call, callMember, builtin and construct. Three pieces of state
 * are shared by every run: the global table, which lasts, the page table, which stop replaces, and
 * generation, which each ScriptContext compares to its own in order to see that it was stopped.
 * Script errors are PClosure or ErrorException, other runtime failures are wrapped once, and the
 * public entry points report them through report.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The script engine. It compiles scripts, handlers and template pages into Blocks and runs them.
 * Variables are looked up in the running function's locals, then the page's scope, then the
 * global scope that the startup script fills; PageEngine.stop drops the page's scope and stops
 * the page's runs. Names that are no variable reach the application: navigator.* and
 * contentserver.* go to AppController.dispatch, dialog.* to the dialogs, ui.<name> is the
 * element of that name on the page, global.<name> a global variable, and any other name a
 * service (sync, device, log, …) whose onStateChanged gets the call. new X(…) makes the
 * element or object X (PageLoader.createLegacyElement) or, for Connector, a connector.
 * Errors in a run go to AppController.handleError, a script error with code 4.
 */
public final class PageEngine {
	/**
	 * Statement statuses from exec. BREAK and CONTINUE travel up through execList to the nearest
	 * loop. RETURN ends the whole run, and an aborted run also gives RETURN so that every level
	 * unwinds.
	 */
	private static final int NORMAL = 0, BREAK = 1, CONTINUE = 2, RETURN = 3;

	private AppController controller;

	/**
	 * Lasts across pages. runFile with a null scope fills it, and lookup searches it last.
	 */
	private final Hashtable global = new Hashtable();

	/**
	 * Replaced by stop. Runs that started earlier keep a reference to the old table in their
	 * context.
	 */
	private Hashtable page = new Hashtable();

	/** Raised by stop; runs that started before see themselves aborted. */
	volatile int generation = 0;

	/**
	 * Created on the first formatdate call and then reused.
	 */
	private DateFormatFunction dateFormat = null;

	/**
	 * Source of connector ids; the pre-increment in construct numbers them from 1.
	 */
	private int connectors = 0;

	public PageEngine(AppController controller) {
		this.controller = controller;
	}

	public final void attach(AppController controller) {
		this.controller = controller;
	}

	/** Runs a script file; a null scope is the global scope. Errors go to the caller. */
	public final void runFile(String path, Hashtable scope) throws IOException {
		Reader reader = controller.getStorage().openReader(path);
		// A null reader means the path cannot be opened; it becomes an IOException for the caller.
		if (reader == null) {
			throw new IOException("Cannot open " + path);
		}
		Block block;
		// The finally closes the reader even when compilation throws.
		try {
			block = Block.compile(reader, path);
		} finally {
			reader.close();
		}
		// No locals, so top-level var statements land in the scope itself. There is no "this" and
		// no output.
		run(block, null, scope == null ? global : scope, null, null);
	}

	/** Stops the page's runs and forgets its functions and variables; the global ones stay. */
	public final synchronized void stop() {
		// Every context made before this point now has an older generation, so its next statement
		// returns RETURN.
		generation++;
		// A new table rather than clear(): new runs start empty, while old runs stop at their next
		// statement.
		page = new Hashtable();
	}

	/** Pages always go through the template compiler; a page without '#' comes out unchanged. */
	public final boolean isCompiling() {
		return true;
	}

	/** The name of a page's compiled form (see compileStream). */
	public static String compiledName(String page) {
		// For example, "home.xml" gives "home.xml.bc".
		return page + ".bc";
	}

	/** Compiles a template page and, when run is set, runs it in the page's scope; gives its text. */
	public final InputStream compileReader(Reader source, String pageName, boolean run) throws IOException {
		// The page text goes through PreprocessorReader before Block.compile, so the compiler sees
		// what that reader produces.
		Block block = Block.compile(new PreprocessorReader(source, controller.getStorage()), pageName);
		StringBuffer out = new StringBuffer();
		if (run) {
			// Runs in the page table with no locals, so top-level vars and functions become page
			// members. RAW text and _d calls append to out.
			run(block, null, page, null, out);
		}
		// When run is false, out stays empty and the stream has no bytes.
		return new ByteArrayInputStream(out.toString().getBytes("UTF-8"));
	}

	/**
	 * Runs a compiled page: its constants (ArgList) and its main function (ScriptFunction, whose
	 * Block is kept as source), writing the page's text to out.
	 */
	public final void compileStream(InputStream compiled, boolean run, Hashtable scope, StringBuffer out) throws IOException {
		DataInputStream in = new DataInputStream(compiled);
		// The constants table must be read first, because the main function is read against it;
		// the stream must hold them in this order.
		ArgList constants = ArgList.read(in);
		ScriptFunction main = ScriptFunction.read(in, constants, constants);
		if (run) {
			// Here a null scope means the page table, whereas in runFile it means the global one.
			run(main.body, null, scope == null ? page : scope, null, out);
		}
	}

	/** Compiles handler text; a syntax error is reported and gives null. */
	public final Object compile(String text) {
		try {
			return Block.compile(text, "handler");
		} catch (PClosure e) {
			// Only PClosure is caught, as a script error (code 4). Any other exception from
			// compile reaches the caller.
			controller.handleError(new ErrorInfo(e.getMessage(), controller.currentPage, 4));
			return null;
		}
	}

	private ScriptValue lookupFunction(String name) {
		ScriptValue f;
		// "global.x" searches only the global table. Any other name tries the page first, so a
		// page entry hides a global one of the same name.
		if (name.startsWith("global.")) {
			f = (ScriptValue) global.get(name.substring("global.".length()));
		} else if ((f = (ScriptValue) page.get(name)) == null) {
			f = (ScriptValue) global.get(name);
		}
		// Only a value of type 6, which callers treat as a ScriptFunction, counts. If page var f
		// is 3 and a global function f exists, the page hit stops the search and the result is
		// null.
		return f != null && f.getType() == 6 ? f : null;
	}

	/** Whether the page or the global scope (for "global.name", only that) has the function. */
	public final boolean hasFunction(String name) {
		return lookupFunction(name) != null;
	}

	/** Calls a script function by name, from any thread; gives its result. */
	public final ScriptValue callFunction(String name, ScriptValue[] args) {
		ScriptValue f = lookupFunction(name);
		if (f == null) {
			// An unknown name is not an error here; the caller gets undefined.
			return ScriptValue.getUndefined();
		}
		return invoke((ScriptFunction) f.objectValue, args, null);
	}

	/** Calls a function as a method of self; gives its result, or null after an error. */
	public final ScriptValue invoke(ScriptFunction f, ScriptValue[] args, Widget self) {
		try {
			// A null args array is bound as an empty one. The function runs in the page table with
			// no output, so any _d text is dropped.
			ScriptContext ctx = run(f.body, f.bindArgs(args == null ? new ScriptValue[0] : args), page, self, null);
			// A function that never returned yields a new ScriptValue rather than null.
			return ctx.result != null ? ctx.result : new ScriptValue();
		} catch (RuntimeException e) {
			report(e);
			// After report, callers receive null and have to check for it.
			return null;
		}
	}

	/** Runs a handler with self as "this"; gives its returned or last value, or null. */
	public final Object invoke(ChangeListener handler, Widget self) {
		Object code = handler.getValue();
		// Handlers hold the Block that compile produced. A handler whose compile failed holds null
		// and ends here.
		if (!(code instanceof Block)) {
			return null;
		}
		try {
			// A fresh locals table keeps the handler's var statements out of the page table.
			ScriptContext ctx = run((Block) code, new Hashtable(), page, self, null);
			// Without a return, the value of the last expression statement is used: for the
			// handler "count + 1" that is count + 1.
			return ctx.result != null ? ctx.result : ctx.last;
		} catch (RuntimeException e) {
			report(e);
			return null;
		}
	}

	/** Runs a command's script, such as the text of an incoming SMS. */
	public final void handleChange(ChangeListener command, String name) {
		// The handler runs with the command's target as "this".
		invoke(command, command.getTarget());
	}

	/** A page that a sync replaced ("XX:path") is loaded again if it is the one shown. */
	public final void refresh(String name) {
		String current = controller.currentPage;
		// The name must look like "ab:file", with two characters, a colon at index 2, and at least
		// one character after it.
		if (current == null || name.length() < 4 || name.charAt(2) != ':') {
			return;
		}
		ResourceStore storage = controller.getStorage();
		// For example, "ab:home.xml" becomes "/ab/home.xml". Both sides go through resolvePath
		// before comparison.
		String path = "/" + name.substring(0, 2) + "/" + name.substring(3);
		if (storage.resolvePath(path).equals(storage.resolvePath(current))) {
			// The reload is requested the way a script's navigator.refresh() would request it.
			controller.dispatch(new Statement("navigator", "refresh", new ScriptValue[0]));
		}
	}

	private void report(RuntimeException e) {
		if (e instanceof ErrorException) {
			// ErrorException already carries its own ErrorInfo and is passed on as it is.
			controller.handleError(((ErrorException) e).error);
		} else {
			// Unwraps what exec wrapped. A PClosure gives its bare message; any other exception
			// gives toString(), which includes its class name.
			RuntimeException cause = e instanceof WrappedRuntimeException ? ((WrappedRuntimeException) e).cause : e;
			String message = cause instanceof PClosure ? cause.getMessage() : cause.toString();
			controller.handleError(new ErrorInfo(message, controller.currentPage, 4));
		}
	}

	private ScriptContext run(Block block, Hashtable locals, Hashtable scope, Widget self, StringBuffer out) {
		ScriptContext ctx = new ScriptContext(this, locals, scope, self, out, generation);
		// First pass: only top-level FUNCDECL statements run, so a function can be called above
		// the place where it is declared.
		for (HuffmanNode s = block.root; s != null; s = s.right) {
			if (s.left.value == Block.FUNCDECL) {
				exec(s.left, ctx);
			}
		}
		// Second pass: everything runs in order. FUNCDECL statements store the same values again.
		execList(block.root, ctx);
		return ctx;
	}

	private PClosure error(String message) {
		// Returned rather than thrown, so call sites write "throw error(...)" and the compiler
		// sees that the branch ends.
		return new PClosure(this, message);
	}

	private int execList(HuffmanNode list, ScriptContext ctx) {
		for (HuffmanNode s = list; s != null; s = s.right) {
			int status = exec(s.left, ctx);
			// Stops at the first status that is not NORMAL and passes it up, so a break inside a
			// nested block reaches its loop.
			if (status != NORMAL) {
				return status;
			}
		}
		return NORMAL;
	}

	private int exec(HuffmanNode n, ScriptContext ctx) {
		if (n == null) {
			return NORMAL;
		}
		// Checked before every statement. A stopped page or an aborted call unwinds without
		// running anything more. Expressions are not checked.
		if (ctx.isAborted()) {
			return RETURN;
		}
		try {
			switch (n.value) {
			case Block.EXPR:
				ctx.last = eval(n.left, ctx);
				return NORMAL;
			case Block.BLOCK:
				return execList(n.right, ctx);
			case Block.VAR: {
				// Inside a function, var goes to its locals. In a whole script it goes to the
				// scope.
				Hashtable vars = ctx.locals != null ? ctx.locals : ctx.scope;
				String name = n.data.toString();
				// A plain "var x;" keeps an existing value and only creates a missing one. With x
				// at 5, "var x;" leaves 5 while "var x = 1;" stores a copy of 1.
				if (n.left != null || vars.get(name) == null) {
					vars.put(name, new ScriptValue(n.left == null ? null : eval(n.left, ctx)));
				}
				return NORMAL;
			}
			case Block.FUNCDECL:
				// Functions belong to the scope the run works in (the page, or the global one),
				// so that they can call themselves and later handlers can call them.
				ctx.scope.put(((ScriptFunction) n.data.objectValue).name, n.data);
				return NORMAL;
			case Block.IF:
				// The IF node keeps then in right.left and else in right.right. A missing else is
				// null, which exec treats as NORMAL.
				return exec(truth(eval(n.left, ctx)) ? n.right.left : n.right.right, ctx);
			case Block.WHILE:
				while (truth(eval(n.left, ctx))) {
					// CONTINUE counts as a normal end of the body and goes on to the condition.
					// BREAK ends only this loop, which then returns NORMAL.
					int status = exec(n.right, ctx);
					if (status == BREAK) {
						break;
					} else if (status == RETURN) {
						return RETURN;
					}
				}
				return NORMAL;
			case Block.DOWHILE:
				do {
					// The body in left runs at least once before the condition in right is tested.
					int status = exec(n.left, ctx);
					if (status == BREAK) {
						break;
					} else if (status == RETURN) {
						return RETURN;
					}
				} while (truth(eval(n.right, ctx)));
				return NORMAL;
			case Block.FOR: {
				// Layout: left holds init, right.left the condition, right.right.left the update
				// and right.right.right the body. A missing condition loops until break or return.
				HuffmanNode cond = n.right.left, update = n.right.right.left, body = n.right.right.right;
				// The status of init is ignored.
				exec(n.left, ctx);
				while (cond == null || truth(eval(cond, ctx))) {
					int status = exec(body, ctx);
					if (status == BREAK) {
						break;
					} else if (status == RETURN) {
						return RETURN;
					}
					// The update also runs after a CONTINUE status, because only BREAK and RETURN
					// leave the loop.
					if (update != null) {
						eval(update, ctx);
					}
				}
				return NORMAL;
			}
			case Block.RETURN:
				// The copy keeps later changes to a returned variable out of the result.
				ctx.result = new ScriptValue(n.left == null ? null : eval(n.left, ctx));
				return RETURN;
			case Block.BREAK:
				return BREAK;
			case Block.CONTINUE:
				return CONTINUE;
			default:
				throw error("Unknown statement " + n.value);
			}
		} catch (PClosure e) {
			throw e;
		} catch (ErrorException e) {
			throw e;
		} catch (WrappedRuntimeException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new WrappedRuntimeException(ctx, e);
		}
	}

	private static boolean truth(ScriptValue v) {
		// Null counts as false.
		return v != null && v.toBoolean();
	}

	private static ScriptValue bool(boolean b) {
		return b ? ScriptValue.getTrue() : ScriptValue.getFalse();
	}

	/**
	 * Searches the function's locals, then the run's scope, then global. It returns the stored
	 * ScriptValue itself, so assign can change it in place.
	 */
	private ScriptValue lookup(String name, ScriptContext ctx) {
		ScriptValue v = null;
		if (ctx.locals != null) {
			v = (ScriptValue) ctx.locals.get(name);
		}
		if (v == null) {
			v = (ScriptValue) ctx.scope.get(name);
		}
		if (v == null) {
			v = (ScriptValue) global.get(name);
		}
		return v;
	}

	/** The names that stand for a part of the application rather than a variable. */
	private ScriptValue namespace(String name) {
		// Consulted only when lookup fails, so a variable named ui or sync hides the namespace.
		// Type 5 marks the value as a namespace for member and callMember.
		if (name.equals("global") || name.equals("ui") || name.equals("navigator") || name.equals("contentserver")
				|| name.equals("dialog") || controller.findService(name) != null) {
			ScriptValue ns = new ScriptValue(name);
			ns.setType((byte) 5);
			return ns;
		}
		return null;
	}

	/** Evaluates an expression. The value may be a variable's own: callers copy before changing it. */
	private ScriptValue eval(HuffmanNode n, ScriptContext ctx) {
		switch (n.value) {
		case Block.CONST:
		case Block.FUNC:
			// The node's own value, shared by every evaluation; this is why callers copy it.
			return n.data;
		case Block.RAW:
			// Template text is written only when the run has an output buffer. Handlers drop it.
			if (ctx.out != null) {
				ctx.out.append(n.data.toString());
			}
			return ScriptValue.getUndefined();
		case Block.NAME: {
			String name = n.data.toString();
			ScriptValue v = lookup(name, ctx);
			// A variable comes before a namespace. If neither exists, the name is an error.
			if (v == null && (v = namespace(name)) == null) {
				throw error(name + " is not defined");
			}
			return v;
		}
		case Block.THIS:
			return ctx.self == null ? ScriptValue.getUndefined() : new ScriptValue(ctx.self);
		case Block.MEMBER:
			return member(eval(n.left, ctx), n.data.toString());
		case Block.INDEX: {
			ScriptValue obj = eval(n.left, ctx);
			ScriptValue key = eval(n.right, ctx);
			// Arrays (type 7) index by element. On any other value the key is turned into text and
			// read as a property, so o["name"] is o.name.
			if (obj.getType() == 7) {
				return obj.getElement(key);
			}
			return member(obj, key.toString());
		}
		case Block.CALL:
			return call(n, ctx);
		case Block.NEW:
			return construct(n.data.toString(), args(n.right, ctx));
		case Block.OBJECT: {
			PropertyObject object = new PropertyObject(controller);
			// Each item keeps its key in data and its value expression in left, and items are
			// evaluated in source order.
			for (HuffmanNode item = n.right; item != null; item = item.right) {
				object.setProperty(item.data.toString(), eval(item.left, ctx));
			}
			return new ScriptValue(object);
		}
		case Block.ARRAY: {
			ScriptValue array = ScriptValue.newArray(0);
			int i = 0;
			for (HuffmanNode item = n.right; item != null; item = item.right) {
				// Elements are stored at 0, 1, 2 … in order.
				array.setElement(new ScriptValue(i++), eval(item.left, ctx));
			}
			return array;
		}
		case Block.ASSIGN: {
			ScriptValue value = eval(n.right, ctx);
			// data holds the operator of a compound assignment, or 0 for "=". With x at 3, "x +=
			// 2" evaluates 2, then x, then ADD gives 5, and assign stores 5.
			if (n.data.toInt() != 0) {
				value = operate((byte) n.data.toInt(), eval(n.left, ctx), value);
			}
			assign(n.left, value, ctx);
			return value;
		}
		case Block.COND:
			return eval(truth(eval(n.left, ctx)) ? n.right.left : n.right.right, ctx);
		case Block.AND: {
			ScriptValue a = eval(n.left, ctx);
			// Both operators return an operand itself, not a boolean: "a || b" with a false a
			// gives b.
			return truth(a) ? eval(n.right, ctx) : a;
		}
		case Block.OR: {
			ScriptValue a = eval(n.left, ctx);
			return truth(a) ? a : eval(n.right, ctx);
		}
		case Block.NOT:
			return bool(!truth(eval(n.left, ctx)));
		case Block.NEG:
			// Computed as 0 minus the operand.
			return new ScriptValue(0).arithmetic(eval(n.left, ctx), Block.SUB);
		case Block.BITNOT:
			return new ScriptValue(~eval(n.left, ctx).toInt());
		case Block.PREINC:
		case Block.PREDEC:
		case Block.POSTINC:
		case Block.POSTDEC: {
			// The copy keeps assign from changing the value that is returned. With x at 4, x++
			// stores 5 and gives 4, while ++x gives 5. For a.b++ the object expression is
			// evaluated twice.
			ScriptValue old = new ScriptValue(eval(n.left, ctx));
			ScriptValue updated = new ScriptValue(old);
			if (n.value == Block.PREINC || n.value == Block.POSTINC) {
				updated.increment();
			} else {
				updated.decrement();
			}
			assign(n.left, updated, ctx);
			return n.value == Block.PREINC || n.value == Block.PREDEC ? updated : old;
		}
		case Block.TYPEOF: {
			// An undeclared bare name gives "undefined" here instead of the "not defined" error
			// that eval would raise.
			if (n.left.value == Block.NAME && lookup(n.left.data.toString(), ctx) == null
					&& namespace(n.left.data.toString()) == null) {
				return new ScriptValue("undefined");
			}
			ScriptValue v = eval(n.left, ctx);
			// Namespaces report "object".
			return new ScriptValue(v.getType() == 5 ? "object" : v.getTypeName());
		}
		default:
			// Every other node code is a binary operator.
			return operate(n.value, eval(n.left, ctx), eval(n.right, ctx));
		}
	}

	private static ScriptValue operate(byte op, ScriptValue a, ScriptValue b) {
		switch (op) {
		case Block.EQ:
			return bool(a.isEqual(b, true));
		case Block.NE:
			return bool(a.isEqual(b, false));
		case Block.LT:
		case Block.GT:
		case Block.LE:
		case Block.GE:
			return a.compare(b, op);
		// Arithmetic and bitwise operations work on a copy of a, so a variable's stored value is
		// left as it is.
		case Block.ADD:
		case Block.SUB:
		case Block.MUL:
		case Block.DIV:
		case Block.MOD:
			return new ScriptValue(a).arithmetic(b, op);
		// Any operator not listed above goes to bitwise.
		default:
			return new ScriptValue(a).bitwise(b, op);
		}
	}

	private ScriptValue member(ScriptValue obj, String name) {
		if (obj.getType() == 5) {
			String ns = obj.objectValue.toString();
			ScriptValue v = null;
			// global.x gives the stored variable, and ui.x the screen element named "ui.x". Any
			// other namespace, or a missing entry, gives undefined rather than an error.
			if (ns.equals("global")) {
				v = (ScriptValue) global.get(name);
			} else if (ns.equals("ui")) {
				UiComponent element = controller.getScreen().findElement("ui." + name);
				v = element == null ? null : new ScriptValue(element);
			}
			return v == null ? ScriptValue.getUndefined() : v;
		}
		// String values (type 2) answer length directly.
		if (obj.getType() == 2 && name.equals("length")) {
			return new ScriptValue(obj.toString().length());
		}
		return new ScriptValue(obj).getProperty(name);
	}

	private void assign(HuffmanNode target, ScriptValue value, ScriptContext ctx) {
		if (target.value == Block.NAME) {
			String name = target.data.toString();
			ScriptValue slot = lookup(name, ctx);
			// An existing variable found at any level is changed in place. A new name goes to the
			// scope, never to locals: inside a function, "y = 1" without var creates a page (or
			// global) variable.
			if (slot == null) {
				ctx.scope.put(name, new ScriptValue(value));
			} else {
				slot.assign(value);
			}
			return;
		}
		// The object is evaluated before an index key.
		ScriptValue obj = eval(target.left, ctx);
		String name = target.value == Block.MEMBER ? target.data.toString() : null;
		if (target.value == Block.INDEX) {
			ScriptValue key = eval(target.right, ctx);
			if (obj.getType() == 7) {
				// Arrays store under a copy of the key.
				obj.setElement(new ScriptValue(key), value);
				return;
			}
			// On values that are not arrays, the key's text becomes the property name.
			name = key.toString();
		}
		// Only global.<name> and type 8 objects accept property assignment. A new global stores a
		// copy, and an existing one is changed in place.
		if (obj.getType() == 5 && obj.objectValue.toString().equals("global")) {
			ScriptValue slot = (ScriptValue) global.get(name);
			if (slot == null) {
				global.put(name, new ScriptValue(value));
			} else {
				slot.assign(value);
			}
		} else if (obj.getType() == 8) {
			((Widget) obj.objectValue).setProperty(name, value);
		} else {
			// For example, ui.x = 1 or setting a property on a string ends here.
			throw error("Cannot set " + name + " on a " + obj.getTypeName() + " value");
		}
	}

	private ScriptValue[] args(HuffmanNode list, ScriptContext ctx) {
		// Counted first so the array can be sized, then filled from left to right. Each argument
		// is a copy, so the callee cannot change the caller's variables.
		int count = 0;
		for (HuffmanNode item = list; item != null; item = item.right) {
			count++;
		}
		ScriptValue[] args = new ScriptValue[count];
		int i = 0;
		for (HuffmanNode item = list; item != null; item = item.right) {
			args[i++] = new ScriptValue(eval(item.left, ctx));
		}
		return args;
	}

	private ScriptValue call(HuffmanNode n, ScriptContext ctx) {
		HuffmanNode callee = n.left;
		if (callee.value == Block.MEMBER) {
			// For method calls the object is evaluated before the arguments. For every other
			// callee the arguments come first.
			ScriptValue obj = eval(callee.left, ctx);
			return callMember(obj, callee.data.toString(), args(n.right, ctx), ctx);
		}
		ScriptValue[] args = args(n.right, ctx);
		if (callee.value == Block.NAME) {
			String name = callee.data.toString();
			ScriptValue f = lookup(name, ctx);
			if (f == null) {
				// Only names that are no variable reach the builtins, so a variable can hide _d or
				// formatdate. A bare namespace name such as navigator() also ends up there and is
				// reported as not defined.
				return builtin(name, args, ctx);
			}
			if (f.getType() != 6) {
				throw error(name + " is not a function");
			}
			return call((ScriptFunction) f.objectValue, args, null, ctx);
		}
		// Any other callee expression, such as a[0](), must evaluate to a function.
		ScriptValue f = eval(callee, ctx);
		if (f.getType() != 6) {
			throw error("Not a function");
		}
		return call((ScriptFunction) f.objectValue, args, null, ctx);
	}

	private ScriptValue call(ScriptFunction f, ScriptValue[] args, Widget self, ScriptContext caller) {
		// The callee runs in the caller's scope and writes to the caller's output, with its
		// arguments bound as locals.
		ScriptContext ctx = run(f.body, f.bindArgs(args), caller.scope, self, caller.out);
		// An aborted callee aborts its caller too. A return inside the callee ends only the
		// callee.
		if (ctx.isAborted()) {
			caller.abort();
		}
		// Without a return the result is undefined here, whereas the public invoke gives a new
		// ScriptValue.
		return ctx.result != null ? ctx.result : ScriptValue.getUndefined();
	}

	private ScriptValue callMember(ScriptValue obj, String method, ScriptValue[] args, ScriptContext ctx) {
		if (obj.getType() == 5) {
			String ns = obj.objectValue.toString();
			if (ns.equals("global")) {
				ScriptValue f = (ScriptValue) global.get(method);
				if (f == null || f.getType() != 6) {
					// global.f(...) requires a global function named f.
					throw error("global." + method + " is not a function");
				}
				return call((ScriptFunction) f.objectValue, args, null, ctx);
			}
			if (ns.equals("dialog")) {
				ScriptValue result = controller.getDialogFactory().getDialogs().callFunction(method, args, controller);
				return result == null ? ScriptValue.getUndefined() : result;
			}
			if (ns.equals("ui")) {
				throw error("ui." + method + " is not a function");
			}
			Statement statement = new Statement(ns, method, args);
			// The statement carries the calling context, and the receiver puts its result in
			// value. No result gives undefined.
			statement.source = ctx;
			if (ns.equals("navigator") || ns.equals("contentserver")) {
				controller.dispatch(statement);
			} else {
				// Any other namespace was accepted by namespace() because findService found a
				// service for it.
				controller.findService(ns).onStateChanged(statement, controller);
			}
			return statement.value == null ? ScriptValue.getUndefined() : statement.value;
		}
		if (obj.getType() == 8 && obj.objectValue instanceof PropertyObject) {
			ScriptValue f = (ScriptValue) ((PropertyObject) obj.objectValue).properties.get(method);
			// An object literal whose property holds a function calls it with the object as
			// "this". Any other member goes to callMethod on a copy.
			if (f != null && f.getType() == 6) {
				return call((ScriptFunction) f.objectValue, args, (Widget) obj.objectValue, ctx);
			}
		}
		ScriptValue result = new ScriptValue(obj).callMethod(method, args, controller);
		return result == null ? ScriptValue.getUndefined() : result;
	}

	/** _d(value) writes to the page; the date formatter and the escaping functions. */
	private ScriptValue builtin(String name, ScriptValue[] args, ScriptContext ctx) {
		if (name.equals("_d")) {
			// Exactly one argument. Its text is written only when the run has output.
			AppController.checkArgs(args, 1, 1, "template", name);
			if (ctx.out != null) {
				ctx.out.append(String.valueOf(args[0].toString()));
			}
			return ScriptValue.getUndefined();
		}
		if (name.equals("formatdate")) {
			AppController.checkArgs(args, 1, 2, "function", name);
			if (dateFormat == null) {
				dateFormat = new DateFormatFunction();
			}
			return dateFormat.execute(args);
		}
		String text = null;
		// One argument check covers all six text functions.
		if (name.equals("escapexml") || name.equals("unescapexml") || name.equals("escapejava")
				|| name.equals("unescapejava") || name.equals("encodeurl") || name.equals("decodeurl")) {
			AppController.checkArgs(args, 1, 1, "function", name);
			text = args[0].toString();
		}
		if (name.equals("escapexml")) {
			return new ScriptValue(StringEscapes.escapeXml(text));
		} else if (name.equals("unescapexml")) {
			return new ScriptValue(StringEscapes.unescapeXml(text));
		} else if (name.equals("escapejava")) {
			return new ScriptValue(StringEscapes.escapeJava(text));
		} else if (name.equals("unescapejava")) {
			return new ScriptValue(StringEscapes.unescapeJava(text));
		} else if (name.equals("encodeurl")) {
			return new ScriptValue(StringEscapes.encodeUrl(text));
		} else if (name.equals("decodeurl")) {
			return new ScriptValue(StringEscapes.decodeUrl(text));
		}
		// A name that is neither a variable nor a builtin.
		throw error(name + " is not defined");
	}

	private ScriptValue construct(String name, ScriptValue[] args) {
		if (name.equals("Connector")) {
			// new Connector(url) takes exactly one argument. Ids count up from 1 in construction
			// order.
			AppController.checkArgs(args, 1, 1, name, "<<constructor>>");
			Connector2 connector = Connector2.open(args[0].toString(), controller);
			connector.id = ++connectors;
			return new ScriptValue(new ConnectorObject(connector));
		}
		// Every other name must be an element that PageLoader can create. The constructor
		// arguments reach it as a "<<constructor>>" statement.
		Widget widget = PageLoader.createLegacyElement(name, controller);
		if (widget == null) {
			throw error("Unknown constructor " + name);
		}
		widget.execute(new Statement(name, "<<constructor>>", args));
		return new ScriptValue(widget);
	}

	/**
	 * A connector as scripts see it: sendMsg(object[, handler]), read(), write(data[, isXml]),
	 * listen(handler), cancel([removeFile]); its parameters are its properties. The handler gets
	 * (code, size, total, id), id being the connector's number.
	 */
	private final class ConnectorObject implements Widget {
		private final Connector2 connector;

		ConnectorObject(Connector2 connector) {
			this.connector = connector;
		}

		public final void execute(Statement cmd) {
			ScriptValue[] p = cmd.params;
			// The optional second argument of sendMsg is the handler's text.
			if ("sendMsg".equals(cmd.type)) {
				AppController.checkArgs(p, 1, 2, cmd);
				connector.send(uploadList(p[0]), p.length > 1 ? p[1].toString() : null);
			} else if ("read".equals(cmd.type)) {
				// The bytes are read as UTF-8. Null data gives a null string.
				byte[] data = connector.read();
				try {
					cmd.value.setString(data == null ? null : new String(data, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					cmd.value.setString(new String(data));
				}
			} else if ("write".equals(cmd.type)) {
				AppController.checkArgs(p, 1, 2, cmd);
				// Byte arrays (type 9) are sent as they are. Any other value is sent as its text
				// in the platform's default encoding.
				byte[] data = p[0].getType() == 9 ? (byte[]) p[0].objectValue : p[0].toString().getBytes();
				connector.write(data, p.length > 1 && p[1].toBoolean());
			} else if ("listen".equals(cmd.type)) {
				AppController.checkArgs(p, 1, 1, cmd);
				connector.listen(p[0].toString());
			} else if ("cancel".equals(cmd.type)) {
				connector.cancel(p.length > 0 && p[0].toBoolean());
			} else {
				// Unknown functions raise an ErrorException with code 3.
				throw new ErrorException(new ErrorInfo("Invalid/unknown connector function: " + cmd.type,
						"connector." + cmd.type, 3));
			}
		}

		/** The object's properties become the message's; "files" lists {path, name, type}. */
		private FileUploadList uploadList(ScriptValue message) {
			FileUploadList list = FileUploadList.create(controller);
			// Anything that is not an object (type 8) gives an empty list.
			if (message.getType() != 8) {
				return list;
			}
			Widget object = (Widget) message.objectValue;
			ScriptValue value = new ScriptValue();
			for (Enumeration names = object.getPropertyNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				// Properties that are missing or have type 0 are skipped. The single value is
				// overwritten on each pass.
				if (!object.getProperty(name, value) || value.getType() == 0) {
					continue;
				}
				// {to:"x", files:[{path:"/a.jpg"}]} gives attribute to=x and the file "/a.jpg"
				// with a null name and type.
				if (name.equals("files") && value.getType() == 7) {
					for (int i = 0; i < value.getArrayLength(); i++) {
						ScriptValue file = value.getElement(new ScriptValue(i));
						String path = new ScriptValue(file).getProperty("path").toString();
						ScriptValue fileName = new ScriptValue(file).getProperty("name");
						ScriptValue type = new ScriptValue(file).getProperty("type");
						list.addFile(path, fileName.getType() == 0 ? null : fileName.toString(),
								type.getType() == 0 ? null : type.toString());
					}
				} else {
					list.setAttribute(name, value.toString());
				}
			}
			return list;
		}

		public final void setProperty(String name, ScriptValue value) {
			// Every script property set on the connector becomes a parameter as text.
			connector.setParameter(name, value.toString());
		}

		public final boolean getProperty(String name, ScriptValue value) {
			// Reads come from the connector's attributes. A null attribute means the property is
			// missing.
			String text = connector.getAttribute(name);
			value.setString(text);
			return text != null;
		}

		public final String getName() {
			return "Connector";
		}

		public final Enumeration getPropertyNames() {
			// The names that can be enumerated are the attribute keys.
			return connector.attributes.keys();
		}

		public final String getId() {
			return String.valueOf(connector.id);
		}

		public final String getType() {
			return connector.protocol;
		}

		public final Widget getNode() {
			// It has no document and no node, and its index is -1.
			return null;
		}

		public final void setDocument(NodeList document) {
		}

		public final int getIndex() {
			return -1;
		}

		public final NodeList getDocument() {
			return null;
		}
	}
}
