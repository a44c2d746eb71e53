/*
 * Collects files to upload as FileEntry records of path, name, content type and size, and keeps
 * their combined size in totalSize; instances come only from create.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class FileUploadList extends ContentSource
{
    public Vector entries;
    public long totalSize = 0;
    private AppController context = null;
    
    private FileUploadList(AppController context)
    {
        this.context = context;
        entries = new Vector();
    }
    
    public static FileUploadList create(AppController context)
    {
        return new FileUploadList(context);
    }
    
    public final void addFile(final String path, String fileName,
            String contentType)
    {
        final FileEntry entry = new FileEntry();
        entries.addElement(entry);
        entry.path = path;
        // A null fileName becomes "uploadedfile", and a null contentType is looked up from storage
        // by the file's path.
        if (fileName == null)
            fileName = "uploadedfile";
        entry.name = fileName;
        if (contentType == null)
            contentType = context.getStorage().getMimeType(path);
        entry.contentType = contentType;
        try
        {
            // If fileSize throws, entry.size keeps whatever FileEntry gave it, and that value is
            // still added to totalSize.
            entry.size = context.getStorage().fileSize(path);
        }
        catch (final IOException ex)
        {
        }
        totalSize += entry.size;
    }
}
