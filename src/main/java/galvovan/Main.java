/*
 * Starts the program by setting JVM system properties, creating the app data directory, starting
 * logging, choosing the Windows trust store, enabling AIA issuer fetching and setting up the
 * proxy, in that order. It then picks a mode from the first argument. The security properties are
 * set before any TLS connection the selected mode opens. A trailing -user.home argument may
 * override user.home, with %NAME% environment references expanded.
 */
package galvovan;

import galvovan.cli.CommandLineInterface;
import galvovan.logg.LoggZookeeper;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.geom.AffineTransform;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pelrabex.mt.proxy.ProxySetup;

public class Main {

    public static boolean isHiDPIDisplay() {
        GraphicsConfiguration gfxConfig = GraphicsEnvironment.
        getLocalGraphicsEnvironment().getDefaultScreenDevice().
                            getDefaultConfiguration();

        AffineTransform transform = gfxConfig.getDefaultTransform();
        // Screen scaling shows up as a non-identity default transform. For example, 150% scaling
        // gives a scale of 1.5.
        return !transform.isIdentity();
    }

    public static void dumpThreadStack(Thread thread) {
        StringBuilder builder = new StringBuilder().append('\n');
        try {
            // Adds one frame per line. A SecurityException stops the loop and keeps what was
            // appended so far.
            for(StackTraceElement element: thread.getStackTrace()) {
                builder.append(element.toString()).append('\n');
            }
        } catch(SecurityException e) {
        }
    }

    public static void main(String[] args) throws Exception {
        // Points XPath factory lookups for the DOM object model at the named implementation class.
        System.setProperty("javax.xml.xpath.XPathFactory:http://java.sun.com/jaxp/xpath/dom", "net.sf.saxon.xpath.XPathFactoryImpl");
        System.setProperty("sun.security.jgss.native", "true");
        
        //setup dir if necessary 
        new AppData(Application.getVersion());

        LoggZookeeper.init();
        if(Application.WINDOWS) {
            Logger.getLogger(Main.class.getName()).info("Setting javax.net.ssl.trustStoreType=WINDOWS-ROOT");
            try {
                // This call only probes whether the Windows-ROOT keystore type exists, and the
                // property is set only if it does. Otherwise the default trust store stays in
                // place and the error is logged.
                KeyStore.getInstance("Windows-ROOT");
                System.setProperty("javax.net.ssl.trustStoreType", "Windows-ROOT");
            } catch (KeyStoreException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Failed to set javax.net.ssl.trustStoreType=WINDOWS-ROOT", ex);
            }
        }

        Logger.getLogger(Main.class.getName()).info("Setting com.sun.security.enableAIAcaIssuers=true");
        // Allows certificate path building to download missing intermediate CA certificates named
        // in a certificate's AIA extension.
        System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
        ProxySetup.initialize();

       Logger.getLogger(Main.class.getName()).log(Level.INFO, "Running with arguments: {0}", Arrays.asList(args));
        // Locale data is taken from COMPAT first, with CLDR as the fallback.
        System.setProperty("java.locale.providers", "COMPAT,CLDR");
        if(args.length > 0) {
            //check if we have overriden user.home environment
            //if yes then we need to set user.home to that overriden environment
            if(args.length > 1) {
                // Only the last argument is checked, and only when there are at least two, for
                // example "-gui -user.home=%USERPROFILE%\x".
                int index = args.length - 1;
                if(args[index].startsWith("-user.home=")) {
                    String[] home = args[index].split("=");
                    // A value that itself contains '=' splits into more than two parts and is
                    // ignored.
                    if(home.length == 2) {
                        String expandedHome = expandEnv(home[1]);
                        System.setProperty("user.home", expandedHome);
                    }
                }
            }
            // Any first argument other than the three flags means CLI mode. That argument is
            // dropped and the rest are passed on, including a trailing -user.home argument. For
            // example, "run a b" passes [a, b].
            if("-gui".equals(args[0])) {
                Application.runGUI();
            } else if("-usb".equals(args[0])) {
                Logger.getLogger(Main.class.getName()).log(Level.INFO, "USB start no longer available");
                System.exit(0);
            }  else if("-jnlp".equals(args[0])) {
                Logger.getLogger(Main.class.getName()).log(Level.INFO, "Java WebStart no longer available");
                System.exit(0);
            } else {
                System.setProperty("se.pelrabex.commandline", Boolean.toString(true));
                CommandLineInterface.startCLI(Arrays.copyOfRange(args, 1, args.length));
            }
        } else {
            // With no arguments the GUI starts.
            Application.runGUI();
        }
    }

    private static String expandEnv(String s) {
        // Replaces each %NAME% with the environment variable named by NAME in upper case, or with
        // an empty string when it is unset. For example, "%home%/x" with HOME=/u gives "/u/x". The
        // matcher scans the original string, so text that comes from a substituted value is never
        // expanded again.
        Pattern expr = Pattern.compile("\\%([A-Za-z0-9_]+)\\%");
        Matcher matcher = expr.matcher(s);
        while(matcher.find()) {
            String envValue = System.getenv(matcher.group(1).toUpperCase());
            if(envValue == null) {
                envValue = "";
            }

            Pattern subexpr = Pattern.compile(Pattern.quote(matcher.group(0)));
            // Every occurrence of the token is replaced at once, so a later match of the same
            // token changes nothing.
            s = subexpr.matcher(s).replaceAll(Matcher.quoteReplacement(envValue));
        }
        return s;
    }
}
