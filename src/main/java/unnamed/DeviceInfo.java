package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Provides access to device-specific settings.
 */
public class DeviceInfo extends DeviceBridge {
	private SensorConnection networkSensor = null;
	private SensorConnection batterySensor = null;
	
	/**
	 * Platform version.
	 * <b>ADDITIONAL</b>.
	 */
	public final String getBuildVersion( ) {
		return device.getSetting( "MIDlet-Version" );
	}
    
    /**
     * Two-letter ISO country code (ISO 3166-1) that applies for the device.
     * <b>ADDITIONAL</b>.
     */
    public final ScriptValue getCountryCode( ) {
    	// For a locale such as "en-US", the part after the separator gives "US".
    	String locale = System.getProperty("microedition.locale");
		String region = getRegionPart( locale );
		
		if (region != null)
			return new ScriptValue(region);
    	
    	return ScriptValue.getUndefined( );
    }
    
    /**
     * Checks whether device is in roaming state.
     * <b>ADDITIONAL</b>.
     * @return <code>true</code> if device is roaming,
     * <code>false</code> otherwise.
     */
    public final boolean isRoaming( ) {
    	// The property says the phone is on its home network, so true means not roaming. A missing
    	// property is reported as not roaming.
    	String roamState = System.getProperty( "com.sonyericsson.net.isonhomeplmn" );
    	ScriptValue val;
    	
    	if ( roamState == null )
    		return false;
    	val = ScriptValue.fromString( roamState );
    	if ( val.toBoolean( ) ) {
    		return false;
    	}
    	return true;
    }
    
    /**
     * The Country and Region specified by the user in the locale setting.
     * <b>ADDITIONAL</b>.
     * @param locale Locale to parse, for example "en-US".
     * @return Country and region specified by the user. For example, "US" is
     * region part of "en-US".
     */
    public static String getRegionPart( String locale ) {
    	String region = null;
    	
    	if ( locale != null ) {
			//For example, in "en_US" or "en-US" the region part is
			//"US".
			int dashChar = locale.indexOf("-");
			// The dash is preferred; the underscore is checked only when there is no dash. "en_US"
			// gives "US", while "en" or "en-" give null.
			if (dashChar == -1)
				dashChar = locale.indexOf("_");
			// Requiring at least one character after the separator keeps a trailing separator from
			// yielding an empty region.
			if ( (dashChar != -1) && locale.length() > (dashChar + 1) ) {
				region = locale.substring(dashChar + 1);
			}
		}
    	return region;    	
    }

    /**
     * Two-letter ISO language code (ISO 639-1) that applies for the device.
     * <b>ADDITIONAL</b>.
	 * @return Two-letter ISO language code (ISO 639-1) that applies
	 * for the device.
     */
    public final ScriptValue getLanguageCode( ) {
        String locale = System.getProperty("microedition.locale");
		return new ScriptValue(getLanguageCode(locale));
    }
    
    /**
     * Two-letter ISO language code (ISO 639-1) that applies for the
     * device.
	 * @param locale Locale to parse, for example "en-US".
     */
    public static String getLanguageCode(String locale) {
    	String lang = null;
    	
    	// Strings shorter than two characters, or null, give "" rather than undefined.
    	if ( locale != null && locale.length() > 1)
    	{
    		//For example, in "en_US" or "en-US" the language part is
    		//"en" - two first letters. "en" is not checked further.
    		lang = locale.substring(0, 2);
		} else {
    		lang = "";
    	}
    	 return lang;   	
    }
    
    /**
     * Code of the mobile network country.
     * <b>ADDITIONAL</b>.
     * @return MCC query result in ScriptValue format
     */
    public final ScriptValue getMcc( ) {
		String result = System.getProperty( "com.sonyericsson.net.mcc" );
	
		if ( result == null )
		{
			return ScriptValue.getUndefined( );
		}
		
		return new ScriptValue( result );
	}

    /**
     * IMEI (International Mobile Equipment Identity).
     * <b>ADDITIONAL</b>.
     */
    public final ScriptValue getImei( ) {
			
    	// An empty IMEI string is reported as undefined to the script.
    	if( device.getImei( ).equals( "" ) ) {
    		return ScriptValue.getUndefined( );
    	}
    	return new ScriptValue( device.getImei( ).toString( ) );
    }
    
