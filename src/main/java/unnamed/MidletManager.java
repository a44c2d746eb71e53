/*
 * Drives the AMS ApplicationManager to list, install, delete, start, stop and query MIDlet suites,
 * falling back to AppManagerBase when the AMS call fails or finds nothing. Install and delete run
 * on MidletInstaller and MidletDeleter threads, which report progress back through the static
 * access$ bridges. Widget-based methods read name, vendor and classname into one reused
 * ScriptValue, copying each with toString before the next read overwrites it.
 */
package unnamed;

import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;
import com.sonyericsson.ams.NoSuchApplicationException;

/**
 *  Application manager implementation using the Sony Ericsson AMS API.
 */

public class MidletManager extends AppManagerBase {
  
  private ApplicationManager manager;
  
  /**
   * The AMS manager is fetched once here and shared with the installer and deleter threads.
   */
  public MidletManager() {
    manager = ApplicationManager.getApplicationManager();
  }
  
  /**
   * If creating or starting the installer thread throws a RuntimeException, the base class handles
   * the install instead.
   */
  public final void installMidlet(String midletSuiteName, String jadFile, String jarFile) {
    try {
      Thread installer =
        new MidletInstaller(this, manager,
            midletSuiteName, jadFile, jarFile);
      installer.start();
    } catch (RuntimeException e) {
      super.installMidlet(midletSuiteName, jadFile, jarFile);
    }
  }
  
  /**
   * Builds a script array of property widgets, one per visible application, or returns the base
   * list if the AMS throws IllegalStateException.
   */
  public final ScriptValue getMidlets() {
    ScriptValue midletList = ScriptValue.newArray(0);
    int index = 0;
    
    try {
      Application[] appList = manager.getApplications();
      
      for (int i = 0; i < appList.length; i++) {
        try {
          Application app = appList[i];
          // Suites marked "Y" in SEMC-MIDlet-Hidden are skipped entirely, while the plain Hidden
          // property only sets the isHidden flag.
          if (!"Y".equals(app.getProperty("SEMC-MIDlet-Hidden"))) {
            Widget widget = new PropertyObject(host);
            widget.setProperty("name", new ScriptValue(app.getSuiteName()));
            widget.setProperty("isMidlet", ScriptValue.getTrue());
            widget.setProperty("isHidden", 
                ("Y".equals(app.getProperty("Hidden")) ? ScriptValue.getTrue() : ScriptValue.getFalse()));
            // A suite that cannot be deleted is reported as locked.
            widget.setProperty("isLocked",
                (app.isDeletable() ? ScriptValue.getFalse() : ScriptValue.getTrue()));
            widget.setProperty("isEmbedded",
                ((app.getStatus() == 1) ? ScriptValue.getTrue() : ScriptValue.getFalse()));
            // Folder 0 maps to "applications"; any other value maps to "games".
            widget.setProperty("folder",
                ((app.getFolder() == 0)
                    ? new ScriptValue("applications") : new ScriptValue("games")));
            widget.setProperty("vendor", new ScriptValue(app.getVendor()));

            // Add the main class name if there is one; getEntryPoints()
            // may even throw, so any failure is ignored.
            try {
              Application.EntryPoint[] entries = app.getEntryPoints();
              if (entries != null && entries.length > 0) {
                widget.setProperty("classname",
                    new ScriptValue(entries[0].className));
              }
            } catch (Throwable t) {
              // Ignore and continue - just no mainclass name
            }

            // index grows only when a widget is added, so skipped or vanished suites leave no gaps
            // in the array.
            midletList.setElement(new ScriptValue(index), new ScriptValue(widget));
            index++;
          }
        } catch (NoSuchApplicationException e) {
        }
      }
      return midletList;
    } catch (IllegalStateException e) {
      return super.getMidlets();
    }
  }
  
  /**
   * The base class is used when the widget is not a MIDlet or when startOrStop could not start it.
   */
  public final ScriptValue startMidlet(Widget widget) {
    boolean result = false;
    ScriptValue property = new ScriptValue();
    
    // property is reused for each property, so every value is read with toString before the next
    // getProperty overwrites it.
    widget.getProperty("isMidlet", property);
    if (property.toBoolean()) {
      widget.getProperty("classname", property);
      String className = property.toString();
      widget.getProperty("vendor", property);
      String vendor = property.toString();
      widget.getProperty("name", property);
      result = startOrStop(className, vendor, property.toString(), false);
    }
    
    property.release();
    return (result ? ScriptValue.getTrue()
        : super.startMidlet(widget));
  }
  
  /**
   * Falls back to the base class when the AMS has no suite with this name and vendor.
   */
  public final boolean isInstalled(Widget widget) {
    Application app = null;
    ScriptValue property = new ScriptValue();
    
    widget.getProperty("name", property);
    String value = property.toString();
    boolean foundMidlet = false;
    widget.getProperty("vendor", property);
    String vendor = property.toString();
    property.release();
    try {
      app = manager.getApplication(value, vendor);
      if (app != null) {
        foundMidlet = true;
      }
    } catch (NoSuchApplicationException nsae) {
    }
    
    return foundMidlet ? true : super.isInstalled(widget);
  }
  
