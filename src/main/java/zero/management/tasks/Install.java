// Stand-in: the folder named by /config/install/repository stands in for the module repository of a
// full installation, which this project cannot have.
package zero.management.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.cli.CLIWorkspace;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;
import zero.management.resource.MessagesConstants;

/**
 * Installs module &lt;name&gt; into the directory given by -dir: "install -dir &lt;dir&gt; &lt;name&gt;".
 * Module &lt;name&gt; is the folder &lt;name&gt; in /config/install/repository (relative to the
 * application directory); the task copies that folder to &lt;dir&gt;.
 */
public class Install extends ZeroBaseTask {

	private final static String CLASS_NAME = Install.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);

	public static final String CMD = "install";
	public static final String OPTION_DIR = "-dir";

	@Override
	public String getCommand() {
		return CMD;
	}

	@Override
	public void runTask(List<String> args) throws CliException {
		// -dir takes its value as the next argument, as the config manager passes it
		int i = args.indexOf(OPTION_DIR);
		// Removes the value before the option, so index i still points at -dir. A trailing "-dir"
		// leaves dir null and gives the missing-argument error.
		String dir = i >= 0 && i + 1 < args.size() ? args.remove(i + 1) : null;
		if (i >= 0) {
			args.remove(i);
		}
		CommandLine parser = new CommandLine();
		// The option list is empty because -dir has already been taken out of args.
		parser.setValidOptions(new ArrayList<String>(), 1);
		parser.parse(args);
		if (dir == null) {
			throw new CliException(MessagesConstants.getString(MessagesConstants.Install_MISSING_ARGUMENT, OPTION_DIR));
		}
		if (parser.getArguments().isEmpty()) {
			throw new CliException(MessagesConstants.getString(MessagesConstants.Install_MISSING_ARGUMENT, "<name>"));
		}
		// Only the first argument is used.
		String name = parser.getArguments().get(0);

		String repository = (String) GlobalContext.zget("/config/install/repository");
		if (repository == null) {
			// fail logs and sets exit code 1; the task then returns normally rather than throwing
			// CliException.
			fail(MessagesConstants.Install_NO_REPOSITORY, "/config/install/repository");
			return;
		}
		File repositoryDir = new File(FileUtils.getStorePath(repository));
		ZeroProject module = new CLIWorkspace(repositoryDir, false, false).getProject(name);
		if (module == null) {
			fail(MessagesConstants.Install_MODULE_NOT_FOUND, name, repositoryDir);
			return;
		}
		Path source = module.getRootDir().toPath();
		Path target = new File(dir).toPath();
		// Recorded before copying, so a failure deletes only a directory this task created. An
		// existing target keeps whatever was already copied into it.
		boolean created = !Files.exists(target);
		// walk lists each directory before its entries, so a parent exists before anything is
		// copied into it.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Resolving by string lets source and target lie on different file systems. The
				// source itself relativizes to an empty path and maps to target.
				Path copy = target.resolve(source.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(copy);
				} else {
					// Without options, an existing file throws FileAlreadyExistsException, which
					// ends the copy like any other IOException.
					Files.copy(p, copy);
				}
			}
		} catch (IOException e) {
			if (created) {
				FileUtils.deleteDir(target.toFile());
			}
			fail(MessagesConstants.Install_COPY_FAILED, name, target, e);
			return;
		}
		System.out.println(MessagesConstants.getString(MessagesConstants.Install_INSTALLED, name, target));
	}

	private void fail(String key, Object... args) {
		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", key, args);
		GlobalContext.zput("/config/exitCode", 1);
	}
}
