package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Collects file entries for upload and keeps a running byte total in totalSize.
 */
public final class FileUploadList extends ContentSource
{
    public Vector entries;
    public long totalSize = 0;
    private AppController context = null;
    
    private FileUploadList()
    {
        entries = new Vector();
        new Vector();
    }
    
    public static FileUploadList create()
    {
        return new FileUploadList();
    }
    
    public final void addFile(final String path, String fileName,
            String contentType)
    {
        final class FileUpload
        {
            public String path = null;
            public String contentType = null;
            public String fileName = null;
            public long size = 0;
        }
        final Object entry = (Object) new FileUpload();
        entries.addElement(entry);
        ((FileUpload)entry).path = path;
        // Missing names default to "uploadedfile", and a missing content type is taken from the
        // storage MIME lookup.
        if (fileName == null)
            fileName = "uploadedfile";
        ((FileUpload)entry).fileName = fileName;
        if (contentType == null)
            contentType = context.getStorage().getMimeType(path);
        ((FileUpload)entry).contentType = contentType;
        // If the size lookup fails, the entry stays at size 0 and adds nothing to totalSize.
        try
        {
            ((FileUpload)entry).size = context.getStorage().fileSize(path);
        }
        catch (final IOException ex)
        {
        }
        totalSize += ((FileUpload)entry).size;
    }
}
