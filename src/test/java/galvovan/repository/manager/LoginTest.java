package galvovan.repository.manager;

import static galvovan.TestSupport.answer;
import static galvovan.TestSupport.find;
import static galvovan.TestSupport.login;
import static galvovan.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.TestSupport;

import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.mt.settings.ServerSettingsManager;
import standin.RepositoryServerStandIn;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {

	/**
	 * Picked as free and never bound, so connecting to it fails.
	 */
	static int closedPort;

	@BeforeAll
	static void start() throws Exception {
		int ok = TestSupport.freePort();
		int old = TestSupport.freePort();
		int empty = TestSupport.freePort();
		closedPort = TestSupport.freePort();
		RepositoryServerStandIn server = TestSupport.standIn(ok, "5.3.0");
		// Version 4.1.0 is older than the 5.3.0 client, which gives the version error.
		TestSupport.standIn(old, "4.1.0");
		// A bare registry answers on the port but holds no repository server.
		LocateRegistry.createRegistry(empty);
		MTUser disabled = new MTUser();
		disabled.setUserName("ann");
		disabled.setPassword("pw");
		disabled.setEnabled(false);
		server.saveUser(disabled);
		TestSupport.startProgram("ok", ok, "old", old, "empty", empty, "closed", closedPort);
	}

	static String savedServer(String name) throws Exception {
		String xml = Files.readString(TestSupport.home.resolve(".2conciliate/5.3.0/settings/servers.xml"));
		// The match stays inside one server tag because [^>] cannot cross its end.
		Matcher m = Pattern.compile("<server[^>]*name=\"" + name + "\"[^>]*>").matcher(xml);
		assertTrue(m.find());
		return m.group();
	}

	@Test
	@Order(1)
	void emptyUserNameSaysNoUsernameAndDoesNotLogIn() throws Exception {
		LoginPanel panel = TestSupport.loginPanel("ok");
		AbstractButton button = find(panel, AbstractButton.class, b -> "Login".equals(b.getText()));
		// Posted with invokeLater so this thread can answer the message the click raises.
		SwingUtilities.invokeLater(button::doClick);
		answer("No username", 0, null);
		assertTrue(onEdt(button::isEnabled));
		// With no user name the manager stays on its login view.
		assertEquals("login", TestSupport.manager().getCurrentView().getCurrentView());
	}

	@Test
	@Order(2)
	void failedLoginsShowWhy() throws Exception {
		assertEquals("Invalid credentials.", login("ok", "admin", "wrong", false));
		assertEquals("The user is disabled and can not log in.", login("ok", "ann", "pw", false));
		assertEquals("Port " + closedPort + " on localhost is closed or blocked.", login("closed", "admin", "secret", false));
		assertEquals("No repository server is deployed on the server.", login("empty", "admin", "secret", false));
		assertEquals("The client (5.3.0) is newer than the server (4.1.0).", login("old", "admin", "secret", false));
		// A failed login leaves the server's saved password empty.
		assertTrue(savedServer("old").contains("password=\"\""));
	}

	@Test
	@Order(3)
	void loginLeavesTheLoginCardAndRemembersThePassword() throws Exception {
		// On success the panel's message is a single space, and the manager moves to the
		// dashboard.
		assertEquals(" ", login("ok", "admin", "secret", true));
		assertEquals("dashboard", TestSupport.manager().getCurrentView().getCurrentView());
		assertTrue(savedServer("ok").contains("password=\"secret\""));
		assertTrue(savedServer("ok").contains("username=\"admin\""));

		// A fresh panel built from the first saved server, "ok", shows what was remembered.
		LoginPanel next = onEdt(() -> new LoginPanel(ServerSettingsManager.getInstance().getServers().get(0), s -> {
		}));
		assertEquals("admin", find(next, JTextField.class, f -> !(f instanceof JPasswordField)).getText());
		// The password field shows "password" rather than the stored "secret".
		assertEquals("password", new String(find(next, JPasswordField.class, f -> true).getPassword()));
		assertTrue(find(next, JCheckBox.class, c -> true).isSelected());
	}
}
