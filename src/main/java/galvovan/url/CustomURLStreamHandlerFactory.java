/*
 * Maps URL protocol names to stream handlers, returning null for protocols other than "dbimage"
 * and "css" so the JVM's default handler lookup applies.
 */
package galvovan.url;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class CustomURLStreamHandlerFactory implements URLStreamHandlerFactory {
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Exact, case-sensitive match; each call creates a new handler instance.
        if (protocol.equals("dbimage")) {
            return new DbImageURLHandler();
        } else if (protocol.equals("css")) {
            return new CssURLHandler();
        } else return null;
    }
}
