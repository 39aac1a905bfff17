/*
 * Implements the modproxy CLI task, which writes Apache mod_proxy configuration to the file named
 * by -o. runTask takes the first argument as the subcommand: generate builds one endpoint from
 * this application's configured port, scheme, local host name and context root, while merge reads
 * the listed Apache config files, optionally in balancer mode. Both hand text generation to
 * ApacheConfig and then log the file path with cluster and endpoint counts. A missing or unknown
 * subcommand prints help and sets a non-zero exit code, and isHelp then suppresses the base
 * success message.
 */
package zero.management.tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.Help;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.resource.MessagesConstants;

public class ModProxy extends ZeroBaseTask

{
	private final static String CLASS_NAME = ModProxy.class.getCanonicalName();

	private final static Logger log = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);
	public static final String CMD = "modproxy";

	public static final String SUBCMD_GENERATE = "generate";
	public static final String SUBCMD_MERGE = "merge";
	public static final String SUBCMD[] = {SUBCMD_GENERATE, SUBCMD_MERGE};
	public static final String OPT_BALANCER="-balancer";
	public static final String OPT_OUTPUTFILE ="-o";

	protected boolean isHelp=false;
	
	@Override
	public String getCommand() {
		return ModProxy.CMD;
	}
	@Override
	public void runTask(List<String> args) throws CliException {

		// The subcommand is removed from the caller's list so the remaining entries can go
		// straight to the option parser; matching below is case-insensitive.
		String subcmd= args.isEmpty()? "": args.remove(0); 


		if(subcmd.equalsIgnoreCase(SUBCMD_GENERATE)){
			runTaskGenerate(args);

		}
		else
			if(subcmd.equalsIgnoreCase(SUBCMD_MERGE)){
				runTaskMerge(args);

			}
			else{
				Help help = new Help();
				isHelp=true;
				if (subcmd.equals("") ){					 
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, "runTask", MessagesConstants.ModProxy_MISSING_SUBCOMMAND);
				}
				else{
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, "runTask", MessagesConstants.ModProxy_UNKNOWN_SUBCOMMAND ,new Object[]{subcmd});
				}
				help.printCommand(getCommand());
				// Exit code 1 marks the failure without throwing a CliException, so runTask
				// returns normally.
				GlobalContext.zput("/config/exitCode", 1);
			}

	}





	public void runTaskGenerate(List<String> args) throws CliException {

		CommandLine parser = new CommandLine();


		List<String> options = new ArrayList<String>();
		options.add("-o");

		parser.setValidOptions(options,-1);



		parser.parse(args);


		PrintStream ps=null;
		String outfile = parser.getOption("-o");
		File ofile = null;

		// A missing -o, or the literal value _DEFAULT_, counts as no output file and aborts before
		// anything is opened.
		if( outfile == null || outfile.equals("_DEFAULT_") ){

			LogHelper.log(log, Level.WARNING, CLASS_NAME, "runTaskGenerate", MessagesConstants.ModProxy_OUTFILE_NOT_SPECIFIED);
			throw new CliException(MessagesConstants.getString(MessagesConstants.ModProxy_OUTFILE_NOT_SPECIFIED));
						
		}
		try{
			ofile = new File(outfile); 

			// The file is created or truncated here, before any configuration is gathered.
			ps = new PrintStream(ofile);
		}
		catch (FileNotFoundException e) {
			throw new CliException(outfile + " could not be created", e);

		}


		String protocol="http";
		ApacheConfig cc = new ApacheConfig();

			// A negative or unset HTTP port means HTTP is turned off, so the HTTPS port and scheme
			// are used instead. With no HTTPS port either, addEndpoint throws, and the output file
			// is already open at that point.
			Long port = GlobalContext.zget("/config/http/port", -1L);
			if(port<0)
			{
				protocol="https";
				port=(Long) GlobalContext.zget("/config/https/port");

			}
		

		String contextRoot=(String) GlobalContext.zget("/config/contextRoot");
		String hostname="localhost";
		try {
			// Falls back to localhost when the local host name cannot be resolved.
			hostname = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, "runTaskGenerate", MessagesConstants.ModProxy_UNABLE_TO_GETHOSTNAME ,new Object[]{e.getLocalizedMessage()});
		}
		
		
		// A null, blank or / context root adds no endpoint, so the file is still written but
		// empty.
		if(isContextRootValid(contextRoot))
			cc.addEndpoint(protocol, hostname ,port, contextRoot);
		else
			LogHelper.log(log, Level.WARNING, CLASS_NAME, "runTaskGenerate", MessagesConstants.ModProxy_EMPTY_CONTEXTROOT ,new Object[]{GlobalContext.zget("/config/name"),GlobalContext.zget("/config/root")});

		
		
		ps.print(cc.toString());
		ps.close();

		LogHelper.log(log, Level.INFO, CLASS_NAME, "runTaskGenerate", MessagesConstants.ModProxy_OUTFILE_WRITTEN_SUCCESSFULLY, 
				new Object[]{ofile.getAbsoluteFile(),cc.getClusterSize(), cc.isBalancer()?cc.getEndpointSize() : cc.getClusterSize()});


	}

	public void runTaskMerge(List<String> args) throws CliException {

		CommandLine parser = new CommandLine();

		List<String> options = new ArrayList<String>();

		options.add("-o");
		options.add(OPT_BALANCER);
		parser.setValidOptions(options, -1);

		parser.parse(args);


		PrintStream ps=null;
		String outfile = parser.getOption("-o") ;
		File ofile = null;
		if(outfile != null){
			try{
				ofile = new File(outfile); 
				ps = new PrintStream(ofile);
			}
			catch (FileNotFoundException e) {
				throw new CliException(outfile + " could not be created", e);

			}
		}
		else{
			LogHelper.log(log, Level.WARNING, CLASS_NAME, "runTaskMerge", MessagesConstants.ModProxy_OUTFILE_NOT_SPECIFIED);
			throw new CliException(MessagesConstants.getString(MessagesConstants.ModProxy_OUTFILE_NOT_SPECIFIED));
						

		}


		// Positional arguments are the Apache config files to scan; readFiles logs and skips each
		// one it cannot read.
		List<String> files = parser.getArguments();
		ApacheConfig cc = new ApacheConfig();
		// Setting balancer before readFiles matters because each Cluster copies the flag when
		// created; only the presence of -balancer is checked.
		cc.setBalancer(parser.getOption(OPT_BALANCER)!=null);
		cc.readFiles(files);




		ps.print(cc.toString());
		ps.close();
		LogHelper.log(log, Level.INFO, CLASS_NAME, "runTaskGenerate", MessagesConstants.ModProxy_OUTFILE_WRITTEN_SUCCESSFULLY, 
				new Object[]{ofile.getAbsoluteFile(),cc.getClusterSize(), cc.isBalancer()?cc.getEndpointSize() : cc.getClusterSize()});

	}

	private boolean isContextRootValid(String contextRoot){
		// Trims before comparing, so values such as a padded slash are rejected too.
		return contextRoot!=null && !contextRoot.trim().equals("") && !contextRoot.trim().equals("/");
	}
  
	@Override
	protected void displaySuccessMessage() {
		
		// Skips the success message after runTask printed help for a bad subcommand.
		if(!isHelp){
			super.displaySuccessMessage();
			isHelp=false;
		}
	}
}
