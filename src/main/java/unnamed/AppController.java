/*
 * Runs the application's lifecycle, page navigation, scheduled updates and error handling around a
 * page engine, a resource store and a sync queue. The constructor wires the collaborators that a
 * ComponentFactory2 supplies. launch then runs initialize and, unless a sync is pending, start,
 * which picks the first page and schedules updates. Script statements enter through dispatch and
 * go to handleNavigator or handleContentServer. A "next" request loads the page on a new thread
 * through loadPage while holding the history stack's monitor. Errors end in handleError. The
 * service registry, the flag byte, the timer and the rendering and loading flags are static, so
 * they are shared by every controller instance.
 */
package unnamed;

import com.gardatro.midp.Main;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AppController implements DisplayNode {
    public boolean pageLoaded;
    public boolean errorCallbacksEnabled;
    public boolean initialized;
    public boolean showBusyDialog;
    public String imeiPropertyName;
    public String startupPage;
    public String defaultPage;
    public String userAgent;
    public long updateInterval;
    public String syncAskPage;
    public boolean syncWithTemp;
    public boolean copyFilesLater;
    public boolean updateWhileRoaming;
    public boolean heartbeatPushEnabled;
    public String defaultSyncCallback;
    public String heartbeatPushXml;
    public String copyFilesStartupXml;
    public String restartPage;
    public String idleReturnXml;
    public boolean asyncImages;
    public boolean updateOnError;
    public boolean resetOnError;
    public static boolean messageShown;
    public static boolean repaintEnabled;
    /**
     * Argument array for the script error callback. It is allocated on first use and then refilled
     * for each error.
     */
    private ScriptValue[] errorArgs;
    /**
     * Six reusable slots for progress callbacks: type, status, current, total, text and index.
     */
    private ScriptValue[] stateArgs;
    public static boolean rendering;
    public static boolean loadingPage;
    /**
     * Byte that is saved to the "flags" file. Bit 0x2 is the sync flag, which start and shutdown
     * test.
     */
    public static byte flags;
    public static String message;
    /**
     * Stack of String[2] entries, each holding a page path and the name of the item that had
     * focus. Its monitor also serialises page loads and back navigation.
     */
    public Stack history;
    /**
     * Registry of services by name. It is static, so it outlives a single controller until
     * resetStatics or shutdown empties it.
     */
    private static final Hashtable services;
    public SyncManager syncQueue;
    public Logger logger;
    public PageEngine pageEngine;
    public String defaultName;
    public String currentPage;
    public ResourceStore storage;
    /**
     * Shared navigation statement. start, back navigation, loadPage's fallback and resetNavigator
     * rewrite its type and params in place before dispatching it again.
     */
    public Statement navigatorRequest;
    /**
     * Periodic update statement with null params, which runUpdate hands to the sync queue.
     */
    private static final Statement updateRequest;
    private TimerTask updateTask = null;
    public boolean visible;
    public boolean enabled;
    public int mode;
    /**
     * Monitor that only restart takes.
     */
    private Object lock;
    /**
     * Static timer. Each new controller replaces it, and shutdown cancels it.
     */
    public static Timer timer;
    public Repainter screen;
    public ObjectFactory dialogFactory;
    public Main midlet;
    private DocumentLoader resourceLoader;
    
    /**
     * Builds the collaborators in a fixed order. It does not read settings or show pages;
     * initialize, loadSettings and start do that later.
     */
    public AppController(final ComponentFactory2 factory, final Main midlet) {
        this.resourceLoader = null;
        this.pageLoaded = false;
        this.errorCallbacksEnabled = true;
        this.initialized = false;
        this.showBusyDialog = false;
        this.updateInterval = 0L;
        this.syncWithTemp = false;
        this.copyFilesLater = true;
        this.updateWhileRoaming = true;
        this.heartbeatPushEnabled = false;
        this.asyncImages = true;
        this.updateOnError = false;
        this.resetOnError = false;
        this.errorArgs = null;
        this.stateArgs = null;
        this.visible = true;
        this.enabled = true;
        this.lock = new Object();
        // Clears the message, flags and rendering state and the service registry left behind by
        // any earlier controller.
        resetStatics();
        this.midlet = midlet;
        // Cancels the previous timer so that tasks scheduled by an earlier controller stop
        // running.
        if (AppController.timer != null) {
            AppController.timer.cancel();
        }
        AppController.timer = new Timer();
        this.dialogFactory = factory.createDialogFactory();
        this.storage = factory.createStorage(this);
        LocaleStrings.loadStrings(this);
        this.screen = factory.createScreen(this);
        this.resourceLoader = factory.createDocumentLoader(this);
        this.syncQueue = new SyncManager(this, factory.createHttpClient(this));
    }
    
    /**
     * Returns every static field to its starting value, including emptying the shared service
     * table.
     */
    private static void resetStatics() {
        AppController.messageShown = false;
        AppController.repaintEnabled = false;
        AppController.rendering = false;
        AppController.loadingPage = false;
        AppController.flags = 0;
        AppController.message = null;
        AppController.services.clear();
    }
    
    /**
     * Reads the start, idle-restart and idle-return pages, then creates the navigator statement,
     * the history stack and the page engine. initialized is set last, which makes later launch
     * calls take their resume branch.
     */
    public final void initialize() {
        this.defaultPage = this.midlet.getStartXml();
        this.restartPage = this.midlet.getIdleStartXml();
        this.idleReturnXml = this.getSetting("IdleReturnXml");
        String startJs;
        if ((startJs = this.midlet.getStartJs()) != null) {
            this.startupPage = startJs;
        }
        else {
            this.startupPage = "/CA/startup.js";
        }
        // The initial navigation targets the default page. start may replace the argument before
        // dispatching it.
        this.navigatorRequest = new Statement("navigator", "next", new ScriptValue[] { new ScriptValue(this.defaultPage) });
        // Copies the value that loadSettings stored in showBusyDialog, or false if loadSettings
        // has not run yet.
        AppController.repaintEnabled = this.showBusyDialog;
        this.history = new Stack();
        this.pageEngine = new PageEngine(this);
        this.pageEngine.attach(this);
        this.initialized = true;
    }
    
    public abstract void onReady();
    
    /**
     * Loads each setting through getSetting, which these branches treat as returning null when a
     * key is absent. Most absent booleans reset to false. UpdateWhileRoaming defaults to true, and
     * a missing AsyncImages leaves the current value in place.
     */
    public final void loadSettings() {
        String syncWithTemp;
        if ((syncWithTemp = this.getSetting("SyncWithTemp")) == null) {
            this.syncWithTemp = false;
        }
        else {
            this.syncWithTemp = UiComponent.parseBoolean(syncWithTemp);
        }
        String showBusyDialog;
        if ((showBusyDialog = this.getSetting("ShowBusyDialog")) == null) {
            this.showBusyDialog = false;
        }
        else {
            this.showBusyDialog = UiComponent.parseBoolean(showBusyDialog);
        }
        // A missing or unparseable UpdateTime leaves the value at 0. Any value below one minute is
        // also forced to 0, and start then schedules no updates. For example, "30000" becomes 0
        // and "120000" stays 120000.
        long updateInterval = 0L;
        try {
            updateInterval = Long.parseLong(this.getSetting("UpdateTime"));
        }
        catch (Exception ex) {}
        if (updateInterval < 60000L) {
            updateInterval = 0L;
        }
        this.updateInterval = updateInterval;
        this.userAgent = this.getSetting("UserAgent");
        String qaTest;
        if ((qaTest = this.getSetting("QATest")) != null) {
            UiComponent.parseBoolean(qaTest);
        }
        String asyncImages;
        if ((asyncImages = this.getSetting("AsyncImages")) != null) {
            this.asyncImages = UiComponent.parseBoolean(asyncImages);
            // Image loading runs synchronously exactly when async images are turned off.
            this.storage.setSynchronous(!this.asyncImages);
        }
        String syncAskPage;
        if ((syncAskPage = this.getSetting("SyncAsk")) != null) {
            this.syncAskPage = syncAskPage;
        }
        else {
            this.syncAskPage = null;
        }
        String updateOnError;
        if ((updateOnError = this.getSetting("UpdateOnError")) != null) {
            this.updateOnError = UiComponent.parseBoolean(updateOnError);
        }
        else {
            this.updateOnError = false;
        }
        String resetOnError;
        if ((resetOnError = this.getSetting("ResetOnError")) != null) {
            this.resetOnError = UiComponent.parseBoolean(resetOnError);
        }
        else {
            this.resetOnError = false;
        }
        String copyFilesLater;
        if ((copyFilesLater = this.getSetting("CopyFilesLater")) != null) {
            this.copyFilesLater = UiComponent.parseBoolean(copyFilesLater);
        }
        else {
            this.copyFilesLater = false;
        }
        String updateWhileRoaming;
        if ((updateWhileRoaming = this.getSetting("UpdateWhileRoaming")) != null) {
            this.updateWhileRoaming = UiComponent.parseBoolean(updateWhileRoaming);
        }
        else {
            this.updateWhileRoaming = true;
        }
        String heartbeatPushEnabled;
        if ((heartbeatPushEnabled = this.getSetting("HeartbeatPushEnabled")) != null) {
            this.heartbeatPushEnabled = UiComponent.parseBoolean(heartbeatPushEnabled);
        }
        else {
            this.heartbeatPushEnabled = false;
        }
        String supportArabic;
        if ((supportArabic = this.getSetting("SupportArabic")) != null) {
            // The Arabic support switch is static on TextFont, so it applies to all text
            // rendering.
            TextFont.arabicSupport = UiComponent.parseBoolean(supportArabic);
        }
        else {
            TextFont.arabicSupport = false;
        }
        this.defaultSyncCallback = this.getSetting("DefaultSyncCallback");
        this.heartbeatPushXml = this.getSetting("HeartbeatPushXML");
        this.copyFilesStartupXml = this.getSetting("CopyFilesStartupXML");
        // Reads a property through getProperty, not a setting.
        this.imeiPropertyName = this.getProperty("ImeiPropertyName");
    }
    
    /**
     * Runs startup in this order: load the checksum cache, run the startup script if it exists,
     * call onReady, create the logger, restore the flags, choose and dispatch the first page, then
     * schedule the periodic update. Each failing step is reported and the steps after it still
     * run.
     */
    public final void start() {
        try {
            this.storage.loadChecksums();
        }
        catch (IOException ex2) {
            this.reportError("Could not deserialise checksum cache stored in " + "/chksums", "", 3, ex2);
        }
        try {
            // The startup script is optional, and nothing runs when the file is missing.
            if (this.storage.resourceExists(this.startupPage)) {
                this.pageEngine.runFile(this.startupPage, (Hashtable) null);
            }
        }
        catch (Exception ex) {
            this.reportError("Invalid XML syntax in " + this.startupPage, this.startupPage, 5, ex);
        }
        this.onReady();
        this.logger = new Logger(this);
        Logger.init();
        try {
            // A missing or empty flags file falls back to 0. Only the first byte is used, and the
            // bits of SyncManager.retryCount are cleared on every start.
            final byte[] flagsFile = this.readFile("flags");
            AppController.flags = flagsFile[0];
            AppController.flags &= ~SyncManager.retryCount;
        }
        catch (Exception ex3) {
            // Any failure while reading the flags file leaves every flag cleared.
            AppController.flags = 0;
        }
        try {
            // delay holds the milliseconds until the next update is due, or 5000 when last_updated
            // cannot be parsed.
            long delay = this.getRemainingTime();
            boolean heartbeatStart = false;
            if (this.heartbeatPushEnabled) {
                try {
                    final long pushAlarmTime = Long.parseLong(this.getSetting("push_alarm_time"));
                    final long currentTimeMillis = System.currentTimeMillis();
                    // A push alarm that fired less than 10 seconds ago counts as a heartbeat
                    // start. An older one shortens the update delay to 5 seconds. For example, an
                    // alarm 3000 ms in the past gives a heartbeat start, and one 20000 ms in the
                    // past gives delay 5000. A future alarm or an unparseable one changes nothing.
                    if (pushAlarmTime < currentTimeMillis) {
                        if (pushAlarmTime + 10000L > currentTimeMillis) {
                            heartbeatStart = true;
                        }
                        else {
                            delay = 5000L;
                        }
                    }
                }
                catch (NumberFormatException ex4) {}
            }
            // The first page is chosen only when no page is loaded and no update is running. The
            // order of preference is: the SyncAsk page while sync flag 0x2 is set, the heartbeat
            // page, the copy-files page when sync files exist, the idle restart page, and
            // otherwise the default page set in initialize.
            if (!this.pageLoaded && !this.isUpdating()) {
                if ((AppController.flags & 0x2) != 0x0 && this.syncAskPage != null) {
                    this.navigatorRequest.params[0] = new ScriptValue(this.syncAskPage);
                }
                else if (heartbeatStart && this.heartbeatPushXml != null) {
                    this.navigatorRequest.params[0] = new ScriptValue(this.heartbeatPushXml);
                }
                else if (this.hasSyncFiles() && this.copyFilesStartupXml != null) {
                    this.navigatorRequest.params[0] = new ScriptValue(this.copyFilesStartupXml);
                }
                else if (this.isIdle()) {
                    this.navigatorRequest.params[0] = new ScriptValue(this.restartPage);
                }
                this.dispatch(this.navigatorRequest);
            }
            try {
                if (AppController.timer != null && this.updateInterval > 0L) {
                    // A positive delay schedules runUpdate for later and ends start. A zero or
                    // negative delay means the update is overdue and runs at once. For example,
                    // last_updated 90000 ms ago with a 60000 ms interval gives -30000, so
                    // runUpdate runs immediately.
                    if (delay > 0L) {
                        AppController.timer.schedule(this.updateTask = new TimerTask() {
                            final private AppController owner = AppController.this;
                            
                            public final void run() {
                                this.owner.runUpdate();
                            }
                        }, delay);
                        return;
                    }
                    this.runUpdate();
                }
            }
            catch (Exception ex5) {
                this.reportError("Could not start automatic update.", "", 5, ex5);
            }
        }
        catch (Exception ex6) {
            this.reportError("Could not start application. Error: " + ex6.getMessage(), "", 5, ex6);
        }
        catch (Error error) {
            this.reportError("Could not start application. Error: " + error.getMessage(), "", 5, error);
        }
    }
    
    public abstract boolean isIdle();
    
    public abstract boolean isUpdating();
    
    /**
     * Routes a statement by its name: "navigator" requests go to handleNavigator, except
     * "flushimagecache", and "contentserver" requests go to handleContentServer. Any other name is
     * ignored. A null statement only hides the message.
     */
    public final void dispatch(final Statement statement) {
        try {
            if (statement == null) {
                this.showMessage(false, null);
                return;
            }
            if (statement.name.equals("navigator")) {
                if (statement.type.equals("flushimagecache")) {
                    // When the store has no image cache there is nothing to clear.
                    if (this.storage.getCache() == null) {
                        return;
                    }
                    this.storage.getCache().clear();
                }
                else {
                    this.handleNavigator(statement);
                }
            }
            else {
                if (!statement.name.equals("contentserver")) {
                    return;
                }
                this.handleContentServer(statement);
            }
        }
        catch (ErrorException ex) {
            // A code-4 error without a location is given the current page before it is reported.
            if (ex.error.source == null || ex.error.source.equals("")) {
                switch (ex.error.code) {
                    case 4: {
                        ex.error.source = this.currentPage;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            this.handleError(ex.error);
            // Each failure path turns the shared navigator request into a back request through
            // resetNavigator.
            this.resetNavigator();
        }
        catch (PClosure ex3) {
            this.reportError(ex3.getMessage(), this.currentPage, 4, ex3);
            this.resetNavigator();
        }
        catch (IOException ex4) {
            ex4.printStackTrace();
            this.resetNavigator();
        }
    }
    
    /**
     * Leaves the params of the shared request untouched. Only its name and type become
     * navigator.back, and the message flag is cleared.
     */
    private void resetNavigator() {
        AppController.messageShown = false;
        this.navigatorRequest.name = "navigator";
        this.navigatorRequest.type = "back";
    }
    
    /**
     * Looks services up lazily and caches them. "sync" and "channelmanager" are created by
     * reflection from fixed class names, and mode 4 selects the channel manager class. All other
     * names go to createService. A null result is not cached, so the next call asks createService
     * again.
     */
    public final StateListener getService(final String name) throws Exception {
        StateListener service;
        if ((service = (StateListener)AppController.services.get(name)) == null) {
            if ("sync".equals(name)) {
                service = (StateListener)Class.forName("unnamed.SyncCommandHandler").newInstance();
            }
            else if ("channelmanager".equals(name)) {
                if (this.mode == 4) {
                    service = (StateListener)Class.forName("unnamed.ChannelManager").newInstance();
                }
                else {
                    service = (StateListener)Class.forName("unnamed.ChannelService").newInstance();
                }
            }
            else {
                service = this.createService(name);
            }
            if (service != null) {
                this.registerService(name, service);
            }
        }
        return service;
    }
    
    public abstract StateListener createService(final String name) throws Exception;
    
    public abstract void exitApplication(final boolean stopPush);
    
    /**
     * Shuts down in this order: finish any deferred copy of sync files, stop the page engine and
     * the update task, close and remove every service, save the checksums, shut the store, cancel
     * the timer, and stop the screen.
     */
    public final void shutdown() {
        try {
            // Sync files are copied now only when no sync permission is pending, copying was
            // deferred by CopyFilesLater, and sync flag 0x2 is clear.
            if (!this.hasPendingSync() && this.hasSyncFiles() && this.copyFilesLater && (AppController.flags & 0x2) == 0x0) {
                this.prepareSync();
                this.syncQueue.finishSync(new Statement("contentserver", "doupdatecopy", null));
            }
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
        if (this.pageEngine != null) {
            this.pageEngine.stop();
        }
        if (this.updateTask != null) {
            this.updateTask.cancel();
        }
        // Each registered service gets onClosed before it is removed from the shared table.
        final Enumeration<String> keys = (Enumeration<String>)AppController.services.keys();
        while (keys.hasMoreElements()) {
            final String name = keys.nextElement();
            ((StateListener)AppController.services.get(name)).onClosed();
            AppController.services.remove(name);
        }
        if (this.storage != null) {
            try {
                // While the permission prompt is pending the checksums were never loaded, and
                // the store may have no root.
                if (!this.hasPendingSync()) {
                    this.storage.saveChecksums();
                }
            }
            catch (IOException ex3) {
                ex3.printStackTrace();
            }
            this.storage.shutdown(true);
        }
        // The timer is nulled, so start skips scheduling updates until a new controller creates
        // another timer.
        if (AppController.timer != null) {
            AppController.timer.cancel();
            AppController.timer = null;
        }
        this.screen.stopPainting();
        this.screen.stop();
    }
    
    public abstract boolean hasPendingSync();
    
    /**
     * Pending sync files are marked by the entry /sync_files in the store. A null store counts as
     * none.
     */
    private boolean hasSyncFiles() throws IOException {
        return this.storage != null && this.storage.exists("/sync_files");
    }
    
    public abstract boolean isBusy();
    
    public abstract void prepareSync();
    
    private final void scheduleTimer(final Statement statement) {
        // The delay in milliseconds comes from the first parameter as a decimal string. Text that
        // is not a number leaves the default of one minute.
        long delay = 60000L;
        try {
            delay = Long.parseLong((String)statement.params[0].objectValue);
        }
        catch (NumberFormatException ex) {}
        AppController.timer.schedule(new TimerTask() {
            public final void run() {
            }
        }, delay);
    }
    
    /**
     * Unknown content-server types are ignored.
     */
    private final void handleContentServer(final Statement statement) {
        if (statement.type.equals("timer")) {
            this.scheduleTimer(statement);
        }
        else if (statement.type.equals("doupdate")) {
            this.syncQueue.enqueue(statement);
        }
        else if (statement.type.equals("doupdatecopy")) {
            this.syncQueue.finishSync(statement);
        }
        else if (statement.type.equals("showresetalert")) {
            // handleReset returns false only when the reset was accepted but deleting or
            // navigating failed, and the midlet then exits.
            if (!this.handleReset()) {
                this.midlet.exit();
            }
        }
    }
    
    public final void handleNavigator(final Statement statement) throws IOException {
        // A "next" request takes one to three params: page path, name of the item to focus, and
        // the back marker "b". It is loaded on a new thread, using a copy made by Statement.copy,
        // so dispatch returns before the page is shown.
        if (statement.type.equals("next")) {
            checkArgs(statement.params, 1, 3, statement);
            final Statement copy = Statement.copy(statement);
            new Thread() {
                final private Statement request = copy;
                final private AppController owner = AppController.this;
                
                public final void run() {
                    try {
                        // Holding the history monitor keeps this load from interleaving with back
                        // navigation or another page load.
                        synchronized (this.owner.history) {
                            AppController.loadPageRequest(this.owner, this.request);
                        }
                    }
                    catch (IOException ex) {}
                    catch (ErrorException ex) {
                        // As in dispatch, a code-4 error without a location is given the page.
                        if (ex.error.code == 4 && (ex.error.source == null || ex.error.source.equals(""))) {
                            ex.error.source = this.owner.currentPage;
                        }
                        this.owner.handleError(ex.error);
                    }
                    catch (PClosure ex) {
                        this.owner.reportError(ex.getMessage(), this.owner.currentPage, 4, ex);
                    }
                }
            }.start();
        }
        else if ("back".equals(statement.type)) {
            // Back takes an optional step count. A missing or non-numeric count means one step.
            // Entries are popped until the count is reached or the stack is empty. For example,
            // with history [A, B, C] and a count of 2, C and then B are popped, and B is loaded.
            synchronized (this.history) {
                checkArgs(statement.params, 0, 1, statement);
                if (this.history.isEmpty()) {
                    return;
                }
                int steps = 1;
                if (statement.params.length == 1) {
                    try {
                        steps = Integer.parseInt(statement.params[0].toString());
                    }
                    catch (NumberFormatException ex) {}
                }
                String[] entry = null;
                for (int i = 0; i < steps && this.history.size() > 0; ++i) {
                    entry = (String[])this.history.pop();
                }
                // When nothing was popped, or the popped entry is the page already shown, painting
                // simply resumes instead of reloading it.
                if (entry == null || entry[0] == null || this.currentPage.equals(entry[0])) {
                    this.screen.startPainting();
                    return;
                }
                this.navigatorRequest.type = "next";
                // The third param "b" tells loadPage that this is back navigation, so the page
                // being left is not pushed again. The popped focus name is restored on the loaded
                // page.
                this.navigatorRequest.params = new ScriptValue[] { new ScriptValue(entry[0]), new ScriptValue(entry[1]), new ScriptValue("b") };
            }
            // The shared request is dispatched after the history lock has been released.
            this.dispatch(this.navigatorRequest);
        }
        else if ("refresh".equals(statement.type)) {
            // Refresh reloads the current page with the back marker, so history is unchanged. No
            // item is named for focus.
            this.dispatch(new Statement("navigator", "next", new ScriptValue[] { new ScriptValue(this.currentPage), null, new ScriptValue("b") }));
        }
        else if ("exit".equals(statement.type)) {
            checkArgs(statement.params, 0, 1, statement);
            this.stopMultimedia();
            boolean stopPush = false;
            // The optional first param becomes the stopPush flag passed to exitApplication.
            if (statement.params != null && statement.params.length > 0) {
                stopPush = statement.params[0].toBoolean();
            }
            this.exitApplication(stopPush);
        }
        else if ("executefocused".equals(statement.type)) {
            if (this.screen.listener != null) {
                final UiComponent focused = this.screen.listener.getFocusedLeaf();
                // Only a focused leaf that is an InteractiveElement is clicked. Any other focus is
                // ignored.
                if (focused != null && focused instanceof InteractiveElement) {
                    ((InteractiveElement)focused).performClick();
                }
            }
        }
        else {
            // An unknown navigator function aborts its source statement and is reported as code 3.
            statement.source.abort();
            this.handleError(new ErrorInfo("Invalid/unknown navigator function: " + statement.type, "navigator." + statement.type, 3));
        }
    }
    
    /**
     * Replaces the shown page with the path in params[0]. Unless the request carries the back
     * marker, it first pushes the page being left onto history. It then opens the page, compiling
     * it if the engine compiles, loads it into the screen, restores focus and runs the page's load
     * handler. If another page is still rendering, the request is dropped.
     */
    private void loadPage(final Statement statement) throws IOException {
        InputStream stream = null;
        Reader reader = null;
        this.stopMultimedia();
        if (AppController.rendering) {
            System.out.println("WARNING: still rendering previous page");
            return;
        }
        try {
            // Shuts the store without a full shutdown before the page switch. Only shutdown passes
            // true.
            this.storage.shutdown(false);
            if (statement.params.length != 3 || !"b".equals(statement.params[2].toString())) {
                final String[] entry = new String[2];
                if (this.currentPage != null) {
                    this.currentPage = this.storage.resolvePath(this.currentPage);
                }
                final int last = this.history.size() - 1;
                entry[0] = this.currentPage;
                try {
                    // With no screen listener yet, the focus name stays null.
                    entry[1] = this.screen.listener.getFocusedItemName();
                }
                catch (NullPointerException ex) {}
                // an earlier entry for this page (above the bottom one) is dropped together with everything after it
                for (int index = last; index >= 0; --index) {
                    final String[] older = (String[])this.history.elementAt(index);
                    // A matching entry at index 0 is kept. For example, with history [A, B, C] and
                    // B being left, the stack is cut to [A], and B is then pushed, giving [A, B].
                    if (entry[0].equals(older[0]) && index > 0) {
                        this.history.setSize(index);
                        break;
                    }
                }
                // A first page has no predecessor, so nothing is pushed.
                if (entry[0] != null) {
                    this.history.push(entry);
                }
            }
            this.currentPage = statement.params[0].toString();
            try {
                AppController.rendering = true;
                AppController.loadingPage = true;
                // A compiling engine prefers a precompiled file under the name from compiledName.
                // When that file is absent, it reads the source text. A non-compiling engine
                // streams the page file directly.
                if (this.pageEngine.isCompiling()) {
                    final String compiledName = PageEngine.compiledName(this.currentPage);
                    if (this.storage.resourceExists(compiledName)) {
                        stream = this.storage.openStream(compiledName);
                    }
                    else {
                        reader = this.storage.openReaderAt(this.currentPage);
                    }
                }
                else {
                    stream = this.storage.openStream(this.currentPage);
                }
                // When neither source opened, the current page falls back to the top history
                // entry, which is popped, and the failure is reported as code 5.
                if (reader == null && stream == null) {
                    if (!this.history.empty()) {
                        this.currentPage = ((String[])this.history.pop())[0];
                    }
                    AppController.rendering = false;
                    AppController.loadingPage = false;
                    this.handleError(new ErrorInfo("File cannot be opened", this.currentPage, 5));
                    return;
                }
            }
            catch (IllegalArgumentException ex2) {
                AppController.rendering = false;
                AppController.loadingPage = false;
                return;
            }
            catch (IOException ex3) {
                AppController.loadingPage = false;
                AppController.rendering = false;
                this.handleError(new ErrorInfo("Error in " + statement.name + " " + statement.name + ": " + ex3.getMessage(), statement.name + "." + statement.type, 5));
                return;
            }
            // Painting stops and the old listener is cleared before the new page is parsed.
            this.screen.stopPainting();
            this.screen.show();
            this.screen.clearListener();
            if (this.pageEngine.isCompiling()) {
                if (reader != null) {
                    // Source text is compiled straight into a stream. A precompiled stream is run
                    // through compileStream again, and its UTF-8 text output becomes the stream
                    // that is loaded.
                    stream = this.pageEngine.compileReader(reader, this.currentPage, true);
                    reader.close();
                    reader = null;
                }
                else {
                    final StringBuffer sb = new StringBuffer();
                    this.pageEngine.compileStream(stream, true, null, sb);
                    stream.close();
                    stream = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
                }
            }
            if (stream != null) {
                PageLoader.loadPage(stream, this);
                stream.close();
                stream = null;
                // params[1], when present, names the element that gets focus once the page is
                // loaded.
                if (statement != null && statement.params.length > 1 && statement.params[1] != null) {
                    final UiComponent element = this.screen.findElement(statement.params[1].toString());
                    if (element != null) {
                        element.requestFocus();
                    }
                }
                this.screen.startPainting();
                this.pageLoaded = true;
                AppController.rendering = false;
                // The page's load handler is dispatched only after painting has restarted and
                // rendering has been cleared.
                this.dispatchEvent(this.screen.listener.onLoadHandler);
            }
            else {
                // If no stream remains after compiling, the default page is loaded through the
                // shared request. The flags are cleared first so that this nested load is not
                // skipped as still rendering.
                this.navigatorRequest.type = "next";
                this.navigatorRequest.params = new ScriptValue[] { new ScriptValue(this.defaultPage) };
                AppController.loadingPage = false;
                AppController.rendering = false;
                this.dispatch(this.navigatorRequest);
            }
            AppController.loadingPage = false;
            AppController.rendering = false;
        }
        finally {
            // The finally block clears both flags and closes whatever source is still open on
            // every exit path.
            AppController.loadingPage = false;
            AppController.rendering = false;
            if (stream != null) {
                stream.close();
            }
            if (reader != null) {
                reader.close();
            }
        }
    }
    
    /**
     * Closes the registered multimedia service, if there is one, and stops the page engine before
     * a page switch or exit.
     */
    private final void stopMultimedia() {
        final StateListener service;
        if ((service = (StateListener)AppController.services.get("multimedia")) != null) {
            service.onClosed();
        }
        this.pageEngine.stop();
    }
    
    public final void setMediaPaused(final boolean playing) {
        final MultimediaPlayer multimediaPlayer;
        // Looks up the "multimedia" entry, treats it as a MultimediaPlayer, and passes the
        // argument to its setPlaying.
        if ((multimediaPlayer = (MultimediaPlayer)AppController.services.get("multimedia")) != null) {
            multimediaPlayer.setPlaying(playing);
        }
    }
    
    public final void dispatchEvent(final ChangeListener changeListener) {
        if (changeListener != null) {
            // The listener's own label is passed along to the page engine's change handling.
            this.pageEngine.handleChange(changeListener, changeListener.getLabel());
        }
    }
    
    public abstract void onExit();
    
    /**
     * Both branches repaint the whole canvas only while repainting is enabled. Otherwise just the
     * static message state changes.
     */
    public final void showMessage(final boolean show, final String message) {
        if (show) {
            AppController.messageShown = true;
            AppController.message = message;
            if (AppController.repaintEnabled) {
                this.screen.addDirtyRegion(0, 0, this.screen.canvas.getWidth(), this.screen.canvas.getHeight());
            }
        }
        else {
            AppController.messageShown = false;
            AppController.message = null;
            if (AppController.repaintEnabled) {
                this.screen.addDirtyRegion(0, 0, this.screen.canvas.getWidth(), this.screen.canvas.getHeight());
            }
        }
    }
    
    public final void reportError(final String message, final String location, final int code, final Error error) {
        this.handleError(new ErrorInfo(message, location, code, error));
    }
    
    public final void reportError(final String message, final String location, final int code, final Exception ex) {
        this.handleError(new ErrorInfo(message, location, code, ex));
    }
    
    /**
     * Handles an error in stages. First a script errorCallback, then global.errorCallback,
     * receives the message, location and code. Codes 2 and 6 stop there as console warnings.
     * Otherwise it offers an update when UpdateOnError is set, or a reset when ResetOnError is
     * set. Finally it shows an alert, but only when no callback ran.
     */
    public final void handleError(final ErrorInfo errorInfo) {
        String callback = "errorCallback";
        boolean hasCallback = false;
        if (this.errorCallbacksEnabled) {
            if (!(hasCallback = this.pageEngine.hasFunction(callback)) && this.pageEngine.hasFunction("global." + callback)) {
                callback = "global." + callback;
                hasCallback = true;
            }
            if (hasCallback) {
                if (this.errorArgs == null) {
                    this.errorArgs = new ScriptValue[] { new ScriptValue(), new ScriptValue(), new ScriptValue() };
                }
                this.errorArgs[0].setString(errorInfo.message);
                this.errorArgs[1].setString(errorInfo.source);
                this.errorArgs[2].setInt(errorInfo.code);
                // Callbacks are turned off while the callback runs, so an error raised inside it
                // is not passed back to the callback.
                this.errorCallbacksEnabled = false;
                this.pageEngine.callFunction(callback, this.errorArgs);
                this.errorCallbacksEnabled = true;
            }
        }
        if (errorInfo.code == 2 || errorInfo.code == 6) {
            System.out.println("Warning: " + errorInfo.message + " " + errorInfo.source);
            return;
        }
        if (this.updateOnError) {
            try {
                this.handleCriticalError(errorInfo);
                return;
            }
            catch (IOException ex) {}
        }
        if (this.resetOnError && this.handleReset()) {
            return;
        }
        if (!hasCallback) {
            this.dialogFactory.getDialogs().showAlert(errorInfo.message + " " + errorInfo.source, LocaleStrings.getString("alert_error_text") + "\n" + errorInfo.message + " " + errorInfo.source, this, LocaleStrings.getString("alert_exit__button"));
            // Confirming the alert's exit button ends the midlet.
            if (this.dialogFactory.getDialogs().isConfirmed()) {
                this.midlet.exit();
            }
        }
    }
    
    /**
     * Forwards with empty text and index 0.
     */
    public final boolean onProgress(final int progressType, final int status, final int current, final int total, final String callback) {
        return this.onProgress(progressType, status, current, total, callback, "", 0);
    }
    
    public final synchronized void registerService(final String name, final StateListener stateListener) {
        // A null name or listener is ignored, so nothing is overwritten with null.
        if (stateListener == null || name == null) {
            return;
        }
        AppController.services.put(name, stateListener);
    }
    
    public final synchronized void unregisterService(final String key) {
        AppController.services.remove(key);
    }
    
    /**
     * Returns the time until the next update: last_updated plus the interval minus the current
     * time. For example, last_updated 1000000, interval 600000 and now 1300000 give 300000. The
     * result is negative when the update is overdue, and 5000 when last_updated is missing or not
     * a number.
     */
    public final long getRemainingTime() {
        long lastUpdated;
        try {
            lastUpdated = Long.parseLong(this.getSetting("last_updated"));
        }
        catch (NumberFormatException ex) {
            return 5000L;
        }
        return lastUpdated + this.updateInterval - System.currentTimeMillis();
    }
    
    public final boolean runUpdate() {
        // Recording the current time first makes the next delay come out at about one full
        // interval.
        this.writeFile("last_updated", Long.toString(System.currentTimeMillis()).getBytes());
        final long delay;
        final long nextAlarm = (delay = this.getRemainingTime()) + System.currentTimeMillis();
        this.updateTask = new TimerTask() {
            final private AppController owner = AppController.this;
            
            public final void run() {
                this.owner.runUpdate();
            }
        };
        try {
            // A negative delay makes Timer.schedule throw. The method then returns false without
            // queueing an update or setting an alarm.
            AppController.timer.schedule(this.updateTask, delay);
        }
        catch (IllegalArgumentException ex) {
            return false;
        }
        if (this.heartbeatPushEnabled) {
            // The push alarm is set for the same moment as the next scheduled update.
            this.schedulePushAlarm(nextAlarm);
        }
        boolean roaming = false;
        try {
            // If the device service is missing or fails, the device is treated as not roaming.
            roaming = ((DeviceBridge)this.getService("device")).isRoaming();
        }
        catch (Exception ex2) {}
        boolean update;
        if (this.updateWhileRoaming || !roaming) {
            update = true;
        }
        else {
            update = false;
        }
        // No update is queued while the sync queue is busy, but the next run has already been
        // scheduled.
        if (update && !this.syncQueue.busy) {
            this.syncQueue.runAsync(AppController.updateRequest);
        }
        return true;
    }
    
    public abstract void schedulePushAlarm(final long time);
    
    public final String getServerUrl() {
        // The server URL is the SKServer setting followed directly by the SKServlet setting.
        return this.getSetting("SKServer") + this.getSetting("SKServlet");
    }
    
    public final String getSegment() {
        return this.getSetting("SurfSyncSegment");
    }
    
    /**
     * "log" returns the logger. Other names go through getService. Any failure, including a
     * Throwable from reflection, returns null.
     */
    public final StateListener findService(final String name) {
        try {
            Object service = null;
            if ("log".equals(name)) {
                service = this.logger;
            }
            else {
                service = this.getService(name);
            }
            return (StateListener)service;
        }
        catch (Throwable t) {
            return null;
        }
    }
    
    /**
     * Writes a log entry and then asks the user whether to sync. Any failure while logging is
     * ignored.
     */
    private void handleCriticalError(final ErrorInfo errorInfo) throws IOException {
        PropertyObject send = null;
        Statement statement = null;
        final String title = LocaleStrings.getString("alert_title_text");
        try {
            (send = new PropertyObject(this)).setProperty("text", new ScriptValue("critical error, attempting sync"));
            final ScriptValue[] args = { new ScriptValue(65280), new ScriptValue(send) };
            statement = new Statement("log", "write", args);
            this.logger.execute(statement, this);
        }
        catch (Throwable t) {}
        final String text = LocaleStrings.getString("alert_error_text") + "\n" + errorInfo.message + "\n" + errorInfo.source + "\n" + LocaleStrings.getString("alert_update_text");
        // When Repainter.dirty is set, the second button goes back one page. Otherwise it exits
        // the midlet. Confirming starts a sync in either case.
        if (Repainter.dirty) {
            this.dialogFactory.getDialogs().showConfirm(text, title, this, LocaleStrings.getString("alert_update_button"), LocaleStrings.getString("alert_back_button"));
            if (this.dialogFactory.getDialogs().isConfirmed()) {
                this.startSync();
            }
            else {
                this.handleNavigator(new Statement("navigator", "back", new ScriptValue[0]));
            }
        }
        else {
            this.dialogFactory.getDialogs().showConfirm(text, title, this, LocaleStrings.getString("alert_update_button"), LocaleStrings.getString("alert_exit__button"));
            if (this.dialogFactory.getDialogs().isConfirmed()) {
                this.startSync();
            }
            else {
                this.midlet.exit();
            }
        }
    }
    
    /**
     * Asks whether to reset. On confirm it deletes /CA and loads the default page. It returns
     * false only if either step throws an IOException. Declining exits the midlet and returns
     * true.
     */
    private boolean handleReset() {
        this.dialogFactory.getDialogs().showConfirm(LocaleStrings.getString("alert_reset_text"), LocaleStrings.getString("alert_title_text"), this, LocaleStrings.getString("alert_reset_button"), LocaleStrings.getString("alert_exit__button"));
        if (this.dialogFactory.getDialogs().isConfirmed()) {
            try {
                this.storage.deleteDirectory("/CA");
            }
            catch (IOException ex) {
                return false;
            }
            final Statement statement = new Statement("navigator", "next", new ScriptValue[] { new ScriptValue(this.defaultPage) });
            try {
                this.handleNavigator(statement);
            }
            catch (IOException ex2) {
                return false;
            }
            return true;
        }
        this.midlet.exit();
        return true;
    }
    
    public final boolean isVisible() {
        return this.visible;
    }
    
    public abstract String getProperty(final String name);
    
    public abstract String getSetting(final String name);
    
    /**
     * On the first call, initializes the controller and starts it unless a sync permission is
     * pending, and any exception exits the midlet. On later calls it calls setMediaPaused(true)
     * and onExit instead. Both paths run on a new thread.
     */
    public void launch() {
        new Thread() {
            final private AppController owner = AppController.this;
            
            public final void run() {
                if (!this.owner.initialized) {
                    try {
                        this.owner.initialize();
                        if (!this.owner.hasPendingSync()) {
                            this.owner.start();
                        }
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                        this.owner.midlet.exit();
                    }
                }
                else {
                    this.owner.setMediaPaused(true);
                    this.owner.onExit();
                }
            }
        }.start();
    }
    
    public final void setVisible(final boolean visible) {
        this.visible = visible;
        // Full-screen mode follows visibility.
        this.screen.setFullScreen(visible);
    }
    
    /**
     * Returns to the idle page, preferring IdleReturnXml over the idle start page. It clears
     * history and the rendering flag, so the load is not skipped and back navigation cannot return
     * to earlier pages.
     */
    public final void restart() {
        synchronized (this.lock) {
            String defaultPage = this.restartPage;
            if (this.idleReturnXml != null) {
                defaultPage = this.idleReturnXml;
            }
            this.history.removeAllElements();
            AppController.rendering = false;
            this.navigatorRequest = new Statement("navigator", "next", new ScriptValue[] { new ScriptValue(defaultPage) });
            this.dispatch(this.navigatorRequest);
        }
    }
    
    public static final void checkArgs(final ScriptValue[] args, final int min, final int max, final Statement statement) {
        checkArgs(args, min, max, statement.name, statement.type);
    }
    
    /**
     * Throws an ErrorException with code 3 and location target.function when args is null or its
     * length is outside min to max. For example, a back request with 2 params against the range 0
     * to 1 throws.
     */
    public static final void checkArgs(final ScriptValue[] args, final int min, final int max, final String target, final String function) {
        if (args == null) {
            throw new ErrorException(new ErrorInfo("Error: Argument array is null!", target + "." + function, 3));
        }
        if (args.length < min || args.length > max) {
            throw new ErrorException(new ErrorInfo("Error: Arguments number is not correct! " + args.length + " Required number is " + min + " max number is " + max, target + "." + function, 3));
        }
    }
    
    public final boolean onProgress(final int progressType, final int status, final int current, final int total, final String text, final int index) {
        // Uses defaultName as the script callback.
        return this.onProgress(progressType, status, current, total, this.defaultName, text, index);
    }
    
    /**
     * Returns true whenever a callback name is given, even if the script has no such function. It
     * returns false only for null. The six reused slots carry the progress values to the script.
     */
    public final boolean onProgress(final int progressType, final int status, final int current, final int total, final String callback, final String text, final int index) {
        if (callback != null) {
            if (this.pageEngine.hasFunction(callback)) {
                if (this.stateArgs == null) {
                    this.stateArgs = new ScriptValue[] { new ScriptValue(), new ScriptValue(), new ScriptValue(), new ScriptValue(), new ScriptValue(), new ScriptValue() };
                }
                this.stateArgs[0].setInt(progressType);
                this.stateArgs[1].setInt(status);
                this.stateArgs[2].setInt(current);
                this.stateArgs[3].setInt(total);
                this.stateArgs[4].setString(text);
                this.stateArgs[5].setInt(index);
                this.pageEngine.callFunction(callback, this.stateArgs);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Starts a full sync with a progress form. Success loads the default page, and failure leads
     * to the reset prompt through contentserver.showresetalert. The form is shown after the sync
     * has been queued.
     */
    public final void startSync() {
        final ProgressForm progressForm = this.dialogFactory.newProgressForm(this);
        final Statement statement = new Statement("sync", "dosync", new ScriptValue[0]);
        statement.progress = progressForm;
        statement.onSuccess = new Statement("navigator", "next", new ScriptValue[] { new ScriptValue(this.defaultPage) });
        statement.onFailure = new Statement("contentserver", "showresetalert", new ScriptValue[0]);
        this.syncQueue.runAsync(statement);
        progressForm.show();
    }
    
    public final Repainter getScreen() {
        return this.screen;
    }
    
    public final ResourceStore getStorage() {
        return this.storage;
    }
    
    public final ObjectFactory getDialogFactory() {
        return this.dialogFactory;
    }
    
    public final String getMessage() {
        return AppController.message;
    }
    
    public final boolean isRepaintEnabled() {
        return AppController.repaintEnabled;
    }
    
    public final Timer getTimer() {
        return AppController.timer;
    }
    
    public final PageEngine getPageEngine() {
        return this.pageEngine;
    }
    
    public final boolean isLoadingPage() {
        return AppController.loadingPage;
    }
    
    public final boolean isMessageShown() {
        return AppController.messageShown;
    }
    
    public final boolean isRendering() {
        return AppController.rendering;
    }
    
    public final Main getMidlet() {
        return this.midlet;
    }
    
    public final boolean isCopyFilesLater() {
        return this.copyFilesLater;
    }
    
    public final String getDefaultSyncCallback() {
        return this.defaultSyncCallback;
    }
    
    public final byte getFlags() {
        return AppController.flags;
    }
    
    public final Object getImei() {
        return this.imeiPropertyName;
    }
    
    public final Logger getLogger() {
        return this.logger;
    }
    
    public final int getMode() {
        return this.mode;
    }
    
    public final boolean isSyncWithTemp() {
        return this.syncWithTemp;
    }
    
    public final String getUserAgent() {
        return this.userAgent;
    }
    
    public final SyncManager getSyncQueue() {
        return this.syncQueue;
    }
    
    public final DocumentLoader getResourceLoader() {
        return this.resourceLoader;
    }
    
    /**
     * The flag byte is persisted after each change, so sync flag 0x2 survives a restart and is
     * read back in start.
     */
    public final synchronized void enableSyncFlag() {
        AppController.flags |= 0x2;
        this.writeFile("flags", new byte[] { AppController.flags });
    }
    
    /**
     * Clears sync flag 0x2 and writes the whole flag byte back to the flags file.
     */
    public final synchronized void disableSyncFlag() {
        AppController.flags &= ~2;
        this.writeFile("flags", new byte[] { AppController.flags });
    }
    
    /**
     * Static bridge that lets the loading thread in handleNavigator reach the private loadPage.
     */
    public static void loadPageRequest(final AppController appController, final Statement statement) throws IOException {
        appController.loadPage(statement);
    }
    
    public abstract void onResume();
    
    public abstract ImageFactory getImageFactory();
    
    public abstract MmsSession createMmsSession();
    
    public abstract AsyncLoader createSmsTransport();
    
    public abstract Adapter createHttpClient();
    
    public abstract void showPage();
    
    public abstract ChangeListener createAction(final String label, final int type, final int priority, final ScriptValue value, final Widget target);
    
    public abstract byte[] readFile(final String name);
    
    public abstract void writeFile(final String name, final byte[] data);
    
    static {
        messageShown = false;
        repaintEnabled = false;
        services = new Hashtable();
        updateRequest = new Statement("contentserver", "doupdate", null);
    }
}
