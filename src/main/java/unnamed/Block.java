/*
 * Turns script source text into a tree of HuffmanNodes through a hand-written recursive-descent
 * Parser that keeps exactly one token of lookahead. next() scans one token into the shared fields
 * type, token and number, and the grammar methods read that token and advance past it, descending
 * from statement through assignment, conditional, the binary precedence levels, unary, postfix and
 * primary. Sequences of statements, arguments, array items and object properties are built with
 * append as LIST nodes linked through right. The op passed to node is read back later as the
 * node's value, which is how assignment and the for parser test what they just built.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * A compiled script: the tree of its statements, made of HuffmanNodes (value = the operation,
 * left and right = the operands, data = a literal, a name or a function). Block.compile parses
 * script source, including the _i(raw text_) and _d(value) calls that PreprocessorReader makes
 * of a template page. The language is JavaScript-like with integers only: var, function, if/else,
 * while, do/while, for, break, continue, return, the operators of ScriptValue, ?:, typeof,
 * assignments, object and array literals, member calls and new.
 */
public final class Block {
	// Operations. The arithmetic, comparison and bit operations use ScriptValue's opcodes.
	static final byte CONST = 1, NAME = 2, MEMBER = 3, INDEX = 4, CALL = 5, NEW = 6, FUNC = 7,
			OBJECT = 8, ARRAY = 9, ASSIGN = 10, COND = 11, EQ = 12, NE = 13, LT = 14, GT = 15, LE = 16,
			GE = 17, ADD = 18, SUB = 19, MUL = 20, DIV = 21, MOD = 22, NOT = 23, AND = 24, OR = 25,
			BITAND = 26, BITOR = 27, BITXOR = 28, BITNOT = 29, SHL = 30, SHR = 31, USHR = 32, NEG = 33,
			PREINC = 34, PREDEC = 35, POSTINC = 36, POSTDEC = 37, TYPEOF = 38, THIS = 39, RAW = 40,
			LIST = 41, VAR = 50, IF = 51, WHILE = 52, DOWHILE = 53, FOR = 54, RETURN = 55, BREAK = 56,
			CONTINUE = 57, BLOCK = 58, EXPR = 59, FUNCDECL = 60, PAIR = 61;

	/** The statements, a LIST chain. */
	public final HuffmanNode root;

	/** The source the block came from, for error messages. */
	public final String name;

	/**
	 * The constructor is private, so blocks come only from compile or read, or from function,
	 * which wraps a function body's statement list.
	 */
	private Block(HuffmanNode root, String name) {
		this.root = root;
		this.name = name;
	}

	/** Reads a block stored as its source text (UTF). */
	public static Block read(DataInputStream src, ArgList constants) throws IOException {
		// The stored form is the source text itself, so reading recompiles it, and its errors name
		// the source "compiled".
		return compile(src.readUTF(), "compiled");
	}

	public static Block compile(String source, String name) {
		return new Block(new Parser(source, name).program(), name);
	}

	public static Block compile(Reader source, String name) throws IOException {
		// Collects the reader's characters until read reports no more, then compiles the whole
		// text at once.
		StringBuffer text = new StringBuffer();
		char[] buffer = new char[1024];
		for (int n; (n = source.read(buffer, 0, buffer.length)) > 0;) {
			text.append(buffer, 0, n);
		}
		return compile(text.toString(), name);
	}

	static HuffmanNode node(byte op, HuffmanNode left, HuffmanNode right, ScriptValue data) {
		// Every node the parser builds goes through here, so data is the only field set besides
		// the operands.
		HuffmanNode n = new HuffmanNode(0, op, left, right);
		n.data = data;
		return n;
	}

	/** Adds an item to a LIST chain held as {first, last}. */
	private static void append(HuffmanNode[] chain, HuffmanNode value, ScriptValue data) {
		// chain[1] always points at the last item, so appending is constant time: after adding a
		// and b, chain[0] is L(a), chain[1] is L(b), and L(a).right is L(b).
		HuffmanNode item = node(LIST, value, null, data);
		if (chain[0] == null) {
			chain[0] = item;
		} else {
			chain[1].right = item;
		}
		chain[1] = item;
	}

