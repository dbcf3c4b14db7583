/*
 * Starts one Felix framework on first use and hands out its bundle context. registerService goes
 * through getBundleContext, so registering any service starts the framework if it has not started
 * yet.
 */
package se.pelrabex.extender;

import java.io.File;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * The embedded OSGi framework (Apache Felix) in which the program's services are registered.
 */
public class ExtensionFramework {

    private static Felix felix;

    /**
     * Synchronized so concurrent first calls create only one framework. The cache is felix-cache
     * under the folder named by the system property, or felix-cache relative to the working
     * directory when the property is unset. It is wiped on first init.
     */
    public static synchronized BundleContext getBundleContext() {
        if (felix == null) {
            Map<String, String> config = new HashMap<>();
            config.put(Constants.FRAMEWORK_STORAGE, new File(System.getProperty("2c8.appdata.local"), "felix-cache").getPath());
            config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            felix = new Felix(config);
            try {
                felix.start();
            } catch (BundleException e) {
                // A failed start is rethrown as an unchecked IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
        return felix.getBundleContext();
    }

    public static ServiceRegistration registerService(String clazz, Object service, Dictionary<String, ?> properties) {
        return getBundleContext().registerService(clazz, service, properties);
    }

    private ExtensionFramework() {
    }
}
