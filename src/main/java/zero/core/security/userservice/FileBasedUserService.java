/*
 * Stores user accounts in a text file, one line per user laid out as
 * name:passwordDigest[:group,group...], and serves UserServiceSPI from it. Lookups (login,
 * getUser, listUsers) read the whole file under a retried file lock. They keep only lines that
 * match usrPwdStatusPattern and turn each kept line into a User with convertStringToUser. Changes
 * (addUser, updateUser, deleteUser) first validate their input and build a record with
 * createRecord. They then call update, which holds the JVM-wide updateLock while it reads the
 * file, edits the filtered list in memory and writes the whole list back. A constructor fixes the
 * file path once, from options or the global configuration.
 */
package zero.core.security.userservice;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.security.Principal;
import zero.core.security.Group;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.GroupImpl;
import zero.core.security.PrincipalImpl;
import zero.core.utils.FileUtils;
import zero.core.utils.VDirectory;
import zero.core.utils.file.LockingFileInputStream;
import zero.core.utils.file.LockingFileOutputStream;

public class FileBasedUserService implements UserServiceSPI {

	/**
	 * Matches a non-space run, a colon and another non-space run, with optional blanks around the
	 * colon; the blank class leaves out \n. It is applied with find(), so "alice:abc" or "alice :
	 * abc" match anywhere in a line, while "alice" or an empty line do not.
	 */
	protected final static String usrPwdStatusExp = "\\S+[ \\t\\x0B\\f\\r]*[:][ \\t\\x0B\\f\\r]*\\S+";
	
	protected final static Pattern usrPwdStatusPattern = Pattern.compile(usrPwdStatusExp);
	
	/**
	 * Modes for update: create returns 0 when the name already exists, update returns 0 when it is
	 * missing, and delete removes the first matching line.
	 */
	public static final String FILE_OPERATION_MODE_CREATE_ONLY = "FILE_OPERATION_MODE_CREATE_ONLY";
	public static final String FILE_OPERATION_MODE_UPDATE_ONLY = "FILE_OPERATION_MODE_UPDATE_ONLY";
	public static final String FILE_OPERATION_MODE_DELETE_ONLY = "FILE_OPERATION_MODE_DELETE_ONLY";
	
	private static final String COLON = ":";
	private static final String COMMA = ",";	
	private static final String USER = "USER";
	private static final String PWD = "PWD";
	
	private static final String CLASS_NAME = FileBasedUserService.class.getName();
	private static final Logger logger = Logger.getLogger(
			CLASS_NAME, "zero.core.security.userservice.resource.messages");	
	
	/**
	 * Path of the user file, set once by a constructor; checkFile opens it directly without
	 * resolving it again.
	 */
	private String pathToUserFile = null;
	
	/**
	 * Digest algorithm for the unsalted comparison in login; stored values with the salted prefix
	 * are checked with ToolBox.getSaltedDigest instead.
	 */
	private String algorithm = "MD5";
	
	/**
	 * Held by update() from reading the user file to writing it back, so that changes made at
	 * the same time in this JVM do not overwrite each other.
	 */
	private static final ReentrantLock updateLock = new ReentrantLock();
	
	/**
	 * An interval (msec) for re-trying a lock challenge.
	 */
	private long lockChallangeInterval = 10;
	
	/**
	 * The possible maximum frequency of a lock challenge.
	 */
	private int maxLockChallangeTimes = 100; // + interval 10 (msec) } = up to 1 (sec) wait
	
	/**
	 * The timeout when file locking failed
	 */
	private long LOCK_ATTEMPT_TIMEOUT = 5000;
	
	/**
	 * Takes the path from the global configuration through getPathToUserFile; nothing touches the
	 * file until the first read or write.
	 */
	public FileBasedUserService(){
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"FileBasedUserServiceImpl");