	/** Reads tokens and builds the tree. A syntax error is a PClosure naming the line. */
	private static final class Parser {
		/**
		 * Token kinds held in type. IDENT covers keywords as well, since keywords are recognised
		 * by their text.
		 */
		private static final int EOF = 0, NUMBER = 1, STRING = 2, IDENT = 3, PUNCT = 4, RAWTEXT = 5;
		/**
		 * The loop at 329 takes the first match, so longer punctuators come first: ">>>=" must be
		 * tried before ">>" and ">".
		 */
		private static final String[] PUNCTUATORS = { ">>>=", ">>>", "<<=", ">>=", "===", "!==", "==", "!=",
				"<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<", ">>",
				"{", "}", "(", ")", "[", "]", ";", ",", "<", ">", "+", "-", "*", "/", "%", "&", "|", "^", "!",
				"~", "?", ":", "=", "." };

		private final String src;
		private final String name;
		/**
		 * line counts every newline consumed, including those inside comments and template text,
		 * so error messages name the right line.
		 */
		private int pos = 0, line = 1;
		private int type;
		private String token;
		private int number;

		Parser(String src, String name) {
			this.src = src;
			this.name = name;
			next();
		}

		/**
		 * Returns the exception instead of throwing it, so callers write throw error(...) and the
		 * compiler sees the branch end.
		 */
		private PClosure error(String message) {
			return new PClosure(null, message + " in " + name + " at line " + line);
		}

		private void next() {
			// Skips whitespace, line comments and block comments before each token.
			while (pos < src.length()) {
				char c = src.charAt(pos);
				if (c == '\n') {
					line++;
					pos++;
				} else if (c <= ' ') {
					pos++;
				} else if (src.startsWith("//", pos)) {
					while (pos < src.length() && src.charAt(pos) != '\n') {
						pos++;
					}
				} else if (src.startsWith("/*", pos)) {
					int end = src.indexOf("*/", pos + 2);
					if (end < 0) {
						throw error("Unterminated comment");
					}
					for (; pos < end + 2; pos++) {
						if (src.charAt(pos) == '\n') {
							line++;
						}
					}
				} else {
					break;
				}
			}
			if (pos >= src.length()) {
				type = EOF;
				token = "end of script";
				return;
			}
			char c = src.charAt(pos);
			// Template text is checked before identifiers, because "_i" would otherwise scan as a
			// name. Everything up to "_)" is taken as written, without escapes.
			if (src.startsWith("_i(", pos)) {
				int end = src.indexOf("_)", pos + 3);
				if (end < 0) {
					throw error("Unterminated template text");
				}
				token = src.substring(pos + 3, end);
				for (int i = pos; i < end; i++) {
					if (src.charAt(i) == '\n') {
						line++;
					}
				}
				pos = end + 2;
				type = RAWTEXT;
			} else if (c >= '0' && c <= '9') {
				int start = pos;
				int radix = 10;
				// For hex, start moves past "0x", so token holds only the digits.
				if (src.startsWith("0x", pos) || src.startsWith("0X", pos)) {
					radix = 16;
					start = pos += 2;
				}
				while (pos < src.length() && Character.digit(src.charAt(pos), radix) >= 0) {
					pos++;
				}
				token = src.substring(start, pos);
				try {
					// Parsing as long and casting wraps values beyond the int range: 0xFFFFFFFF
					// reads as 4294967295 and becomes -1. An empty digit string, as in "0x" alone,
					// raises "Invalid number".
					number = (int) Long.parseLong(token, radix);
				} catch (NumberFormatException e) {
					throw error("Invalid number " + token);
				}
				type = NUMBER;
			} else if (Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_' || c == '$') {
				int start = pos;
				while (pos < src.length() && (Character.isLowerCase(src.charAt(pos))
						|| Character.isUpperCase(src.charAt(pos)) || Character.isDigit(src.charAt(pos))
						|| src.charAt(pos) == '_' || src.charAt(pos) == '$')) {
					pos++;
				}
				token = src.substring(start, pos);
				type = IDENT;
			} else if (c == '"' || c == '\'') {
				StringBuffer s = new StringBuffer();
				pos++;
				while (true) {
					if (pos >= src.length() || src.charAt(pos) == '\n') {
						throw error("Unterminated string");
					}
					char d = src.charAt(pos++);
					if (d == c) {
						break;
					}
					if (d == '\\' && pos < src.length()) {
						d = src.charAt(pos++);
						if (d == 'n') {
							d = '\n';
						} else if (d == 't') {
							d = '\t';
						} else if (d == 'r') {
							d = '\r';
						} else if (d == 'u' && pos + 4 <= src.length()) {
							d = (char) Integer.parseInt(src.substring(pos, pos + 4), 16);
							pos += 4;
						}
					}
					s.append(d);
				}
				token = s.toString();
				type = STRING;
			} else {
				for (int i = 0; i < PUNCTUATORS.length; i++) {
					if (src.startsWith(PUNCTUATORS[i], pos)) {
						token = PUNCTUATORS[i];
						pos += token.length();
						type = PUNCT;
						return;
					}
				}
				throw error("Unexpected character '" + c + "'");
			}
		}

