/*
 * Runs one command-line job against a configured repository server. It checks the arguments, logs
 * in, then lists, backs up or restores repositories. The process ends with exit code 0 on success,
 * or 1 on a usage, login or I/O failure.
 */
package galvovan.cli;

import galvovan.language.Babel;
import galvovan.repository.manager.LoginPanel;
import galvovan.repository.manager.ServerRepositorySourceModel;
import galvovan.util.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.settings.ServerSettingsManager;

/**
 * SERVER USER PASSWORD list | backup FILE | restore FILE
 */
public class CommandLineInterface {

    public static void startCLI(String[] args) {
        List<String> words = new ArrayList<>(Arrays.asList(args));
        // A trailing -user.home= argument is dropped before the words are counted.
        if (!words.isEmpty() && words.get(words.size() - 1).startsWith("-user.home=")) {
            words.remove(words.size() - 1);
        }
        Server server = null;
        // The first word must equal a configured server name; if several servers match, the last
        // one wins.
        for (Server s : ServerSettingsManager.getInstance().getServers()) {
            if (!words.isEmpty() && s.getName().equals(words.get(0))) {
                server = s;
            }
        }
        // list needs exactly 4 words and backup or restore exactly 5, so SRV USER PW backup with
        // no file prints the usage and exits.
        String command = words.size() > 3 ? words.get(3) : "";
        if (server == null || !(command.equals("list") && words.size() == 4
                || (command.equals("backup") || command.equals("restore")) && words.size() == 5)) {
            System.err.println(Babel.getInstance().getLanguageBundle().getString("CommandLineInterface.usage"));
            System.exit(1);
        }

        // The login copy carries the command-line credentials, while the model keeps the
        // configured server.
        Server login = new Server(server);
        login.setUsername(words.get(1));
        login.setPassword(words.get(2));
        ServerRepositorySourceModel model = new ServerRepositorySourceModel(server);
        ServerRepositorySourceModel.LoginResult result = model.login(login);
        if (result.getMessage() != ServerRepositorySourceModel.LoginResult.Message.LOGGED_ON) {
            // A LoginPanel with a do-nothing callback is built only to turn the failed result into
            // its error text.
            LoginPanel panel = new LoginPanel(server, s -> {
            });
            panel.setLoginResult(result);
            System.err.println(panel.getErrorMessage());
            System.exit(1);
        }

        try {
            if (command.equals("list")) {
                for (MTRepository repository : model.getStore().getRepositories()) {
                    System.out.println(repository.getFolder() + "\t" + repository.getTitle() + "\t"
                            + (repository.isTemplate() ? "template" : "repository"));
                }
            } else if (command.equals("backup")) {
                model.backup(model.getStore().getRepositories(), new File(words.get(4)));
            } else {
                try (InputStream in = new FileInputStream(words.get(4))) {
                    model.restore(in);
                }
            }
        } catch (IOException | RuntimeException e) {
            ExceptionHandler.show(e);
            System.exit(1);
        }
        System.exit(0);
    }

    private CommandLineInterface() {
    }
}
