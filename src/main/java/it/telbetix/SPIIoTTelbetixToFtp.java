/*
 * Moves files between the local disk and a remote host over sftp or ftp, using Apache Commons VFS.
 * A PUT call uploads one local file while the caller waits: it copies the file to a remote temp
 * folder, moves it to the final folder, then deletes or archives the local original. A GET call
 * starts a Connessione thread that, on each pass, reads a local list of remote directories,
 * downloads each file from every directory's load subfolder into a local temp folder, archives or
 * deletes the remote copy, then moves the local copy to the final folder. init sets the host,
 * user, password and scheme that both directions read, so it has to run before invoke. The GET
 * path fields are set by init or invoke and read by the thread. Results come back both in an
 * IoTConnectorResponse and as events sent to the registered listeners.
 */
package it.telbetix;

import Telbetix.smeui.iotspi.datastructure.interfaces.SezInterface;
import Telbetix.smeui.iotspi.datastructure.interfaces.SubInterface;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorConf;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorInput;
import Telbetix.smeui.iotspi.datastructure.iotconnector.IoTConnectorResponse;
import Telbetix.smeui.iotspi.interaction.SPIIoTEvent;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTConnectorInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventInterface;
import Telbetix.smeui.iotspi.interaction.interfaces.SPIIoTEventListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;

/**
 * A single instance holds one connection setup and at most one polling thread at a time; invoke
 * with CLOSECONNECT, or a new GET after the thread ends, replaces that thread.
 */
public class SPIIoTTelbetixToFtp implements SPIIoTConnectorInterface {
	
	/**
	 * Keys looked up in IoTConnectorConf at init and in IoTConnectorInput at invoke; the same
	 * names serve both.
	 */
	public static final String HOSTNAME = "HOSTNAME";
	public static final String USER = "USER";
	public static final String PASSWORD = "PASSWORD";
	public static final String TIMEOUTINITIAL = "TIMEOUTINITIAL";
	public static final String TIMEOUTCICLOVERIFICA = "TIMEOUTCICLOVERIFICA";
	public static final String CONNECTIONTYPE = "CONNECTIONTYPE";
	public static final String OPERATION = "OPERATION";
	public static final String PATHFILEORIG = "PATHFILEORIG";
	public static final String PATHDEST = "PATHDEST";
	public static final String RELPATHTEMP = "RELPATHTEMP";
	public static final String RELPATHFINAL = "RELPATHFINAL";
	public static final String RELPATHLOAD = "RELPATHLOAD";
	public static final String DIRLISTFILE = "DIRLISTFILE";
	public static final String RELPATHARCHIVE = "RELPATHARCHIVE";
	public static final String PATHERROR = "PATHERROR";
	public static final String ACTIONFILEORIG = "ACTIONFILEORIG";
	/**
	 * Entry names under which every response and every event carries its numeric code and its
	 * message.
	 */
	public static final String RETCODENAME = "RETCODE";
	public static final String RETCODETEXTNAME = "RETCODETEXT";
	/**
	 * Error codes are negative, so callers test the sign. connetti also returns the positive 1
	 * that the thread sets once the first remote directory resolves.
	 */
	public static final Integer RETCODEERRORPARAM = -100;
	public static final Integer RETCODEERRORTIMEOUT = -101;
	public static final Integer RETCODEERRORCONNECT = -200;
	public static final Integer RETCODEERRORPERMISSION = -300;
	public static final Integer RETCODEERRORNOTEXISTS = -400;
	/**
	 * upload compares its counter with this value before incrementing it, so a transfer that keeps
	 * failing is tried five times, with a one-second pause after each of the first four failures.
	 */
	public static final Integer MAXNUMEROTENTATIVI = 3;
	
	/**
	 * Success code for parameter checks and uploads; the polling thread uses 0 to mean that it has
	 * no result yet.
	 */
	public static final Integer RETCODEOK = 0;
	public static final String RETCODETEXTOK = "File upload has been successfully";
	/**
	 * Both defaults are in seconds: connetti compares the initial timeout with elapsed seconds,
	 * and Connessione multiplies the cycle value by 1000 to get its sleep in milliseconds.
	 */
	private static final int defTimeOutIni = 300;
	private static final int defTimeOutCic = 1800;
	
	/**
	 * Scheme used in the VFS URI when CONNECTIONTYPE is missing; a value that is present is
	 * lowercased and used as given.
	 */
	private static final String SFTPTYPE = "sftp";
	private static final String FTPTYPE = "ftp";
	/**
	 * Default subfolder names, each used with a trailing slash added. ERROR is appended to the
	 * original file's parent folder when PUT gets no PATHERROR.
	 */
	private static final String TEMP = "TEMP";
	private static final String LOAD = "LOAD";
	private static final String ARCHIVE = "ARCHIVE";
	private static final String ERROR = "ERROR";
	
	/**
	 * Host interface; when it is set, log writes to it as well as to standard output.
	 */
	private SezInterface sez = null;
	/**
	 * Subscription list; only its first element's id is used, to tag outgoing events.
	 */
	private ArrayList<SubInterface>	iSubList = new ArrayList<SubInterface>();
	private int timeOutIniz = defTimeOutIni;
	private int timeOutCicloVerifica = defTimeOutCic;
	/**
	 * Receives every event from setCodeAndText, including those raised on the polling thread.
	 */
	private ArrayList<SPIIoTEventListener>	iFieldEventListener	= new ArrayList<SPIIoTEventListener>();
	/**
	 * Scheme prefix of every remote URI, for example "sftp".
	 */
	private String connType;
	private String hostName = "";
	private String password = "";
	private String user = "";
	/**
	 * Path of a local text file whose whitespace-separated tokens are the remote directories to
	 * poll.
	 */
	private String dirListFile;
	/**
	 * GET folder names that are resolved relative to each listed remote directory or to
	 * localPathDest. controlloParametri gives each a trailing slash, and gives relPathFinal an
	 * empty default.
	 */
	private String relPathLoad;
	private String relPathArchive;
	private String relPathFinal;
	private String pathError;
	private String localPathDest;
	private String relPathTempDest;
	/**
	 * Raw ACTIONFILEORIG text for GET; controlloParametri turns it into action, which the thread
	 * reads.
	 */
	private String actFileOrigRem;
	private ActionFileOrig action;
	/**
	 * The current polling thread, or null; ping, connetti and unplug all read it to decide whether
	 * one is running.
	 */
	private Connessione	thConnessione;
	/**
	 * Created on first use by getManager; the polling thread keeps a separate manager of its own.
	 */
	private StandardFileSystemManager manager;

	/**
	 * Matched with valueOf, so OPERATION must be exactly "PUT", "GET" or "CLOSECONNECT"; any other
	 * case or spelling throws.
	 */
	enum Operazione {
		PUT, GET, CLOSECONNECT
	}
	