		private boolean is(String punct) {
			// Also matches IDENT tokens, so keywords such as "var" and "else" are tested with the
			// same calls as punctuation.
			return (type == PUNCT || type == IDENT) && token.equals(punct);
		}

		private boolean accept(String punct) {
			if (is(punct)) {
				next();
				return true;
			}
			return false;
		}

		private void expect(String punct) {
			if (!accept(punct)) {
				throw error("Expected '" + punct + "' but found '" + token + "'");
			}
		}

		private String identifier() {
			if (type != IDENT) {
				throw error("Expected a name but found '" + token + "'");
			}
			String id = token;
			next();
			return id;
		}

		/**
		 * An empty script yields a null root, because the chain never gets a first item.
		 */
		HuffmanNode program() {
			HuffmanNode[] chain = new HuffmanNode[2];
			while (type != EOF) {
				append(chain, statement(), null);
			}
			return chain[0];
		}

		private HuffmanNode statement() {
			// A lone ';' becomes a BLOCK with no statements.
			if (accept(";")) {
				return node(BLOCK, null, null, null);
			}
			if (accept("{")) {
				HuffmanNode[] chain = new HuffmanNode[2];
				while (!accept("}")) {
					if (type == EOF) {
						throw error("Missing '}'");
					}
					append(chain, statement(), null);
				}
				return node(BLOCK, null, chain[0], null);
			}
			if (type == IDENT) {
				// Each declarator becomes a VAR node, with the initializer (or null) on the left
				// and the name in data. Initializers are parsed with assignment rather than
				// expression, so a comma starts the next declarator.
				if (accept("var")) {
					HuffmanNode[] chain = new HuffmanNode[2];
					do {
						String id = identifier();
						HuffmanNode init = accept("=") ? assignment() : null;
						append(chain, node(VAR, init, null, new ScriptValue(id)), null);
					} while (accept(","));
					endStatement();
					return node(BLOCK, null, chain[0], null);
				}
				if (is("function")) {
					next();
					ScriptFunction f = function(identifier());
					return node(FUNCDECL, null, null, new ScriptValue(f));
				}
				if (accept("if")) {
					expect("(");
					HuffmanNode cond = expression();
					expect(")");
					HuffmanNode then = statement();
					HuffmanNode otherwise = accept("else") ? statement() : null;
					// IF keeps the condition on the left and a PAIR of then and else branches on
					// the right; else is null when absent.
					return node(IF, cond, node(PAIR, then, otherwise, null), null);
				}
				if (accept("while")) {
					expect("(");
					HuffmanNode cond = expression();
					expect(")");
					return node(WHILE, cond, statement(), null);
				}
				if (accept("do")) {
					HuffmanNode body = statement();
					expect("while");
					expect("(");
					HuffmanNode cond = expression();
					expect(")");
					endStatement();
					return node(DOWHILE, body, cond, null);
				}
				if (accept("for")) {
					expect("(");
					HuffmanNode init = null;
					if (!is(";")) {
						// A var initializer ends by consuming its own ';' through endStatement, so
						// only an expression initializer needs the expect that follows.
						init = is("var") ? statement() : node(EXPR, expression(), null, null);
						if (init.value == EXPR) {
							expect(";");
						}
					} else {
						next();
					}
					HuffmanNode cond = is(";") ? null : expression();
					expect(";");
					HuffmanNode update = is(")") ? null : expression();
					expect(")");
					HuffmanNode body = statement();
					// FOR holds init on the left and PAIR(cond, PAIR(update, body)) on the right;
					// any omitted clause is null.
					return node(FOR, init, node(PAIR, cond, node(PAIR, update, body, null), null), null);
				}
				if (accept("return")) {
					// A return followed by ';', '}' or the end of the script carries no value.
					HuffmanNode value = is(";") || is("}") || type == EOF ? null : expression();
					endStatement();
					return node(RETURN, value, null, null);
				}
				if (accept("break")) {
					endStatement();
					return node(BREAK, null, null, null);
				}
				if (accept("continue")) {
					endStatement();
					return node(CONTINUE, null, null, null);
				}
			}
			HuffmanNode e = expression();
			endStatement();
			return node(EXPR, e, null, null);
		}

