package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * Provides Enumerations for enumerating the entries
 * read from a stream
 *
 */
public final class EntryEnumerations
{
    /** Private default constructor to prevent instantiation */
    private EntryEnumerations()
    {
    }
    
    /**
     * Returns an Enumeration of the entries read from the given stream.
     *
     * @param in InputStream containing the entry data
     * @return Enumeration of the entries
     * @throws IOException if an I/O error occurs
     */    
    public static Enumeration enumerate (final InputStream in) 
		throws IOException
    {
        // result() is called before the enumeration is returned, so a read error in it surfaces
        // here as IOException.
        EntryEnumerator entries = new EntryEnumerator(in);
        entries.readHeader();
        return entries;
    }
}
