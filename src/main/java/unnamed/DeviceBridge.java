/*
 * Runs device-related script statements, picking the action by the statement's type string: a file
 * operation on the controller's storage, a system query, or an abstract hook that a platform
 * subclass supplies. onStateChanged first stores the controller in the device field, checks the
 * argument count for most types with AppController.checkArgs, then writes the outcome into
 * stmt.value. The private listFiles reads that stored field rather than a parameter, so it depends
 * on onStateChanged having set it first, which the listfiles branch does. An unknown type clears
 * the result and reports an error through the controller.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Subclasses supply the platform-specific values through the abstract methods and processCommand,
 * while the dispatch and the file handling stay final in this class.
 */
public abstract class DeviceBridge implements StateListener
{
    /**
     * Final with an empty body, so a subclass cannot react to this callback.
     */
    public final void onClosed()
    {
        
    }

    /**
     * Static and fixed to false, so the setorientation statement always yields false, whatever
     * orientation is passed.
     */
    public static boolean setOrientation()
    {
    	return false;
    }

    /**
     * Holds the controller from the latest onStateChanged call and is null until the first one;
     * listFiles dereferences it directly.
     */
    public AppController device = null;
    
    /**
     * @{inheritDoc}
     */
    public final void onStateChanged (Statement stmt, AppController controller)
    {
    	// Set before any branch runs so that listFiles, which goes through this field, works on
    	// the same controller as the rest of the call.
    	device = controller;
    	
    	// Types are matched exactly and case-sensitively, tried in order, and only the first
    	// matching branch runs.
    	if (stmt.type.equals("dialnumber"))
    	{
    		// Accepts one or two parameters; the whole statement is handed to processCommand,
    		// which reads them itself.
    		AppController.checkArgs (stmt.params, 1, 2, stmt);
    		processCommand(stmt);
        }
        else if (stmt.type.equals("sendtobackground"))
        {
        	AppController.checkArgs (stmt.params, 0, 0, stmt);
        	controller.prepareSync();
        }
        else if (stmt.type.equals("bringtoforeground"))
        {
        	AppController.checkArgs (stmt.params, 0, 0, stmt);
        	controller.onExit();
        }
        else if (stmt.type.equals("isinforeground"))
        {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            // The result is whatever controller.isBusy() reports.
            stmt.value.setBoolean(controller.isBusy());
        }
        else if (stmt.type.equals("fileexists"))
        {
            AppController.checkArgs(stmt.params, 1, 1, stmt);
            
            String filename = stmt.params[0].toString();
            try
            {
                // A null name, a missing file and an IOException all give false, so the caller
                // cannot tell a failed check from an absent file.
                if (filename == null || !(controller.getStorage().exists(filename)))
                    stmt.value.setBoolean(false);
                else
                    stmt.value.setBoolean(true);
            }
            catch (IOException e)
            {
                stmt.value.setBoolean(false);
            }
        }
        else if (stmt.type.equals("getappproperty"))
        {
            AppController.checkArgs(stmt.params, 1, 3, stmt);
            int len = stmt.params.length;
            
            // The second parameter is a fallback used only when no setting exists, e.g. params
            // ("theme", "dark") with nothing stored under "theme" yields "dark".
            String value = controller.getSetting(stmt.params[0].toString());
            if (value == null && len > 1)
                value = stmt.params[1].toString();
            
            stmt.value.setString(value);
        }        
        else if (stmt.type.equals("setappproperty"))
        {
            AppController.checkArgs(stmt.params, 2, 3, stmt);
            // The value is stored as the bytes of its string form in the platform default charset,
            // under the name given by the first parameter.
            controller.writeFile(stmt.params[0].toString(), stmt.params[1].toString().getBytes());
        }        
        else if (stmt.type.equals("getdiskfreespace"))
        {
        	AppController.checkArgs(stmt.params, 0, 1, stmt);
            
            // With no parameter the drive name is "C"; one parameter replaces it.
            String drive = "C";
            
            if (stmt.params.length == 1) {
                drive = stmt.params[0].toString();
            }
            
            long free = controller.getStorage().getFreeSpace(drive);
            // A -1 from getFreeSpace is passed through unchanged as -1.
            if (free != -1) {
                stmt.value.setInt((int)(free));
            } else {
                stmt.value.setInt(-1);
            }            
        }
        else if (stmt.type.equals("getimei"))
        {
    		AppController.checkArgs(stmt.params, 0, 0, stmt);            
            stmt.value.assign(getImei());
        }
        else if (stmt.type.equals("getcountrycode"))
        {
    		AppController.checkArgs(stmt.params, 0, 0, stmt);            
            stmt.value.assign(getCountryCode());
        }
        else if (stmt.type.equals("getlanguagecode"))
        {
    		AppController.checkArgs(stmt.params, 0, 0, stmt);            
            stmt.value.assign(getLanguageCode());
        }
        else if (stmt.type.equals("deletefile"))
        {
            AppController.checkArgs(stmt.params, 1, 1, stmt);
                        
            // The result starts as false, and the catch sets false again, so any IOException is
            // reported as a failed delete.
            boolean result = false; 
            try 
            {
                result = controller.getStorage().deleteFile(stmt.params[0].toString());
            } 
            catch (IOException e) 
            {
                result = false;
            }            
            
            stmt.value.setBoolean(result);
        }
        else if (stmt.type.equals("deletedir"))
        {
            AppController.checkArgs(stmt.params, 1, 1, stmt);
            
            boolean result = false; 
            try 
            {
                // Same pattern as deletefile: the storage result is passed through, and an
                // IOException becomes false.
                result = controller.getStorage().deleteDirectory(stmt.params[0].toString());
            } 
            catch (IOException e) 
            {
                result = false;
            }            
            
            stmt.value.setBoolean(result);                 
        }
        else if (stmt.type.equals("listfiles"))
        {
            AppController.checkArgs(stmt.params, 2, 4, stmt);            
            try
            {
                // If listFiles throws IOException, the trace is printed and stmt.value keeps
                // whatever it held before.
                stmt.value.assign(listFiles(stmt.params));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }            
        }
        else if (stmt.type.equals("getsystemproperty"))
        {
            AppController.checkArgs(stmt.params, 1, 1, stmt);
            if (stmt.params.length >= 1) {                
                // System.getProperty returns null for a key that is not set, so the stored string
                // may be null.
                stmt.value.setString(System.getProperty(stmt.params[0].toString()));
            } else {
                System.out.println("Error: getsystemproperty takes one attribute!");
            }                            
        }
        else if (stmt.type.equals("getindicatorstate"))
        {
            AppController.checkArgs(stmt.params, 0, 1, stmt);
            stmt.value.setInt(getIndicatorState());        
        }
        else if (stmt.type.equals("getnetworkid"))
        {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            stmt.value.assign(getNetworkId());  
        }
        else if (stmt.type.equals("getnetworktype"))
        {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            stmt.value.assign(getNetworkType());    
        }
        else if (stmt.type.equals("getmcc"))
        {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            stmt.value.assign(getMcc());
        }    
        else if (stmt.type.equals("getsignalstrength"))
        {
            AppController.checkArgs(stmt.params, 0, 1, stmt);
            // With no parameter an empty sim name is passed, and the subclass decides what that
            // selects.
            String sim = "";
            if (stmt.params.length > 0) {
                sim = stmt.params[0].toString();
            }
            stmt.value.setInt(getSignalStrength(sim));    
        }
        
        else if (stmt.type.equals("getbatterystatus"))
        {
            AppController.checkArgs(stmt.params, 0, 1, stmt);
            String sim = "";
            if (stmt.params.length > 0) {
                sim = stmt.params[0].toString();
            }
            stmt.value.setInt(getBatteryStatus(sim));
        }
        else if (stmt.type.equals("gettimemillis"))
        {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            // Yields only the milliseconds within the current second, a value from 0 to 999.
            stmt.value.setInt((int)(System.currentTimeMillis()%1000));
        }  
        else if (stmt.type.equals("gettime"))
        {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            // Whole seconds since the Unix epoch, truncated to an int.
            stmt.value.setInt((int)(System.currentTimeMillis()/1000));
        }
        else if (stmt.type.equals("movefile"))
        {
            AppController.checkArgs(stmt.params, 2, 2, stmt);            
            
            try
            {
                // The storage result is passed through as a boolean; an IOException gives false,
                // as in copyfile.
                stmt.value.setBoolean(controller.getStorage().moveFile(stmt.params[0].toString(),
                        stmt.params[1].toString()));
            }
            catch (IOException ioe)
            {
                stmt.value.setBoolean(false);
            }            
        }
        else if (stmt.type.equals("copyfile"))
        {
            AppController.checkArgs(stmt.params, 2, 2, stmt);            
            
            try
            {
                stmt.value.setBoolean(controller.getStorage().copyFile(stmt.params[0].toString(),
                        stmt.params[1].toString()));
            }
            catch (IOException ioe)
            {
                stmt.value.setBoolean(false);
            }            
        } 
        else if (stmt.type.equals("getdeviceplatform")) {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            stmt.value.setString(getDevicePlatform());
        } else if (stmt.type.equals("getdevicefamily")) {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            stmt.value.setString(getDeviceFamily());
        } else if (stmt.type.equals("isflightmode")) {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            stmt.value.setBoolean(isFlightMode());
        } else if (stmt.type.equals("isroaming")) {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            stmt.value.setBoolean(isRoaming());
        } else if (stmt.type.equals("issilentmode")) {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            stmt.value.setBoolean(isSilentMode());
        } else if (stmt.type.equals("getbuildversion")) {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            stmt.value.setString(getBuildVersion());
        } else if (stmt.type.equals("getoperatorcode")) {
            AppController.checkArgs(stmt.params, 0, 0, stmt);
            stmt.value.assign(getOperatorCode());
        } else if (stmt.type.equals("getwallpaper")) {
            // No checkArgs call here, so any number of parameters is accepted.
            stmt.value.setString(getWallpaper());
        } else if (stmt.type.equals("setwallpaper")) {
            String imagePath = null;
            if (stmt.params.length == 1) {
                imagePath = stmt.params[0].toString();
            }
            stmt.value.setBoolean(setWallpaper() );
        } else if (stmt.type.equals("setringtone")) {
            String tonePath = null;
            // With one parameter the first is taken; with two or more the second, e.g. ("a", "b")
            // picks "b".
            if (stmt.params.length == 1) {
                tonePath = stmt.params[0].toString();
            } else if (stmt.params.length > 1) {
                tonePath = stmt.params[1].toString();
            }
            stmt.value.setBoolean(setRingtone());
        } else if ("setnotification".equals(stmt.type)) {
            AppController.checkArgs(stmt.params, 4, 6, stmt);

            // Four to six parameters are allowed: id, title, summary and body are required, and
            // the sound and image are read as Java objects only when present, otherwise null.
            int id = stmt.params[0].toInt();
            String title = stmt.params[1].toString();
            String summary = stmt.params[2].toString();
            String body = stmt.params[3].toString();
            Object soundObj = (stmt.params.length > 4)
                              ? stmt.params[4].toJavaObject()
                              : null;

            Object imgObj = (stmt.params.length > 5)
                              ? stmt.params[5].toJavaObject()
                              : null;

        } else if ("cancelnotification".equals(stmt.type)) {
            AppController.checkArgs(stmt.params, 1, 1, stmt);

            int id = stmt.params[0].toInt();
        } else if ("setorientation".equals(stmt.type)) {
            AppController.checkArgs(stmt.params, 1, 1, stmt);
            String orientation = stmt.params[0].toString();
            stmt.value.setBoolean(setOrientation());
        } else {
            // The result is nulled before the error is reported, and the error context is
            // "device." followed by the type.
            stmt.value = null;
            controller.handleError(new ErrorInfo("Invalid/unknown device function: " + stmt.type,
                                             "device." + stmt.type, 3));
        }
    }
    