		/** A statement ends with ';', or before '}' or the end of the script. */
		private void endStatement() {
			// A '}' is left unconsumed so the enclosing block can close on it.
			if (!accept(";") && !is("}") && type != EOF) {
				throw error("Expected ';' but found '" + token + "'");
			}
		}

		private ScriptFunction function(String functionName) {
			expect("(");
			Vector params = new Vector();
			if (!accept(")")) {
				do {
					params.addElement(identifier());
				} while (accept(","));
				expect(")");
			}
			if (!is("{")) {
				throw error("Expected '{' but found '" + token + "'");
			}
			// statement returns a BLOCK whose right is the statement chain, so body.right hands
			// over just the statements; an empty body gives a null root.
			HuffmanNode body = statement();
			String[] names = new String[params.size()];
			params.copyInto(names);
			ScriptFunction f = new ScriptFunction(names, new Block(body.right, name), null);
			f.name = functionName;
			return f;
		}

		private HuffmanNode expression() {
			return assignment();
		}

		private static final String[] ASSIGNMENTS = { "=", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<=",
				">>=", ">>>=" };
		/**
		 * Parallel to ASSIGNMENTS: "+=" at index 1 maps to ADD, and plain "=" maps to 0.
		 */
		private static final byte[] ASSIGN_OPS = { 0, ADD, SUB, MUL, DIV, MOD, BITAND, BITOR, BITXOR, SHL, SHR, USHR };

		/**
		 * Recursing on the right makes assignment right-associative: a = b = c assigns c to b
		 * first. The target must already be parsed as a name, member or index.
		 */
		private HuffmanNode assignment() {
			HuffmanNode target = conditional();
			if (type == PUNCT) {
				for (int i = 0; i < ASSIGNMENTS.length; i++) {
					if (token.equals(ASSIGNMENTS[i])) {
						if (target.value != NAME && target.value != MEMBER && target.value != INDEX) {
							throw error("Cannot assign to this expression");
						}
						next();
						return node(ASSIGN, target, assignment(), new ScriptValue(ASSIGN_OPS[i]));
					}
				}
			}
			return target;
		}

		private HuffmanNode conditional() {
			HuffmanNode cond = binary(0);
			if (accept("?")) {
				HuffmanNode then = assignment();
				expect(":");
				// Both branches go through assignment, so a nested ?: or an assignment may appear
				// in either.
				return node(COND, cond, node(PAIR, then, assignment(), null), null);
			}
			return cond;
		}

		/** Binary operators by precedence, loosest first. */
		private static final String[][] LEVELS = { { "||" }, { "&&" }, { "|" }, { "^" }, { "&" },
				{ "==", "!=", "===", "!==" }, { "<", ">", "<=", ">=" }, { "<<", ">>", ">>>" }, { "+", "-" },
				{ "*", "/", "%" } };
		/**
		 * "===" and "!==" map to the same EQ and NE as "==" and "!=".
		 */
		private static final byte[][] LEVEL_OPS = { { OR }, { AND }, { BITOR }, { BITXOR }, { BITAND },
				{ EQ, NE, EQ, NE }, { LT, GT, LE, GE }, { SHL, SHR, USHR }, { ADD, SUB }, { MUL, DIV, MOD } };

		/**
		 * Each level parses its operands at the next tighter level and loops, so operators of one
		 * level associate to the left: 1 - 2 - 3 becomes SUB(SUB(1, 2), 3), while 1 + 2 * 3
		 * becomes ADD(1, MUL(2, 3)).
		 */
		private HuffmanNode binary(int level) {
			if (level == LEVELS.length) {
				return unary();
			}
			HuffmanNode left = binary(level + 1);
			// Only PUNCT tokens can be binary operators, so a name, number or string ends the
			// loop.
			outer: while (type == PUNCT) {
				for (int i = 0; i < LEVELS[level].length; i++) {
					if (token.equals(LEVELS[level][i])) {
						next();
						left = node(LEVEL_OPS[level][i], left, binary(level + 1), null);
						continue outer;
					}
				}
				break;
			}
			return left;
		}

