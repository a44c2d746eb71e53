package unnamed;

import java.io.InputStream;

/**
 *  This interface declares the methods of a XML document loading strategy.
 */

public abstract interface DocumentLoader {
  /**
   *
   * @param context A context for the instance.
   */
  public abstract void setContext(AppController context);

  /**
   * Parses a document from the given stream.
   * @param    inputXml  the XML input
   * @return   the parsed document
   */
  public abstract NodeList parse(InputStream inputXml);
}
