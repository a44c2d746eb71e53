/*
 * Each test hands a script to Client.run on one client, started once for the class with a startup
 * script and a click page, and reads the result as text with toString or as a whole number with
 * toInt. The tests cover a click that leads to a template page, errors reported into global
 * variables, operators, scopes and loops, objects and built-ins, and a template read through
 * PreprocessorReader with buffers of several sizes. They also cover a file connector and which
 * variables survive stopping the page engine. The client is shared, so some tests reset
 * global.lastError before checking it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Client.app;
import static unnamed.Client.element;
import static unnamed.Client.run;
import static unnamed.Client.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/** The script engine as the client runs it: startup script, handlers, templates and the language. */
public class ScriptTest {
	@BeforeClass
	public static void start() throws Exception {
		// The settings go to Client.start as "Name: value" strings, naming the startup script and
		// the first page.
		Client.start("StartJS: /CA/test/startup.js", "StartXml: /CA/test/click.xml");
	}

	private static int number(String script) {
		return run(script).toInt();
	}

	private static String text(String script) {
		return run(script).toString();
	}

	@Test
	public void aClickRunsAStartupFunctionAServiceAndNavigatesToATemplatePage() throws Exception {
		UiComponent out = element("out");
		((InteractiveElement) element("go")).performClick();
		// The label's text is read from the component itself through getProperty rather than
		// through a script.
		ScriptValue label = new ScriptValue();
		out.getProperty("text", label);
		assertEquals("Hello you", label.toString());
		assertTrue(app.getLogger().getStatsStream() != null);
		// The click also navigates, and the template page is built in the background, so the test
		// waits for one of its elements before reading it.
		waitFor(() -> element("double") != null);
		assertEquals("6", text("ui.double.text"));
		// big exists and small does not, so the template kept only one of the two.
		assertNotNull(element("big"));
		assertNull(element("small"));
		assertEquals("#2", text("ui.item2.text"));
	}

	@Test
	public void aScriptErrorReachesErrorCallbackWithCode4() {
		// lastError is cleared first, so the check passes only if calling the undefined name wrote
		// it.
		run("global.lastError = ''; nothing(1);");
		assertEquals("nothing is not defined", text("global.lastError"));
		assertEquals(4, number("global.lastErrorCode"));
		// A syntax error reaches the same global; only the start of its message is checked.
		run("var x = ;");
		assertTrue(text("global.lastError").startsWith("Unexpected ';'"));
	}

	@Test
	public void operatorsWorkOnIntegersAndStrings() {
		assertEquals(7, number("1 + 2 * 3"));
		// Division works on integers: 7 / 2 gives 3.
		assertEquals(3, number("7 / 2"));
		assertEquals(1, number("7 % 2"));
		// Division or remainder by zero does not throw; both give the text NaN.
		assertEquals("NaN", text("1 / 0"));
		assertEquals("NaN", text("7 % 0"));
		assertEquals(-4, number("-(2 + 2)"));
		assertEquals("a1", text("'a' + 1"));
		// (1 << 2) | 2 is 4 | 2, which is 6.
		assertEquals(6, number("(1 << 2) | 2"));
		assertEquals("true", text("2 < 3 && 'ab' < 'b'"));
		// || returns the first truthy operand itself, not a boolean.
		assertEquals("yes", text("0 || 'yes'"));
		assertEquals("false", text("!(1 == 1)"));
		assertEquals("true", text("'5' == 5"));
		assertEquals("b", text("1 > 2 ? 'a' : 'b'"));
		assertEquals(5, number("var i = 4; i++; i"));
		assertEquals(12, number("var t = 3; t *= 4; t"));
		assertEquals("number", text("typeof 1"));
		assertEquals("undefined", text("typeof notThere"));
	}

	@Test
	public void functionsHaveTheirOwnVariablesAndLoopsStop() {
		assertEquals(120, number("function f(n) { if (n <= 1) return 1; return n * f(n - 1); } f(5)"));
		// The var inside g shadows the outer k, which stays 10.
		assertEquals(10, number("var k = 10; function g() { var k = 1; return k; } g(); k"));
		// An assignment without var inside a function leaves a variable that can be read after the
		// call.
		assertEquals(7, number("function h() { count = 7; } h(); count"));
		// Only the even i below 5 are added, 0 + 2 + 4 = 6, before break; then 6 + 6 = 12.
		assertEquals(12, number("var s = 0; for (var i = 0; i < 10; i++) { if (i == 5) break; if (i % 2) continue; s = s + i; } s + 6"));
		assertEquals(3, number("var w = 0; do { w++; } while (w < 3); w"));
	}