    /**
     * Invokes a command on the device
     * @param statement the statement representing the command with all attributes
     */  
    public abstract void processCommand(Statement statement);

    public abstract ScriptValue getOperatorCode();

    public abstract String getBuildVersion();

    public abstract boolean isSilentMode();

    public abstract boolean isFlightMode();

    public abstract String getDevicePlatform();

    public abstract int getBatteryStatus(String sim);

    public abstract int getSignalStrength(String sim);

    public abstract ScriptValue getMcc();

    public abstract ScriptValue getNetworkType();

    public abstract ScriptValue getNetworkId();

    public abstract int getIndicatorState();

    public abstract ScriptValue getLanguageCode();

    public abstract ScriptValue getCountryCode();

    public abstract ScriptValue getImei();

    public abstract String getDeviceFamily();

    public abstract String getWallpaper();

    public abstract boolean setWallpaper();

    public abstract boolean setRingtone();

    public abstract boolean isRoaming();

        
    /**
     * Reads positional parameters: path, pattern, an optional hidden-files flag and an optional
     * depth. An omitted depth stays 0; a given depth is parsed and incremented, e.g. "0" becomes
     * 1. Integer.parseInt throws NumberFormatException for a non-numeric depth, and that exception
     * is not caught by the caller's IOException handler.
     */
    private ScriptValue listFiles(final ScriptValue[] params) throws IOException
    {
        String path = "";
        String pattern = "";
        int depth = 0;
        boolean showHiddenFiles = false;
        
        for (int i = 0; i < params.length; i++)
        {
            switch (i)
            {
                case 0:
                    path = params[i].toString();
                    break;
                case 1:
                    pattern = params[i].toString();
                    break;
                case 2:
                    // The flag goes through ScriptValue.fromString and then toBoolean, not through
                    // a direct string comparison.
                    showHiddenFiles = ScriptValue.fromString(params[i].toString()).toBoolean();
                    break;
                case 3:
                    depth = Integer.parseInt(params[i].toString());
                    depth++;
                    break;
                default:
                    break;
            }
        }
        
        // Storage takes pattern before path, the reverse of the script parameter order.
        Vector vec = device.getStorage().listFiles(pattern, path, showHiddenFiles, depth);
        // two entries per file: the file name, then its directory
        ScriptValue result = ScriptValue.newArray((vec.size() << 1));
        ScriptValue index = new ScriptValue();
        ScriptValue entry = new ScriptValue();
        // Steps over even slots only; i >> 1 maps a slot back to its file, e.g. i = 4 reads vector
        // element 2 and fills slots 4 and 5.
        for (int i = 0; i < result.getArrayLength(); i+=2)
        {
            String filename = (String)vec.elementAt(i >> 1);
            String file = filename;
            String dir = filename;
            
            // Splits at the last slash, and the directory keeps that slash, e.g. "a/b/c.txt" gives
            // file "c.txt" and dir "a/b/". With no slash, both entries are the whole name.
            if (filename.lastIndexOf('/') != -1)
            {
                file = filename.substring(filename.lastIndexOf('/') + 1);
                dir = filename.substring(0, filename.lastIndexOf('/') + 1);
            }
            
            // The same two scratch values are refilled for every write, then released after the
            // loop; only the result array is returned.
            index.setInt(i);
            entry.setString(file);
            result.setElement(index, entry);
            index.setInt(i + 1);
            entry.setString(dir);
            result.setElement(index, entry);
        }   
        
        index.release();
        entry.release();
        return result;
    }        
    
}
