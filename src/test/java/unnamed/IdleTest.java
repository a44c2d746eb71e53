package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Client.app;
import static unnamed.Client.run;

import org.junit.Test;

/** Launched from the Sony Ericsson idle screen, the client opens its idle start page. */
public class IdleTest {
	@Test
	public void theIdleStartPageOpensAndTheIdlescreenServiceTakesItsCommands() throws Exception {
		// Set before start. No StartXml is given, so the page shown must come from IdleStartXml.
		System.setProperty("com.sonyericsson.java.platform", "JP-8");
		Client.start("StartJS: /CA/test/startup.js", "IdleStartXml: /CA/page2.xml");
		assertEquals("/CA/page2.xml", app.currentPage);
		// lastError is cleared first, so an empty value afterwards means these calls raised no
		// error.
		run("global.lastError = ''; idlescreen.setsoftkey('left', 'Open'); idlescreen.activateendkey()");
		assertEquals("", run("global.lastError").toString());
	}
}