	@Test
	public void objectsArraysAndConstructors() {
		assertEquals(3, number("var o = {a: 1, b: {c: 2}}; o.a + o.b.c"));
		assertEquals(5, number("var o = {n: 5, get: function() { return this.n; }}; o.get()"));
		assertEquals("y", text("var a = ['x', 'y']; a[1]"));
		assertEquals(3, number("var a = [1, 2]; a[2] = 3; a.length"));
		// Method names are in lower case, and substr takes a start and a length, so
		// 'abc'.substr(1, 1) is b.
		assertEquals("B", text("'abc'.substr(1, 1).touppercase()"));
		// A length past the end is cut to the string, so substr(1, 5) of hello is ello.
		assertEquals("ello", text("'hello'.substr(1, 5)"));
		assertEquals("3 c", text("var p = 'abc'.split(''); p.length + ' ' + p[2]"));
		// a[2] leaves two empty slots in front; filter('x') returns only xy.
		assertEquals("1 xy", text("var a = []; a[2] = 'xy'; var f = a.filter('x'); f.length + ' ' + f[0]"));
		// Indexing with undefined adds no element and reports no error: the length stays 0 and
		// lastError keeps the value set just before.
		assertEquals("0 kept", text("global.lastError = 'kept'; var u = []; u[undefined] = 1; u.length + ' ' + global.lastError"));
		assertEquals("made", text("var l = new Label('made', {text: 'hi'}); l.name"));
		assertEquals("hi", text("var l = new Label('made', {text: 'hi'}); l.text"));
		assertEquals("&lt;", text("escapexml('<')"));
	}

	/**
	 * The timeout ends the test if a read never reaches the end of the stream.
	 */
	@Test(timeout = 5000)
	public void aTemplateReadInSmallPiecesGivesTheSameScript() throws Exception {
		// The included file holds a marker of its own, and its text "in" has to show up in the
		// output.
		app.getStorage().saveFile("/CA/inc.txt", "in#=2#".getBytes());
		String template = "abc#+/CA/inc.txt#cd#x = 1;#ef#=y#gh##i";
		String whole = read(template, 1000);
		assertTrue(whole, whole.indexOf("in") > 0 && whole.endsWith("h#i_); "));
		// Buffers of 6 to 12 chars end reads at various points inside markers, and each must give
		// the same text as the 1000-char read.
		for (int size = 6; size <= 12; size++) {
			assertEquals("pieces of " + size, whole, read(template, size));
		}
	}

	private static String read(String template, int size) throws Exception {
		PreprocessorReader reader = new PreprocessorReader(new java.io.StringReader(template), app.getStorage());
		StringBuffer out = new StringBuffer();
		char[] buffer = new char[size];
		// read may return fewer chars than asked, so only the first n are appended; -1 ends the
		// loop.
		for (int n; (n = reader.read(buffer, 0, size)) != -1;) {
			out.append(buffer, 0, n);
		}
		reader.close();
		return out.toString();
	}

	@Test
	public void aFileConnectorWritesAndReadsStorage() {
		// The second write, without the true flag, adds to the first, so read returns both pieces.
		assertEquals("one two", text("var f = new Connector('file:///CA/notes.txt'); f.write('one', true); f.write(' two'); f.read()"));
	}

	@Test
	public void globalScopeOutlivesThePageScope() {
		// kept is set through global, pageOnly is set without var or prefix.
		run("global.kept = 1; pageOnly = 2;");
		// Stopping the page engine drops pageOnly but keeps the global value.
		app.getPageEngine().stop();
		assertEquals(1, number("kept"));
		assertEquals("undefined", text("typeof pageOnly"));
		// After the stop, greet is still found both by its bare name and with the global. prefix.
		assertTrue(app.getPageEngine().hasFunction("greet"));
		assertTrue(app.getPageEngine().hasFunction("global.greet"));
	}
}
