package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/** 
 * A form showing the update progress in a gauge.
 * The update can be cancelled with the cancel command.
 */
public final class ProgressForm implements Displayable2, CommandListener {
	
	/** The gauge (or progress bar) indicating the progress */
	private Gauge progressGauge;
	
	/** The Form instance that is shown */
	private Form form;
	
	/** The AppController that uses this screen */
	private AppController midlet;
	
	/** The command for canceling */
	private Command cancelCommand;
	
	/** Instantiates a new ProgressForm object
	 * @param midlet The owning application
	 */
	public ProgressForm (final AppController midlet) {
		
		// Displays the update progress and turns Cancel into async mode on the controller.
		this.midlet = midlet;
		
		final String updateMessage = LocaleStrings.getString ("updating_title"),
			updateInfo = LocaleStrings.getString ("updating_after_error");
		
		form = new Form (updateMessage);
		
		// Create the progress gauge
		progressGauge = new Gauge ("Progress:", false, 100, 0);
		
		form.append (updateInfo);
		form.append (progressGauge);
		
		cancelCommand = new Command ("Cancel", Command.CANCEL, 2);
		
		((Displayable) form).addCommand (cancelCommand);
		((Displayable) form).setCommandListener (this);
		
	}
	
	public final void show () {
		Display.getDisplay (midlet.getMidlet ()).setCurrent (form);
	}
	
	public final void commandAction (Command c, final Displayable d) {
		// Only the cancel command of this form triggers async mode.
		if (c == cancelCommand && d == form) {
			midlet.exitApplication (true); // Cancel update
		}
	}

	public final boolean onProgress (final int progressType, final int downloadId,
			final int currentKb, final int totalKb, final String message, final int progressMax) {
		
		// Progress of type 5 is not shown on the gauge
		if (totalKb > 0 && progressType != 5) {
		
			// Set the value of the progress bar
			progressGauge.setValue (100 * currentKb / totalKb);
			
			return true;
			
		}
		
		return false;
		
	}
	
	public final boolean onProgress (final int progressType, final int downloadId,
			final int currentKb, final int totalKb, final String message) {
		// message is not passed on; the empty string and 0 are passed instead.
		return onProgress (progressType, downloadId, currentKb, totalKb, "", 0);
	}
	
	public final boolean onProgress (final int progressType, final int downloadId,
			final int currentKb, final int totalKb, final String message,
			final String errorMessage, final int kbytesPerTimeUnit) {
		
		// Passes errorMessage as the message and the rate as progressMax; neither affects the
		// gauge.
		return onProgress (progressType, downloadId, currentKb, totalKb, errorMessage, kbytesPerTimeUnit);
		
	}

}
