/*
 * A stand-in for the 2c8 repository server, which cannot be had here.
 * It keeps users, folders and repositories in memory, answers from what it
 * was sent, and serves them over RMI on localhost.
 * Start: RepositoryServerStandIn PORT ADMIN_USER ADMIN_PASSWORD [SERVER_VERSION]
 */
package standin;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.connection.RepositoryServer;
import se.pelrabex.mt.tools.Version;

public class RepositoryServerStandIn implements RepositoryServer {

    /** RMI holds its exported objects weakly: these keep the running servers. */
    private static final Set<RepositoryServerStandIn> RUNNING = ConcurrentHashMap.newKeySet();

    private final Version version;
    private final Map<String, MTUser> users = new LinkedHashMap<>();
    private final Map<String, MTRepository> repositories = new LinkedHashMap<>();
    private List<String> folders = new ArrayList<>();

    private RepositoryServerStandIn(String adminUser, String adminPassword, Version version) {
        this.version = version;
        MTUser admin = new MTUser();
        admin.setUserName(adminUser);
        admin.setFullName(adminUser);
        admin.setPassword(adminPassword);
        admin.setAdmin(true);
        users.put(adminUser, admin);
    }

    public static RepositoryServerStandIn start(int port, String adminUser, String adminPassword, Version version)
            throws RemoteException {
        System.setProperty("java.rmi.server.hostname", "localhost");
        RMIServerSocketFactory onLocalhost = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        RepositoryServerStandIn server = new RepositoryServerStandIn(adminUser, adminPassword, version);
        Registry registry = LocateRegistry.createRegistry(port, null, onLocalhost);
        registry.rebind(NAME, UnicastRemoteObject.exportObject(server, 0, null, onLocalhost));
        RUNNING.add(server);
        return server;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public synchronized MTUser login(String user, String password) {
        MTUser u = users.get(user);
        return u != null && u.getPassword().equals(password) ? u : null;
    }

    @Override
    public synchronized List<MTUser> getUsers() {
        return new ArrayList<>(users.values());
    }

    @Override
    public synchronized void saveUser(MTUser user) {
        users.put(user.getUserName(), user);
    }

    @Override
    public synchronized List<String> getFolders() {
        return new ArrayList<>(folders);
    }

    @Override
    public synchronized void saveFolders(List<String> folders) {
        this.folders = new ArrayList<>(folders);
    }

    @Override
    public synchronized List<MTRepository> getRepositories() {
        return new ArrayList<>(repositories.values());
    }

    @Override
    public synchronized void saveRepository(MTRepository repository) {
        repositories.put(repository.getID(), repository);
    }

    @Override
    public synchronized void removeRepository(String id) {
        repositories.remove(id);
    }

    public static void main(String[] args) throws RemoteException {
        start(Integer.parseInt(args[0]), args[1], args[2], Version.valueOf(args.length > 3 ? args[3] : "5.3.0"));
        System.out.println("Repository server stand-in listening on localhost:" + args[0]);
    }
}
