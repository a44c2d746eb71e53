package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;

/**
 *  Device information and screen capture support for Sony Ericsson devices.
 */
public class DeviceInfo2 extends QaTestHandler {

  public final String getPlatformVersion()
  {
    return System.getProperty("microedition.profile") + " (" +
           System.getProperty("com.sonyericsson.platform.version") + ")" ;
  }
  
  public final int getRuntimeMemory()
  {
	  // free memory in kilobytes
    return(int)(Runtime.getRuntime().freeMemory()>>10);
  }
  
  public final void prepareCapture(AppController host) {
    Display.getDisplay(host.getMidlet()).flashBacklight(1) ;
  }
  
  public final void exportImage(String pictureFileName, AppController host) {
    //If the file exists delete it
    try
    {
      // The old file is removed first, because BmpEncoder writes the file in several separate
      // writeFile calls.
      host.getStorage().deleteFile(pictureFileName);
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
    //Create a BMP file from the image data the QaTestHandler has in its arrays
    BmpEncoder bmpwriter = new BmpEncoder();
    // captureData fills width and height with the size of the captured screen.
    bmpwriter.write(basePath + pictureFileName,
                    screenData, 
                    width, 
                    height,
                    host.getStorage()) ;
  }
    

  public final void moveScreen(String argument, AppController host) {
    prepareCapture(host) ;
    
    // key codes passed to the screen
    int result = 0 ;
    // Arrow keys map to -1 through -4 and enter maps to -5. Any other argument throws.
    if (argument.equals("up")) result = -1 ;
    else if (argument.equals("down")) result = -2 ;
    else if (argument.equals("left")) result = -3 ;
    else if (argument.equals("right")) result = -4 ;
    else if (argument.equals("enter")) result = -5 ;
    else throw new ErrorException(new ErrorInfo("Error: Argument " + argument + " is not supported by " + toString()+" "+"move"+" method.", "", 3));
    host.getScreen().pointerPressed(result, result) ;
  }
    
  public final byte[] captureData(AppController host) {
	  ImageHolder screen = host.getScreen().icon ;

    this.width = screen.getWidth();
    this.height = screen.getHeight();
    
    // This holds one int per pixel, in row-major order from the top.
    int[] data = new int[screen.getHeight() * screen.getWidth()];
        
    ((ImageHolder)screen).image.getRGB(data, 0,
                    screen.getWidth(), 0, 0, screen.getWidth(),
                    screen.getHeight());
    
    return intsToBytes(data) ;    
  }    
}
