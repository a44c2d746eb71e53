/*
 * Holds a resource name and a size, where the stream constructor takes the size from the storage
 * checksum of the stream instead of the given size.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 *  A named resource with a size.
 */
public final class StreamResource
{
	public int size;
  public String name;
  
  public StreamResource(String name, String type, int size, AppController host) {
    init(name, type, size, host);
    this.size = size;
  }

  private void init(String name, String type, int size, AppController host) {
	  this.name = name;
  }
  
	public StreamResource(String name, String type, int size, InputStream is, AppController host)
	{
		init(name, type, size, host);
		
		try {
			// On an IOException the size becomes 0.
			this.size = host.getStorage().checksum(is) ;
		} catch (IOException e) {
			this.size = 0 ;
		}
	}
	
	
}
