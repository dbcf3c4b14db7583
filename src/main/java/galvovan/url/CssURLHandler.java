/*
 * Resolves URLs of this scheme to class-path resources under /css, e.g. css:main.css opens
 * /css/main.css. A missing resource throws FileNotFoundException naming the URL.
 */
package galvovan.url;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * css:NAME reads the class-path resource /css/NAME.
 */
public class CssURLHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        URL resource = getClass().getResource("/css/" + u.getPath());
        if (resource == null) {
            throw new FileNotFoundException(u.toString());
        }
        return resource.openConnection();
    }
}