		pathToUserFile = getPathToUserFile();
		if(logger.isLoggable(Level.FINE))
			LogHelper.log(logger, 
					Level.FINE,CLASS_NAME,"FileBasedUserServiceImpl",
					"The user service \"{0}\" sets the user file path to \"{1}\" .",
					new String[]{CLASS_NAME, pathToUserFile});
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"FileBasedUserServiceImpl");		
	}
	
	/**
	 * A non-null options entry under the config key wins and is used exactly as given, without the
	 * relative-path resolution that getPathToUserFile applies; a missing entry falls back to that
	 * method.
	 */
	public FileBasedUserService(Map<String,String> options){
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"FileBasedUserServiceImpl",new Object[]{options});
		
		this.pathToUserFile = options.get("/config/security/userservice/file/pathToUserfile");
		if(this.pathToUserFile == null) {
			this.pathToUserFile = getPathToUserFile();
		}
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"FileBasedUserServiceImpl");
	}
	
	/**
	 * Returns false without touching the file when the name or password is null, blank or holds a
	 * space, or when the name or a group holds a delimiter. It returns true only when update added
	 * a line. A UserServiceException passes through unchanged; any other failure is logged and
	 * wrapped.
	 */
	public boolean addUser(String username, String password, String[] groups)
			throws UserServiceException {
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"addUser", new Object[]{username,
					ToolBox.convertStringArrayToPrintFormat(groups)});		
		
		boolean _result=false;
		
		try{
			if(!this.userPwdFilled(USER, username))
				return _result;
			if(!this.userPwdFilled(PWD, password))
				return _result;

			if(this.containsSpaces(USER, username))
				return _result;
			if(this.containsSpaces(PWD, password))
				return _result;
			if(this.containsDelimiters(username, groups))
				return _result;
			
			// The password is known to be non-blank here, so createRecord hashes it with
			// ToolBox.getSaltedDigest instead of reusing a stored digest.
			String _record = createRecord(username,password,groups,false);

			// CREATE_ONLY returns 0 when the name is already present, so a duplicate add yields
			// false.
			if(update(FILE_OPERATION_MODE_CREATE_ONLY, username, _record)>0)
				_result=true;
		}
		
		catch(UserServiceException e){
			throw e;
		}
		
		catch(Exception e){
			if(logger.isLoggable(Level.SEVERE))
				LogHelper.log(logger, 
						Level.SEVERE,
						CLASS_NAME,"addUser",
						"filebased.userservice.failed.to.add.user", e);	
			throw new UserServiceException(e);
		}
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"addUser", _result);		
		
		return _result;
	}

	/**
	 * Unlike addUser, the password is not checked here: a null or blank one keeps the stored
	 * digest. Returns false when the name is invalid or has no line in the file.
	 */
	public boolean updateUser(String username, String password, String[] groups)
			throws UserServiceException {
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"updateUser", new Object[]{username,
					ToolBox.convertStringArrayToPrintFormat(groups)});		
		
		boolean _result = false;
		
		try{
			if(!this.userPwdFilled(USER, username))
				return _result;

			if(this.containsSpaces(USER, username))
				return _result;
			if(this.containsDelimiters(username, groups))
				return _result;
			
			// if password is blank or null, re-use the old one
			String _record = createRecord(username,password,groups,true);
			// UPDATE_ONLY returns 0 and writes nothing when no line matches.
			if(update(FILE_OPERATION_MODE_UPDATE_ONLY, username, _record)>0)
				_result=true;
			
		}
		
		catch(UserServiceException e){
			throw e;
		}
		
		catch(Exception e){
			if(logger.isLoggable(Level.SEVERE))
				LogHelper.log(logger, 
						Level.SEVERE,
						CLASS_NAME,"updateUser",
						"filebased.userservice.failed.to.update.user", e);	
			throw new UserServiceException(e);
		}
		
		finally{
			if(logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME,"updateUser",_result);
		}
		
		return _result;
	}

	/**
	 * Group names are not checked because none are written; in delete mode update uses the record
	 * only for logging.
	 */
	public boolean deleteUser(String username) throws UserServiceException {
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"deleteUser", new Object[]{username});		
		
		boolean _result = false;
		
		try{
			
			if(!this.userPwdFilled(USER, username))
				return _result;

			if(this.containsSpaces(USER, username))
				return _result;
			
			// With a null password and update set, createRecord reads the file to copy the stored
			// digest, so each delete reads the file twice.
			String record = createRecord(username,null,new String[0],true);
			if(update(FILE_OPERATION_MODE_DELETE_ONLY, username, record)>0)
				_result=true;
		}
		
		catch(UserServiceException e){
			throw e;
		}
		
		catch(Exception e){
			if(logger.isLoggable(Level.SEVERE))
				LogHelper.log(logger, 
						Level.SEVERE,
						CLASS_NAME,"deleteUser",
						"filebased.userservice.failed.to.delete.user", e);	
			throw new UserServiceException(e);
		}
		
		finally{
			if(logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME,"deleteUser",_result);
		}
		
		return _result;
	}

	/**
	 * Every valid line becomes one User. A missing file raises UserServiceException from
	 * checkFile, which passes straight through because only IOException is wrapped here.
	 */
	public Set<User> listUsers() throws UserServiceException {
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"listUsers");		
		
		Set<User> _userSet = new HashSet<User>();
		User _user = null;		
		
		List<String> _records = null;		
		
		try{
			
			_records = this.read(false);
			_records = extractValidUserAccountInfo(_records);
			
			for (String _r : _records) {
				
				if (_r != null) {
					_user = convertStringToUser(_r);
					_userSet.add(_user);
				}
			}
		}
		
		catch(IOException e){
			if(logger.isLoggable(Level.SEVERE))
				LogHelper.log(logger, 
						Level.SEVERE,
						CLASS_NAME,"login",
						"filebased.userservice.failed.to.list.users", e);
			throw new UserServiceException(e);
		}
		
		finally{
			if(logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME,"listUsers",_userSet);			
		}	
		
		return _userSet;
	}

	/**
	 * Returns the user's principals when the password matches, and an empty set for a blank input,
	 * an unknown name, a missing digest or a wrong password. Callers tell success apart by whether
	 * the set is empty. I/O and digest failures are logged and wrapped.
	 */
	public Set<Principal> login(String username, String password)
			throws UserServiceException{
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"login",new Object[]{username});		
		
		Set<Principal> _prs = null;
		
		User _user = null;
		String _digestFromParamPwd = null;
		String _digestFromUsrFile = null;
		
		try{
			
			if(!this.userPwdFilled(USER, username) ||
					!this.userPwdFilled(PWD, password)){
				_prs = new HashSet<Principal>();	
				return _prs;
			}
			
			// The unsalted hex digest is computed before the lookup; it is the one compared for
			// records whose stored value lacks the salted prefix.
			_digestFromParamPwd = ToolBox.convertDigestToHexString(ToolBox.getDigest(algorithm, password));
			

				// The file must already exist; a missing file raises UserServiceException from
				// checkFile.
				_user = extractUser(username, false);
				
				if(_user == null){
					
					if(logger.isLoggable(Level.FINE))
						LogHelper.log(logger,Level.FINE, CLASS_NAME,"login",
								"The user service \"{0}\" failed to validate user name \"{1}\" .",
								new String[]{CLASS_NAME,username});	
					_prs = new HashSet<Principal>();
					return _prs;
				}						
			
			_digestFromUsrFile = _user.getPasswordDigest();
			
			if(_digestFromUsrFile == null){
				
				if(logger.isLoggable(Level.SEVERE))
					LogHelper.log(logger,Level.SEVERE, CLASS_NAME,"login",
							"LOGKEY_FILEBASED_PASSWORDDIGEST_CHECK_NULL",
							new String[]{username});	
				_prs = new HashSet<Principal>();
				return _prs;				
			}
			
			// a salted digest is compared with the password hashed under its salt; older records hold the MD5 digest
			if(_digestFromUsrFile.startsWith(ToolBox.SALTED_DIGEST_PREFIX))
				_digestFromParamPwd = ToolBox.getSaltedDigest(password, _digestFromUsrFile);
			
			if(_digestFromUsrFile.equals(_digestFromParamPwd)) {
				
				_prs = _user.getAllPrincipals();
				
				if(logger.isLoggable(Level.FINE))
					LogHelper.log(logger,Level.FINE, CLASS_NAME,"login",
							"The user service \"{0}\" validated the password for user name \"{1}\"",
							new String[]{CLASS_NAME, username});				
			}
			else {
				_prs = new HashSet<Principal>();
				
				if(logger.isLoggable(Level.FINE))
					LogHelper.log(logger,Level.FINE, CLASS_NAME,"login",
							"The user service \"{0}\" failed to validate the password for user name \"{1}\" .",
							new String[]{CLASS_NAME,username});				
			}
				
		}
		
		catch(GeneralSecurityException e){
			if(logger.isLoggable(Level.SEVERE))
				LogHelper.log(logger, 
						Level.SEVERE,
						CLASS_NAME,"login",
						"filebased.userservice.failed.login", e);	
			throw new UserServiceException(e);
		}
		
		catch(IOException e){
			if(logger.isLoggable(Level.SEVERE))
				LogHelper.log(logger, 
						Level.SEVERE,
						CLASS_NAME,"login",
						"filebased.userservice.failed.login", e);	
			throw new UserServiceException(e);
		}
		
		finally{	
			if(logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME,"login", _prs);
		}
		
		return _prs;
	}

	/**
	 * Same lookup as login without a password check: the stored principals, or an empty set for a
	 * blank or unknown name.
	 */
	public Set<Principal> getUser(String username) throws UserServiceException {
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"getUser",username);		
		
		Set<Principal> _prs = null;
		User _user = null;
		
		try{
			
			if(!this.userPwdFilled(USER, username)){
				_prs = new HashSet<Principal>();
				return _prs;
			}

			_user = extractUser(username, false);
			
			if(_user!=null) {				
				_prs = _user.getAllPrincipals();				
				return _prs;
			}
			else {
				_prs = new HashSet<Principal>();
				return _prs;
			}
			
			
			
		}
		
		catch(IOException e){
			if(logger.isLoggable(Level.SEVERE))
				LogHelper.log(logger, 
						Level.SEVERE,
						CLASS_NAME,"getUser",
						"filebased.userservice.failed.to.get.user",new String[]{e.getClass().getCanonicalName()}, e);	
			throw new UserServiceException(e);
		}
		
		finally{	
			if(logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME,"getUser", _prs);
		}
		
	}
	
	/**
	 * Returns every line of the user file, unfiltered. The lock is retried every 100 ms until it
	 * is held or LOCK_ATTEMPT_TIMEOUT (5000 ms) has passed, roughly 50 attempts. On timeout it
	 * rethrows the last IOException from attemptFileLock, or throws a generic one if the attempts
	 * only returned false.
	 */
	protected List<String> read(boolean createFileIfNeeded) throws IOException,UserServiceException {
		
		File file = checkFile(createFileIfNeeded);

		// open
		LockingFileInputStream fis = null;
		try {
			
			// create locking input stream
			fis = new LockingFileInputStream(file);
			
			// lock
			boolean lockedInputStream = false;		
			long startTimeMillis = System.currentTimeMillis();
			long currentTimeMillis = startTimeMillis;
			IOException caughtException = null;
			do {
				try {
					lockedInputStream = fis.attemptFileLock();
				} catch (IOException io) {
					caughtException = io;
				}
				if(!lockedInputStream) {
					try {
						// InterruptedException is swallowed, which clears the thread's interrupt
						// status, so the loop still runs to its timeout.
						Thread.sleep(100);
					}
					catch (InterruptedException e){
					}
				}
				currentTimeMillis = System.currentTimeMillis();
			} while(!lockedInputStream && ((currentTimeMillis - startTimeMillis) < this.LOCK_ATTEMPT_TIMEOUT));
			if(!lockedInputStream) {
				fis.close();
				fis = null;
				if(caughtException != null) {
					throw caughtException;
				} else {
					throw new IOException("Failed to obtain locking InputStream");
				}
			}
			
			// Decoded as UTF-8, the same charset write uses.
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis,"UTF-8"));

			// read
			List<String> result;
			try {
				// Closing the reader also closes fis; the outer finally closes fis again, which
				// covers failures before the reader exists.
				result = _read(reader);
			} finally {
				
				// close
				reader.close();
				
			}
			return result;
		} finally {
			if(fis != null) {
				fis.close();
			}
		}
		
	}

	/**
	 * Collects lines until readLine returns null; an empty file yields an empty list.
	 */
	private List<String> _read(BufferedReader reader) throws IOException {

		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"read",reader);	

		List<String> _result = new ArrayList<String>();

		try {
			String token = null;

			while ((token = reader.readLine()) != null) {
				_result.add(token);
			}
		} 
		
		catch (EOFException eof) {
			if(logger.isLoggable(Level.FINEST))
				LogHelper.log(logger, Level.FINEST,CLASS_NAME,"read","end of file reached; no entries exist");
		}


		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"read",_result);


		return _result;

	}

	/**
	 * Returns the User built from the first valid line that starts with the name plus ':', or null
	 * when no line does. The name is not trimmed here, unlike in update.
	 */
	protected User extractUser(String username, boolean createFileIfNeeded)
			throws IOException,UserServiceException {

		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"extractUser",new Object[]{username});		

		String _record = null;
		User _user = null;		

		List<String> _records = this.read(createFileIfNeeded);
		_records = extractValidUserAccountInfo(_records);

		for (String _r : _records) {

			if(logger.isLoggable(Level.FINEST)){
				LogHelper.log(logger,
						Level.FINEST,
						CLASS_NAME,"extractUser","\"{0}\" is compared with \"{1}\".",						
						new String[]{username,_r});
			}

			// Requiring the colon right after the name means "bob" matches "bob:x1" but not
			// "bobby:x2" or "bob :x3".
			if (_r == null || !_r.startsWith(username + ":")) {
				if(logger.isLoggable(Level.FINEST)){
					LogHelper.log(logger,
							Level.FINEST,
							CLASS_NAME,"extractUser","match not found");
				}
				continue;
			}



			if(logger.isLoggable(Level.FINEST)){
				LogHelper.log(logger,
						Level.FINEST,
						CLASS_NAME,"extractUser","match found");
			}

			_record = _r;
			break;					
		}		

		if(_record == null){
			if(logger.isLoggable(Level.FINE))
				LogHelper.log(logger,Level.FINE, CLASS_NAME,"extractUser",
						"The user service cannot find the specified user \"{0}\" in the user file." ,username);

		}

		else{
			_user = convertStringToUser(_record);
		}

		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"extractUser",_user);

		return _user;


	}

	/**
	 * Writes the records as UTF-8, one per line in list order. It uses the same 100 ms / 5000 ms
	 * lock retry as read and may create the file first when createFileIfNeeded is set.
	 */
	protected boolean write(List<String> records, boolean createFileIfNeeded) throws IOException,UserServiceException {
		
		File file = checkFile(createFileIfNeeded);

		// open
		LockingFileOutputStream fos = null;
		try {
			
			fos = new LockingFileOutputStream(file);

			// lock
			long startTimeMillis = System.currentTimeMillis();
			long currentTimeMillis = startTimeMillis;
			IOException caughtException = null;
			boolean lockedOutputStream = false;
			do {
				try {
					lockedOutputStream = fos.attemptFileLock();
				} catch (IOException io) {
					caughtException = io;
				}
				if(!lockedOutputStream) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e){
					}
				}
				currentTimeMillis = System.currentTimeMillis();
			} while(!lockedOutputStream && ((currentTimeMillis - startTimeMillis) < this.LOCK_ATTEMPT_TIMEOUT));
			if(!lockedOutputStream) {
				fos.close();
				fos = null;
				if(caughtException != null) {
					throw caughtException;
				} else {
					throw new IOException("Failed to obtain locking OutputStream");
				}
			}
			
			PrintWriter osw = new PrintWriter(new OutputStreamWriter(fos,"UTF-8"));

			// write
			boolean result;
			try {
				result = _write(osw, records);
			} finally {
				
				// close
				osw.close();
				
			}
			return result;
		} finally {
			if(fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * println ends each line with the platform line separator; a null list writes nothing and
	 * returns false.
	 */
	private boolean _write(PrintWriter writer, List<String> records) throws IOException {

		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"write",new Object[]{writer,records});

		boolean _result = false;		

		if (records == null) {

			if(logger.isLoggable(Level.FINEST))
				LogHelper.log(logger,Level.FINEST,
						CLASS_NAME,"write","=Null is specified as a record parameter of write(). There's nothing to write.");

		}

		else {

			for (String _r : records) {

				writer.println(_r);

			}

			writer.flush();
			_result = true;
		}

		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"write",_result);

		return _result;

	}

	/**
	 * Returns the number of lines changed, 0 or 1. The whole read-edit-write runs under
	 * updateLock, so two threads in this JVM cannot interleave. Other processes are held off only
	 * by the file locks inside read and write, and the file is unlocked between those two calls.
	 */
	private int update(String fileOperationMode, String username, String record) throws UserServiceException, IOException {

		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"update", new Object[]{fileOperationMode,username,record});

		int _transactions = 0;
		boolean _isUpdated = false;
		String _username = null;
		String _record = null;

		List<String> _records = new ArrayList<String>();		
		Iterator<String> _ri = null;
		String _tmp = null;

		updateLock.lock();
		try {		

			// Only create may make a missing file; update and delete raise UserServiceException
			// when the file is absent.
			if(fileOperationMode.equals(FILE_OPERATION_MODE_CREATE_ONLY))	
				_records = read(true);
			else
				_records = read(false);
			// Lines that fail the record pattern are dropped here, so they are gone from the file
			// once it is written back.
			_records = extractValidUserAccountInfo(_records);

			_isUpdated = false;
			// Trimmed for matching, so " bob " finds the line "bob:...".
			_username = username.trim();
			_record = regulateLine(record);

			_ri = _records.iterator();

			for(int i=0 ; _ri.hasNext(); i++) {

				_tmp = _ri.next();

				if(logger.isLoggable(Level.FINEST)){
					LogHelper.log(logger,
							Level.FINEST,
							CLASS_NAME,"update","\"{0}\" is compared with \"{1}\".",
							new String[]{_tmp,_username});
				}

				// The space or colon after the name keeps "bob" from matching "bobby:..."; the
				// space form also catches lines like "bob : x".
				if(_tmp.startsWith(_username + " ") || _tmp.startsWith(_username + ":")){ // overlap found

					if(FILE_OPERATION_MODE_CREATE_ONLY.equals(fileOperationMode)){

						if(logger.isLoggable(Level.FINE))
							LogHelper.log(logger,Level.FINE, CLASS_NAME,"update",
									"The specified user name \"{0}\" already exists in the user file.",
									_username);	
						
						return _transactions;
					}

					else {	

						// Removing by index changes the list under the live iterator. This works
						// only because the loop breaks before _ri.next() runs again, which also
						// means only the first matching line is handled.
						_records.remove(i);

						if(FILE_OPERATION_MODE_DELETE_ONLY.equals(fileOperationMode)){ // deletion					

							if(logger.isLoggable(Level.FINEST)){
								LogHelper.log(logger,
										Level.FINEST,
										CLASS_NAME,"update","\"{0}\" is deleted.",
										new String[]{_tmp});
							}							
						}						

						else{ //updation
							// createRecord always yields at least "name:", so the old line is
							// replaced at the same index and file order is kept.
							if(_record != null && !_record.equals("")){
								_records.add(i,_record);
								
								if(logger.isLoggable(Level.FINEST)){
									LogHelper.log(logger,
											Level.FINEST,
											CLASS_NAME,"update","\"{0}\" is updated with \"{1}\".",
											new String[]{_tmp,_record});
								}
							}							
						}	

						_isUpdated = true;
						++_transactions;

						break; 
					}
				}
			} // end of the loop

			// Reached in create mode only when no line matched, because a match returned above;
			// the new record goes to the end of the file.
			if(fileOperationMode.equals(FILE_OPERATION_MODE_CREATE_ONLY)){						
				_records.add(_record);
				_isUpdated = true;
				++_transactions;

				if(logger.isLoggable(Level.FINEST)){
					LogHelper.log(logger,
							Level.FINEST,
							CLASS_NAME,"update","\"{0}\" is added.",
							new String[]{_record});
				}
			}

			else if(fileOperationMode.equals(FILE_OPERATION_MODE_UPDATE_ONLY) && !_isUpdated){

				if(logger.isLoggable(Level.FINE))
					LogHelper.log(logger,Level.FINE, CLASS_NAME,"update",
							"The user service cannot find the specified user"
							+" \"{0}\" in the user file.",_username);

				return _transactions;
			}

			// Delete with no match still rewrites the filtered list and returns 0.
			if(fileOperationMode.equals(FILE_OPERATION_MODE_UPDATE_ONLY))
				write(_records,false);
			else
				write(_records,true);

			return _transactions;				
		}

		catch (IOException e) {
			throw e;
		} 

		finally {		

			updateLock.unlock();
			if(logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME,"update",_transactions);		
		}

	}

	/**
	 * Trims surrounding whitespace; null passes through.
	 */
	protected String regulateLine(String target) {

		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"regulateLine",target);			

		if(target==null)
			return target;

		target = target.trim();

		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"regulateLine",target);

		return target;
	}
	
	/**
	 * This method does not return null
	 */
	protected File checkFile(boolean fileCreate) throws UserServiceException {
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"checkFile",new Object[]{fileCreate});

		File _f = null;
		UserServiceException _use = null;
		StringBuilder _buff = null;
		
		try {
			
			_f = new File(pathToUserFile);
			
			// A missing path is an error unless fileCreate is set, in which case missing parent
			// directories and then the file are created. An existing directory at the path is
			// always an error.
			if(!_f.exists()){
				
				if(!fileCreate){
					
					_buff = new StringBuilder();
					_buff.append("UserService failed to access ");
					_buff.append("\"");
					_buff.append(pathToUserFile);
					_buff.append("\". File does not exist.");
					
					_use = new UserServiceException(_buff.toString());
					
					if(logger.isLoggable(Level.SEVERE))
						LogHelper.log(logger,
								Level.SEVERE,
								CLASS_NAME,"checkFile",
								"LOGKEY_FILEBASED_USERFILE_ACCESSFAILURE",
								new String[]{pathToUserFile},_use);					
					
					throw _use;
					
				}
				else{
					
					File parentDir = _f.getParentFile();
					if (parentDir != null && !parentDir.exists()) {
						boolean createdDirectories = parentDir.mkdirs();
						if (!createdDirectories) {
							throw new UserServiceException(
									"Unable to create directory ["+parentDir+"]");
						}
					}
					
					boolean createdFile = _f.createNewFile();
					
					if (!createdFile) {
						throw new UserServiceException(
								"Unable to create file ["+_f+"]");
					}					
				}
			}
			
			else if(_f.isDirectory()){
				
				_buff = new StringBuilder();
				_buff.append("UserService failed to access ");
				_buff.append("\"");
				_buff.append(pathToUserFile);
				_buff.append("\". File cannot be a directory");
				
				_use = new UserServiceException(_buff.toString());
				
				if(logger.isLoggable(Level.SEVERE))
					LogHelper.log(logger,
							Level.SEVERE,
							CLASS_NAME,"checkFile",
							"LOGKEY_FILEBASED_USERFILE_ACCESSFAILURE",
							new String[]{pathToUserFile},_use);					
				
				throw _use;
				
			}				
		}
		
		catch (IOException e) {
			
			// An IOException from createNewFile is wrapped here; the UserServiceExceptions thrown
			// above are not IOExceptions and pass through this catch.
			_use = new UserServiceException(e);		
			
			if(logger.isLoggable(Level.SEVERE))				
				LogHelper.log(logger,
						Level.SEVERE,
						CLASS_NAME,"checkFile",
						"LOGKEY_FILEBASED_USERFILE_ACCESSFAILURE",
						new String[]{pathToUserFile},_use);
			throw _use;
		}
		
		finally{
			if(logger.isLoggable(Level.FINER))
				logger.exiting(CLASS_NAME,"checkFile",_f);
		}	
		
		return _f;
	}

	/**
	 * Splits at the first two colons for name and digest, then at commas for groups.
	 * "alice:d1:dev,admins" gives principal alice, digest d1 and groups admins, dev sorted by
	 * name, while "alice:d1:" gives no groups. Without a second colon, commas split the rest:
	 * "alice:d1,dev" gives digest d1 and group dev.
	 */
	protected User convertStringToUser(String record) {
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"convertStringToUser",record);	
		
		String _tmp = null;		
		Set<Principal> _groupsPr = new TreeSet<Principal>(new GroupComparator());
		User _user = new UserImpl();
		int _sep = 0;
		Group _tmpGr = null;
		
		// Each pass cuts one field off the front of record, and i counts the fields; the loop ends
		// once record is empty.
		for(int i=0 ; ; ++i){
			
			record = record.trim();
			
			if(record.equals(""))
				break;
			
			// process uid and password
			if(i<2 && (_sep = record.indexOf(COLON))!= -1){
				
				_tmp = record.substring(0,_sep).trim();
				record = record.substring(_sep+1).trim();
				
			}
			
			// process groups			
			else if((_sep = record.indexOf(COMMA))!= -1){
				
				_tmp = record.substring(0,_sep).trim();
				record = record.substring(_sep+1).trim();
				
			}
			
			else{
				
				_tmp = record;
				record = "";
				
			}
			
			if(i==0) // user	
				_user.setUserPrincipal(new PrincipalImpl(_tmp));			
			
			else if (i==1) // password			
				_user.setPasswordDigest(_tmp);			
			
			else{ // group					
				
				// Empty names, such as the one between the commas of "a,,b", are skipped; the
				// TreeSet also keeps just one group per name.
				if(!_tmp.equals("")){	
					
					_tmpGr = new GroupImpl(_tmp);
					_groupsPr.add(_tmpGr);					
				}				
			}
		}			
		
		// Groups are set only when at least one was found.
		if(_groupsPr.size()>0)
			_user.setGroupPrincipals(_groupsPr);				
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"convertStringToUser",_user);
			
		return _user;
	}

	/**
	 * Orders group principals by name, so the set is sorted and holds one entry per name; being
	 * Serializable lets a TreeSet built with it be serialized.
	 */
	private static class GroupComparator implements Serializable,
			Comparator<Principal> {
		private static final long serialVersionUID = 1L;
		
		public int compare(Principal group1, Principal group2) {
			return group1.getName().compareTo(group2.getName());
		}
	}

	/**
	 * Builds the layout convertStringToUser reads: name, colon, digest, then a colon before the
	 * first group and commas between the rest, in the set's iteration order. There is no group
	 * part when the set is null or empty.
	 */
	protected String convertUserToStringRecord(User user) {
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"convertUserToStringRecord",user);
		
		StringBuilder _record = null;
		Set<Principal> _groups = null;
		_record = new StringBuilder(user.getUserPrincipal().getName());
		_record.append(COLON);		
		_record.append(user.getPasswordDigest());
		
		if((_groups=user.getGroupPrincipals())!=null && _groups.size()>0){		
			
			java.security.Principal[] _groupsAr = 
				_groups.toArray(new java.security.Principal[0]);				
			
			for(int i=0; i<_groupsAr.length; ++i){
				if(i==0)
					_record.append(COLON);
				else
					_record.append(COMMA);
				_record.append(_groupsAr[i].getName());
			}
		}
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"convertUserToStringRecord",_record);
		
		return _record.toString();
	}	
	
	/**
	 * Tries a lock over the whole file range up to maxLockChallangeTimes times. Every try,
	 * including a successful one, is followed by a sleep of lockChallangeInterval, so with 100
	 * tries and 10 ms the wait is about one second at most. Throws UserServiceException when no
	 * try succeeds.
	 */
	protected FileLock getLock(FileChannel ch, String mode, boolean shared) throws FileNotFoundException, IOException, UserServiceException{
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"getLock",new Object[]{mode,shared});
		
		if(logger.isLoggable(Level.FINEST))
			LogHelper.log(logger,
					Level.FINEST,
					CLASS_NAME,"getLock",
					"FileChannel object is being opened as following spec"
					+" : path > \"{0}\", mode > \"{1}\", shared lock? > \"{2}\", create file? > \"{3}\".",
					new String[]{pathToUserFile,mode,((Boolean)shared).toString()});				
		
		int _count = 0;
		FileLock lock = null;
		
		while(lock==null && _count<this.maxLockChallangeTimes){
			
			if(logger.isLoggable(Level.FINEST))
				LogHelper.log(logger,
						Level.FINEST,
						CLASS_NAME,"getLock",
						"The user service challenges to obtain a lock on the user file <\"{0}\"/\"{1}\">.",
						new String[]{Integer.valueOf(_count+1).toString(),Integer.valueOf(this.maxLockChallangeTimes).toString()});		
			
		    lock = ch.tryLock(0L,Long.MAX_VALUE,shared);
		    try {
				Thread.sleep(lockChallangeInterval);	
				++_count;
		    }
		    catch (InterruptedException e){
				++_count;
		    }
		    
		}
		
		if(lock==null){
			
			if(logger.isLoggable(Level.FINEST))
				LogHelper.log(logger,
						Level.FINEST,
						CLASS_NAME,"getLock",
						"The file \"{0}\" is locked by another application now. The user service cannot access the file.",
						new String[]{pathToUserFile});		
			throw new UserServiceException();
		}		
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"getLock");
		
		return lock;
	}
	
	/**
	 * Either argument may be null; the lock is released first, then the channel is closed if it is
	 * still open.
	 */
	protected void releaseLock(FileLock lock, FileChannel ch) throws IOException{
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"releaseLock",new Object[]{lock,ch});
		
		try{
			if(lock != null){
				lock.release();
			}				
			if(ch != null && ch.isOpen()){			
				ch.close();
			}
		}		
		
		catch(IOException e){
			throw e;
		}		
        
        if(logger.isLoggable(Level.FINER))
        	logger.exiting(CLASS_NAME,"releaseLock");
	}
	
	/**
	 * Returns a new list of the non-null lines that contain a usrPwdStatusPattern match, in their
	 * original order, and leaves originalRecords unchanged.
	 */
	protected static List<String> extractValidUserAccountInfo(List<String> originalRecords){
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"extractValidUserAccountInfo",originalRecords);
		
		List<String> _result = new ArrayList<String>();
		Matcher _matcher;
		
		for(String _r: originalRecords){
			
			if(_r!=null){
				
				_matcher = usrPwdStatusPattern.matcher(_r);
				
				if(_matcher.find())
					_result.add(_r);
			}
		}
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"extractValidUserAccountInfo",_result);
		
		return _result;
	}
	
	/**
	 * False for null or whitespace-only input. type only picks the log message, and a password is
	 * masked in the trace.
	 */
	protected boolean userPwdFilled(String type, String target){
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"userPwdFilled",
					new Object[]{type,USER.equals(type)?target:"*****"});
		
		boolean _result = false;
		
		if(target==null || target.trim().equals("")){		
			
			if(type.equals(USER)){
				
				if(logger.isLoggable(Level.FINE))
					LogHelper.log(logger,
							Level.FINE,
							CLASS_NAME,"userPwdFilled",
							"The specified user name is \"\" or null.");
			}
			
			else if(type.equals(PWD)){
				
				if(logger.isLoggable(Level.FINE))
					LogHelper.log(logger,
							Level.FINE,
							CLASS_NAME,"userPwdFilled",
							"The specified password is \"\" or null");
			}
			
			return _result;
		}
		
		_result = true;
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"userPwdFilled",_result);
		
		return _result;		
	}
	
	/**
	 * Only the ' ' character counts, so a tab does not; true means the input is rejected.
	 */
	protected boolean containsSpaces(String type, String target){
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"containsSpaces",
					new Object[]{type,USER.equals(type)?target:"*****"});		
		
		boolean _result = true;
		
		if(target!=null && target.indexOf(' ')>-1){
			
			if(type.equals(USER)){
				if(logger.isLoggable(Level.FINE))
					LogHelper.log(logger,Level.FINE,
							CLASS_NAME,"containsSpaces",
							"The specified user name contains spaces.");
			}
			
			else if(type.equals(PWD)){
				if(logger.isLoggable(Level.FINE))
					LogHelper.log(logger,Level.FINE,
							CLASS_NAME,"containsSpaces",
							"The specified password contains spaces.");
			}
			
			return _result;
		}
		
		_result = false;
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"containsSpaces",_result);
		
		return _result;
	}
	
	/**
	 * True when the user name holds a colon or line break, or a group name a comma or line
	 * break: either would split the record line.
	 */
	protected boolean containsDelimiters(String username, String[] groups){
		
		// (?s) lets . span line breaks, so a line break anywhere in the name is found. For
		// example, "a:b" or the group "x,y" gives true. Groups are tested only when the array is
		// non-null.
		boolean _result = username.matches("(?s).*[:\\r\\n].*");
		
		for(int i=0; groups!=null && i<groups.length; ++i)
			_result |= groups[i].matches("(?s).*[,\\r\\n].*");
		
		return _result;
	}
	
	/**
	 * May read the user file to re-use the stored password digest.
	 */
	protected String createRecord(String username,String password, String[] groups, boolean update)
	throws GeneralSecurityException, IOException, UserServiceException{
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"createRecord",
					new Object[]{username,ToolBox.convertStringArrayToPrintFormat(groups)});		
		
		StringBuilder _record = null;
		
		_record = new StringBuilder(username);
		_record.append(COLON);
		
		String hexPwd = null;
		// && binds before ||, so the stored digest is reused when updating with a null password,
		// or whenever the password is blank. addUser has already rejected null or blank passwords,
		// so it always reaches the hashing branch.
		if(update && password == null || password.trim().equals("")) {
			User user = this.extractUser(username, false);
			hexPwd = user == null ? null : user.getPasswordDigest(); // no such user: update() finds none either
		} else {
			hexPwd = ToolBox.getSaltedDigest(password, null);
		}
		_record.append(hexPwd);
		
		// append group				
		if(groups!=null){							
			_record.append(COLON);
			for(int i=0;i<groups.length; ++i){
				if(i>0)
					_record.append(COMMA);
				_record.append(groups[i]);
				
			}

		}

		if(logger.isLoggable(Level.FINE))
			LogHelper.log(logger,Level.FINE,
					CLASS_NAME,"createRecord","A user account record \"{0}\" is built.",
					new String[]{_record.toString()});
		
		if(logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME,"createRecord",_record);
			
		return _record.toString();
	}

	/**
	 * Unset gives <config root>/config/zero.users and an absolute path is kept as is. A relative
	 * path is looked up with VDirectory.getVFile and, if that finds nothing, appended to the
	 * config root. With root /app and "users.txt" and no virtual match, the result is
	 * /app/users.txt on a slash-separated system.
	 */
	private static String getPathToUserFile() {
		
		if(logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME,"getPathToUserFile");
		
		String pathToUserFile = (String)
				GlobalContext.zget("/config/security/userservice/file/pathToUserfile");
		if(pathToUserFile == null) {
			return GlobalContext.zget("/config/root") + File.separator +
					"config" + File.separator + "zero.users";
		} else {
			File userFile = new File(pathToUserFile);
			if (!FileUtils.isAbsolute(userFile)) {
				userFile = VDirectory.getVFile(pathToUserFile);
				if (userFile == null) {
					return GlobalContext.zget("/config/root") + File.separator +
							pathToUserFile;
				}
			}
			return userFile.getAbsolutePath();
		}
	}
	
}
