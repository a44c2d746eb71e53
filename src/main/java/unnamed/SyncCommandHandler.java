/*
 * Handles sync commands by dispatching on the statement type to the controller's sync queue or
 * storage, after passing the parameters and two bounds to AppController.checkArgs. Results go back
 * through the statement's value, and an unknown type clears the value and reports an error through
 * handleError. The handler keeps no state, so onClosed does nothing.
 */
package unnamed;

import java.io.IOException;

public class SyncCommandHandler implements StateListener {
    
    public final void onStateChanged(Statement aCommand, AppController host) {
        //start syncing all pending requests
        if (aCommand.type.equals("dosync")) {
            AppController.checkArgs(aCommand.params, 0, 5, aCommand);
            
            host.getSyncQueue().runAsync(aCommand);
            
            return;
        }
        //download a package in the background
        else if (aCommand.type.equals("grabpackage")) {
            AppController.checkArgs(aCommand.params, 1, 5, aCommand);
            
            // A copy of the statement is queued from a background thread at just below normal
            // priority, so this call returns without waiting for enqueue.
            final Statement task = Statement.copy(aCommand);
            final AppController controller = host;
            
            //launch a new thread to download the package from the server
            Thread thread = new Thread() {
                public final void run() {
                    controller.getSyncQueue().enqueue(task);
                }
            };
            thread.setPriority(Thread.NORM_PRIORITY-1);
            thread.start();
            
            return;
        }
        //add a data item to the sync queue
        else if (aCommand.type.equals("additem")) {
            AppController.checkArgs(aCommand.params, 2, 2, aCommand);
            
            // The first parameter is read as a string and the second as an int.
            host.getSyncQueue().addPending(aCommand.params[0].toString(), aCommand.params[1].toInt());
            
            return;
        }
        //send sync actions in the queue to the server
        else if (aCommand.type.equals("send")) {
            AppController.checkArgs(aCommand.params, 1, 1, aCommand);
            
            host.getSyncQueue().startUpload(aCommand.params[0].toString());
            
            return;
        }
        else if (aCommand.type.equals("reset") || 
                 aCommand.type.equals("stopsync")) {
            // Both reset and stopsync cancel the queue.
            AppController.checkArgs(aCommand.params, 0, 0, aCommand);
            
            host.getSyncQueue().cancel();
            
            return;
        }
        else if (aCommand.type.equals("isupdating")) {
            AppController.checkArgs(aCommand.params, 0, 0, aCommand);
            
            // Reports the queue's busy flag.
            aCommand.value.setBoolean(host.getSyncQueue().busy);
            
            return;
        }
        else if (aCommand.type.equals("iscontentready")) {

            AppController.checkArgs(aCommand.params, 0, 0, aCommand);
            
            try {
                // Content counts as ready when /sync_files exists in storage; on an IOException
                // the value is left as it was.
                aCommand.value.setBoolean(host.getStorage().exists("/sync_files"));
            }
            catch(IOException exc) {
                exc.printStackTrace();
            }
            
            return;
        }
        else if (aCommand.type.equals("copyfiles")) {
            AppController.checkArgs(aCommand.params, 0, 1, aCommand);
          
            host.getSyncQueue().finishSync(aCommand);
            
            return;
        }
        else {
            // The value is set to null before the error is reported.
            aCommand.value = null;
            
            host.handleError(
                new ErrorInfo("Invalid/unknown sync function: " + aCommand.type,
                              "sync." + aCommand.type,
                              3));
        }
    }

    public final void onClosed() {
    }
}
