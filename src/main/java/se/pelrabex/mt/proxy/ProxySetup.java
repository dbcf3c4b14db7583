package se.pelrabex.mt.proxy;

public class ProxySetup {

    /**
     * Uses the system's proxy settings.
     */
    public static void initialize() {
        System.setProperty("java.net.useSystemProxies", "true");
    }

    private ProxySetup() {
    }
}
