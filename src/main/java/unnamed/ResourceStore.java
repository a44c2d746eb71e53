/*
 * Provides an abstract file store that subclasses complete with the actual file, directory and
 * stream operations. Each locator is first resolved against rootPath and currentDir. The write,
 * copy and move methods then create parent directories, copy bytes with copyStream and record a
 * checksum per file, keyed by its path relative to rootPath; that table is saved to and loaded
 * from "/chksums". Images are served through getResource, which checks the ResourceCache and then
 * either loads through an ImageLoader at once or queues the load and returns a placeholder.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ResourceStore {

    /** Base class for a file store that keeps checksums of its files and loads images through a cache **/

    public Hashtable checksums;
    /**
     * Directory used to resolve relative locators; openStream and openReaderAt move it to the
     * directory of the last opened locator, with rootPath removed.
     */
    public String currentDir = "/";
    public AppController context = null;
    /**
     * Prefix joined to absolute paths, kept without a trailing slash by setRootPath; when empty,
     * resolvePath returns every locator unchanged.
     */
    public String rootPath = "";
    public final String getRootPath(){
        return rootPath;
    }
    /**
     * Strips one trailing slash, so "/store/" becomes "/store" and resolvePath can join it with
     * paths that begin with a slash.
     */
    public final void setRootPath(String rootPath){
        this.rootPath = rootPath;
        if (this.rootPath.endsWith("/")){
            this.rootPath = rootPath.substring(0, rootPath.length() - 1);
        }
    }

    public ResourceCache cache;

    /** A flag enabling or disabling the use of the resource cache (allowing caching or forcing a reload) **/
    private boolean cacheEnabled = true;
    /**
     * When set, getResource skips its first cache lookup even with the cache enabled.
     */
    private boolean bypassCache = false;

    /** A flag enabling or disabling the use of the callback handler (enabling or disabling background downloads) **/
    public boolean synchronous = true;

    /** Placeholder returned while a resource is queued or when loading it fails **/
    private ImageHolder defaultResource = null;

    /**
     * Depth limit read by collectFiles and set on each listFiles call; zero means no limit when
     * subfolders are walked.
     */
    public int maxDepth = 1;

    /**
     * createDefaultResource runs from this constructor, before any subclass field initialisers, so
     * implementations must not depend on subclass fields.
     */
    public ResourceStore(AppController controller){
        this.context = controller;
        this.cache = new ResourceCache(controller);
        this.checksums = new Hashtable();
        this.defaultResource = this.createDefaultResource();
    }

    /**
     * Created and started on the first getResource that misses the cache; shutdown stops it and
     * clears this field.
     */
    public ImageLoader loader = null;

    /**
     * Keeps everything up to and including the last slash, then removes the rootPath prefix; with
     * rootPath "/r", "/r/a/b.png" gives "/a/". A url without a slash leaves the previous directory
     * before the prefix check.
     */
    private final void updateCurrentDir(String url){
        int slashPosition = url.lastIndexOf('/');
        if (slashPosition != -1)
        {
            this.currentDir = url.substring(0, slashPosition + 1);
        }

        if (this.currentDir.startsWith(this.rootPath)){
            this.currentDir = this.currentDir.substring(this.rootPath.length(), this.currentDir.length());
        }

    }
    public String resolvePath(String path){
        if ("".equals(this.rootPath)){
            return path;
        }
        if (path.startsWith(this.rootPath)){
            return path;
        }
        if (path.startsWith("file://")){
            path = path.substring("file://".length());
            if (!path.startsWith("/")){
                path = "/" + path;
            }
            if (!path.toUpperCase().startsWith("/CH/") &&
                    !path.toUpperCase().startsWith("/CA/")){
                return "file://" + path;
            }
        }
        if (path.startsWith("/")){
            return this.rootPath + path;
        }
        if (path.indexOf(':') != -1){
            return path;
        }
        return this.rootPath + this.currentDir + path;
    }

    /**
     * Maps the text from the last dot onward, so "a.b.jpg" gives ".jpg" and image/jpeg; an
     * unlisted suffix gives application/octet-stream.
     */
    public final String getMimeType(String filename) {
        String extension = null;

        // A name with no dot has no extension; the comparison is case sensitive, so ".PNG" falls
        // to the octet-stream default.
        int dot = filename.lastIndexOf('.');
        extension = dot < 0 ? "" : filename.substring(dot, filename.length());

        if (extension.equals(".png"))
            return "image/png";
        if (extension.equals(".jpg") || extension.equals(".jpeg"))
            return "image/jpeg";
        if (extension.equals(".bmp"))
            return "image/bmp";
        if (extension.equals(".gif"))
            return "image/gif";
        if (extension.equals(".midi") || extension.equals(".mid"))
            return "audio/midi";
        if (extension.equals(".mpeg") || extension.equals(".mpg") || extension.equals(".mp3"))
        {
            return "video/mpeg";
        }
        if (extension.equals(".txt"))
            return "text/plain";
        if (extension.equals(".amr"))
            return "audio/amr";
        if (extension.equals(".3gp"))
            return "audio/3gpp";
        if (extension.equals(".xml"))
            return "text/xml";
        return "application/octet-stream";
    }


    /**
     * Returns null rather than throwing when openInputStream gives null, and unlike openReaderAt
     * it leaves currentDir unchanged.
     */
    public final Reader openReader(String urlStr) throws IOException {

        urlStr = this.resolvePath(urlStr);
        Reader reader = null;

        InputStream is = null;

        is = this.openInputStream(urlStr);

        if (is != null) {
            try {
                // The following assumes UTF-8 encoding.  If it fails for any
                // reason, try the no-arg InputStreamReader constructor instead.
                reader = new InputStreamReader(is, "UTF-8");
            }
            catch (java.io.UnsupportedEncodingException uee) {
                reader = new InputStreamReader(is);
            }
        }
        return reader;
    }

    public final void setSynchronous(boolean sync){
        this.synchronous = sync;
    }

    /**
     * Starts from zero and covers the whole array.
     */
    public final int checksum(byte[] b)
    {
        return ResourceStore.checksum(b, b.length, 0);
    }

    /**
     * Computes a file checksum.
     *
     * @param b the buffer to compute to checksum on
     * @param count the number of bytes to include in the computation
     * @param checksum the sum to start adding onto
     */
    public static int checksum(byte[] b, final int count, int checksum)
    {
        // Packs each group of four bytes big-endian into an int and XORs it into the sum; a final
        // short group is shifted once more before the break, so bytes 1..5 with count 5 give
        // 0x01020304 ^ 0x0500.
        for(int offset=0; offset < count; offset += 4)
        {
            int val = 0;
            for(int i=offset; i < offset + 4; i++)
            {
                val = val << 8;
                if (i >= count)
                {
                    break;
                }
                val |= b[i];
            }
            checksum = checksum ^ val;
        }
        return checksum;
    }

    /**
     * Feeds each read into the static checksum, carrying the sum from one buffer to the next, and
     * closes the stream in the finally block, so callers pass a stream they no longer need.
     */
    public final int checksum(InputStream in) throws IOException
    {
        byte[] buffer = new byte[2048];
        int checksum = 0;
        int read;
        try
        {
            while ((read = in.read(buffer)) != -1)
            {
                checksum = checksum(buffer, read, checksum);
            }
            return checksum;
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
    }

    public final void copyStream(InputStream in, OutputStream out) throws IOException{
        copyStream(in, 0, -1, out);
    }

    public final void copyStream(InputStream in, int skip, int totalBytes, OutputStream out) throws IOException{
        copyStream(in, skip, totalBytes, out, null);
    }

    /**
     * With totalBytes -1 this copies to the end of the stream; otherwise it copies exactly
     * totalBytes, never asking for more than remain, so bytes past the limit stay unread. The
     * listener first gets (0, totalBytes), then the running total after each write. Neither stream
     * is closed here.
     */
    public final void copyStream(InputStream in, int skip, int totalBytes, OutputStream out, MediaListener listener) throws IOException{
        byte[] buffer = new byte[4096];
        int read = 0;
        int totalRead = 0;
        in.skip(skip);
        if (listener != null)
            listener.onStatusDetail(0, totalBytes);
        if (totalBytes == -1){
            read = 0;
            while (read != -1){
                read = in.read(buffer);
                if (read != -1){
                    out.write(buffer, 0, read);
                    if (listener != null){
                        totalRead += read;
                        listener.onStatusDetail(totalRead, totalBytes);
                    }
                }
            }
        }
        else{
            int remaining = totalBytes;
            // A stream that ends before totalBytes arrive is an error.
            while ( remaining > 0 ){
                if ( remaining > buffer.length)
                    read = in.read(buffer);
                else
                    read = in.read(buffer, 0, remaining);
                if ( read > -1 ){
                    out.write( buffer, 0, read );
                    if (listener != null){
                        totalRead += read;
                        listener.onStatusDetail(totalRead, totalBytes);
                    }
                    remaining -= read;
                }
                else {
                    throw new IOException("Stream ended " + remaining + " bytes short");
                }
            }
        }
    }

    /**
     * Unlike the seven-argument writeFile, an existing file is kept and opened for writing instead
     * of being deleted first; the input stream is closed in the finally block and the checksum is
     * recomputed by re-reading the written file.
     */
    public void writeFile(String locator, InputStream in, int skip, int totalBytes) throws IOException{
        locator = this.resolvePath(locator);
        OutputStream out = null;
        try {
            // The old checksum is dropped before writing, so a failed copy leaves no stale entry.
            removeChecksum(locator);
            if (!this.isFile(locator)){
                this.createParentDirs(locator);
                this.createFile(locator);
            }

            out = openOutputStream(locator);
            this.copyStream(in, skip, totalBytes, out);
        }
        finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
        // Runs only after both streams are closed, so the re-read sees the finished file.
        putChecksum(locator, checksum(openInputStream(locator)));
    }


    public final void writeFile(String locator, InputStream in, int totalBytes) throws IOException{
        writeFile(locator, in, 0, totalBytes);
    }

    public final void writeFile(String locator, byte[] buffer, int skip, int totalBytes) throws IOException{
        writeFile(locator, new ByteArrayInputStream(buffer), skip, totalBytes);
    }

    public final void writeFile(String locator, byte[] buffer) throws IOException{
        writeFile(locator, buffer, 0, buffer.length);
    }

    /**
     * Passes totalBytes -1 and checksum -1, so the whole array is copied and the checksum is
     * computed from the written file.
     */
    public final boolean saveFile(String locator, byte[] buffer) throws IOException{
        return writeFile(locator, new ByteArrayInputStream(buffer), 0, -1, -1);
    }

    /**
     * Closes the input stream once copying ends.
     */
    public final boolean writeFile(String locator, InputStream in, int skip, int totalBytes,
            int checksum) throws IOException
    {
        return writeFile(locator, in, skip, totalBytes, checksum, true);
    }

    public final boolean writeFile(String locator, InputStream in, int skip, int totalBytes,
            int checksum, boolean closeInputStream) throws IOException
    {
        return writeFile(locator, in, skip, totalBytes, checksum, closeInputStream, null);
    }

    /**
     * Saves a stream to the device cache. If the file exists, then old file
     * will be discarded.
     *
     * @param locator the file locator
     * @param in the InputStream to read the contents of the file from
     * @param checksum the associated checksum for the URL.
     *
     * @throws IOException if an I/O error occurs
     */
    public boolean writeFile(String locator, InputStream in, int skip, int totalBytes,
            int checksum, boolean closeInputStream, MediaListener listener) throws IOException
    {
        locator = this.resolvePath(locator);
        OutputStream out = null;
        try
        {
            removeChecksum(locator);

            // Initialize (clear) the cache entry
            if (this.isFile(locator)){

                // Deleting and recreating the file means the result holds only the new bytes.
                this.deleteFile(locator);

            }

            // Now create the file and copy over the contents
            this.createParentDirs(locator);
            this.createFile(locator);
            out = openOutputStream(locator);


            copyStream(in, skip, totalBytes, out, listener);
        }
        finally
        {
            if (out != null) {
                out.close();
            }
            // closeInputStream false leaves the caller's stream open, so it can keep reading after
            // totalBytes bytes.
            if (in != null && closeInputStream) {
                in.close();
            }
        }

        // -1 means no checksum was given; any other value is stored as passed, without comparing
        // it to the written data.
        if (checksum != -1)
        {
            putChecksum(locator, checksum);
        }
        else
        {
            putChecksum(locator, checksum(openInputStream(locator)));
        }

        return true;
    }

    /**
     * Resolves both locators, throws when the source is neither a file nor a bundled resource,
     * clears any existing target and its checksum, copies through createOutputStream and records
     * the checksum of the copy.
     */
    public boolean copyFile(String fromLocator, String toLocator) throws IOException
    {
        boolean result = false;
        InputStream in = null;
        OutputStream out = null;
        try
        {
            fromLocator = this.resolvePath(fromLocator);
            toLocator = this.resolvePath(toLocator);

            // Returns false without copying when both locators resolve to the same path and that
            // path is a file but not a bundled resource.
            if (fromLocator.equals(toLocator) &&
                    !this.resourceExists(fromLocator) && this.isFile(fromLocator)) {
                return false;
            }
            if (!this.exists(fromLocator))
            {
                throw new IOException("File " + fromLocator + " does not exist");
            }

            // Initialize (clear) the cache entry

            if (isFile(toLocator)){
                deleteFile(toLocator);
            }
            removeChecksum(toLocator);
            this.createParentDirs(toLocator);
            in = openInputStream(fromLocator);
            out = this.createOutputStream(toLocator);
            this.copyStream(in, out);
            result = true;
        }
        finally
        {
            // Close failures, including a null stream after an early exception, are swallowed so
            // an exception from the try still propagates.
            try
            {
                out.close();
            }
            catch (Exception ioe)
            {
                /* Do nothing */
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (Exception ioe1)
                {
                    /* Do nothing */
                }
            }
        }

        // Reached only when the try finished normally; the early false return above skips it.
        putChecksum(toLocator, checksum(openInputStream(toLocator)));

        return result;
    }


    /**
     * The source is deleted only after copyFile reports success.
     */
    public final boolean moveFile(String fromLocator, String toLocator) throws IOException
    {
        fromLocator = this.resolvePath(fromLocator);

        if (copyFile(fromLocator, this.resolvePath(toLocator)))
        {
            deleteFile(fromLocator);
            return true;
        }
        return false;
    }

    /**
     * Delegates the copy to the subclass's copyEntry with the locators as given, then moves the
     * checksum entry between the two keys.
     */
    public final boolean replaceFile(String fromLocator, String toLocator) throws IOException
    {
        boolean result = copyEntry(fromLocator, toLocator);
        if (result){
            // The checksum moves with the file; a source without one leaves none.
            Integer chksum = this.getChecksum(fromLocator);
            this.removeChecksum(fromLocator);
            if (chksum != null)
                this.putChecksum(toLocator, chksum.intValue());
        }
        return result;
    }

    public final String stripRootPath(String fullPath)
    {
        if (fullPath.startsWith(this.rootPath)){
            return fullPath.substring(rootPath.length());
        }
        return fullPath;
    }

    /**
     * Resolves and then strips rootPath, so with rootPath "/r", "/r/img/a.png" is looked up as
     * "/img/a.png".
     */
    public final boolean resourceExists(String locator) {
        locator = resolvePath(locator);
        locator = stripRootPath(locator);
        // The lookup is through the application's own class, so the path must be absolute within the
        // application resources.
        if (ResourceStore.class.getResourceAsStream(locator) != null){
            return true;
        }
        return false;
    }

    public final InputStream getResourceStream(String locator) {
        locator = resolvePath(locator);
        locator = stripRootPath(locator);

        return ResourceStore.class.getResourceAsStream(locator);
    }

    public abstract boolean createDirectory(String path) throws IOException;
    public abstract boolean createFile(String path) throws IOException;
    public abstract boolean deleteFile(String path) throws IOException;

    public abstract boolean isFile(String path) throws IOException;

    /**
     * If path already exists it becomes the new rootPath at once. Otherwise each accumulated
     * prefix of the split parts, such as "a/" then "a/b/", is passed to createDirectory; the final
     * exists check alone decides success or the IOException.
     */
    public void makeDirectories(String path) throws IOException{
        String dirs = "";
        if (this.exists(path)){
            this.setRootPath(path);
            return;
        }
        String[] roots = StringEscapes.split(path, "/");

        for (int i = 0; i < roots.length; i++){
            try{
                dirs += roots[i] + "/";
                this.createDirectory(dirs);
            }
            catch(Exception e1){
                /* failures are ignored; the exists check below decides */
            }
        }
        if (this.exists(path))
        {
            this.setRootPath(path);
            return;
        }
        throw new IOException(  path + " root could not be created.");
    }

    public final boolean createParentDirs(String locator) throws IOException
    {
        locator = this.resolvePath(locator);
        String dirs = "";
        String url = "";
        if (locator.startsWith(this.rootPath)){
            url = this.rootPath;
        }
        else{
            url = "file://";
        }

        locator = locator.substring(url.length());

        // A locator ending in a slash names a directory, so it is kept and created too.
        if (locator.endsWith("/")){}
        else{
            locator = locator.substring(0, locator.lastIndexOf('/'));
        }

        if(locator.startsWith("/"))
        {
            locator = locator.substring(1);
        }

        String[] roots = StringEscapes.split(locator, "/");

        // dirs is still empty here, so it is set to the prefix plus a slash.
        if (dirs.endsWith("/")){
        }
        else{
            dirs = url + "/";
        }

        for(int i=0; i < roots.length; i++)
        {
            String test = dirs + roots[i];
            if (!test.endsWith("/")){
                dirs += roots[i] + "/";
            }
            createDirectory(dirs);
        }
        return true;
    }

    public abstract boolean copyEntry(String fromLocator, String toLocator) throws IOException;
    /**
     * Recomputes the checksum from the stored file, which also closes the stream it opens.
     */
    public final boolean checksumMatches(int checksum, String locator) throws IOException{
        if (this.checksum(this.openInputStream(resolvePath(locator))) == checksum)
            return true;
        return false;
    }

    /**
     * Like openReader, but on success moves currentDir to the file's directory so later relative
     * locators resolve beside it.
     */
    public final Reader openReaderAt(String urlStr) throws IOException, IllegalArgumentException {
        Reader reader = null;
        urlStr = this.resolvePath(urlStr);
        reader = this.openReader(urlStr);
        if (reader != null){
            this.updateCurrentDir(urlStr);
        }

        return reader;
    }

    /**
     * Returns null instead of throwing when neither a file nor a bundled resource exists at the
     * resolved locator.
     */
    public byte[] readBytes(String locator) throws IOException {
        InputStream input = null;
        locator = this.resolvePath(locator);
        if (!exists(locator))
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input = this.openInputStream(locator);
            this.copyStream(input, out);
            return out.toByteArray();
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    public final String stripProtocol(String strToStrip){
        int indQuery = strToStrip.indexOf('?');
        if (indQuery > -1){
            strToStrip = strToStrip.substring(0, indQuery);
        }
        int ind = strToStrip.indexOf(":///");
        if (ind > -1){
            strToStrip = strToStrip.substring(ind + 4);
        }
        else if (strToStrip.startsWith("/")){
            strToStrip = strToStrip.substring(1);
        }
        else if (strToStrip.startsWith("http:")){
            strToStrip = strToStrip.substring(7);
        }
        else if (strToStrip.startsWith("https")){
            strToStrip = strToStrip.substring(8);
        }
        else if (strToStrip.startsWith("file")){
            strToStrip = strToStrip.substring(7);
        }
        return strToStrip;
    }

    public final ResourceCache getCache(){
        return this.cache;
    }

    /**
     * An empty or null locator gives null, and a cached holder is returned when caching is on and
     * not bypassed. Otherwise the loader starts on first use; synchronous mode loads at once,
     * while asynchronous mode queues the load and returns the placeholder unless the cache already
     * holds the image.
     */
    public final ImageHolder getResource
            (
            String locator, AttributeHolder attrh, int priority){
        if ((locator == null) || (locator.length() == 0))
        {
            return null;
        }

        if (cacheEnabled && !bypassCache){
            ImageHolder result = (ImageHolder)cache.get(locator);
            if (result != null){
                return result;
            }
        }
        if (this.loader == null){
            this.loader = new ImageLoader(this, this.context.getImageFactory());
            this.loader.start();
        }

        if (this.synchronous){
            return this.loadResourceSafe(locator, attrh);
        }
        // This second lookup ignores cacheEnabled and bypassCache, so in asynchronous mode a
        // cached holder is still returned.
        ImageHolder resHolder = (ImageHolder)cache.get(locator);
        if (resHolder == null){
            // A "priority=" parameter overrides the argument: in "img.png?priority=layout&w=2" the
            // text between "=" and "&" is "layout", giving 1. backgnd, layout, content and hidden
            // map to 0 through 3, and any other value keeps the argument.
            if (locator != null && locator.indexOf("priority=") > 0){
                int ind = locator.indexOf("priority=");
                ind += "priority".length() +1;
                int end = locator.indexOf("&", ind);
                if (end < 0){
                    end = locator.length();
                }
                String priorityStr = locator.substring(ind, end);
                priorityStr = priorityStr.toLowerCase();
                if (priorityStr.equals("backgnd")){
                    priority = 0;
                }
                else if (priorityStr.equals("layout")){
                    priority = 1;
                }
                else if (priorityStr.equals("content")){
                    priority = 2;
                }
                else if (priorityStr.equals("hidden")){
                    priority = 3;
                }
            }
            this.loader.queueImage(locator, attrh, priority);

            return this.defaultResource;
        }

        return resHolder;
    }

    /**
     * An IOException from the loader yields the placeholder instead of propagating.
     */
    private ImageHolder loadResourceSafe(String locator, AttributeHolder attrh){
        if (locator.length() == 0)
        {
            return null;
        }
        ImageHolder image = null;
        try{
            image = this.loader.loadImage(locator, attrh);
        }
        catch(IOException io){
            image = this.defaultResource;
        }
        return image;
    }

    public final String getProtocolPrefix(String locator){
        if (locator == null){
            return "";
        }
        int p1 = locator.indexOf("://");
        if (p1 > -1){
            return locator.substring(0, p1 + 3);
        }
        if (locator.charAt(0) == '/'){
            return "/";
        }
        return "";
    }

    public abstract boolean isDirectory(String path) throws IOException;

    /**
     * Checks whether a file or directory exists or not, where file or directory
     * can also be a resource. A file or directory exists if it is
     * <ul>
     *   <li>A resource
     *   <li>A file
     *   <li>A directory
     * </ul>
     *
     * @param locator The locator to the resource.
     * @return <tt>true</tt> if the file/directory exists,
     *         <tt>false</tt> otherwise.
     *
     * @throws IOException if an I/O error occurs
     */
    public final boolean exists(String locator) throws IOException
    {
        if (locator == null)
        {
            return false;
        }

        // A file is checked first; isFile gets the locator as passed, while resourceExists
        // resolves it itself.
        if (this.isFile(locator))
        {
            return true;
        }
        else
        {
            if (this.resourceExists(locator))
            {
                return true;
            }
        }
        return false;
    }

    public abstract ImageHolder createDefaultResource();

    /**
     * The cache is cleared only when it is enabled and clearCache is true; the next getResource
     * creates a new loader.
     */
    public void shutdown(boolean clearCache){
        if (this.loader != null){
            this.loader.shutdown();
            this.loader = null;
        }
        if (cacheEnabled && clearCache){
            this.cache.clear();
        }
    }


    public abstract boolean hasSpace(long bytes);
    public abstract long fileSize(String locator) throws IOException;
    public abstract Vector listDirectory(String locator) throws IOException;

    public abstract boolean deleteDirectory(String locator)
            throws IOException;

    public abstract long lastModified(String locator);

    /** Free space in KB on the given drive, or -1 where the store cannot tell. */
    public long getFreeSpace(String drive) {
        return -1;
    }

    /**
     * Reads UTF path and int pairs in the order saveChecksums writes them, stopping at the
     * empty-string terminator, then deletes the file. A stored key such as "/a.png" resolves under
     * rootPath and comes back as the same key in putChecksum.
     */
    public final void loadChecksums() throws IOException{
        byte[] checksumData = readBytes("/chksums");
        if (checksumData == null)
            return;
        DataInputStream in = new DataInputStream
                (new ByteArrayInputStream(checksumData));
        String locator = "";
        while((locator = in.readUTF()).length()>0){
            this.putChecksum(locator, in.readInt());
        }
        deleteFile("/chksums");
    }

    /**
     * Writes each entry as a UTF path followed by an int and ends with an empty UTF string.
     * Because saveFile records checksums, "/chksums" itself gains an entry in the table after this
     * write.
     */
    public final void saveChecksums() throws IOException{
        ByteArrayOutputStream chksmStream = new ByteArrayOutputStream();
        DataOutputStream chksmOut = new  DataOutputStream(chksmStream);
        Enumeration locators = this.checksums.keys();

        while (locators.hasMoreElements()){
            String next = (String)locators.nextElement();
            chksmOut.writeUTF(next);
            chksmOut.writeInt(this.getChecksum(next));
        }
        chksmOut.writeUTF("");
        saveFile("/chksums", chksmStream.toByteArray());
    }

    public abstract OutputStream createOutputStream(String locator) throws IOException;

    public abstract OutputStream openOutputStream(String locator) throws IOException;

    public final ImageHolder getDefaultResource()
    {
        return defaultResource;
    }

    /**
     * Like openReaderAt but returns the raw stream, moving currentDir only when a stream was
     * opened.
     */
    public final InputStream openStream(String locator) throws IOException{
        InputStream input = null;
        locator = this.resolvePath(locator);
        input = this.openInputStream(locator);
        if (input != null){
            this.updateCurrentDir(locator);
        }
        return input;
    }


    public abstract InputStream openInputStream(String locator) throws IOException;

    /**
     * Used to determine whether the cache is currently enabled.
     *
     * @return <tt>true</tt> if the cache is enabled,
     * <tt>false</tt> otherwise.
     */
    public final boolean isCacheEnabled()
    {
        return cacheEnabled;
    }

    /**
     * Allows the cache to be temporarily
     * enabled or disabled.
     *
     * @param enabled <tt>true</tt> will enable the cache.
     *  <tt>false</tt> will disable the cache (causing all
     * resources to be reloaded).
     */
    public final void setCacheEnabled(boolean enabled)
    {
        this.cacheEnabled = enabled;
    }

    public final boolean isBypassCache() {
        return bypassCache;
    }

    public final void setBypassCache(boolean bypassCache) {
        this.bypassCache = bypassCache;
    }

    /**
     * Sets maxDepth before the walk; collectFiles reads it at every level.
     */
    public final Vector listFiles(String filter, String locator, boolean subfolders, int depth) throws IOException {
        Vector fileList = new Vector();
        this.maxDepth = depth;
        collectFiles(filter, locator, 0, subfolders, fileList);
        return fileList;
    }

    /**
     * Without subfolders only the direct children that are not directories are added. With
     * subfolders a non-directory is added itself and a directory is descended while level is below
     * maxDepth, or without limit when maxDepth is 0; with depth 1 only files directly inside the
     * folder are listed. Child names are appended directly to fullPath, and results have rootPath
     * removed.
     */
    private void collectFiles(String filter, String locator, int level, boolean subfolders, Vector fileList) throws IOException {
        int i = 0;
        String fullPath = resolvePath(locator);
        String[] list = null;
        if (!subfolders) {
            list = listChildren(fullPath, filter);
            i = 0;

            while ((list != null) && (i < list.length)) {
                list[i] = resolvePath(fullPath + list[i]);
                if (!isDirectory(list[i])) {
                    fileList.addElement(stripRootPath(list[i]));
                }
                i++;
            }
        }
        else{
            boolean iterate = false;
            boolean iterateDepth = false;

            iterate = isDirectory(fullPath);
            if (!iterate){
                fileList.addElement(stripRootPath(fullPath));
            }

            iterateDepth = iterate && (level < maxDepth) && subfolders;

            if (maxDepth == 0){
                iterateDepth = subfolders && iterate;
            }
            if (iterateDepth){
                list = this.listChildren(fullPath, filter);
                for (int j = 0; j < list.length; j++) {
                    list[j] = resolvePath(fullPath + list[j]);
                    collectFiles(filter, list[j], level+1, subfolders, fileList);
                }
            }
        }
    }

    public abstract String[] listChildren(String locator, String filter) throws IOException;

    /**
     * Collects the entries under /CA/ and then /CH/, skipping a root that does not exist.
     */
    public final Vector listRoots() throws IOException{
        Vector roots = new Vector();
        String[] rootLocs = new String[]{"/CA/", "/CH/"};
        Vector internals = null;
        for (int i = 0; i < rootLocs.length; i++){
            if (this.exists(rootLocs[i])){
                internals = this.listEntries(rootLocs[i]);
                Enumeration rVect = internals.elements();
                while (rVect.hasMoreElements()){
                    roots.addElement( rVect.nextElement());
                }
            }
        }
        return roots;
    }

    /**
     * Lists every file below the resolved locator with no depth limit and wraps each in a
     * StreamResource. A file without a stored checksum is opened for the resource, whose size is
     * then stored as its checksum. The name given to StreamResource drops rootPath and the
     * character after it.
     */
    public final Vector listEntries(String filter) throws IOException{
        Vector lst = this.listFiles("*", resolvePath(filter), true, 0);

        Vector entries = new Vector();

        InputStream resStream = null;
        StreamResource resource = null;
        Integer checksumInt = null;
        String next = null;
        try{
            for (int i = 0; i < lst.size(); i++){
                next = this.rootPath + (String)lst.elementAt(i);
                checksumInt = this.getChecksum(next);
                if (checksumInt == null){
                    resStream = this.openInputStream(next);
                    resource = new StreamResource(next.substring(
                            this.rootPath.length() + 1), null, 0, resStream, this.context);
                    this.putChecksum(next, resource.size);
                }
                else{
                    resource = new StreamResource(next.substring(this.rootPath.length() + 1),
                            null, checksumInt.intValue(), this.context);
                }
                entries.addElement(resource);
            }
        }
        finally{
            try{resStream.close();}catch(Exception e){}
        }
        return entries;
    }

    /**
     * Keys are the resolved path minus rootPath, or the full path when rootPath is empty; a
     * locator resolving outside rootPath, such as another file URL, is ignored here and by
     * getChecksum and putChecksum.
     */
    public final void removeChecksum(String locator) {
        locator = this.resolvePath(locator);
        if (!locator.startsWith(this.rootPath))
        {
            return;
        }
        String cacheKey = locator.substring(this.rootPath.length());
        checksums.remove(cacheKey);
    }

    /**
     * Retrieves the checksum associated with a particular resource.
     *
     * @param locator The local locator for the actual file.
     *
     * @return The checksum associated with this file or null if it does not exist.
     */
    public final Integer getChecksum(String locator)
    {
        locator = this.resolvePath(locator);
        if (!locator.startsWith(this.rootPath))
        {
            return null;
        }

        String cacheKey = locator.substring(this.rootPath.length());
        return (Integer) checksums.get(cacheKey);
    }

    /**
     * Maps a URL to a particular checksum.
     *
     * @param locator The resource locator.
     * @param sum The checksum associated with this locator.
     */
    public final void putChecksum(String locator, int sum)
    {
        locator = this.resolvePath(locator);
        if (!locator.startsWith(this.rootPath))
        {
            return;
        }
        String cacheKey = locator.substring(this.rootPath.length());
        checksums.put(cacheKey, new Integer(sum));
    }

}