    /**
     * Platform name.
     * <b>ADDITIONAL</b>.
     * @return platform name.
     */    
	public final String getDevicePlatform( ) {
		return "MIDP";
	}
    
    /**
     * Device family; not available.
     * <b>ADDITIONAL</b>.
     */
    public final String getDeviceFamily( ) {
		return "unknown";
	}
    
    /**
     * Network operator (carrier) code; not available.
     * <b>ADDITIONAL</b>.
     */
    public final ScriptValue getOperatorCode( ) {
    	return ScriptValue.getUndefined( );
	}

	/**
	 * Network operator (carrier) identifier.
	 * <b>ADDITIONAL</b>.
	 * @return Network operator ID query result in ScriptValue format
	 */
	public final ScriptValue getNetworkId( ) {
		String result = System.getProperty( "com.sonyericsson.net.mnc" );
		if ( result == null ) {
			return ScriptValue.getUndefined( );
		}
		
		return new ScriptValue( result );
	}

	/**
	 * Indicates whether device is in Flight Mode.
	 * <b>ADDITIONAL</b>.
	 * @return <code>true</code> if device is in Flight Mode,
	 * <code>false</code> otherwise.
	 */
	public final boolean isFlightMode( ) { 
		// A missing radio access technology property is taken as flight mode, so devices that
		// never set it always report true.
		if ( System.getProperty( "com.sonyericsson.net.rat" ) == null ) {
			return true;
		}
		return false;
	}

