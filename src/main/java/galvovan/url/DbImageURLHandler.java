/*
 * Serves image bytes for URLs of this scheme from the current repository's image map, using the
 * URL path as the key.
 */
package galvovan.url;

import galvovan.Application;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * dbimage:ID reads image ID of the repository open in the shell.
 */
public class DbImageURLHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) {
        // connect does nothing, and the lookup runs on each getInputStream call, so it reads
        // whichever repository is current at that moment. A path with no image throws
        // FileNotFoundException naming the URL.
        return new URLConnection(u) {
            @Override
            public void connect() {
            }

            @Override
            public InputStream getInputStream() throws FileNotFoundException {
                byte[] image = Application.getShell().getStore().getCurrentRepository().getImages().get(u.getPath());
                if (image == null) {
                    throw new FileNotFoundException(u.toString());
                }
                return new ByteArrayInputStream(image);
            }
        };
    }
}
