/*
 * Wraps the remote repository server for the client and turns each RemoteException into an
 * UncheckedIOException. It also keeps the client's open repository, workspace and language. Users
 * and repositories fetched from the server are tied back to this store before they are returned.
 * openRepository and setCurrentLanguage update that state and then notify listeners;
 * closeRepository notifies first and clears afterwards.
 */
package se.pelrabex.extensions.store;

import java.io.UncheckedIOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import se.pelrabex.extensions.store.connection.RepositoryServer;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.mt.tools.Version;

/**
 * The client side of one logged-in repository server.
 */
public class MTStore {

    /**
     * Lets a remote call be passed as a lambda or method reference while it still declares
     * RemoteException.
     */
    private interface Call<T> {
        T call() throws RemoteException;
    }

    private final Server server;
    private final RepositoryServer repositoryServer;
    private final MTUser currentUser;
    private final List<MTRepositoryStateListener> repositoryListeners = new ArrayList<>();
    private final List<MTLanguageListener> languageListeners = new ArrayList<>();
    private MTRepository currentRepository;
    private MTWorkspaceHeader currentWorkspace;
    private MTLanguage currentLanguage;

    public MTStore(Server server, RepositoryServer repositoryServer, MTUser currentUser) {
        this.server = server;
        this.repositoryServer = repositoryServer;
        this.currentUser = currentUser;
    }

    /**
     * RemoteException extends IOException, so it fits UncheckedIOException; callers handle no
     * checked exception and the original stays as the cause.
     */
    private <T> T call(Call<T> call) {
        try {
            return call.call();
        } catch (RemoteException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Server getServer() {
        return server;
    }

    public MTUser getCurrentUser() {
        return currentUser;
    }

    public Version getVersion() {
        return call(repositoryServer::getVersion);
    }

    /**
     * The store field of MTUser is transient and so arrives unset from the server; each user gets
     * this store here.
     */
    public List<MTUser> getUsers() {
        List<MTUser> users = call(repositoryServer::getUsers);
        for (MTUser user : users) {
            user.setStore(this);
        }
        return users;
    }

    public void saveUser(MTUser user) {
        // Returns null only to satisfy Call<T> for a void remote method.
        call(() -> {
            repositoryServer.saveUser(user);
            return null;
        });
    }

    public List<String> getFolders() {
        return call(repositoryServer::getFolders);
    }

    public void saveFolders(List<String> folders) {
        call(() -> {
            repositoryServer.saveFolders(folders);
            return null;
        });
    }

    public List<MTRepository> getRepositories() {
        List<MTRepository> repositories = call(repositoryServer::getRepositories);
        for (MTRepository repository : repositories) {
            repository.link(this);
        }
        return repositories;
    }

    public void saveRepository(MTRepository repository) {
        call(() -> {
            repositoryServer.saveRepository(repository);
            return null;
        });
    }

    public void removeRepository(String id) {
        call(() -> {
            repositoryServer.removeRepository(id);
            return null;
        });
    }

    /**
     * Requires a repository with at least one language, because the first one becomes current; an
     * empty list throws IndexOutOfBoundsException. Each listener gets repositoryOpened and then
     * workspaceOpened before the next listener is called.
     */
    public void openRepository(MTRepository repository, MTWorkspaceHeader workspace) {
        repository.link(this);
        currentRepository = repository;
        currentWorkspace = workspace;
        currentLanguage = repository.getLanguages().get(0);
        // Iterates over a copy, so a listener may add or remove listeners during notification
        // without a ConcurrentModificationException.
        for (MTRepositoryStateListener l : new ArrayList<>(repositoryListeners)) {
            l.repositoryOpened(repository, workspace);
            l.workspaceOpened(workspace);
        }
    }

    public void closeRepository() {
        // Listeners are told before the fields are cleared, so they still see the repository and
        // workspace that are closing; with none open they get nulls.
        for (MTRepositoryStateListener l : new ArrayList<>(repositoryListeners)) {
            l.repositoryClosing(currentRepository, currentWorkspace);
        }
        currentRepository = null;
        currentWorkspace = null;
        currentLanguage = null;
    }

    public MTRepository getCurrentRepository() {
        return currentRepository;
    }

    public MTLanguage getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Valid only while a repository is open; otherwise currentRepository is null.
     */
    public List<MTLanguage> getCurrentLanguages() {
        return currentRepository.getLanguages();
    }

    public void setCurrentLanguage(MTLanguage language) {
        // Listeners get both the old and the new language and are called even when the two are
        // equal.
        MTLanguage old = currentLanguage;
        currentLanguage = language;
        for (MTLanguageListener l : new ArrayList<>(languageListeners)) {
            l.languageChanged(old, language);
        }
    }

    public void addRepositoryStateListener(MTRepositoryStateListener l) {
        repositoryListeners.add(l);
    }

    public void removeRepositoryStateListener(MTRepositoryStateListener l) {
        repositoryListeners.remove(l);
    }

    public void addLanguageListener(MTLanguageListener l) {
        languageListeners.add(l);
    }

    public void removeLanguageListener(MTLanguageListener l) {
        languageListeners.remove(l);
    }
}