		private HuffmanNode unary() {
			if (accept("!")) {
				return node(NOT, unary(), null, null);
			}
			if (accept("-")) {
				return node(NEG, unary(), null, null);
			}
			if (accept("+")) {
				// Unary plus is built as 0 + operand, since there is no operation of its own for
				// it.
				return node(ADD, node(CONST, null, null, new ScriptValue(0)), unary(), null);
			}
			if (accept("~")) {
				return node(BITNOT, unary(), null, null);
			}
			if (accept("++")) {
				return node(PREINC, unary(), null, null);
			}
			if (accept("--")) {
				return node(PREDEC, unary(), null, null);
			}
			if (accept("typeof")) {
				return node(TYPEOF, unary(), null, null);
			}
			// A postfix ++ or -- applies once, to the whole member, index and call chain before
			// it.
			HuffmanNode e = postfix();
			if (accept("++")) {
				return node(POSTINC, e, null, null);
			}
			if (accept("--")) {
				return node(POSTDEC, e, null, null);
			}
			return e;
		}

		private HuffmanNode postfix() {
			HuffmanNode e = primary();
			while (true) {
				// Chains apply left to right: a.b[c](d) becomes CALL(INDEX(MEMBER(a, "b"), c),
				// args).
				if (accept(".")) {
					e = node(MEMBER, e, null, new ScriptValue(identifier()));
				} else if (accept("[")) {
					e = node(INDEX, e, expression(), null);
					expect("]");
				} else if (is("(")) {
					e = node(CALL, e, arguments(), null);
				} else {
					return e;
				}
			}
		}

		/** '(' expressions ')' as a LIST chain. */
		private HuffmanNode arguments() {
			expect("(");
			return list(")");
		}

		/**
		 * Returns null for an empty list, such as f() or [].
		 */
		private HuffmanNode list(String end) {
			HuffmanNode[] chain = new HuffmanNode[2];
			if (!accept(end)) {
				do {
					append(chain, assignment(), null);
				} while (accept(","));
				expect(end);
			}
			return chain[0];
		}

		private HuffmanNode primary() {
			if (type == NUMBER) {
				HuffmanNode n = node(CONST, null, null, new ScriptValue(number));
				next();
				return n;
			}
			if (type == STRING) {
				HuffmanNode n = node(CONST, null, null, new ScriptValue(token));
				next();
				return n;
			}
			if (type == RAWTEXT) {
				HuffmanNode n = node(RAW, null, null, new ScriptValue(token));
				next();
				return n;
			}
			if (accept("(")) {
				HuffmanNode e = expression();
				expect(")");
				return e;
			}
			if (accept("[")) {
				return node(ARRAY, null, list("]"), null);
			}
			// Each property becomes a LIST item, with the value on its left and the key text in
			// data; {x: 1, "y": 2} gives keys "x" and "y".
			if (accept("{")) {
				HuffmanNode[] chain = new HuffmanNode[2];
				if (!accept("}")) {
					do {
						String key;
						if (type == IDENT || type == STRING || type == NUMBER) {
							key = token;
							next();
						} else {
							throw error("Expected a property name but found '" + token + "'");
						}
						expect(":");
						append(chain, assignment(), new ScriptValue(key));
					} while (accept(","));
					expect("}");
				}
				return node(OBJECT, null, chain[0], null);
			}
			// The literal words and the keywords this, function and new are recognised here by
			// name; null and undefined both give a fresh, empty ScriptValue.
			if (type == IDENT) {
				String id = token;
				next();
				if (id.equals("true")) {
					return node(CONST, null, null, ScriptValue.getTrue());
				} else if (id.equals("false")) {
					return node(CONST, null, null, ScriptValue.getFalse());
				} else if (id.equals("null") || id.equals("undefined")) {
					return node(CONST, null, null, new ScriptValue());
				} else if (id.equals("this")) {
					return node(THIS, null, null, null);
				} else if (id.equals("function")) {
					return node(FUNC, null, null, new ScriptValue(function(null)));
				} else if (id.equals("new")) {
					// The class name is a single identifier, and without parentheses the NEW node
					// has no argument list.
					String className = identifier();
					return node(NEW, null, is("(") ? arguments() : null, new ScriptValue(className));
				}
				return node(NAME, null, null, new ScriptValue(id));
			}
			throw error("Unexpected '" + token + "'");
		}
	}
}
