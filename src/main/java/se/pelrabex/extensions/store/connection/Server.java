/*
 * Holds the connection settings of one repository server: display name, host, port and login
 * credentials. ServerSettingsManager reads and writes them in servers.xml.
 */
package se.pelrabex.extensions.store.connection;

public class Server {

    private String name;
    private String host;
    /**
     * Defaults to 0 until set.
     */
    private int port;
    private String username;
    private String password;

    public Server() {
    }

    /**
     * Copies all five fields, so the copy can be edited without changing the original.
     */
    public Server(Server server) {
        name = server.name;
        host = server.host;
        port = server.port;
        username = server.username;
        password = server.password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
