/*
 * Performs file operations through the JSR-75 FileConnection API: reading, appending, overwriting,
 * creating, renaming, deleting, listing and sizing files and directories, and reporting free
 * space. Each public method turns its path into a connection URL with the inherited resolvePath,
 * opens a fresh connection with Connector.open and closes it in a finally block that swallows
 * close errors, so no connection outlives a call. When no file exists at the URL, reading falls
 * back to the inherited resource lookup. Both deletion paths pass each file URL they remove to
 * removeChecksum.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileManager extends FileAccessBase {
   public FileManager(AppController controller) {
      super(controller);
   }

   /**
    * Returns a data input stream on the file if it exists. Otherwise it returns the resource
    * stream when resourceExists accepts the URL, and otherwise it returns null, so callers must
    * check for null.
    */
   public final InputStream openInputStream(String path) throws IOException {
      String url = this.resolvePath(path);
      InputStream stream = null;
      FileConnection connection = null;

      try {
         try {
            connection = (FileConnection)Connector.open(url);
         } catch (RuntimeException e) {
            // A path that is no file URL, as before the root is known, is no file (as in isFile).
         }
         // A null connection (the open threw) and a missing file are treated alike and both go to
         // the resource lookup.
         if(connection == null || !connection.exists()) {
            if(resourceExists(url)) {
               stream = getResourceStream(url);
            }
         } else {
            stream = connection.openDataInputStream();
         }
      } finally {
         // connection can still be null here, and the resulting NullPointerException is swallowed
         // together with any real close error.
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }

      return stream;
   }

   /**
    * Returns null for a missing file rather than creating it. For a 120-byte file, writing starts
    * at offset 120.
    */
   public final OutputStream openOutputStream(String path) throws IOException {
      String url = this.resolvePath(path);
      FileConnection connection = null;

      try {
         if(!(connection = (FileConnection)Connector.open(url)).exists()) {
            return null;
         }

         // Opens the stream at the end of the file for appending.
         return connection.openOutputStream(connection.fileSize());
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Only RuntimeExceptions from opening are logged and turned into false; an IOException from
    * Connector.open reaches the caller.
    */
   public final boolean isFile(String path) throws IOException {
      Connection connection = null;
      String url = this.resolvePath(path);

      try {
         FileConnection fileConnection = (FileConnection)Connector.open(url);
         connection = fileConnection;
         return fileConnection.exists();
      } catch (RuntimeException e) {
         System.err.println((new StringBuffer()).append("fileExistsFS failed on URL:").append(url).toString());
         e.printStackTrace();
         return false;
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Renames the file at path to the last segment of newPath, keeping it in its own directory.
    * Returns false when the file is missing or opening throws a RuntimeException.
    */
   public final boolean copyEntry(String path, String newPath) throws IOException {
      FileConnection connection = null;
      String url = this.resolvePath(path);
      int slash;
      String newName;
      // FileConnection.rename takes a bare name, so the file stays in its own directory.
      if((slash = newPath.lastIndexOf('/')) > -1) {
         newName = newPath.substring(slash + 1);
      } else {
         newName = newPath;
      }

      boolean exists;
      try {
         if(exists = (connection = (FileConnection)Connector.open(url)).exists()) {
            connection.rename(newName);
         }
      } catch (RuntimeException e) {
         return false;
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }

      // true only when the file existed before the rename; an IOException from rename propagates
      // instead.
      return exists;
   }

   /**
    * Returns true whenever no exception is thrown, including when the directory already existed
    * and was left untouched.
    */
   public final boolean createDirectory(String path) throws IOException {
      FileConnection connection = null;
      String url = this.resolvePath(path);

      try {
         if(!(connection = (FileConnection)Connector.open(url)).exists()) {
            connection.mkdir();
         }
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }

      return true;
   }

   /**
    * Unlike openOutputStream, this creates a missing file and opens the stream at offset 0, so
    * writes go over the start of an existing file.
    */
   public final OutputStream createOutputStream(String path) throws IOException {
      FileConnection connection = null;
      String url = this.resolvePath(path);

      try {
         if(!(connection = (FileConnection)Connector.open(url)).exists()) {
            connection.create();
         }

         return connection.openOutputStream();
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Returns true whether or not the file already existed; failures surface only as exceptions.
    */
   public final boolean createFile(String path) throws IOException {
      FileConnection connection = null;
      String url = this.resolvePath(path);

      try {
         if(!(connection = (FileConnection)Connector.open(url)).exists()) {
            connection.create();
         }
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }

      return true;
   }

   /**
    * removeChecksum runs even when the file turns out not to exist. The result is whether the file
    * is gone after delete, checked on the same connection.
    */
   public final boolean deleteFile(String path) throws IOException {
      FileConnection connection = null;
      String url = this.resolvePath(path);
      // The checksum is removed before the connection is opened.
      this.removeChecksum(url);

      try {
         if(!(connection = (FileConnection)Connector.open(url)).exists()) {
            return false;
         }

         connection.delete();
         return !connection.exists();
      } catch (RuntimeException e) {
         System.err.println((new StringBuffer()).append("deleteFile failed on URL:").append(url).toString());
         e.printStackTrace();
         return false;
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Only drives "C" and "E" are mapped to roots; any other value gives -1. The result is in whole
    * kilobytes, so 5,000 available bytes report as 4. -1 also covers an unknown size and an
    * IOException.
    */
   public final long getFreeSpace(String drive) {
      Connection connection = null;
      String root;
      if("C".equals(drive)) {
         root = "file:///C:/";
      } else {
         if(!"E".equals(drive)) {
            return -1L;
         }

         root = "file:///E:/";
      }

      if(root.length() < 1) {
         return -1L;
      } else {
         try {
            FileConnection fileConnection = (FileConnection)Connector.open(root);
            connection = fileConnection;
            long available;
            if((available = fileConnection.availableSize()) == -1L) {
               return -1L;
            }

            return available / 1024L;
         } catch (IOException e) {
            return -1L;
         } finally {
            try {
               connection.close();
            } catch (Exception e) {
               ;
            }
         }
      }
   }

   /**
    * deleteRecursive builds child URLs by appending entry names, so the directory URL must end in
    * '/', e.g. ".../save" becomes ".../save/".
    */
   public final boolean deleteDirectory(String path) throws IOException {
      String url = this.resolvePath(path);
      if(!url.endsWith("/")) {
         url = (new StringBuffer()).append(url).append("/").toString();
      }

      return this.deleteRecursive(url);
   }

   /**
    * Deletes depth-first: files first (dropping their checksums), then subdirectories through
    * recursion, and then the emptied directory itself. Any IOException aborts partway, and
    * deletions already made stay done.
    */
   private boolean deleteRecursive(String url) throws IOException {
      // The list is taken before the directory is closed so that the entries can be opened one at
      // a time.
      FileConnection directory = (FileConnection)Connector.open(url, Connector.READ);
      Enumeration entries = directory.list();
      directory.close();

      while(entries.hasMoreElements()) {
         // FileConnection.list returns directory names with a trailing '/', so a subdirectory URL
         // here already ends in a slash, as the recursion needs.
         String entryUrl = (new StringBuffer()).append(url).append((String)entries.nextElement()).toString();
         FileConnection entry = (FileConnection)Connector.open(entryUrl, Connector.READ_WRITE);
         if(entry.isDirectory()) {
            entry.close();
            if(!this.deleteRecursive(entryUrl)) {
               return false;
            }
         } else {
            entry.delete();
            this.removeChecksum(entryUrl);
            entry.close();
         }
      }

      directory = (FileConnection)Connector.open(url, Connector.READ_WRITE);
      directory.delete();
      directory.close();
      return true;
   }

   /**
    * Returns only the names of subdirectories (each with the trailing '/' from list), or an empty
    * Vector for a missing path. The resolved URL must end in '/' for the child URLs to be well
    * formed.
    */
   public final Vector listDirectory(String path) throws IOException {
      String url = this.resolvePath(path);
      FileConnection connection = null;
      Vector directories = new Vector();

      try {
         if((connection = (FileConnection)Connector.open(url)).exists()) {
            Enumeration entries = connection.list();
            connection.close();

            while(entries.hasMoreElements()) {
               String name = (String)entries.nextElement();
               // Every entry gets its own connection just to ask isDirectory, and that connection
               // is closed before the next entry is opened.
               if((connection = (FileConnection)Connector.open((new StringBuffer()).append(url).append(name).toString())).isDirectory()) {
                  directories.addElement(name);
               }
               connection.close();
            }
         }
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }

      return directories;
   }

   /**
    * A missing file reports size 0, the same as an empty file.
    */
   public final long fileSize(String path) throws IOException {
      FileConnection connection = null;
      long size = 0L;
      String url = this.resolvePath(path);

      try {
         if((connection = (FileConnection)Connector.open(url)).exists()) {
            size = connection.fileSize();
         }
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }

      return size;
   }

   /**
    * Measures space on the inherited rootPath, not on a resolved path. The comparison is strict,
    * so exactly bytes available counts as not enough, and an IOException counts as not enough.
    */
   public final boolean hasSpace(long bytes) {
      Connection connection = null;
      boolean enough = false;

      try {
         FileConnection fileConnection = (FileConnection)Connector.open(this.rootPath);
         connection = fileConnection;
         enough = fileConnection.availableSize() > bytes;
      } catch (IOException e) {
         enough = false;
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }

      return enough;
   }

   /**
    * list(filter, true) also includes hidden entries. The names are copied into a plain array,
    * which is empty when nothing matches. Errors from opening or listing propagate.
    */
   public final String[] listChildren(String path, String filter) throws IOException {
      Connection connection = null;
      Vector names = new Vector();

      String[] result;
      try {
         FileConnection fileConnection = (FileConnection)Connector.open(this.resolvePath(path));
         connection = fileConnection;
         Enumeration entries = fileConnection.list(filter, true);

         while(entries.hasMoreElements()) {
            names.addElement((String)entries.nextElement());
         }

         result = new String[names.size()];
         names.copyInto(result);
      } finally {
         try {
            connection.close();
         } catch (Exception e) {
            ;
         }
      }

      return result;
   }
}