  /**
   * Status -1 is reported at once if the deleter thread cannot be created or started.
   */
  public final void deleteMidlet(String suiteName, Widget midlet) {
    try {
      Thread deleter = new MidletDeleter(this, manager, suiteName, midlet);
      deleter.start();
    } catch (Exception e) {
      this.reportProgress(suiteName, -1, 0);
    }
  }
  
  /**
   * Returns false when no suite matches the name and vendor; there is no base-class fallback here.
   */
  public final boolean isRunning(Widget widget) {
    boolean status = false;
    ScriptValue property = new ScriptValue();
    
    
    widget.getProperty("name", property);
    String name = property.toString();
    try {
      widget.getProperty("vendor", property);
      String vendor = property.toString();
      Application app = manager.getApplication(name, vendor);
      status = app.isStarted();
    } catch (NoSuchApplicationException e) {
    }
    property.release();
    
    return status;
  }
  
  /**
   * Unlike startMidlet, a failed stop returns false and does not consult the base class.
   */
  public final ScriptValue stopMidlet(Widget widget) {
    ScriptValue property = new ScriptValue();
    
    
    widget.getProperty("name", property);
    String name = property.toString();
    widget.getProperty("classname", property);
    String className = property.toString();
    widget.getProperty("vendor", property);
    
    return (startOrStop(className, property.toString(), name, true) ? ScriptValue.getTrue()
        : ScriptValue.getFalse());
  }
  
  /**
   * With no vendor the suite is found by name alone; if nothing matches, app is null and the
   * NullPointerException from stop or start is caught, so the method returns false.
   */
  public final boolean startOrStop(
      String className, String vendor, String name, boolean stop) {
    Application app = null;
    try {
      if (vendor != null) {
        app = manager.getApplication(name, vendor);
      } else {
        app = findBySuiteName(name);
      }
      if (stop) {
        app.stop();
        return true;
      } else {
        if (className == null) {
          // Launch the main class
          app.start();
        } else {
          // Launch the specified class
          app.start(className);
        }
        return true;
      }
    } catch (NoSuchApplicationException e) {
    } catch (NullPointerException ne) {
    }
    
    return false;
  }
  
  /**
   * Returns the first suite whose name matches, or null when none does or the AMS throws
   * IllegalStateException; suites that vanish during the scan are skipped.
   */
  private static Application findBySuiteName(String name) {
    Application findHim = null;
    ApplicationManager manager = ApplicationManager.getApplicationManager();
    try {
      Application[] apps = manager.getApplications();
      for (int i = 0; i < apps.length; i++) {
        try {
          if (name.equals(apps[i].getSuiteName())) {
            return apps[i];
          }
        } catch (NoSuchApplicationException e) {
        }
      }
    } catch (IllegalStateException e) {
      return null;
    }
    return findHim;
  }

  public final int getStatusFlags() {
      // Adds the fixed bits 0x3e7 to whatever flags the base class reports.
      return super.getStatusFlags() | 0x3e7;
  }

  /**
   * Static bridges that let MidletInstaller and MidletDeleter read the protected host and call
   * reportProgress.
   */
  public static AppController access$000(MidletManager owner) {
    return owner.host;
  }

  public static AppController access$100(MidletManager owner) {
    return owner.host;
  }

  public static void access$200(MidletManager owner, String suiteName, int status, int progress) {
    owner.reportProgress(suiteName, status, progress);
  }

  public static void access$300(MidletManager owner, String suiteName, int status, int progress) {
    owner.reportProgress(suiteName, status, progress);
  }

  public static void access$400(MidletManager owner, String suiteName, int status, int progress) {
    owner.reportProgress(suiteName, status, progress);
  }

  public static void access$500(MidletManager owner, String suiteName, int status, int progress) {
    owner.reportProgress(suiteName, status, progress);
  }

  public static void access$600(MidletManager owner, String suiteName, int status, int progress) {
    owner.reportProgress(suiteName, status, progress);
  }

  public static void access$700(MidletManager owner, String suiteName, int status, int progress) {
    owner.reportProgress(suiteName, status, progress);
  }

  public static void access$800(MidletManager owner, String suiteName, int status, int progress) {
    owner.reportProgress(suiteName, status, progress);
  }

  public static void access$900(MidletManager owner, String suiteName, int status, int progress) {
    owner.reportProgress(suiteName, status, progress);
  }

  public static void access$1000(MidletManager owner, String suiteName, int status, int progress) {
    owner.reportProgress(suiteName, status, progress);
  }

  public static void access$1100(MidletManager owner, String suiteName, int status, int progress) {
    owner.reportProgress(suiteName, status, progress);
  }
  
}
