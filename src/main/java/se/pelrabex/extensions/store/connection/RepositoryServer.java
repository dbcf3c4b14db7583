/*
 * Declares the operations of the remote repository server over Java RMI; every method may throw
 * RemoteException, which MTStore turns into UncheckedIOException. Users and repositories cross the
 * connection as serialized copies, which MTStore links back to itself on arrival.
 */
package se.pelrabex.extensions.store.connection;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.tools.Version;

/**
 * The 2c8 repository server as the client reaches it through RMI.
 */
public interface RepositoryServer extends Remote {

    String NAME = "2c8RepositoryServer";

    Version getVersion() throws RemoteException;

    /**
     * @return the user, or null for wrong credentials
     */
    MTUser login(String user, String password) throws RemoteException;

    List<MTUser> getUsers() throws RemoteException;

    void saveUser(MTUser user) throws RemoteException;

    List<String> getFolders() throws RemoteException;

    void saveFolders(List<String> folders) throws RemoteException;

    List<MTRepository> getRepositories() throws RemoteException;

    /**
     * Sends the whole repository object in one call.
     */
    void saveRepository(MTRepository repository) throws RemoteException;

    void removeRepository(String id) throws RemoteException;
}
