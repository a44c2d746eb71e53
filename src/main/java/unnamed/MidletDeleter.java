package unnamed;

import com.sonyericsson.ams.ApplicationManager;

/**
 *  The thread that deletes MIDlets asynchronously.
 */
public final class MidletDeleter extends Thread {

  private ApplicationManager manager;
  private String suiteName;
  private Widget descriptor = null;
  private final MidletManager owner;
  /**
   * Constructs the deletion thread entity.
   * @param manager application manager instance
   * @param descriptor MIDlet descriptor to drive the asynchronous action
   */
  public MidletDeleter(MidletManager owner, ApplicationManager manager,
      String name, Widget descriptor) {
    this.owner = owner;
    // Minimum priority keeps deletion from slowing the UI thread.
    setPriority(Thread.MIN_PRIORITY);
    this.manager = manager;
    suiteName = name;
    this.descriptor = descriptor;
  }

  public final void run() {
    try {
      // Progress is reported as status 0 when deletion starts, 2 with 100 when done, and -1 on any
      // failure.
      MidletManager.access$900(owner, suiteName, 0, 0);

      ScriptValue property =  new ScriptValue();
      // property is reused: the name is read as a String before vendor overwrites it.
      descriptor.getProperty("name", property);
      String name = property.toString() ;
      descriptor.getProperty("vendor", property);
      manager.deleteApplication(name, property.toString());
      MidletManager.access$1000(owner, suiteName, 2, 100);
    } catch (Exception e) {
      e.printStackTrace();
      MidletManager.access$1100(owner, suiteName, -1, 0);
    }
  }

}
