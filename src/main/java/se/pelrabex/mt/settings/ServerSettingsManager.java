/*
 * Keeps one process-wide list of repository server settings. The list is loaded from servers.xml
 * when the single instance is first requested and is written back only by save. Each server is an
 * element with name, host, port, username and password attributes under a servers root. When
 * nothing can be read, the list holds one server named localhost at port 1099.
 */
package se.pelrabex.mt.settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.store.connection.Server;

/**
 * The configured repository servers, kept in servers.xml in the settings folder.
 */
public class ServerSettingsManager {

    private static ServerSettingsManager instance;

    /**
     * The directory comes from a system property; if it is unset, File treats servers.xml as a
     * path relative to the working directory.
     */
    private final File file = new File(System.getProperty("2c8.appdata.settings"), "servers.xml");
    private final List<Server> servers = new ArrayList<>();

    /**
     * Synchronized, so concurrent first calls build only one instance, and the file is read once.
     */
    public static synchronized ServerSettingsManager getInstance() {
        if (instance == null) {
            instance = new ServerSettingsManager();
        }
        return instance;
    }

    private ServerSettingsManager() {
        if (file.exists()) {
            try {
                NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                        .getElementsByTagName("server");
                for (int i = 0; i < list.getLength(); i++) {
                    Element e = (Element) list.item(i);
                    Server server = new Server();
                    // A missing attribute reads as an empty string, not null.
                    server.setName(e.getAttribute("name"));
                    server.setHost(e.getAttribute("host"));
                    server.setPort(Integer.parseInt(e.getAttribute("port")));
                    server.setUsername(e.getAttribute("username"));
                    server.setPassword(e.getAttribute("password"));
                    servers.add(server);
                }
            } catch (IOException | ParserConfigurationException | SAXException e) {
                // A read or parse failure is only logged, so construction still succeeds and falls
                // through to the default below.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to read " + file, e);
            }
        }
        // Covers a missing file, an unreadable one and one with no server elements; 1099 is the
        // standard RMI registry port.
        if (servers.isEmpty()) {
            Server server = new Server();
            server.setName("localhost");
            server.setHost("localhost");
            server.setPort(1099);
            servers.add(server);
        }
    }

    /**
     * Returns the live list: edits show at once but reach the file only when save runs.
     */
    public List<Server> getServers() {
        return servers;
    }

    /**
     * Rebuilds the whole document from the current list and overwrites the file. Unlike loading,
     * failures here propagate to the caller.
     */
    public void save() throws IOException, ParserConfigurationException, TransformerException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.newDocument();
        Element root = doc.createElement("servers");
        doc.appendChild(root);
        for (Server server : servers) {
            Element e = doc.createElement("server");
            e.setAttribute("name", server.getName());
            e.setAttribute("host", server.getHost());
            e.setAttribute("port", Integer.toString(server.getPort()));
            // Null credentials are written as empty strings, so after a reload they come back as
            // empty strings, not null.
            e.setAttribute("username", server.getUsername() == null ? "" : server.getUsername());
            e.setAttribute("password", server.getPassword() == null ? "" : server.getPassword());
            root.appendChild(e);
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }
}
