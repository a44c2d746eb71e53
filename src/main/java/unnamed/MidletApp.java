/*
 * Runs the app controller on a MIDP device. The constructor reads settings (stored records first,
 * JAD properties second), chooses record-store or file storage, resolves the file root and creates
 * the app directory, then loads strings and saved settings. Screen handoff goes through
 * Display.getDisplay(midlet): launch, showPage and onResume put the wrapper or the canvas on
 * screen, prepareSync clears it and onExit restores it. Push registrations drive alarms and
 * incoming SMS, and createService maps service names to classes loaded by name.
 */
package unnamed;

import com.gardatro.midp.Main;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MidletApp extends AppController {
    private ScreenWrapper screenWrapper;
    private ScreenController screenController = null;
    /**
     * Taken from the runtime class of the Main passed to the constructor; it is static, so the
     * last instance built sets it.
     */
    public static String mainClassName;
    /**
     * Resolved file root with the optional AppDirectory setting appended; fixed once the
     * constructor finishes.
     */
    public final String appRoot;
    /**
     * Set only when file storage is requested, a file permission is not granted and
     * PromptForPermissions is true; hasPendingSync returns it.
     */
    public boolean promptForPermissions = false;
    
    public MidletApp(Main parent) {
        super(new ComponentFactory2(), parent);
        // screenController must exist before the first getSetting call, because getSetting reads
        // stored records through it. storage may be replaced by a FileManager later, but settings
        // stay in screenController.
        storage = screenController = new ScreenController(this);
        
        mainClassName = parent.getClass().getName();
        
        // Built with the visible flag as it stands before the fullscreen setting below is read.
        screenWrapper = new ScreenWrapper(visible && !parent.isOffline(), !parent.isDebugMode());
        PushRegistry.listConnections(true);
        
        String setting;
        if ((setting = getSetting("fullscreen")) != null)
        	visible = UiComponent.parseBoolean(setting);
        
        screen.fullScreen = visible;
        setting = getSetting("SurfsyncVersion");
        
        // A missing setting also lands in the catch, because Integer.parseInt(null) throws
        // NumberFormatException, so mode falls back to 4.
        try {
        	mode = Integer.parseInt(setting);
        } catch (NumberFormatException _ex) {
        	mode = 4;
        }
        
        setting = getSetting("UseFileSystem");
        
        if (setting != null && UiComponent.parseBoolean(setting)) {
        	int read = parent.checkPermission("javax.microedition.io.Connector.file.read"),
        		write = parent.checkPermission("javax.microedition.io.Connector.file.write");
        	
        	// A result other than 1 from either check counts as not granted here.
        	if (read != 1 || write != 1) {
        		setting = getSetting("PromptForPermissions");
        		if (setting != null && (promptForPermissions = UiComponent.parseBoolean(setting)))
        			showPermissionsAlert();
        	}
        	
        	// File storage replaces record storage whether or not the permissions were granted.
        	storage = new FileManager(this);
        }
        
        // The root is looked up in this order: the FileSystemRoot JAD property, then two system
        // property names, then the first root that FileSystemRegistry lists.
        String sub = null, root = parent.getAppProperty("FileSystemRoot");
        
        if (root == null) {
        	root = System.getProperty("fileconn.dir.private");
		}
        
        if (root == null) {
        	root = System.getProperty("filconn.dir.private");
        }
        
        Enumeration roots;
        
        // Listing roots is skipped while prompting for permissions, so root may stay null; the
        // store then gets no root, as the client only waits for the prompt to be dismissed.
        if (root == null && !promptForPermissions && (roots = FileSystemRegistry.listRoots()).hasMoreElements()) {
        	String firstRoot = (String)roots.nextElement();
        	
        	if (firstRoot.startsWith("file:")) {
        		root = firstRoot;
        	} else {
        		root = "file:///" + firstRoot;
        	}
        }
        
        if ((sub = getSetting("AppDirectory")) == null) {
        	appRoot = root;
        } else {
        	appRoot = root + sub;
        }
        
        // Directory creation is skipped when there is no root. An IOException is only printed, so
        // construction still completes.
        try {
        	if (root != null)
        		storage.makeDirectories(appRoot);
        } catch (IOException _ex) {
        	_ex.printStackTrace();
        }
        
        storage.setBypassCache(false);
        storage.setCacheEnabled(true);
        LocaleStrings.loadStrings(this);
        loadSettings();
    }
    
    /**
     * A found start page becomes the pending navigator request. Otherwise any earlier request is
     * left in place.
     */
    public final void onReady() {
    	StartPageLoader load = new StartPageLoader(this);
    	Statement page = load.load();
    	
    	if (page != null)
    		navigatorRequest = page;
    }
    
    /**
     * Gated by the static Main.enabled flag, not by this instance's enabled field.
     */
    public final void onResume() {
        if (Main.enabled)
            Display.getDisplay(midlet).setCurrent((Displayable)screen.canvas);
    }
    
    /**
     * Disables the app and clears the current displayable. onExit reverses both by enabling again
     * and calling onResume.
     */
    public final void prepareSync() {
        enabled = false;
        
        Display.getDisplay(midlet).setCurrent(null);
    }
    
    public final void onExit() {
        enabled = true;
        onResume();
    }
    
    /**
     * True only when a displayable is current and actually shown.
     */
    public final boolean isBusy() {
        Displayable showing = Display.getDisplay(midlet).getCurrent();
        
        if (showing == null || !showing.isShown())
            return false;
        
        return true;
    }
    
    public final void exitApplication(boolean stopPush) {
        if (stopPush) {
            try {
                // Registering a new alarm for this MIDlet class replaces any pending one, here
                // with a time a fixed long offset ahead. Failures are ignored, and heartbeat push
                // is turned off either way.
                PushRegistry.registerAlarm(midlet.getClass().getName(),
                System.currentTimeMillis() + 315360000000L);
            } catch (Exception ex) { }
            
            heartbeatPushEnabled = false;
        }
        
        if (midlet != null)
            midlet.exit();
        else
            shutdown();
    }
    
    private void showPermissionsAlert() {
        String msg, title;
        
        if ((msg = midlet.getAppProperty("PermissionsPrompt")) == null)
            msg = LocaleStrings.getString("permissions_text");
        
        if ((title = midlet.getAppProperty("PermissionsTitle")) == null)
            title = LocaleStrings.getString("permissions_title");
        
        Alert alert = new Alert(title, msg, null, AlertType.ERROR);
        // -2 is Alert.FOREVER, so the alert stays up until it is dismissed.
        alert.setTimeout(-2);
        alert.addCommand(Alert.DISMISS_COMMAND);
        // Dismissing the alert exits the MIDlet. The listener reaches the outer instance through
        // app, which its initializer block sets.
        alert.setCommandListener(new CommandListener() {
            private final MidletApp app;
            
            public final void commandAction(Command command, Displayable d) {
                if (Alert.DISMISS_COMMAND.equals(command))
                    app.midlet.exit();
            }
            {
                app = MidletApp.this;
            }
        });
        Display.getDisplay(midlet).setCurrent(alert);
    }
    
    public final boolean isUpdating() {
        // Only the first push connection whose URL starts with "sms", in any letter case, is
        // handled: one message is read and dispatched, then true is returned. A failure while
        // doing so gives false, and so does having no SMS connection.
        String[] connections;
        if ((connections = PushRegistry.listConnections(true)) == null || connections.length == 0)
            return false;
        
        for (int i=0; i<connections.length; i++) {
            if (connections[i].toLowerCase().startsWith("sms")) {
                MessageConnection smsConn = null;
                try {
                    try {
                        smsConn = (MessageConnection)Connector.open(connections[i]);
                    } catch (Exception ex) { }
                    
                    showIncomingSms(smsConn);
                    ((Connection)smsConn).close();
                } catch (Exception ex) {
                    return false;
                } finally {
                    try {
                        ((Connection)smsConn).close();
                    } catch (Exception ex) { }
                }
                
                return true;
            }
        }
        
        return false;
    }
    
    private void showIncomingSms(final MessageConnection smsConn) throws IOException {
        Message message;
        // receive blocks until a message arrives. Only text messages become an action carrying the
        // payload text; other messages are dropped.
        if ((message = smsConn.receive()) instanceof TextMessage) {
            ScriptValue payload = new ScriptValue(((TextMessage)message).getPayloadText());
            ChangeListener newAction = new ChangeListener(LocaleStrings.getString("incoming_SMS"),
            	8, 1, payload, null, this);
            dispatchEvent(newAction);
        }
    }
    
    /**
     * If a JAD property called name exists, its value names a system property, and only the digits
     * of that property are returned, e.g. "35-12 34" gives "351234"; if that property is unset the
     * result is "". Without the JAD property, the JAD "imei" property is returned, or "" if that
     * is absent too.
     */
    public final String getProperty(String name) {
        StringBuffer imeiBuffer = new StringBuffer();
        String propName, imei = null;
        
        if ((propName = midlet.getAppProperty(name)) != null) {
        	if ((imei = System.getProperty(propName)) != null) {
		        for (int i=0; i<imei.length(); i++) {
		            char c;
		
		            if ((c = imei.charAt(i)) >= '0' && c <= '9')
		                imeiBuffer.append(c);
		        }
		
		        return imeiBuffer.toString();
		    }
		} else {
			imei = midlet.getAppProperty("imei");
		}
		
		if (imei != null) {
			return imei;
		}
		
		return "";
    }
    
    /**
     * A stored value takes priority; if the read throws, for example on null data, the JAD
     * property is used instead. Settings are records at the store's root ("/" + name), so they
     * do not move with the directory of the page last opened.
     */
    public final String getSetting(String name) {
        try {
        	byte[] data = screenController.readBytes("/" + name);
            return new String(data);
        } catch (Exception ex) { }
        
        return midlet.getAppProperty(name);
    }
    
    public final void launch() {
        Display display = Display.getDisplay(midlet);
        // The permission alert that the constructor made current stays until it is dismissed; it
        // is set again, as MicroEmulator shows nothing set before the MIDlet started.
        if (hasPendingSync())
            display.setCurrent(display.getCurrent());
        else if (enabled)
            display.setCurrent(screenWrapper);
        
        super.launch();
    }
    
    /**
     * Returns true only when a restart page is pending, flashBacklight(10) returns false and a
     * vendor platform system property is set.
     */
    public final boolean isIdle() {
        if (restartPage != null &&
        	!Display.getDisplay(midlet).flashBacklight(10) &&
        	System.getProperty("com.sonyericsson.java.platform") != null) {
            return true;
        }
        
        return false;
    }
    
    public final void schedulePushAlarm(long time) {
        try {
            PushRegistry.registerAlarm(midlet.getClass().getName(), time);
            // The time is stored as decimal text under push_alarm_time. If registration throws,
            // nothing is written and the error is swallowed.
            writeFile("push_alarm_time", Long.toString(time).getBytes());
        } catch (Exception ex) { }
    }
    
    public final ChangeListener createAction(String label, int type, int priority, ScriptValue value, Widget target) {
        int commandType = type;
        
        // Type -1 is mapped to Command.OK; every other value is passed through unchanged.
        switch (type) {
            case -1:
                commandType = Command.OK;
            break;
            
            default:
                break;
        }
        
        return new ChangeListener(label, commandType, priority, value, target, this);
    }
    
    /**
     * The name is stored at the record root with a leading "/", the same keys that getSetting and
     * readFile read. A RecordStoreException is dropped, so a failed write is silent.
     */
    public final void writeFile(String name, byte[] data) {
        try {
            screenController.writeBytes("/" + name, data);
        } catch (RecordStoreException _ex) { }
    }
    
    public final boolean hasPendingSync() {
        return promptForPermissions;
    }
    
    private static MultimediaPlayer createMultimediaPlayer() {
        return new MediaPlayback();
    }
    
    public final void showPage() {
        Display2 canvas = screen.canvas;
        try {
            Display display;
            // The canvas is made current only when it is not already current. A runtime failure is
            // passed to handleError instead of being thrown.
            if ((display = Display.getDisplay(midlet)).getCurrent() != canvas)
                display.setCurrent((ScreenCanvas)canvas);
        } catch (RuntimeException ex) {
            handleError(new ErrorInfo(ex.toString(), "PageCreator.showPage", 1));
        }
    }
	
    public final byte[] readFile(String name) {
        return screenController.readBytes("/" + name);
    }
  
    public final Adapter createHttpClient() {
        return new EventHandler(this);
    }
    
    public final AsyncLoader createSmsTransport() {
        return new SmsTransport();
    }
    
    /**
     * Returns null when the plugin class cannot be loaded or created, so MMS support is optional.
     */
    public final MmsSession createMmsSession() {
        try {
        	return (MmsSession)(Class.forName("unnamed.PluginImpl").newInstance());
        } catch (Exception ex) {
        	return null;
        }
    }
    
    /**
     * Each known name maps to one class loaded by name, and an unknown name returns null. Load or
     * creation failures reach the caller, except a missing MidletManager, which falls back as
     * noted below.
     */
    public final StateListener createService(String name) throws Exception {
        StateListener service = null;
        
        if ("device".equals(name)) {
            service = (StateListener)(Class.forName("unnamed.DeviceInfo").newInstance());
        } else if ("contactsmanager".equals(name)) {
            service = (StateListener)(Class.forName("unnamed.ContactPicker").newInstance());
        } else if ("multimedia".equals(name)) {
            service = MidletApp.createMultimediaPlayer();
        } else if ("qatest".equals(name)) {
            service = (StateListener)(Class.forName("unnamed.DeviceInfo2").newInstance());
        } else if ("apploader".equals(name)) {
            // "apploader" tries MidletManager first and falls back to AppManagerBase only when
            // MidletManager is absent.
            try {
                service = (StateListener)(Class.forName("unnamed.MidletManager").newInstance());
            } catch (ClassNotFoundException e) { }
            
            if (service == null) {
                service = (StateListener)(Class.forName("unnamed.AppManagerBase").newInstance());
            }
        } else if ("idlescreen".equals(name)) {
            service = (StateListener)(Class.forName("unnamed.SoftKeyHandler").newInstance());
        }
        
        return service;
    }

    public final ImageFactory getImageFactory() {
		return new DefaultTransform();
    }
}
