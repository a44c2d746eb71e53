/*
 * Installs one MIDlet suite on a low-priority background thread and reports each stage to the
 * owning MidletManager through its static bridge methods. The constructor resolves both file paths
 * and reports status 0; run reports 1 before installing, 2 with progress 100 on success, -2 on an
 * IOException and -1 on any other failure.
 */
package unnamed;

import com.sonyericsson.ams.ApplicationManager;
import com.sonyericsson.ams.InvalidDescriptorException;
import com.sonyericsson.ams.InvalidResourceException;

import java.io.IOException;

/**
 *  The thread that installs MIDlets asynchronously.
 */
public final class MidletInstaller extends Thread {
  
  private ApplicationManager manager;
  private String jadUrl;
  private String jarUrl;
  private String suiteName;
  private final MidletManager owner;
  
  /**
   * Constructs the installation thread entity.
   * @param manager application manager instance
   * @param name MIDlet suite name
   * @param jad JAD file to install
   * @param jar JAR file to install
   */
  public MidletInstaller(MidletManager owner, ApplicationManager manager, String name, String jad, String jar) {
    this.owner = owner;
    setPriority(Thread.MIN_PRIORITY);
    this.manager = manager;
    suiteName = name;
    // Paths are resolved through the owner's host storage while still on the caller's thread.
    jadUrl = MidletManager.access$000(owner).getStorage().resolvePath(jad) ;
    jarUrl = MidletManager.access$100(owner).getStorage().resolvePath(jar) ;
    MidletManager.access$200(owner, suiteName, 0, 0);
  }

  public final void run() {
    try {
      MidletManager.access$300(owner, suiteName, 1, 0);
      manager.installApplication(jadUrl, jarUrl, true);
      MidletManager.access$400(owner, suiteName, 2, 100);
    } catch (InvalidDescriptorException e) {
      System.out.println("Invalid JAD file " + jadUrl + " when trying to install MIDlet");
      MidletManager.access$500(owner, suiteName, -1, 0);
    } catch (InvalidResourceException e) {
      System.out.println("Invalid JAR file " + jarUrl + " when trying to install MIDlet");
      MidletManager.access$600(owner, suiteName, -1, 0);
    } catch (IOException e) {
      e.printStackTrace();
      MidletManager.access$700(owner, suiteName, -2, 0);
    } catch (Throwable e) {
      e.printStackTrace();
      MidletManager.access$800(owner, suiteName, -1, 0);
    }
  }
  
}
