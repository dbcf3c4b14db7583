package galvovan.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.TestSupport;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandLineInterfaceTest {

	static Path home;

	@BeforeAll
	static void start() throws Exception {
		int a = TestSupport.freePort();
		int b = TestSupport.freePort();
		// Both servers run for the whole class; the CLI processes reach them by the ports in
		// servers.xml.
		TestSupport.standIn(a, "5.3.0");
		TestSupport.standIn(b, "5.3.0");
		home = Files.createTempDirectory("home");
		// Servers here have no username or password attributes; credentials come on the command
		// line.
		Files.writeString(Files.createDirectories(home.resolve(".2conciliate/5.3.0/settings")).resolve("servers.xml"),
				String.format("<servers><server name=\"a\" host=\"localhost\" port=\"%d\"/>"
						+ "<server name=\"b\" host=\"localhost\" port=\"%d\"/></servers>", a, b));
	}

	/** Runs the command line and returns its exit code, then its standard output and error. */
	static String[] cli(String... args) throws Exception {
		String[] all = new String[args.length + 1];
		all[0] = "-cli";
		// -cli goes first, then the caller's arguments in order.
		System.arraycopy(args, 0, all, 1, args.length);
		Process process = TestSupport.run(home, all);
		// Standard output is read to its end before standard error, then the exit code is taken;
		// the three come back as strings in that order.
		String out = new String(process.getInputStream().readAllBytes());
		String err = new String(process.getErrorStream().readAllBytes());
		return new String[] {Integer.toString(process.waitFor()), out, err};
	}

	@Test
	void listShowsTheRestoredDemoRepository() throws Exception {
		String demo = Path.of(getClass().getResource("/demo/demo-repository.json").toURI()).toString();
		// The trailing -user.home argument must not stop the restore from exiting with 0.
		assertEquals("0", cli("a", "admin", "secret", "restore", demo, "-user.home=" + home)[0]);
		String[] list = cli("a", "admin", "secret", "list");
		assertEquals("0", list[0]);
		// Each listed repository is a tab-separated line with its title and its type.
		assertTrue(list[1].contains("\tDemo repository\trepository\n"));
	}

	@Test
	void backupRestoredOnAFreshServerListsTheSame() throws Exception {
		cli("a", "admin", "secret", "restore", Path.of(getClass().getResource("/demo/demo-repository.json").toURI()).toString());
		Path backup = Files.createTempFile("backup", ".json");
		assertEquals("0", cli("a", "admin", "secret", "backup", backup.toString())[0]);
		assertEquals("0", cli("b", "admin", "secret", "restore", backup.toString())[0]);
		// The backup taken from "a" and restored on "b" must produce the same listing on both.
		assertEquals(cli("a", "admin", "secret", "list")[1], cli("b", "admin", "secret", "list")[1]);
	}

	@Test
	void wrongPasswordAndUnknownCommandsFail() throws Exception {
		String[] wrong = cli("a", "admin", "wrong", "list");
		assertEquals("1", wrong[0]);
		assertTrue(wrong[2].contains("Invalid credentials."));
		// An unknown command exits with 1 and prints the usage line on standard error.
		String[] unknown = cli("a", "admin", "secret", "export");
		assertEquals("1", unknown[0]);
		assertTrue(unknown[2].contains("Usage: SERVER USER PASSWORD list | backup FILE | restore FILE"));
	}
}