	/**
	 * What happens to the source file once the transfer is done: MOVE archives it and DEL deletes
	 * it. Matched case-sensitively with valueOf.
	 */
	enum ActionFileOrig { 
		MOVE, DEL
	}
	
	/**
	 * Listeners are kept in the order they are added and may be added more than once.
	 */
	public void addEventListener(SPIIoTEventListener aListener) {
		this.iFieldEventListener.add(aListener);
	}

	/**
	 * Calls each listener in turn on the caller's thread, so a slow listener delays the upload or
	 * the polling pass that raised the event.
	 */
	public void fireEventToTelbetix(SPIIoTEventInterface aEvent) {
		Iterator<SPIIoTEventListener> vIterator = this.iFieldEventListener.iterator();
		while (vIterator.hasNext()) {
			SPIIoTEventListener vListener = vIterator.next();
			vListener.fieldEventPerformed(aEvent);
		}
	}

	public SezInterface getSez() {
		return sez;
	}

	/**
	 * Linear search that returns the first sub whose id equals aId, or null when none matches.
	 */
	public SubInterface getSub(String aId) {
		for (SubInterface vSub : getSubList()) {
			if (vSub.getId().equals(aId)) {
				return vSub;
			}
		}
		return null;
	}

	public ArrayList<SubInterface> getSubList() {
		return iSubList;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes to it change which id tags
	 * events.
	 */
	public void setSubList(ArrayList<SubInterface> aSubList) {
		this.iSubList = aSubList;
	}

	/**
	 * Checks the connection settings and, for a GET configuration, validates the paths and starts
	 * polling before it returns. It returns false when user, password or host is blank, when a GET
	 * parameter is invalid, or when connetti gets a negative code. For example, OPERATION=GET with
	 * a missing DIRLISTFILE makes controlloParametri return -100, and init returns false.
	 */
	public boolean init(SezInterface iSez, IoTConnectorConf aConfiguration) {
		// Stored first so that every log call below, including the INIT message, also reaches the
		// host.
		this.sez = iSez;
		log(0, "SPIIoTTelbetixToFtp INIT");
		boolean esito = false;
		try {
			setSubList(aConfiguration.getSubList());
		} catch (Exception e) {
			log(RETCODEERRORPARAM, "Error in SubList");
		}
		
		// user
        this.user = aConfiguration.getData(USER);
        // A value of spaces only counts as missing, but the untrimmed value is what gets kept.
        if(this.user == null || this.user.trim().length() <= 0){
        	log(RETCODEERRORPARAM, "User is required");
        	return esito;
        }
		// password
        this.password = aConfiguration.getData(PASSWORD);
        if(this.password == null || this.password.trim().length() <= 0){
        	log(RETCODEERRORPARAM, "Password is required");
        	return esito;
        }
		// hostname
        this.hostName = aConfiguration.getData(HOSTNAME);
        if(this.hostName == null || this.hostName.trim().length() <= 0){
        	log(RETCODEERRORPARAM, "Hostname is required");
        	return esito;
        }
        // timeoutinitial
		try {
			// A missing or non-numeric value makes the Integer constructor throw, which falls back
			// to the default; "abc" gives 300 seconds.
			this.timeOutIniz = new Integer(aConfiguration.getData(TIMEOUTINITIAL));
		} catch (Exception e) {
			this.timeOutIniz = defTimeOutIni;
		}
		//timeoutciclo
		try {
			this.timeOutCicloVerifica = new Integer(aConfiguration.getData(TIMEOUTCICLOVERIFICA));
		} catch (Exception e) {
			this.timeOutCicloVerifica = defTimeOutCic;
		}
		// connectiontype
		try {
			// A missing key gives null, and toLowerCase then throws, which selects sftp; "FTP"
			// becomes "ftp".
			this.connType = aConfiguration.getData(CONNECTIONTYPE).toLowerCase();
		} catch (Exception e) {
			this.connType = SFTPTYPE;
		}
		String esecuzione = aConfiguration.getData(OPERATION);
		try {
			Operazione ope = Operazione.valueOf(esecuzione);
			// Only GET is prepared here; PUT and CLOSECONNECT need nothing beyond the connection
			// settings read above.
			if (ope == Operazione.GET) {
				this.dirListFile = aConfiguration.getData(DIRLISTFILE);
				this.relPathLoad = aConfiguration.getData(RELPATHLOAD);
				this.relPathArchive = aConfiguration.getData(RELPATHARCHIVE);
				this.relPathFinal = aConfiguration.getData(RELPATHFINAL);
				this.localPathDest = aConfiguration.getData(PATHDEST);
				this.relPathTempDest = aConfiguration.getData(RELPATHTEMP);
				this.actFileOrigRem = aConfiguration.getData(ACTIONFILEORIG);
				IoTConnectorResponse iotResp = controlloParametri();
				// The response code is parsed back from its text; any negative value stops init
				// before a thread is started.
				if(new Integer(iotResp.getData(RETCODENAME)) < 0){
					return esito;
				}
				iotResp = connetti();
				// Strictly positive means the thread reached its first remote directory; 0 cannot
				// come back, because connetti only returns on a nonzero code or on a timeout.
				if(new Integer(iotResp.getData(RETCODENAME)) > 0){
					esito = true;
				}
			} else {
				// Any other valid operation succeeds at once, with no connection tried until
				// invoke runs.
				esito = true;
			}
		} catch (Exception e) {
			// A missing or unknown OPERATION makes valueOf throw, and this branch then reports
			// success without starting the thread; an error in the GET setup reports failure.
			esito = !Operazione.GET.toString().equals(esecuzione);
		}
		return esito;
	}

	/**
	 * Validates and normalizes the GET fields in place, and creates the local destination and temp
	 * folders if they are missing. It stops at the first problem with code -100 and a message, or
	 * with a stack trace when an exception was caught. The polling thread reads every field it
	 * sets, so connetti must follow a successful check. Example: PATHDEST "C:\in" and an empty
	 * RELPATHTEMP become "C:/in/" and "TEMP/", and "C:/in/TEMP/" is created.
	 */
	public IoTConnectorResponse controlloParametri(){
		IoTConnectorResponse iotResp = new IoTConnectorResponse();
		try {
			// A null or unknown ACTIONFILEORIG makes valueOf throw, which returns -100 before any
			// folder is checked.
			this.action = ActionFileOrig.valueOf(this.actFileOrigRem);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
			iotResp.addData(RETCODETEXTNAME, sw.toString());
			log(RETCODEERRORPARAM, sw.toString());
			return iotResp;
		}
		// The list file only has to exist and be a regular file here; its contents are read later,
		// on every pass of the thread.
		if (this.dirListFile == null || this.dirListFile.trim().length() <= 0) {
			iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
			iotResp.addData(RETCODETEXTNAME, "File whith directory list is required");
			log(RETCODEERRORPARAM, "File whith directory list is required");
			return iotResp;
		}
		File fileList;
		try {
			fileList = new File(this.dirListFile);
			if (!fileList.exists() || !fileList.isFile()) {
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, "File whith directory list doesn't exist " + fileList.getAbsolutePath());
				log(RETCODEERRORPARAM, "File whith directory list doesn't exist " + fileList.getAbsolutePath());
				return iotResp;
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
			iotResp.addData(RETCODETEXTNAME, sw.toString());
			log(RETCODEERRORPARAM, sw.toString());
			return iotResp;
		}
		// relPathLoad and relPathArchive are relative to each remote directory in the list: "LOAD"
		// with the entry "/d1" gives "/d1/LOAD/".
		if (this.relPathLoad == null || this.relPathLoad.trim().length() <= 0) {
			this.relPathLoad = LOAD;
		}
		if(!this.relPathLoad.endsWith("/")){
			this.relPathLoad = this.relPathLoad.concat("/");
		}
		if (this.relPathArchive == null || this.relPathArchive.trim().length() <= 0) {
			this.relPathArchive = ARCHIVE;
		}
		if(!this.relPathArchive.endsWith("/")){
			this.relPathArchive = this.relPathArchive.concat("/");
		}
		// An empty final path is allowed and means the downloaded files end up directly in
		// localPathDest.
		if (this.relPathFinal == null || this.relPathFinal.trim().length() <= 0) {
			this.relPathFinal = "";
		} else {
			if(!this.relPathFinal.endsWith("/")){
				this.relPathFinal = this.relPathFinal.concat("/");
			}
		}
		if (this.localPathDest == null || this.localPathDest.trim().length() <= 0) {
			iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
			iotResp.addData(RETCODETEXTNAME, "Destination path is required");
			log(RETCODEERRORPARAM, "Destination path is required");
			return iotResp;
		}
		// Backslashes become forward slashes so that the temp and final paths built by
		// concatenation use one separator.
		this.localPathDest = this.localPathDest.replace("\\", "/");
		if(!this.localPathDest.endsWith("/")){
			this.localPathDest = this.localPathDest.concat("/");
		}
		try {
			File localDir = new File(this.localPathDest);
			// A missing folder is created with its parents. The error is reported only when it is
			// still missing after that, or when the path names a file.
			if (!localDir.exists() && !localDir.mkdirs()) {
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, "Destination path doesn't exists " + localDir.getAbsolutePath());
				log(RETCODEERRORPARAM, "Destination path doesn't exists " + localDir.getAbsolutePath());
				return iotResp;
			} else if (!localDir.isDirectory()) {
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, "Destination path doesn't exists " + localDir.getAbsolutePath());
				log(RETCODEERRORPARAM, "Destination path doesn't exists " + localDir.getAbsolutePath());
				return iotResp;
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
			iotResp.addData(RETCODETEXTNAME, sw.toString());
			log(RETCODEERRORPARAM, sw.toString());
			return iotResp;
		}
		// The temp folder sits inside localPathDest, so the later move to the final folder stays
		// within one local tree.
		if (this.relPathTempDest == null || this.relPathTempDest.trim().length() <= 0) {
			this.relPathTempDest = TEMP;
		}
		if(!this.relPathTempDest.endsWith("/")){
			this.relPathTempDest = this.relPathTempDest.concat("/");
		}
		try {
			// The combined path is "localPathDest" followed by "relPathTempDest", both ending in
			// slashes, for example "/in/TEMP/".
			File localTempDir = new File(this.localPathDest.concat(this.relPathTempDest));
			if (!localTempDir.exists() && !localTempDir.mkdirs()) {
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, "Local temp path doesn't exists " + localTempDir.getAbsolutePath());
				log(RETCODEERRORPARAM, "Local temp path doesn't exists " + localTempDir.getAbsolutePath());
				return iotResp;
			} else if (!localTempDir.isDirectory()) {
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, "Local temp path doesn't exists " + localTempDir.getAbsolutePath());
				log(RETCODEERRORPARAM, "Local temp path doesn't exists " + localTempDir.getAbsolutePath());
				return iotResp;
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
			iotResp.addData(RETCODETEXTNAME, sw.toString());
			log(RETCODEERRORPARAM, sw.toString());
			return iotResp;
		}
		// Code 0 is the only value that makes the GET branch of invoke go on to connetti.
		iotResp.addData(RETCODENAME, RETCODEOK.toString());
		iotResp.addData(RETCODETEXTNAME, "Parameters check has been successfully");
		log(RETCODEOK, "Parameters check has been successfully");
		return iotResp;
	}
	
	/**
	 * Runs one operation named by OPERATION. PUT validates its inputs, prepares the local archive
	 * and error folders, and uploads while the caller waits. GET stores new parameters and starts
	 * polling. CLOSECONNECT stops the thread. Every result is written into the returned response,
	 * whose code is negative on failure.
	 */
	public IoTConnectorResponse invoke(IoTConnectorInput iConnectorInput) {
	    IoTConnectorResponse iotResp;
	    String esecuzione = iConnectorInput.getData(OPERATION);
		Operazione ope;
		try {
			ope = Operazione.valueOf(esecuzione);
		} catch (Exception e) {
			// A missing or unknown OPERATION gets the answer of the default branch below.
			iotResp = new IoTConnectorResponse();
			iotResp.addData(RETCODENAME, new Integer(-9999).toString());
			iotResp.addData(RETCODETEXTNAME, "Unknow Operation " + esecuzione);
			log(0, "Unknow Operation " + esecuzione);
			return iotResp;
		}
		// A new response, since the one created in the catch above exists only on that path.
		iotResp = new IoTConnectorResponse();
	    switch(ope){
	    case PUT:
	    	log(0, "SPIIoTTelbetixToFtp INVOKE-OPERATION=PUT");
	    	// PATHFILEORIG
	    	String pathFileOrig = iConnectorInput.getData(PATHFILEORIG);
	    	// PUT takes every path from the call's input and does not use the GET fields, except
	    	// pathError, which it stores on the instance.
	    	if (pathFileOrig == null || pathFileOrig.trim().length() <= 0) {
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, "Origin file is required");
				log(RETCODEERRORPARAM, "Origin file is required");
				return iotResp;
	    	}
			File fileOrig;
			try {
				fileOrig = new File(pathFileOrig);
				// The origin has to be an existing regular file; a folder is rejected with -100.
				if (!fileOrig.exists() || !fileOrig.isFile()) {
					iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
					iotResp.addData(RETCODETEXTNAME, "Origin file doesn't exist " + fileOrig.getAbsolutePath());
					log(RETCODEERRORPARAM, "Origin file doesn't exist " + fileOrig.getAbsolutePath());
					return iotResp;
				}
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, sw.toString());
				log(RETCODEERRORPARAM, sw.toString());
				return iotResp;
			}
			// PATHDEST
			String pathDest = iConnectorInput.getData(PATHDEST);
			if (pathDest == null || pathDest.trim().length() <= 0) {
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, "Destination path is required");
				log(RETCODEERRORPARAM, "Destination path is required");
				return iotResp;
			}
			// RELPATHTEMP
			String relPathDestTemp = iConnectorInput.getData(RELPATHTEMP);
			// A missing temp subfolder becomes "TEMP/", so the upload goes through
			// "PATHDEST/TEMP/" before it reaches the final folder.
			if (relPathDestTemp == null || relPathDestTemp.trim().length() <= 0) {
				relPathDestTemp = TEMP;
			}
			if(!relPathDestTemp.endsWith("/")){
				relPathDestTemp = relPathDestTemp.concat("/");
			}
			// RELPATHFINAL
			String relPathDestFinal = iConnectorInput.getData(RELPATHFINAL);
			// ACTIONFILEORIG
			String actFileOrig = iConnectorInput.getData(ACTIONFILEORIG);
			// ACTIONFILEORIG is required for PUT; an invalid value returns -100 with the stack
			// trace before anything is uploaded.
			ActionFileOrig act;
			try {
				act = ActionFileOrig.valueOf(actFileOrig);
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, sw.toString());
				log(RETCODEERRORPARAM, sw.toString());
				return iotResp;
			}
			// RELPATHARCHIVE
			String pathOrigArchive = iConnectorInput.getData(RELPATHARCHIVE);
			// For PUT, RELPATHARCHIVE is a local folder for the original file and is required and
			// created only with MOVE; with DEL it is passed on unchecked.
			if (act.equals(ActionFileOrig.MOVE)){
				if (pathOrigArchive == null || pathOrigArchive.trim().length() <= 0) {
					iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
					iotResp.addData(RETCODETEXTNAME, "Archive path is required");
					log(RETCODEERRORPARAM, "Archive path is required");
					return iotResp;
				}
				try {
					File archiveDir = new File(pathOrigArchive);
					if (!archiveDir.exists() && !archiveDir.mkdirs()) {
						iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
						iotResp.addData(RETCODETEXTNAME, "Archive path doesn't exists " + archiveDir.getAbsolutePath());
						log(RETCODEERRORPARAM, "Archive path doesn't exists " + archiveDir.getAbsolutePath());
						return iotResp;
					}
					if (!archiveDir.isDirectory()) {
						iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
						iotResp.addData(RETCODETEXTNAME, "Archive path doesn't exists " + archiveDir.getAbsolutePath());
						log(RETCODEERRORPARAM, "Archive temp path doesn't exists " + archiveDir.getAbsolutePath());
						return iotResp;
					}
				} catch (Exception e) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
					iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
					iotResp.addData(RETCODETEXTNAME, sw.toString());
					log(RETCODEERRORPARAM, sw.toString());
					return iotResp;
				}
			} 
			// PATHERROR
			this.pathError = iConnectorInput.getData(PATHERROR);
			// With no PATHERROR, the error folder is the origin's parent plus "/ERROR/":
			// "/data/out/a.txt" gives "/data/out/ERROR/".
			if (this.pathError == null || this.pathError.trim().length() <= 0) {
				this.pathError = fileOrig.getParent().concat("/").concat(ERROR);
			}
			if(!this.pathError.endsWith("/")){
				this.pathError = this.pathError.concat("/");
			}
			try {
				File errorDir = new File(this.pathError);
				if (!errorDir.exists() && !errorDir.mkdirs()) {
					iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
					iotResp.addData(RETCODETEXTNAME, "Error path doesn't exists " + errorDir.getAbsolutePath());
					log(RETCODEERRORPARAM, "Error path doesn't exists " + errorDir.getAbsolutePath());
					return iotResp;
				}
				if (!errorDir.isDirectory()) {
					iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
					iotResp.addData(RETCODETEXTNAME, "Error path doesn't exists " + errorDir.getAbsolutePath());
					log(RETCODEERRORPARAM, "Error temp path doesn't exists " + errorDir.getAbsolutePath());
					return iotResp;
				}
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, sw.toString());
				log(RETCODEERRORPARAM, sw.toString());
				return iotResp;
			}
			try {
				// On true, the code is set to OK. On false, upload has already written the code of
				// its last failed attempt into iotResp and sent it as an event.
				if (upload(pathFileOrig, pathOrigArchive, pathDest, relPathDestTemp, relPathDestFinal, act, iotResp)) {
					setCodeAndText(RETCODEOK, RETCODETEXTOK, iotResp);
				}
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, sw.toString());
				log(RETCODEERRORPARAM, sw.toString());
				return iotResp;
			} 
			break;
	    case GET:
	    	log(0, "SPIIoTTelbetixToFtp INVOKE-OPERATION=GET");
			// While the polling thread runs, connetti refuses a new one before its paths are
			// overwritten.
			if (ping()) {
				// The thread is still alive, so connetti only answers -100 "Connection is already
				// on", and none of the running thread's fields are changed.
				iotResp = connetti();
				break;
			}
			// timeoutinitial
			try {
				// The timeouts come from this call's input and fall back to the defaults again;
				// the values set at init are not kept.
				this.timeOutIniz = new Integer(iConnectorInput.getData(TIMEOUTINITIAL));
			} catch (Exception e) {
				this.timeOutIniz = defTimeOutIni;
			}
			//timeoutciclo
			try {
				this.timeOutCicloVerifica = new Integer(iConnectorInput.getData(TIMEOUTCICLOVERIFICA));
			} catch (Exception e) {
				this.timeOutCicloVerifica = defTimeOutCic;
			}
	    	// The fields are overwritten before they are validated, so a GET that fails validation
	    	// still leaves these new values for the next thread.
	    	this.dirListFile = iConnectorInput.getData(DIRLISTFILE);
	    	this.relPathLoad = iConnectorInput.getData(RELPATHLOAD);
	    	this.relPathArchive = iConnectorInput.getData(RELPATHARCHIVE);
	    	this.relPathFinal = iConnectorInput.getData(RELPATHFINAL);
	    	this.localPathDest = iConnectorInput.getData(PATHDEST);
	    	this.relPathTempDest = iConnectorInput.getData(RELPATHTEMP);
			this.actFileOrigRem = iConnectorInput.getData(ACTIONFILEORIG);
	    	iotResp = controlloParametri();
			// connetti runs only after a clean check; otherwise the -100 response from the check
			// is returned as is.
			if(new Integer(iotResp.getData(RETCODENAME)) == 0){
				iotResp = connetti();
			}
	    	break;
	    case CLOSECONNECT:
	    	log(0, "SPIIoTTelbetixToFtp INVOKE-OPERATION=CLOSECONNECT");
	    	// unplug blocks until the thread has finished, and this branch reports OK even when no
	    	// thread was running.
	    	unplug();
			iotResp.addData(RETCODENAME, RETCODEOK.toString());
			iotResp.addData(RETCODETEXTNAME, "Connection closed");
			log(0, "Connection closed");
	        break;
	       default:
				iotResp.addData(RETCODENAME, new Integer(-9999).toString());
				iotResp.addData(RETCODETEXTNAME, "Unknow Operation " + esecuzione);
				log(0, "Unknow Operation " + esecuzione);
	    }
		return iotResp;
	}

	/**
	 * Every message goes to the host log when sez is set, and always to standard output; rc does
	 * not change where or whether it is written.
	 */
	public void log (int rc, String testo) {
		if (getSez() != null) {
			getSez().log(testo);
		}
		System.out.println(testo);
	}

	/**
	 * True only while a polling thread exists and has not yet returned from run.
	 */
	public boolean ping() {
		boolean resp = false;
		if ((this.thConnessione != null)&&(this.thConnessione.isAlive())) {
			resp = true;
		}
		return resp;
	}

	/**
	 * Stops and drops the polling thread so that the next connetti can create a new one.
	 * interrompi is called only on a live thread, because it waits for run to reach its end.
	 * Returns true in every case.
	 */
	public boolean unplug() {
		if (this.thConnessione != null) {
			if (this.thConnessione.isAlive()) {
				this.thConnessione.interrompi();
			}
			// A fixed pause of 1.5 s after the thread has stopped, before the reference is
			// cleared.
			try {
				TimeUnit.MILLISECONDS.sleep(1500);
			} catch (InterruptedException e) {}
			this.thConnessione = null;
		}
		return true;
	}

	/**
	 * Uploads one local file, retrying the whole sequence on failure. Each attempt initializes the
	 * shared manager, copies the file to the remote temp path, moves it to the final path, applies
	 * DEL or MOVE to the original, and closes the manager in finally. Example: dest
	 * "/home/x/RT004", relTemp "TEMP/", relFinal "LOAD" and file a.txt give
	 * "/home/x/RT004/TEMP/a.txt" and then "/home/x/RT004/LOAD/a.txt". It throws only when the
	 * local file is missing.
	 */
	public boolean upload(String orig, String origArchive, String dest, 
			String relTemp, String relFinal, ActionFileOrig actFileOrig, IoTConnectorResponse iotResp) {
		boolean finito = false;
		boolean esito = false;
		int numeroTentativi = 0;
		log(0, "SPIIoTTelbetixToFtp UPLOAD");
		File localFileOrig = new File(orig);
		if(!localFileOrig.exists()){
			throw new RuntimeException("Error. Local file not found");
		}
		// verifica il path dell'origine
		String pathOrig = localFileOrig.getParent();
		// getParent is null for a bare file name, and replace would then throw before any upload
		// is tried.
		pathOrig = pathOrig.replace("\\", "/");
		if(!pathOrig.endsWith("/")){
			pathOrig = pathOrig.concat("/");
		}
		// verifica il path di archivio
		if (origArchive != null) {
			origArchive = origArchive.replace("\\", "/");
			if(!origArchive.endsWith("/")){
				origArchive = origArchive.concat("/");
			}
		}
		// verifica il path di destinazione
		dest = dest.replace("\\", "/");
		// The trailing slash lets relTemp and relFinal be appended directly; "/home/x/RT004"
		// becomes "/home/x/RT004/".
		if(!dest.endsWith("/")){
			dest = dest.concat("/");
		}
		// verifica il path di destinazione temp per la copia
		// il nome del file rimane identico all'orig
		String pathDestTmp = dest.concat(relTemp);
		// The file keeps its own name in both remote locations; only the folder changes.
		if(!pathDestTmp.endsWith("/")){
			pathDestTmp = pathDestTmp.concat("/");
		}
		pathDestTmp = pathDestTmp.concat(localFileOrig.getName());
		// verifica il path di destinazione finale
		// il nome del file rimane identico all'orig
		String pathDestFinal = dest;
		// With a null or blank relFinal the file lands directly in dest, for example
		// "/home/x/RT004/a.txt".
		if (relFinal != null && relFinal.trim().length() > 0) {
			pathDestFinal = pathDestFinal.concat(relFinal);
			if(!pathDestFinal.endsWith("/")){
				pathDestFinal = pathDestFinal.concat("/");
			}
		}
		pathDestFinal = pathDestFinal.concat(localFileOrig.getName());
		FileObject localFile = null;
		FileObject remoteTmpFile = null;
		FileObject remoteFinalFile = null;
		// Each pass is one complete attempt. esito becomes true only after the remote move and the
		// local DEL or MOVE action have both finished without an exception.
		while(!finito){
			try {
				// init is called on every attempt because the finally block below closes the
				// manager after each one.
				getManager().init();
				localFile = getManager().resolveFile(localFileOrig.getAbsolutePath());
				remoteTmpFile = getManager().resolveFile(createConnectionString(this.connType, 
						this.hostName, this.user, this.password, pathDestTmp), createDefaultOptions());
				remoteFinalFile = getManager().resolveFile(createConnectionString(this.connType, 
						this.hostName, this.user, this.password, pathDestFinal), createDefaultOptions());
				// copia il file sul sistema remoto
				remoteTmpFile.copyFrom(localFile, Selectors.SELECT_SELF);
				log(0, "Copy file from: " + localFile + " to " + remoteTmpFile + " has been successfully");
				// Only a temp copy that exists on the remote side is moved. Otherwise this attempt
				// records -400 and the loop tries again.
				if(remoteTmpFile.exists()){
					//sposta il file da temp alla destinazione finale
					try {
						remoteTmpFile.moveTo(remoteFinalFile);
						log(0, "Move file from: " + remoteTmpFile + " to " + remoteFinalFile + " has been successfully");
					} catch (Exception e) {
						log(0, e.toString());
						// When moveTo fails, for example when the server will not rename, the file
						// is copied to the final path and the temp copy is deleted, which gives
						// the same end state.
						remoteFinalFile.copyFrom(remoteTmpFile, Selectors.SELECT_SELF);
						log(0, "Copy file from: " + remoteTmpFile + " to " + remoteFinalFile + " has been successfully");
						remoteTmpFile.delete();
						log(0, "Delete file : " + remoteTmpFile + " has been successfully");
					}
					// The original is handled only after the remote final copy exists, so a failed
					// upload leaves the local file where it was.
					switch(actFileOrig){
						case DEL:
							// cancella il file dopo la copia in remote
							localFile.delete();
							// localFile is the VFS handle for the same path as localFileOrig; the
							// deletion goes through the manager.
							log(0, "Delete file : " + localFile + " has been successfully");
							break;
						case MOVE:
							// With an empty archive path, MOVE leaves the original in place and
							// still counts as success.
							if(origArchive != null && origArchive.trim().length() > 0){
								String nameFileArchive = origArchive.concat(localFileOrig.getName());
								File fileArchive = new File(nameFileArchive);
								// renameTo can fail, for example across file systems. In that case
								// the file is copied over any same-named archive file and the
								// original is deleted.
								if(localFileOrig.renameTo(fileArchive)){
									if(localFileOrig.exists()){
										localFileOrig.delete();
									}
									log(0, "Move file from: " + localFile + " to " + nameFileArchive + " has been successfully");
								} else {
									Files.copy(localFileOrig.toPath(), fileArchive.toPath(), StandardCopyOption.REPLACE_EXISTING);
									localFileOrig.delete();
									log(0, "Copy file from: " + localFile + " to " + nameFileArchive + " has been successfully");
								}
							}
							break;
					}
					// Success depends only on reaching this point; delete results are not checked.
					esito = true;
				} else {
					// The code is stored for this attempt only; a later successful attempt
					// overwrites it with OK in invoke.
					setCodeAndText(RETCODEERRORNOTEXISTS, "File " + remoteTmpFile + " doesn't exist", iotResp);
				}
			} catch (Exception e) {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				// Any exception in the attempt, including a failed connection, is reported as -300
				// with the stack trace, and the loop retries.
				setCodeAndText(RETCODEERRORPERMISSION, sw.toString(), iotResp);
			} finally {
				// Closing after each attempt releases the remote connections, so the next attempt
				// reconnects from scratch.
				getManager().close();
			}
			if(esito){
				finito = true;
			} else {
				// numeroTentativi starts at 0 and is checked before it is incremented, so failures
				// at counts 0 to 3 retry, and the fifth failure, at count 4, ends the loop.
				if(numeroTentativi > SPIIoTTelbetixToFtp.MAXNUMEROTENTATIVI){
					finito = true;
				} else {
					numeroTentativi++;
					try {
					    TimeUnit.MILLISECONDS.sleep(1000);
					} catch (InterruptedException e) {}
				}
			}
		}
		return esito;
	}

	/**
	 * Starts the polling thread and waits for its first result. It checks every 500 ms until
	 * retCode becomes nonzero or the time is up. It returns the thread's code, 1 once the first
	 * remote directory resolves or negative on error; -100 when a thread is already running; or
	 * -101 after more than timeOutIniz seconds. For example, with timeOutIniz 300 and a server
	 * that never answers, it returns -101 once about 301 seconds have passed.
	 */
	public IoTConnectorResponse connetti() {
		IoTConnectorResponse iotResp = new IoTConnectorResponse();
		int secondi = 0;
		Date dataInizio = Calendar.getInstance().getTime();
		Date dataOra = null;
		// A finished thread is discarded so that a new one, with the current fields, replaces it.
		if (this.thConnessione != null) {
			if (this.thConnessione.isAlive()) {
				iotResp.addData(RETCODENAME, RETCODEERRORPARAM.toString());
				iotResp.addData(RETCODETEXTNAME, "Connection is already on");
				log(RETCODEERRORPARAM, "Connection is already on");
				return iotResp;
			}
			this.thConnessione = null;
		}
		// The constructor also normalizes the shared localPathDest, so it must run after that
		// field is set and checked.
		this.thConnessione = new Connessione(this.timeOutCicloVerifica, this);
		// A negative code right after construction happens only when plug is null; the thread is
		// then never started.
		if(this.thConnessione.getRetCode() < 0){
			iotResp.addData(RETCODENAME, new Integer(this.thConnessione.getRetCode()).toString());
			iotResp.addData(RETCODETEXTNAME, this.thConnessione.getRetCodeText());
			log(this.thConnessione.getRetCode(), this.thConnessione.getRetCodeText());
			return iotResp;
		}
		// The thread starts with retCode 0, which the loop below treats as "no result yet".
		this.thConnessione.start();
		boolean stop = false;
		while (!stop) {
			try {
			    TimeUnit.MILLISECONDS.sleep(500);
			} catch (InterruptedException e) {}
			// The thread writes retCode before retCodeText, and the 800 ms pause gives it time to
			// write the matching text before both are copied into the response.
			if(this.thConnessione.getRetCode() != 0){
				try {
				    TimeUnit.MILLISECONDS.sleep(800);
				} catch (InterruptedException e) {}
				iotResp.addData(RETCODENAME, new Integer(this.thConnessione.getRetCode()).toString());
				iotResp.addData(RETCODETEXTNAME, this.thConnessione.getRetCodeText());
				log(this.thConnessione.getRetCode(), this.thConnessione.getRetCodeText());
				return iotResp;
			}
			dataOra = Calendar.getInstance().getTime();
			long millisDiff = dataOra.getTime() - dataInizio.getTime();
			secondi = (int) (millisDiff / 1000);
			// Elapsed seconds are truncated: 300.9 s counts as 300, so with a limit of 300 the
			// timeout fires only after 301 s.
			if(secondi > timeOutIniz){
				// interrompi waits for run to end, so a timeout can block this call for up to one
				// cycle sleep plus one pass.
				this.thConnessione.interrompi();
				stop = true;
				iotResp.addData(RETCODENAME, RETCODEERRORTIMEOUT.toString());
				iotResp.addData(RETCODETEXTNAME, "Timeout");
				log(RETCODEERRORTIMEOUT, "Timeout");
				return iotResp;
			}
		}
		return iotResp;
	}

	/**
	 * One manager is created lazily for uploads; the polling thread has its own, so that neither
	 * closes the other's. Each use calls init and closes it in finally.
	 */
	public StandardFileSystemManager getManager() {
		if (this.manager == null) {
			this.manager = new StandardFileSystemManager();
		}
		return manager;
	}

	public static String createConnectionString(String prefix, String hostName, 
			String username, String password, String remoteFilePath) {
		// User and password are escaped, so that characters such as @ : / ? stay part of them.
		char[] riservati = {':', '@', '/', '?'};
		return prefix.trim()+"://"+UriParser.encode(username.trim(), riservati)+":"+UriParser.encode(password.trim(), riservati) +"@"+hostName.trim() + "/" + remoteFilePath.trim();
	}

	/**
	 * One options object is built with both ftp and sftp settings, so the same call works for
	 * either scheme in the URI; the provider that handles the URI reads only its own settings.
	 */
	public static FileSystemOptions createDefaultOptions() throws FileSystemException {
	  FileSystemOptions opts = new FileSystemOptions();

	  // For ftp, paths are taken from the user's home folder.
	  FtpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, true);

	  // For sftp, the host key must already be known, or the connection is refused. Paths are
	  // taken from the file-system root, and connection attempts time out after 10000 ms.
	  SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(opts, "yes");
	  SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(opts, false);
	  SftpFileSystemConfigBuilder.getInstance().setTimeout(opts, 10000);

	  return opts;
	}

	/**
	 * The polling thread. It reads the outer instance's GET fields directly and reports through
	 * plugPadre's log and listeners. Its retCode is 0 until the first remote directory resolves, 1
	 * after that, and negative after an error.
	 */
	public class Connessione extends Thread {

		/**
		 * Volatile because connetti reads these fields from another thread while run writes them.
		 */
		private volatile int retCode;
		private volatile String retCodeText;
		/**
		 * Sleep between passes, in milliseconds: 1800 seconds gives 1800000.
		 */
		private int milliSecondiControllo;
		/**
		 * finito is set by interrompi to stop the loop. concluso is set by run once the loop has
		 * ended, and interrompi waits for it.
		 */
		private volatile boolean finito = false;
		private volatile boolean concluso = false;
		/**
		 * Outer instance used for logging, the sub list and events; it is null only if the
		 * constructor got null.
		 */
		private SPIIoTTelbetixToFtp plugPadre;
		/**
		 * A manager owned by this thread, so that closing it after a pass does not close the one
		 * that upload uses.
		 */
		private StandardFileSystemManager manager = new StandardFileSystemManager();

		/**
		 * The thread's own manager, which run uses in place of the plugin's one.
		 */
		public StandardFileSystemManager getManager() {
			return manager;
		}

		/**
		 * Sets up the thread without starting it. A null plug stores code -9999, which connetti
		 * checks before calling start.
		 */
		public Connessione(int iSecondiControllo, SPIIoTTelbetixToFtp plug) {
			this.concluso = false;
			this.milliSecondiControllo = iSecondiControllo * 1000;
			// Normalizes the outer field in place, so the thread always sees "/"-terminated paths
			// even if controlloParametri did not run first.
			localPathDest = localPathDest.replace("\\", "/");
            if(!localPathDest.endsWith("/")){
            	localPathDest = localPathDest.concat("/");
            }
			// With plugPadre still null, setCodeAndText only stores the code and text and sends no
			// event.
			if(plug == null){
				setCodeAndText(-9999, "Object TelbetixPlugin not valid");
			} else {
				this.plugPadre = plug;
				this.retCode = 0;
				this.retCodeText = "";
			}
		}
		
		/**
		 * Repeats one polling pass followed by a sleep until interrompi sets finito. An error in a
		 * pass is reported and the loop continues, except when the list file is missing, which
		 * ends the thread. Files that fail are left on the remote side and are tried again on
		 * later passes.
		 */
		public void run(){
			while(!finito){
				try {
					// Each pass initializes the manager and closes it in finally, so every pass
					// opens new connections.
					getManager().init();
					Scanner s = null;
					try {
						// The list is read again on every pass, so changes to the file take effect
						// on the next cycle.
						s = new Scanner(new File(dirListFile));
					} catch (FileNotFoundException e1) {
						setCodeAndText(RETCODEERRORCONNECT, e1.toString());
						return;
					}
					if (s != null) {
						try {
							// Scanner.next splits on any whitespace, so a remote directory path
							// cannot contain spaces; "/d1 /d2" gives two directories.
							while (s.hasNext()){
								// Example: "/d1" becomes "/d1/", and with relPathLoad "LOAD/" the
								// folder polled is "/d1/LOAD/".
								String dir = s.next();
								if(!dir.endsWith("/")){
									dir = dir.concat("/");
								}
								FileObject remoteLoadFileObject =
										getManager().resolveFile(createConnectionString(connType, hostName, user, password, dir.concat(relPathLoad)), createDefaultOptions());
								// Changes only 0 to 1. That first success is what connetti waits
								// for, and a negative code is not set back by later passes.
								if(retCode == 0){
									retCode = 1;
									retCodeText = "OK";
								}
								FileObject[] children;
						        // Both files and subfolders are listed; each child is handled by
						        // its base name, regardless of which remote folder it came from.
						        if (remoteLoadFileObject.getChildren() != null && remoteLoadFileObject.getChildren().length > 0) {
						        	children = remoteLoadFileObject.getChildren();
						            for (int i = 0; i < children.length; i++) {
						            	// copia il file in locale
						            	FileObject fo = children[i];
						            	plugPadre.log(0, "Remote file: " + children[i].getName().toString());
						            	// Example: localPathDest "/in/", relPathTempDest "TEMP/"
						            	// and the remote file a.txt give the temp path
						            	// "/in/TEMP/a.txt".
						            	String localTempPathNameDest = localPathDest.concat(relPathTempDest.concat(children[i].getName().getBaseName()));
										plugPadre.log(0, "Temp Destination: " + localTempPathNameDest);
										// With an empty relPathFinal, the final path is
										// "/in/a.txt", directly inside localPathDest.
										String localPathNameDest = localPathDest.concat(relPathFinal.concat(children[i].getName().getBaseName()));
										plugPadre.log(0, "Final Destination: " + localPathNameDest);
										
										FileObject localTempFo = getManager().resolveFile(localTempPathNameDest);
										FileObject localFo = getManager().resolveFile(localPathNameDest);
										// okTransfer records whether the download worked.
										// okArchive records whether the remote copy was archived
										// or deleted; only then is the local file moved to its
										// final place.
										boolean okTransfer = true;
										boolean okArchive;
										
										// A failed download is logged only. The remote file is
										// left in place and is downloaded again on the next pass.
										try {
											localTempFo.copyFrom(fo, Selectors.SELECT_SELF);
											plugPadre.log(0, "Copy file from " + fo + " to " + localTempFo + " has been successfully");
										} catch (Exception e) {
											plugPadre.log(RETCODEERRORPERMISSION, e.toString());
											okTransfer = false;
										}
										if(okTransfer){
											// archivia o cancella il file remoto
											okArchive = false;
											// action comes from controlloParametri; it is read
											// once per file, on this thread.
											switch(action){
												case DEL:
													try {
														// cancella il file dopo la copia in locale
														fo.delete();
														plugPadre.log(0, "Delete file " + fo + " has been successfully");
														okArchive = true;
													} catch (Exception e) {
														plugPadre.log(RETCODEERRORPERMISSION, e.toString());
														okArchive = false;
													}
													break;
												case MOVE:
													// The archive lies beside the load folder: "/d1/" +
													// "ARCHIVE/" + "a.txt" gives "/d1/ARCHIVE/a.txt".
													String fileArchive = dir.concat(relPathArchive).concat(children[i].getName().getBaseName());
													plugPadre.log(0, "Remote path to archive the file : " + fileArchive);
													
													FileObject foArchive =
															getManager().resolveFile(createConnectionString(connType, hostName, user, password, fileArchive), createDefaultOptions());
													try {
														foArchive.copyFrom(fo, Selectors.SELECT_SELF);
														plugPadre.log(0, "Copy file from " + fo + " to " + foArchive + " has been successfully");
														// The remote original is deleted only when the
														// archive copy has the same size; otherwise the
														// archive copy is removed and the file stays for the
														// next pass.
														if(foArchive.getContent().getSize() == fo.getContent().getSize()){
															okArchive = true;
														} else {
															foArchive.delete();
														}
													} catch (Exception e1) {
														plugPadre.log(RETCODEERRORPERMISSION, e1.toString());
														okArchive = false;
													}
													if(okArchive){
														try {
															fo.delete();
															plugPadre.log(0, "Delete file " + fo + " has been successfully");
														} catch (Exception e2) {
															plugPadre.log(RETCODEERRORPERMISSION, e2.toString());
															okArchive = false;
														}
													}
													break;
												}
											// When archiving or deletion failed, the download
											// stays in the temp folder and the remote file
											// remains, so the next pass downloads it over the temp
											// copy again.
											if(okArchive){
												try {
													// Moving from temp means a file appears in the final
													// folder only once its download has finished.
													localTempFo.moveTo(localFo);
												} catch (Exception e) {
													plugPadre.log(RETCODEERRORPERMISSION, e.toString());
													// When the move fails, the file is copied and the
													// temp copy is then deleted; each step is logged
													// separately and does not stop the pass.
													try {
														localFo.copyFrom(localTempFo, Selectors.SELECT_SELF);
														plugPadre.log(0, "Copy file from " + localTempFo + " to " + localFo + " has been successfully");
													} catch (Exception e1) {
														plugPadre.log(RETCODEERRORPERMISSION, e1.toString());
													}
													try {
														localTempFo.delete();
														plugPadre.log(0, "Delete file " + localTempFo + " has been successfully");
													} catch (Exception e1) {
														plugPadre.log(RETCODEERRORPERMISSION, e1.toString());
													}
												}
							            	}
										}
						            }
						        } else {
						        	plugPadre.log(0, "Empty dir: " + dir);
						        }
							}
						} finally {
							s.close();
						}
					}
				} catch (Exception e) {
					// Any exception in the pass, for example a failed connection, sends -200 as an
					// event. The loop goes on to the sleep and tries again.
					setCodeAndText(RETCODEERRORCONNECT, e.toString());
				} finally {
					getManager().close();
				}
				// interrompi does not interrupt this sleep, so stopping waits until the sleep
				// ends.
				try {
					sleep(this.milliSecondiControllo);
				} catch (InterruptedException e) {}
			}
			// Reached only when the loop ends through finito; interrompi polls this flag to know
			// that run has finished.
			concluso = true;
		}
		
		/**
		 * Asks the loop to stop and waits in 500 ms steps until run has ended. The caller
		 * therefore blocks through any pass in progress and the sleep after it.
		 */
		public synchronized void interrompi() {
			this.finito = true;
			while (!concluso) {
				try {
					TimeUnit.MILLISECONDS.sleep(500);
				} catch (InterruptedException e) {}
			}
		}

		public int getRetCode() {
			return retCode;
		}

		public String getRetCodeText() {
			return retCodeText;
		}
		
		/**
		 * Stores the code and text for connetti to read, in that order. When a parent is set, it
		 * also logs them and sends an event tagged with the first sub's id.
		 */
		private void setCodeAndText(int rc, String testo) {
			ArrayList<SubInterface> vList = null;
			String vSubId = null;
			SPIIoTEvent vEvtField = null;
			this.retCode = rc;
			this.retCodeText = testo;
			if (this.plugPadre != null) {
				this.plugPadre.log(this.retCode, this.retCodeText);
				vList = this.plugPadre.getSubList();
				if (vList != null && vList.size() > 0) {
					vSubId = vList.get(0).getId();
				}
				// With an empty or null sub list the event is created with a null id.
				vEvtField = new SPIIoTEvent(vSubId);
				vEvtField.setData(RETCODENAME, new Integer(this.retCode).toString());
				vEvtField.setData(RETCODETEXTNAME, this.retCodeText);
				this.plugPadre.fireEventToTelbetix(vEvtField);
			}
		}
		
	}
	
	/**
	 * Used by upload on the caller's thread: it logs and sends an event just as the thread does,
	 * but stores no code.
	 */
	private void setCodeAndText(int rc, String testo) {
		ArrayList<SubInterface> vList = null;
		String vSubId = null;
		SPIIoTEvent vEvtField = null;
		log(rc, testo);
		vList = getSubList();
		if (vList != null && vList.size() > 0) {
			vSubId = vList.get(0).getId();
		}
		vEvtField = new SPIIoTEvent(vSubId);
		vEvtField.setData(RETCODENAME, new Integer(rc).toString());
		vEvtField.setData(RETCODETEXTNAME, testo);
		fireEventToTelbetix(vEvtField);
	}
	
	/**
	 * Writes the code and text into the response when one is given, then logs and notifies
	 * listeners in every case.
	 */
	private void setCodeAndText(int rc, String testo, IoTConnectorResponse iotResp) {
		if(iotResp != null){
			iotResp.addData(RETCODENAME, new Integer(rc).toString());
			iotResp.addData(RETCODETEXTNAME, testo);
		}
		setCodeAndText(rc, testo);
	}

	/**
	 * A manual driver: it builds a connection configuration and a PUT input with MOVE, then runs
	 * init and, if init succeeds, the upload.
	 */
	public static void main(String[] args) {
		IoTConnectorConf ic = new IoTConnectorConf();
		ic.addData("HOSTNAME", "203.0.113.10");
		ic.addData("USER", "root");
		ic.addData("PASSWORD", "<password>");
		// USER and PASSWORD are added a second time; which entry counts depends on how
		// IoTConnectorConf stores a repeated key.
		ic.addData("USER", "demo_user");
		ic.addData("PASSWORD", "<password>");
		ic.addData("TIMEOUTINITIAL", "300");
		ic.addData("TIMEOUTCICLOVERIFICA", "180");
		ic.addData("CONNECTIONTYPE", "sftp");
		IoTConnectorInput ip = new IoTConnectorInput();
		ip.addData("OPERATION", "PUT");
		ip.addData("PATHFILEORIG", "C:\\Users\\exampleuser\\Desktop\\example\\prova002_2.txt");
        ip.addData("PATHDEST", "/home/usr/tmp/example/RT004");
        ip.addData("RELPATHTEMP", "TEMP");
        ip.addData("RELPATHFINAL", "LOAD");
        ip.addData("RELPATHARCHIVE", "C:\\Users\\exampleuser\\Desktop\\example\\archive");
        ip.addData("ACTIONFILEORIG", "MOVE");
        SPIIoTTelbetixToFtp stf = new SPIIoTTelbetixToFtp();
		if(stf.init(null, ic)){
			stf.invoke(ip);
		}
	}
}
