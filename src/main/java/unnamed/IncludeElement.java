package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public final class IncludeElement implements Widget
{
	private String fileName;
	private AppController context;
	
	public IncludeElement(AppController host) {
		context = host;
	}
	
	/**
	 * Include elements are resolved while the XML is parsed, never executed as statements.
	 */
	public final void execute(Statement stmt) {
		 throw (new RuntimeException("Includer cannot exist outside XML parser")) ;
	}
	
	public final int getIndex()
	{
		return -1;
	}
	/**
	 * returns no property names
	 *
	 * @return none
	 */
	
	public final Enumeration getPropertyNames()
	{
		return(null);
	}

	/**
	 * returns the widget type
	 *
	 * @return the widget name
	 */
	
	public final String getName()
	{
		return("Include");
	}

	public final void setDocument(NodeList document)
	{
	}

	public final NodeList getDocument()
	{
		  return(null); 
	}

	  public final String getId()
	  {
	      return(null);//No id allowed.
	  }
	/**
	 * returns the property value, or false if not found
	 *
	 * @param id
	 * @return true if value has been applied
	 */
	
	public final boolean getProperty(String id, ScriptValue value)
	{
		if ("file".equals(id)) {
			value.setString(fileName);
		  return true;
		} else {
			return false;
		}
	}
	/**
	 * returns the xml data type
	 *
	 * @return none
	 */
	
	public final String getType()
	{
		return(null);
	}

	/**
	 * The include is loaded by parsing the named file. If opening the file fails, a null stream is
	 * passed to parse, and a RuntimeException from parse yields null.
	 */
	public final Widget getNode()
	{
		//get the doc
		try {
			// A loader of its own: the page's loader is in the middle of its parse.
			DocumentLoader loader = new ComponentFactory2().createDocumentLoader(context) ;

			InputStream is = null ;
			try {
				is = context.getStorage().openInputStream(fileName) ;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			//load the document from an input stream, which is closed afterwards
			NodeList fileDoc;
			try {
				fileDoc = loader.parse(is);
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}

			return fileDoc;
		} catch (RuntimeException re) {
			return null;
		}
	}

	public final void setProperty(String id, ScriptValue value)
	{
		if ("file".equals(id)) {
			// Only the "file" property is stored. All other ids are ignored silently.
			fileName = value.toString();
		}
	}
}
