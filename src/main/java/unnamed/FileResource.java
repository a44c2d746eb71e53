/*
 * Reads and writes one storage entry through the application controller's storage, acting as a
 * connector whose protocol is "file". The constructor stores the same string as both url and path.
 * read goes through path, and write goes through url.
 */
package unnamed;

import java.io.IOException;

public final class FileResource extends Connector2 {

    private String path;
    private AppController context = null;

    public FileResource(final String url, final AppController applicationContext) {
        this.context = applicationContext;
        protocol = "file";
        this.url = url;
        path = url;
    }

    public final void setParameter(final String property, final String value) {
        super.setParameter(property, value);
    }

    public final byte[] read() {
        byte[] result = null;
        try {
            // Any exception here, including one from a missing controller or a missing entry,
            // makes read return null instead of throwing.
            result = context.getStorage().readBytes(path);
        } catch (final Exception err) {
            result = null;
        }
        return result;
    }

    public final void write(final byte[] data,final boolean overwrite) {
        try {
            // With overwrite set, an existing entry is written with saveFile and a new one with
            // writeFile. Without overwrite, writeFile is used whether or not the entry exists.
            if (overwrite) {
                if (!context.getStorage().exists(url)) {
                    context.getStorage().writeFile(url, data);
                } else {
                    context.getStorage().saveFile(url, data);
                }
            } else {
                context.getStorage().writeFile(url, data);
            }
        } catch (final IOException err) {
            return;
        }
    }

    public final void cancel(final boolean removeFile) {
    }

}
