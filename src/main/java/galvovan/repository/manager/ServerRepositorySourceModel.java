/*
 * Logs a client in to a repository server over RMI and, on success, keeps an MTStore that the
 * other methods use. Login probes the TCP port, looks up the server in the RMI registry and
 * compares versions. It then checks the credentials and whether the user is enabled, turning each
 * outcome into a LoginResult. Backups are written and read with a Jackson mapper that serializes
 * fields only; WorkspacesDialog also uses it to deep-copy workspaces.
 */
package galvovan.repository.manager;

import galvovan.Application;
import galvovan.language.Babel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.connection.RepositoryServer;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.tools.Version;

/**
 * Logs in to one repository server, and reads and writes backups of its
 * repositories (a JSON array of whole repositories).
 */
public class ServerRepositorySourceModel {

	/**
	 * Getters and setters are ignored; every field, of any visibility, is read and written
	 * directly.
	 */
	static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

	/**
	 * Timeout in milliseconds for the port probe.
	 */
	private static final int PORT_TIMEOUT = 3000;

	public static class LoginResult {

		public enum Message {
			LOGGED_ON,
			FAILED_CREDENTIALS,
			FAILED_TO_CONNECT,
			INCORRECT_VERSION,
			SERVER_NOT_DEPLOYED,
			DISABLED_USER,
			MESSAGE_SERVICE_FAILED,
			UNKNOWN_EXCEPTION
		}

		private final Message message;
		/**
		 * Set only for FAILED_TO_CONNECT, as serverVersion is set only for INCORRECT_VERSION; both
		 * stay null otherwise.
		 */
		private String portVerifierErrorMessage;
		private Version serverVersion;

		LoginResult(Message message) {
			this.message = message;
		}

		public Message getMessage() {
			return message;
		}

		public String getPortVerifierErrorMessage() {
			return portVerifierErrorMessage;
		}

		public Version getServerVersion() {
			return serverVersion;
		}

		public Version getClientVersion() {
			return Application.getVersion();
		}
	}

	private final Server server;
	private MTStore store;

	public ServerRepositorySourceModel(Server server) {
		this.server = server;
	}

	public LoginResult login(Server login) {
		// The probe socket is closed at once; it only tells an unreachable port apart from later
		// RMI failures.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(login.getHost(), login.getPort()), PORT_TIMEOUT);
		} catch (IOException e) {
			LoginResult result = new LoginResult(LoginResult.Message.FAILED_TO_CONNECT);
			result.portVerifierErrorMessage = String.format(Babel.getInstance().getLanguageBundle()
					.getString("PortVerifier.closed"), login.getPort(), login.getHost());
			return result;
		}
		try {
			RepositoryServer repositoryServer = (RepositoryServer) LocateRegistry
					.getRegistry(login.getHost(), login.getPort()).lookup(RepositoryServer.NAME);
			Version version = repositoryServer.getVersion();
			// A server that reports no version is taken as 0.0.0, which fails the check unless the
			// client's major and minor are both 0.
			if (version == null) {
				version = new Version(0, 0, 0);
			}
			// Only major and minor must match: server 5.3.7 passes for client 5.3.0, while server
			// 5.2.0 does not.
			if (version.getMajor() != Application.getVersion().getMajor()
					|| version.getMinor() != Application.getVersion().getMinor()) {
				LoginResult result = new LoginResult(LoginResult.Message.INCORRECT_VERSION);
				result.serverVersion = version;
				return result;
			}
			MTUser user = repositoryServer.login(login.getUsername(), login.getPassword());
			if (user == null) {
				return new LoginResult(LoginResult.Message.FAILED_CREDENTIALS);
			} else if (!user.isEnabled()) {
				return new LoginResult(LoginResult.Message.DISABLED_USER);
			}
			// The store is built only on success, so getStore returns null until a login succeeds.
			store = new MTStore(server, repositoryServer, user);
			return new LoginResult(LoginResult.Message.LOGGED_ON);
		} catch (NotBoundException e) {
			return new LoginResult(LoginResult.Message.SERVER_NOT_DEPLOYED);
		} catch (Exception e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Login failed", e);
			return new LoginResult(LoginResult.Message.UNKNOWN_EXCEPTION);
		}
	}

	public MTStore getStore() {
		return store;
	}

	public void backup(List<MTRepository> repositories, File file) throws IOException {
		MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, repositories);
	}

	/**
	 * Adds the repositories of a backup to the server as new repositories.
	 */
	public void restore(InputStream in) throws IOException {
		// Each restored repository gets a fresh random ID before saving, so the backup's IDs are
		// not reused; store must already be set by a successful login.
		List<MTRepository> repositories = MAPPER.readValue(in, new TypeReference<List<MTRepository>>() {});
		for (MTRepository repository : repositories) {
			repository.setID(UUID.randomUUID().toString());
			store.saveRepository(repository);
		}
	}
}
