/*
 * Swing login form for one Server, which fills in the stored username and puts placeholder text in
 * the password field when credentials were saved. Enter or the button runs doLogin. doLogin checks
 * the username, saves or clears the stored password depending on the checkbox, disables the inputs
 * and passes a Server built from the form to the onLogin callback. The caller then reports the
 * outcome through setLoginResult, which re-enables the form and shows a message for the result
 * code. The password field holds the real stored password while the visible field shows only the
 * placeholder; any edit to the field drops that stored value.
 */
package galvovan.repository.manager;

import galvovan.util.ExceptionHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.settings.ServerSettingsManager;
import se.pelrabex.mt.ui.buttons.UILoadButton;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LoginPanel extends JPanel {

	/**
	 * Loaded when the panel is built; if the bundle is missing, getBundle throws
	 * MissingResourceException.
	 */
	private final ResourceBundle langBundle = ResourceBundle.getBundle("LangBundle");

	private final Server server;
	/**
	 * Receives the Server built by createServer, not the stored server.
	 */
	private final Consumer<Server> onLogin;

	private JTextField usernameInput;
	private JPasswordField passwordInput;
	/**
	 * Real password behind the placeholder text; null means the password field's own content is
	 * used.
	 */
	private String password;
	private JCheckBox rememberPassword;
	private UILoadButton loginButton;
	private  JLabel errorMessage;

	public LoginPanel(Server server, Consumer<Server> onLogin) {
		this.server = server;
		this.onLogin = onLogin;
		initComponents();
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter start a login from any field inside the
		// panel.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "login");
		getActionMap().put("login", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doLogin();
			}
		});
		// Puts focus in the username field each time the panel is added to a displayed hierarchy.
		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				usernameInput.requestFocusInWindow();
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {}

			@Override
			public void ancestorMoved(AncestorEvent event) {}
		});
	}

	/**
	 * Undoes the disabling done in doLogin, then maps the result code to the error label text.
	 */
	public void setLoginResult(ServerRepositorySourceModel.LoginResult result) {
		usernameInput.setEnabled(true);
		passwordInput.setEnabled(true);
		loginButton.setLoading(false);
		loginButton.setEnabled(true);
		rememberPassword.setEnabled(true);

		switch (result.getMessage()) {
			case LOGGED_ON:
				errorMessage.setText(" ");
				if (rememberPassword.isSelected()) {
					String tmp = getPassword();
					// Setting the placeholder text clears the cached password, so restore it afterwards
					passwordInput.setText("password");
					password = tmp;
				}
				break;
			case FAILED_CREDENTIALS:
				errorMessage.setText(langBundle.getString("galvovan.repository.viewer.invalidCredentials"));
				break;
			case FAILED_TO_CONNECT:
				String msg = langBundle.getString("galvovan.repository.viewer.failedToConnect");
				// A port verifier message replaces the generic connection failure text.
				if (result.getPortVerifierErrorMessage() != null) {
					msg = result.getPortVerifierErrorMessage();
				}
				errorMessage.setText(msg);
				break;
			case INCORRECT_VERSION:
				String message;
				// A server version of 0.0 counts as unknown.
				if (result.getServerVersion().getMajor() == 0 && result.getServerVersion().getMinor() == 0) {
					message = langBundle.getString("incompatible_unknown_server_version");
				} else {
					final String compare;
					// compareTo above 0 means the client is newer; both format strings receive the
					// client version first, then the server version.
					if (result.getClientVersion().compareTo(result.getServerVersion()) > 0) {
						compare = langBundle.getString("galvovan.repository.viewer.clientIsNewerVersion");
					} else {
						compare = langBundle.getString("galvovan.repository.viewer.clientIsOlderVersion");
					}
					message = String.format(compare, result.getClientVersion(), result.getServerVersion());
				}
				errorMessage.setText(message);
				break;
			case SERVER_NOT_DEPLOYED:
				errorMessage.setText(langBundle.getString("galvovan.repository.viewer.serverNotDeployed"));
				break;
			case DISABLED_USER:
				errorMessage.setText(langBundle.getString("galvovan.repository.viewer.disabledUserCannotLogin"));
				break;
			case MESSAGE_SERVICE_FAILED:
				errorMessage.setText(langBundle.getString("galvovan.repository.viewer.failedMessageService"));
				break;
			case UNKNOWN_EXCEPTION:
				errorMessage.setText(langBundle.getString("Unknown_error."));
				break;
			default:
		}
	}



	/**
	 * Returns the single space when no error is shown.
	 */
	public String getErrorMessage() {
		return errorMessage.getText();
	}

	private void initComponents() {
		JLabel logo = new JLabel("");
		logo.setIcon(new HiDpiIcon(getClass().getResource("/images/logo_5.png")));

		JLabel serverNameLabel = new JLabel(server.getName(), SwingConstants.CENTER);
		serverNameLabel.setFont(serverNameLabel.getFont().deriveFont(20f));

		JLabel usernameLabel = new JLabel(langBundle.getString("LoginPanel.username"), SwingConstants.CENTER);
		usernameInput = new JTextField();
		usernameInput.addFocusListener(createFocusListener());
		usernameInput.setFont(usernameInput.getFont().deriveFont(Font.PLAIN, 15));
		usernameInput.setHorizontalAlignment(SwingConstants.CENTER);

		JLabel passwordLabel = new JLabel(langBundle.getString("LoginPanel.password"), SwingConstants.CENTER);
		passwordInput = new JPasswordField();
		passwordInput.addFocusListener(createFocusListener());
		passwordInput.setHorizontalAlignment(SwingConstants.CENTER);

		rememberPassword = new JCheckBox(langBundle.getString("LoginPanel.rememberPassword"));
		rememberPassword.setHorizontalAlignment(SwingConstants.CENTER);

		loginButton = new UILoadButton();
		loginButton.setAction(new AbstractAction(langBundle.getString("LoginPanel.login")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				doLogin();
			}
		});
		loginButton.setFont(loginButton.getFont().deriveFont(16f));

		errorMessage = new JLabel(" ", SwingConstants.CENTER);
		errorMessage.setForeground(Color.RED);

		String username = server.getUsername();
		password = server.getPassword();
		// An empty stored password counts as none, so the form is only prefilled when both
		// username and password are non-empty.
		if (password != null && password.isEmpty()) {
			password = null;
		}
		if (username != null && password != null && !username.isEmpty()) {
			usernameInput.setText(username);
			// The document listener is only added further down, so this setText does not clear the
			// stored password loaded above.
			passwordInput.setText("password");
			rememberPassword.setSelected(true);
		} else {
			usernameInput.setText("");
			passwordInput.setText("");
			rememberPassword.setSelected(false);
		}

		// Any edit of the password field discards the stored password
		passwordInput.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				update();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				update();
			}

			private void update() {
				password = null;
			}
		});

		// The outer columns share size group grp1 so the middle column stays centred. The first
		// row (grow 30) and the last row (grow 100) share size group grp2 and act as spacers. The
		// gaps between rows separate the fields, and every widget goes in column 1, rows 1 to 9.
		MigLayout layout = new MigLayout("", "[grow, sg grp1][][grow, sg grp1]", "[grow 30, sg grp2][][]30[]3[]20[]3[]5[]25[]15[][grow 100, sg grp2]");
		this.setLayout(layout);
		this.add(logo, "cell 1 1, w 128!, h 128!, align center");
		this.add(serverNameLabel, "cell 1 2, w 250!, h 25!, align center");
		this.add(usernameLabel, "cell 1 3, w 250!, h 15!, align center");
		this.add(usernameInput, "cell 1 4, w 250!, h 25!, align center");
		this.add(passwordLabel, "cell 1 5, w 250!, h 15!, align center");
		this.add(passwordInput, "cell 1 6, w 250!, h 25!, align center");
		this.add(rememberPassword, "cell 1 7, w 250!, h 20!, align center");
		this.add(loginButton, "cell 1 8, w 150!, h 25!, align center");
		this.add(errorMessage, "cell 1 9, w 400!, h 15!, align center");
	}

	private void doLogin() {
		// A username made only of whitespace is rejected.
		if (usernameInput.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this, langBundle.getString("The_username_can_not_be_empty."), langBundle
							.getString("No_username"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Built before the password field is cleared below, so the callback still gets the entered
		// password when it is not remembered.
		Server clonedServer = createServer();

		server.setUsername(usernameInput.getText());

		if (rememberPassword.isSelected()) {
			server.setPassword(getPassword());
		} else {
			passwordInput.setText("");
			// An empty stored password is read as no password the next time the panel is built.
			server.setPassword("");
		}

		try {
			// A failed save is shown to the user, but the login still goes ahead.
			ServerSettingsManager.getInstance().save();
		} catch (IOException | ParserConfigurationException | TransformerException e) {
			ExceptionHandler.show(e);
		}

		errorMessage.setText(" ");

		// The controls stay disabled, with the button loading, until setLoginResult is called.
		usernameInput.setEnabled(false);
		passwordInput.setEnabled(false);
		loginButton.setEnabled(false);
		rememberPassword.setEnabled(false);
		loginButton.setLoading(true);

		onLogin.accept(clonedServer);
	}

	/**
	 * Returns the stored password while the field still shows the placeholder; otherwise returns
	 * what was typed.
	 */
	private String getPassword() {
		if (password != null) {
			return password;
		}
		return new String(passwordInput.getPassword());
	}

	private Server createServer() {
		Server clone = new Server(server);
		clone.setUsername(usernameInput.getText());
		clone.setPassword(getPassword());
		return clone;
	}

	/**
	 * JPasswordField extends JTextField, so both fields select all their text on focus and typing
	 * replaces it, placeholder included.
	 */
	private FocusListener createFocusListener() {
		return new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				if (e.getSource() instanceof JTextField) {
					((JTextField)e.getSource()).selectAll();
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
			}
		};
	}

	/**
	 * Standalone preview with a sample server; its callback does nothing, so after a login the
	 * button stays in its loading state.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException e1) {
				/* Ignore */ }
			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(1200, 800);
			Server server = new Server();
			server.setName("dev.server.example");
			server.setUsername("user");
			server.setPassword("changeme");
			frame.getContentPane().add(new LoginPanel(server, s -> {
			}));
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