    /**
     * Get current signal strength.
     * <b>ADDITIONAL</b>.
     * @param listenerKey Key of the script callback notified on changes, or null to stop listening.
     * @return signal strength value, or -1 if not available.
     */   
	public final int getSignalStrength( final String listenerKey ) {
		SensorInfo[] infos = null;
		int result = -1;
		Data[] mydata = null;
		
		try {
	    	//// GETTING THE NETWORK SENSOR /////
	    	infos = SensorManager.findSensors("network_field_intensity", "device");
	    	// The sensor connection is opened once and cached; later calls reuse it.
	    	if (infos.length > 0) {
	    		if (networkSensor == null) 
	    			networkSensor = (SensorConnection) Connector.open(infos[0].getUrl());
			} else
				return -1;						
				
			//// I. Profile for synchronous connection mode: requesting data ////
			mydata = networkSensor.getData(1);
			result = mydata[0].getIntValues()[0];				
			
			//// II. Profile for asynchronous connection mode: Setting a Data Listener ////
			if (listenerKey != null) {
				// Setting a new listener replaces the previous one, so only the latest key
				// receives updates.
				networkSensor.setDataListener(new DataListener() {
					public final String callbackKey = listenerKey;
					private final DeviceInfo owner = DeviceInfo.this;
					
			    	public final void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost) {
			    		int value = data[0].getIntValues()[0];
			    		ScriptValue[] callbackArgs = new ScriptValue[1];
			    		callbackArgs[0] = new ScriptValue(value);
			    			
			    		// The callback is reached through the controller at the time the data
			    		// arrives, not through a controller captured when listening began.
			    		getContext(owner).getPageEngine().callFunction(callbackKey, callbackArgs);
			    	}}, 1);
			} else {
				// A null key stops listening and closes the cached connection, so the next call
				// opens it again.
				networkSensor.removeDataListener();
				networkSensor.close();
				networkSensor = null;
			}
			
	    	return result;	
		} catch(IOException ioexception) {
	    	// Any I/O failure, including a failed open, reports -1 in the same way as a missing
	    	// sensor.
	    	return -1;
		}
	}
	
	/**
	 * Get current battery charge.
	 * @param listenerKey Key of the script callback notified on changes, or null to stop listening.
	 * @return the battery level, or -1 if not available.
	 */ 
	public final int getBatteryStatus(final String listenerKey) {
		SensorInfo[] infos = null;
		int result = -1;
		Data[] mydata = null;
			
		try {
			//// Getting the battery sensor /////
			infos = SensorManager.findSensors("battery_charge", "device");
			if (infos.length > 0) {
				if (batterySensor == null) 
					batterySensor = (SensorConnection) Connector.open(infos[0].getUrl());				
			} else
				return -1;
			
			//// I. Profile for synchronous mode: requesting data ////
			mydata = batterySensor.getData(1);
			// Reads one battery sample; the same caching and listener rules as for the network
			// sensor apply.
			result = mydata[0].getIntValues()[0];
			
			//// II. Profile for asynchronous connection mode: Setting a Data Listener ////
			if (listenerKey != null) {
				batterySensor.setDataListener(new DataListener() {
					public final String callbackKey = listenerKey;
					private final DeviceInfo owner = DeviceInfo.this;
					
			    	public final void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost) {
			    		int value = data[0].getIntValues()[0];
			    		ScriptValue[] callbackArgs = new ScriptValue[1];
			    		callbackArgs[0] = new ScriptValue(value);
			    			
			    		getContext(owner).getPageEngine().callFunction(callbackKey, callbackArgs);
			    	}}, 1);
			} else {
				// A null key removes the listener and closes the connection.
				batterySensor.removeDataListener();
				batterySensor.close();
				batterySensor = null;
			}
				    
			return result;   	
		} catch(IOException ioexception) {
			return -1;
		}
	}
	
    /**
     * Current network type.
     * <b>ADDITIONAL</b>.
     */
    public final ScriptValue getNetworkType( ) {
		String rat = System.getProperty("com.sonyericsson.net.rat");
    	return new ScriptValue( getRadioTechnology( rat ) );
    }    
    
	/**
	 * Maps the radio access technology reported in com.sonyericsson.net.rat
	 * ("GPRS", "EDGE", "UMTS", "HDSPA", "WCDMA") to a numeric network type.
	 * Returns 0 if the property is not set or has another value.
	 * <b>ADDITIONAL</b>.
	 * @param rat Current radio access technology.
	 */
    private static int getRadioTechnology( final String rat ) {
    	if ( rat == null ) {
    		return 0;
    	} else if ( rat.equals("GPRS") ) {
    		return 2;
    	} else if ( rat.equals("EDGE") ) {
    		return 3;
    	} else if ( rat.equals("UMTS") ) {
    		return 4;
    	} else if ( rat.equals("HDSPA") ) {
    		return 5;
    	} else if ( rat.equals("WCDMA") ) {
    		return 6;
    	}

    	return 0; //UNKNOWN
    }
    
    /**
     * Current state of all phone UI indicators.
     * <b>ADDITIONAL</b>.
     */
    public final int getIndicatorState( ) {
    	return 0;
    }
    
    /**
     * Silent mode state; not supported.
     * <b>ADDITIONAL</b>.
     * @return always <code>false</code>.
     */
    public final boolean isSilentMode( ) {
    	return false;
    }

    /**
     * Set the Ringtone.
     * <b>ADDITIONAL</b>.
     * @return returns false as not supported
     */
    public final boolean setRingtone( ) {
    	return false;
    }

    /**
     * Get the Wallpaper.
     * <b>ADDITIONAL</b>.
     * @return returns null as not supported
     */
    public final String getWallpaper( ) {
    	return null;
    }

    /**
     * Set the Wallpaper.
     * <b>ADDITIONAL</b>.
     * @return returns false as not supported
     */
    public final boolean setWallpaper( ) {
    	return false;
    }
    
    /**
     * Makes a phone call by sending a command to the "apploader" service.
     * @param command Command initiating the call.
     * @see AppController
     */
    public final void processCommand( Statement command ) {
		final StateListener manager = device.findService( "apploader" );
		if ( manager != null ) {
			command.type = "openpage";
			// params[0] is required; the command is changed in place into an openpage of a tel:
			// URI, for example "tel:5551234".
			String numberString = command.params[ 0 ].toString();
			command.params = new ScriptValue[ 1 ];
			command.params[ 0 ] = new ScriptValue( "tel:" + numberString );
			manager.onStateChanged( command, device );
		}
	}
      
    // Returns the controller the given DeviceInfo belongs to
    public static AppController getContext( DeviceInfo appContext )
    {
    return appContext.device;
    }    
}
