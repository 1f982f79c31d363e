/*
 * Rewrites the file paths recorded in an install's update history so that they point under the
 * directory given on the command line, then updates the manifests of two backup jars to match.
 * main first sets the platform from the file separator. It then has usage check the argument and
 * set base_v5_dir, asks confirm for a y/Y answer, and runs Windows or Linux. Those two methods
 * differ only in the fixed strings they search for: each rewrites three history files in memory
 * and writes them back, then changes two main manifest attributes per jar and applies them with an
 * external jar tool run. An exception reaching main, or a failed jar run, ends the program with
 * exit code -1.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

// This class is utilized to pre-patch an existing WSAD installation
// in order to bring it up-to-date to be able to apply v5.0.2 patches.
public class PrePatcher {
	
  // fields to hold file path components and to keep track
  // of the platform that we are running on
  private static String separator = File.separator;
  /**
   * Exact path text searched for in the Windows history files. Each match is replaced by the path
   * of the same file under base_v5_dir. Suffix 1 entries map to logPath1, logPath3 and jarPath1 in
   * Windows(), and suffix 2 entries map to logPath2, logPath4 and jarPath2.
   */
  private static final String ORIG_LOG_NAME1_WIN   = "C:\\WASBuild\\GM_Drivers\\5.02GM\\Windows\\runtimes\\base_v5\\logs\\update\\20031103_203711_PQ78419_prereq.wccm_install.log";
/**
 * Linux counterparts of the strings above, used only by Linux() and mapped to its local paths in
 * the same way.
 */
private static String ORIG_LOG_NAME1_LIN   = "/home/builduser/downloads/Linux/runtimes/base_v5/logs/update/20031103_215651_PQ78419_prereq.wccm_install.log";
  /**
   * Backup jar path of suffix 1. It is replaced by jarPath1 in both event.history and the first
   * efixApplied file.
   */
  private static final String ORIG_BACKUP_NAME1_WIN = "C:\\WASBuild\\GM_Drivers\\5.02GM\\Windows\\runtimes\\base_v5\\properties\\version\\backup\\20031103_203711_PQ78419_prereq.wccm_undo.jar";
  private static final String ORIG_BACKUP_NAME1_LIN = "/home/builduser/downloads/Linux/runtimes/base_v5/properties/version/backup/20031103_215651_PQ78419_prereq.wccm_undo.jar";
  /**
   * Log path of suffix 2. It is replaced by logPath2 in event.history and in the second
   * efixApplied file.
   */
  private static final String ORIG_LOG_NAME2_WIN   = "C:\\WASBuild\\GM_Drivers\\5.02GM\\Windows\\runtimes\\base_v5\\logs\\update\\20031103_203712_PQ78374_webcontainer_install.log";
  private static final String ORIG_LOG_NAME2_LIN   = "/home/builduser/downloads/Linux/runtimes/base_v5/logs/update/20031103_215647_PQ78374_webcontainer_install.log";
  private static final String ORIG_BACKUP_NAME2_WIN = "C:\\WASBuild\\GM_Drivers\\5.02GM\\Windows\\runtimes\\base_v5\\properties\\version\\backup\\20031103_203712_PQ78374_webcontainer_undo.jar";
  private static final String ORIG_BACKUP_NAME2_LIN = "/home/builduser/downloads/Linux/runtimes/base_v5/properties/version/backup/20031103_215647_PQ78374_webcontainer_undo.jar";
  
  /**
   * Searched only in the event.history buffer and replaced by logPath3. Neither efixApplied file
   * is checked for it.
   */
  private static final String ORIG_INSTALL_LOG_NAME1_WIN  = "C:\\WASBuild\\GM_Drivers\\5.02GM\\Windows\\runtimes\\base_v5\\logs\\update\\20031103_203711_PQ78419_install.log";
  private static final String ORIG_INSTALL_LOG_NAME1_LIN  = "/home/builduser/downloads/Linux/runtimes/base_v5/logs/update/20031103_215651_PQ78419_install.log";
  
  /**
   * Also searched only in event.history, where it is replaced by logPath4.
   */
  private static final String ORIG_INSTALL_LOG_NAME2_WIN  = "C:\\WASBuild\\GM_Drivers\\5.02GM\\Windows\\runtimes\\base_v5\\logs\\update\\20031103_203712_PQ78374_install.log";
  private static final String ORIG_INSTALL_LOG_NAME2_LIN  = "/home/builduser/downloads/Linux/runtimes/base_v5/logs/update/20031103_215647_PQ78374_install.log";
  
  
  /**
   * Lengths of the search strings, used as the end of the replaced span. A string of 100
   * characters found at index 30 replaces characters 30 through 129, because the end index 130 is
   * exclusive. Each length is computed from its own string, so the span always covers exactly the
   * matched text.
   */
  private static final int ORIG_LOG_NAME1_WIN_SIZE = ORIG_LOG_NAME1_WIN.length();
  private static final int ORIG_LOG_NAME2_WIN_SIZE = ORIG_LOG_NAME2_WIN.length();
  private static final int ORIG_BACKUP_NAME1_WIN_SIZE = ORIG_BACKUP_NAME1_WIN.length();
  private static final int ORIG_BACKUP_NAME2_WIN_SIZE = ORIG_BACKUP_NAME2_WIN.length();
  private static final int ORIG_INSTALL_LOG_NAME1_WIN_SIZE = ORIG_INSTALL_LOG_NAME1_WIN.length();
  private static final int ORIG_INSTALL_LOG_NAME2_WIN_SIZE = ORIG_INSTALL_LOG_NAME2_WIN.length();
  
  /**
   * Linux lengths, used in the same way by Linux().
   */
  private static final int ORIG_LOG_NAME1_LIN_SIZE = ORIG_LOG_NAME1_LIN.length();
  private static final int ORIG_LOG_NAME2_LIN_SIZE = ORIG_LOG_NAME2_LIN.length();
  private static final int ORIG_BACKUP_NAME1_LIN_SIZE = ORIG_BACKUP_NAME1_LIN.length();
  private static final int ORIG_BACKUP_NAME2_LIN_SIZE = ORIG_BACKUP_NAME2_LIN.length();
  private static final int ORIG_INSTALL_LOG_NAME1_LIN_SIZE = ORIG_INSTALL_LOG_NAME1_LIN.length();
  private static final int ORIG_INSTALL_LOG_NAME2_LIN_SIZE = ORIG_INSTALL_LOG_NAME2_LIN.length();
  
  /**
   * Set by main only when the second argument is exactly -trace. When true, the buffers before and
   * after substitution, the manifest attributes, the jar command and its exit code are echoed to
   * standard output.
   */
  public static boolean isTrace = false;
  /**
   * Set once by getOS at the start of main. It decides whether Windows or Linux runs and which
   * branch usage takes.
   */
  private static boolean isWindows;
  
  
  /**
   * Install directory plus runtimes/base_v5, set by usage. Every path built in Windows and Linux
   * starts from it, so usage must run before either method.
   */
  private static String base_v5_dir;
  
  // text needed for a prompt/response for confirmation.
  private static final String confirmation =
    "This program will perform updates to the history files from previously\n" +
    "applied efixes in order for you to apply subsequent cummulative pathches.\n\n" +
    "You must have administration or root privileges to complete sucessfully.\n\n" +
    "Please confirm by typing 'Y' or 'y' then the enter key (any other key exits)\n" +
    "that the path to your WSADv5.1.1 install directory is:\n\n";
  
  
  // make sure the program was started with the proper usage of paths being passed.
  private static void usage(String[] args)
  {
    if (isTrace) 
    	System.out.println("Number of commandline arguments: "+args.length);
  	  
  	// Only the first argument is taken as the install path. Without it the program stops with -1
  	// before any path is built.
  	if (args.length < 1) { 
	     System.out.println("Usage: java -jar PrePatcher.jar <path to WSAD install directory> [-trace]");
	     System.exit(-1); 
	}
	// For example, an argument of /opt/app gives /opt/app/runtimes/base_v5, and the same joining
	// with a backslash happens on Windows.
	base_v5_dir = args[0] + separator + "runtimes" + separator + "base_v5";
	
	// Both branches stop with -1 when the derived directory does not exist, and print a hint about
	// quoting paths that contain spaces.
	if (isWindows) {
		if (!new File(base_v5_dir).exists()) {
			System.out.println("Usage: java -jar PrePatcher.jar <path to WSAD install directory> [-trace]");
		     System.out.println("If you have spaces in the WSAD install directory path, please use double quotes(\"\") around the path");
		     System.exit(-1);
		}
	} else { // we are on *nix
		if (!new File(base_v5_dir).exists()) {
			System.out.println("Usage: java -jar PrePatcher.jar <path to WSAD install directory> [-trace]");
		     System.out.println("If you have spaces in the WSAD install directory path, please use double quotes(\"\") around the path");
		     System.exit(-1);
		}		
	}
  }

  // prompt and ask for confirmation and/or a re-think if this is appropriate to run.
  private static void confirm(String[] args)
  {
    // Holds the byte read from standard input. It keeps the -1 start value only if the read
    // throws.
    int retCode = -1;
    
   try {
  	// The prompt is followed by the raw install argument, so the user checks the exact path that
  	// will be used.
  	System.out.print(confirmation);
  	System.out.println(args[0]);
  	// Reads a single byte, so only the first character typed counts. "yes" continues because its
  	// first byte is 'y', while an empty line yields the newline byte and exits. End of input
  	// returns -1, which also exits.
  	retCode = System.in.read();
  	
  	// Any byte other than the two accepted letters ends the program with -1 before any file is
  	// touched.
  	if ((retCode != 'Y') & (retCode != 'y')) {
  		System.exit(-1);
  	}
   } catch (IOException e) {
  	 // A failed read is treated like a refusal and exits with -1.
  	 System.err.println("Not able to read your response, please try running again.");
  	 System.exit(-1);
   }
  }
  		
  // determine if we are running on a Windows or *nix platform
  private static boolean getOS()
  {
    boolean osIsWindows = true;
    // A backslash separator is taken to mean Windows, and any other separator, such as /, selects
    // the Linux branch.
    if (separator.equals("\\"))
	  osIsWindows = true;
	else
	  osIsWindows = false;
	
    return osIsWindows;
  }
  // main driver 
  public static void main(String args[])
  {
  	// The order matters: getOS sets isWindows, usage sets base_v5_dir or exits, and confirm may
  	// exit. Files are changed only after all three have returned.
  	isWindows = getOS();
	
  	usage(args); // make sure that the base path are provided via the passed in commandline arguments
  	confirm(args); // ask for/get confirmation if all is OK to continue.

	// -trace is recognised only as the second argument and only with this exact case. It takes
	// effect from here on.
	if ((args.length > 1) && args[1].equals("-trace")) {
		isTrace = true;
	}
	
  	System.out.println("Performing updates...please wait."); System.out.println();
  	
  	// Exceptions thrown by Windows or Linux, such as a missing history or jar file, reach the
  	// catch below. Their own System.exit calls end the program directly without passing through
  	// it.
  	try {
	  if (isWindows) {
	  	Windows();
  	} else {
	  	Linux();
	  }
  	System.out.println();
	// Printed only when the platform method returns normally, meaning both jar runs exited with 0.
	System.out.println("All done ... You should be able to apply WebSphere v5.0.2 Cumulative fix to your WTE.");
   	}  catch (Exception e)  { 
  	   // Prints the exception and its stack trace, then exits with -1. Files changed before the
  	   // failure stay changed.
  	   System.out.println("An error has occurred that has prevented the successful completion of this program.");
  	   System.out.println();
  	   System.out.println("The exception that was thrown was:\n"+e+"\n");
  	   System.out.println("The stack trace was:\n"); e.printStackTrace(); System.out.println();
  	   System.out.println("***Not successfully completed. Errors occured.***\n");
  	   System.exit(-1);
	  	      
  	}
  }
  
  /**
   * Performs the Windows update: it rewrites the three history files, then updates the manifests
   * of the two undo jars one after the other. The file names built below match the tails of the
   * ORIG_*_WIN strings, so each old path maps to the same file under base_v5_dir.
   */
  public static void Windows() throws Exception
  {
    // local variables needed to accomplish this windows specific task
  	String jarPath1 = base_v5_dir + separator + "properties" + separator + "version" + separator + "backup" +
  					  separator + "20031103_203711_PQ78419_prereq.wccm_undo.jar";
  	String jarPath2 = base_v5_dir + separator + "properties" + separator + "version" + separator + "backup" +
					  separator + "20031103_203712_PQ78374_webcontainer_undo.jar";
	                             
  	// logPath1 and logPath2 replace the ORIG_LOG_NAME strings, while logPath3 and logPath4 replace
  	// the ORIG_INSTALL_LOG_NAME strings.
  	String logPath1 = base_v5_dir + separator + "logs" + separator + "update" + separator +
  					 "20031103_203711_PQ78419_prereq.wccm_install.log";
  	String logPath2 = base_v5_dir + separator + "logs" + separator + "update" + separator +
  					 "20031103_203712_PQ78374_webcontainer_install.log";
  	String logPath3 = base_v5_dir + separator + "logs" + separator + "update" + separator +
  					  "20031103_203711_PQ78419_install.log";
    String logPath4 = base_v5_dir + separator + "logs" + separator + "update" + separator +
    				 "20031103_203712_PQ78374_install.log";
  					  
  	// Backup directory that holds both undo jars. The two temporary manifest files are also
  	// written here.
  	String workDir = base_v5_dir + separator + "properties" +
					  separator + "version" + separator + "backup";
  	// The jar tool is run from the java directory inside the install, not from the JVM running
  	// this program.
  	String javaHome = base_v5_dir + separator + "java";
  					  
  	// event.history receives all six substitutions. Each efixApplied file receives only the log
  	// and backup path of its own suffix.
  	String filename1 = base_v5_dir + separator + "properties" +  
  	              separator + "version" + separator + "history" +
  	              separator + "event.history";
  	String filename2 = base_v5_dir + separator + "properties" +  
  	              separator + "version" + separator + "history" +
  	              separator + "PQ78419.efixApplied";
  	String filename3 = base_v5_dir + separator + "properties" +  
	              separator + "version" + separator + "history" +
	              separator + "PQ78374.efixApplied";
	              

  	    // A missing history file throws FileNotFoundException here, before any file has been
  	    // written, and main reports it.
  	    BufferedReader reader1 = new BufferedReader(new FileReader(filename1));
  	    
    	StringBuffer buffer1 = new StringBuffer();
    	
    	BufferedReader reader2 = new BufferedReader(new FileReader(filename2));
    	StringBuffer buffer2 = new StringBuffer();
    	
    	BufferedReader reader3 = new BufferedReader(new FileReader(filename3));
    	StringBuffer buffer3 = new StringBuffer();

    	// readLine drops line terminators and the loops add nothing between lines. Each buffer,
    	// and therefore each rewritten file, holds its former content run together on one line.
    	String tempStr = null;

    	while ((tempStr = reader1.readLine()) != null) buffer1.append(tempStr);
    	while ((tempStr = reader2.readLine()) != null) buffer2.append(tempStr);
    	while ((tempStr = reader3.readLine()) != null) buffer3.append(tempStr);
    	reader1.close(); reader2.close(); reader3.close();
    	
    	if (isTrace) System.out.println("BUFFER1 BEFORE substitution:\n" + buffer1.toString());
    	int index;
    	
    	// Each search runs on a fresh toString because a replacement of a different length shifts
    	// the text after it. Only the first occurrence of each string is replaced, and a result of
    	// -1 leaves the buffer unchanged. For example, if a 150-character string becomes a
    	// 60-character path, every later match moves 90 characters to the left.
    	index = buffer1.toString().indexOf(ORIG_LOG_NAME1_WIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_LOG_NAME1_WIN_SIZE,logPath1);
    	
    	index = buffer1.toString().indexOf(ORIG_INSTALL_LOG_NAME1_WIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_INSTALL_LOG_NAME1_WIN_SIZE,logPath3);
    	
    	index = buffer1.toString().indexOf(ORIG_LOG_NAME2_WIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_LOG_NAME2_WIN_SIZE,logPath2);
    	
    	index = buffer1.toString().indexOf(ORIG_INSTALL_LOG_NAME2_WIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_INSTALL_LOG_NAME2_WIN_SIZE,logPath4);
    	
    	index = buffer1.toString().indexOf(ORIG_BACKUP_NAME1_WIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_BACKUP_NAME1_WIN_SIZE,jarPath1);
    	
    	index = buffer1.toString().indexOf(ORIG_BACKUP_NAME2_WIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_BACKUP_NAME2_WIN_SIZE,jarPath2);
    	if (isTrace) System.out.println("BUFFER1 AFTER substitution:\n" + buffer1.toString());
    	
    	if (isTrace) System.out.println("BUFFER2 BEFORE substitution:\n" + buffer2.toString());
    	// The first efixApplied file gets only the suffix 1 log and backup paths. logPath3 is
    	// never applied to it.
    	index = buffer2.toString().indexOf(ORIG_LOG_NAME1_WIN);
    	if (index > 0) buffer2.replace(index, index+ORIG_LOG_NAME1_WIN_SIZE,logPath1);
    	
    	index = buffer2.toString().indexOf(ORIG_BACKUP_NAME1_WIN);
    	if (index > 0) buffer2.replace(index, index+ORIG_BACKUP_NAME1_WIN_SIZE,jarPath1);
    	if (isTrace) System.out.println("BUFFER2 AFTER substitution:\n" + buffer2.toString());
    	
    	if (isTrace) System.out.println("BUFFER3 BEFORE substitution:\n" + buffer3.toString());
    	// The second efixApplied file gets only the suffix 2 log and backup paths.
    	index = buffer3.toString().indexOf(ORIG_LOG_NAME2_WIN);
    	if (index > 0) buffer3.replace(index, index+ORIG_LOG_NAME2_WIN_SIZE,logPath2);
    	
    	index = buffer3.toString().indexOf(ORIG_BACKUP_NAME2_WIN);
    	if (index > 0) buffer3.replace(index, index+ORIG_BACKUP_NAME2_WIN_SIZE,jarPath2);
    	if (isTrace) System.out.println("BUFFER3 AFTER substitution:\n" + buffer3.toString());

    	
    	// Set to null so that the finally block flushes and closes only the writers that were
    	// actually opened.
    	BufferedWriter writer1 = null, writer2 = null, writer3 = null;
    	
    	// Each FileWriter truncates its file as soon as it is created, so an exception from here
    	// on can leave that history file partly written or empty. The writers already opened are
    	// still flushed and closed, so the files before it keep their new content.
    	try {
    	writer1 = new BufferedWriter(new FileWriter(filename1));
    	if (writer1 != null) { writer1.write(buffer1.toString()); }
    	writer2 = new BufferedWriter(new FileWriter(filename2));
    	if (writer2 != null) { writer2.write(buffer2.toString()); }
    	writer3 = new BufferedWriter(new FileWriter(filename3));
    	if (writer3 != null) { writer3.write(buffer3.toString()); }
    	
    	
    	} finally {
    	if (writer1 != null) { writer1.flush(); writer1.close(); }
    	if (writer2 != null) { writer2.flush(); writer2.close(); }
    	if (writer3 != null) { writer3.flush(); writer3.close(); }
    	}
    	
    	
        // Both undo jars are opened together. jis2 stays open through the first jar run and is
        // closed only just before the second one.
        JarInputStream jis1 = new JarInputStream(new BufferedInputStream(new FileInputStream(new File(jarPath1))));
    	JarInputStream jis2 = new JarInputStream(new BufferedInputStream(new FileInputStream(new File(jarPath2))));
    	
    	Manifest manifest1 = null, manifest2 = null;
		
		if (jis1 != null) manifest1 = jis1.getManifest(); 
		if (jis2 != null) manifest2 = jis2.getManifest(); 
		Attributes attributes1 = null, attributes2 = null;
		// getManifest returns null for a jar without a manifest. In that case the attributes stay
		// null and nothing is set for that jar.
		if (manifest1 != null) attributes1 = manifest1.getMainAttributes();
		if (manifest2 != null) attributes2 = manifest2.getMainAttributes();
		
		if (attributes1 != null) { 
			// putValue replaces any existing value of the same name. The manifest ends up naming
			// the rewritten log path and base_v5_dir itself as the backup source.
			attributes1.putValue("xtr_LogFile",logPath1);
			if (isTrace) System.out.println("Attributes1 xtr_LogFile value:\n"+attributes1.getValue("xtr_LogFile"));

			// Printed before the new value is set, so on Windows the trace shows the old
			// xtr_backupFrom.
			if (isTrace) System.out.println("Attributes 1 xtr_backupFrom value:\n"+attributes1.getValue("xtr_backupFrom"));
			attributes1.putValue("xtr_backupFrom", base_v5_dir);
		}
		if (attributes2 != null) {
			attributes2.putValue("xtr_LogFile",logPath2);
			if (isTrace) System.out.println("Attributes2 xtr_LogFile value:\n"+attributes2.getValue("xtr_LogFile"));

			if (isTrace) System.out.println("Attributes2 xtr_backupFrom value:\n"+attributes2.getValue("xtr_backupFrom"));
			attributes2.putValue("xtr_backupFrom", base_v5_dir );
		}
		
		// write the manifests to files so that they can be fed as an argument to the jar program.
		String manifestFilePath1 = workDir + separator + "MANIFEST1.MF";
		// Both manifest files in the backup directory are overwritten if they already exist, and
		// they remain there after the run.
		String manifestFilePath2 = workDir + separator + "MANIFEST2.MF";
		
		BufferedOutputStream bos1 = null, bos2 = null;

		// FileOutputStream creates or truncates the file. If manifest1 is null the file stays
		// empty, and the jar tool is still run with it.
		bos1 = new BufferedOutputStream(new FileOutputStream(new File(manifestFilePath1)));
		if ((manifest1 != null) & (bos1 != null)) { manifest1.write(bos1); }
		if (bos1 != null) { bos1.flush(); bos1.close(); }

		if (isTrace) System.out.println("Running "+javaHome+separator+"bin"+separator+"jar umf "+manifestFilePath1+" "+jarPath1);
		
		jis1.close(); // Close the input stream to the jar file so it can be updated by the jar program.
		
		// issue jar command to update the manifest in the jar file.
		String cmdArray[] = new String[4];
		// jar u updates an existing archive. m reads manifest entries from the first file argument
		// and f names the archive as the next one, so elements 2 and 3 must keep this order. exec
		// passes each array element as a separate argument, so paths with spaces need no quoting.
		cmdArray[0] = (javaHome + separator + "bin" + separator + "jar");
		cmdArray[1] = "umf";
		cmdArray[2] = manifestFilePath1;
		cmdArray[3] = jarPath1;
		Process jarProcess1 = Runtime.getRuntime().exec(cmdArray);
		// waitFor blocks until the jar tool exits, and its standard error is read only afterwards.
		int exitCode1 = jarProcess1.waitFor();
		
		InputStream errorStream1 = jarProcess1.getErrorStream();
		// available gives the byte count readable without blocking. Exactly that many bytes are
		// printed, each cast to a char.
		int errorCount1 = errorStream1.available();
		if (errorCount1 != 0) {
			System.out.print("Error: ");
			for (int j=0; j < errorCount1; j++) {
				System.out.print((char) errorStream1.read());
			}
			System.out.println();
		}
		errorStream1.close();
		if (isTrace) System.out.println("RC="+exitCode1);
		// A non-zero exit stops the program here. By then the history files and the first manifest
		// file are written, but the second jar is untouched. System.exit skips main's catch and
		// its message.
		if (exitCode1 != 0)
		{
			System.out.println("The update was not successfull  RC="+exitCode1);
			System.exit(-1);
		}
		
		// same as for the just processed jar/manifest pair, except for the second pair.
		bos2 = new BufferedOutputStream(new FileOutputStream(new File(manifestFilePath2)));
		// Follows the same steps as the first pair: the manifest file is written or left empty,
		// then the jar tool is run on it.
		if ((manifest2 != null) & (bos2 != null)) { manifest2.write(bos2); }
		if (bos2 != null) { bos2.flush(); bos2.close(); }
	
		if (isTrace) System.out.println("Running "+javaHome+separator+"bin"+separator+"jar umf "+manifestFilePath2+" "+jarPath2);
		
		jis2.close(); // now close the input stream to the 2nd jar file to replace its manifest.
		
		// All four slots are reassigned, so nothing from the first command carries over.
		cmdArray[0] = (javaHome + separator + "bin" + separator + "jar");
		cmdArray[1] = "umf";
		cmdArray[2] = manifestFilePath2;
		cmdArray[3] = jarPath2;
		Process jarProcess2 = Runtime.getRuntime().exec(cmdArray);
		int exitCode2 = jarProcess2.waitFor();
		
		InputStream errorStream2 = jarProcess2.getErrorStream();
		int errorCount2 = errorStream2.available();
		if (errorCount2 != 0) {
			System.out.print("Error: ");
			for (int j=0; j < errorCount2; j++) {
				System.out.print((char) errorStream2.read());
			}
			System.out.println();
		}
		errorStream2.close();
		if (isTrace) System.out.println("RC="+exitCode2);
		// A failure here leaves the first jar already updated, and the program exits with -1.
		if (exitCode2 != 0)
		{
			System.out.println("The update was not successfull RC="+exitCode2);
			System.exit(-1);
		}
  }

  // *nix specific updates, the counterpart of Windows()
  public static void Linux() throws Exception
  {
    // local variables needed to accomplish this *nix specific task
  	String jarPath1 = base_v5_dir + separator + "properties" + separator + "version" + separator + "backup" +
					  separator + "20031103_215651_PQ78419_prereq.wccm_undo.jar";
  	// Builds the same layout as Windows(). The file names match the tails of the ORIG_*_LIN
  	// strings.
  	String jarPath2 = base_v5_dir + separator + "properties" + separator + "version" + separator + "backup" +
					  separator + "20031103_215647_PQ78374_webcontainer_undo.jar";
	                             
  	String logPath1 = base_v5_dir + separator + "logs" + separator + "update" + separator +
					 "20031103_215651_PQ78419_prereq.wccm_install.log";
  	String logPath2 = base_v5_dir + separator + "logs" + separator + "update" + separator +
					 "20031103_215647_PQ78374_webcontainer_install.log";
  	String logPath3 = base_v5_dir + separator + "logs" + separator + "update" + separator +
					  "20031103_215651_PQ78419_install.log";
  	String logPath4 = base_v5_dir + separator + "logs" + separator + "update" + separator +
					 "20031103_215647_PQ78374_install.log";
  					  
  	String workDir = base_v5_dir + separator + "properties" +
					  separator + "version" + separator + "backup";
  	// The jar tool is taken from the install's own java directory, as on Windows.
  	String javaHome = base_v5_dir + separator + "java";
  					  
  	String filename1 = base_v5_dir + separator + "properties" +  
	              separator + "version" + separator + "history" +
	              separator + "event.history";
  	String filename2 = base_v5_dir + separator + "properties" +  
	              separator + "version" + separator + "history" +
	              separator + "PQ78419.efixApplied";
  	String filename3 = base_v5_dir + separator + "properties" +  
	              separator + "version" + separator + "history" +
	              separator + "PQ78374.efixApplied";
	              

  	    // A missing history file throws here, before anything is written, and main reports it.
  	    BufferedReader reader1 = new BufferedReader(new FileReader(filename1));
    	StringBuffer buffer1 = new StringBuffer();
    	
    	BufferedReader reader2 = new BufferedReader(new FileReader(filename2));
    	StringBuffer buffer2 = new StringBuffer();
    	
    	BufferedReader reader3 = new BufferedReader(new FileReader(filename3));
    	StringBuffer buffer3 = new StringBuffer();

    	// As on Windows, lines are joined without terminators, so each file is written back as a
    	// single line.
    	String tempStr = null;

    	while ((tempStr = reader1.readLine()) != null) buffer1.append(tempStr);
    	while ((tempStr = reader2.readLine()) != null) buffer2.append(tempStr);
    	while ((tempStr = reader3.readLine()) != null) buffer3.append(tempStr);
    	reader1.close(); reader2.close(); reader3.close();
    	
    	if (isTrace) System.out.println("BUFFER1 BEFORE substitution:\n" + buffer1.toString());
    	
    	int index;
    	
    	// Re-searching a fresh toString after each replacement keeps indexes right when paths
    	// change length. Only the first match of each string is replaced.
    	index = buffer1.toString().indexOf(ORIG_LOG_NAME1_LIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_LOG_NAME1_LIN_SIZE,logPath1);
    	
    	index = buffer1.toString().indexOf(ORIG_INSTALL_LOG_NAME1_LIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_INSTALL_LOG_NAME1_LIN_SIZE,logPath3);
    	
    	index = buffer1.toString().indexOf(ORIG_LOG_NAME2_LIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_LOG_NAME2_LIN_SIZE,logPath2);
    	
    	index = buffer1.toString().indexOf(ORIG_INSTALL_LOG_NAME2_LIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_INSTALL_LOG_NAME2_LIN_SIZE,logPath4);
    	
    	index = buffer1.toString().indexOf(ORIG_BACKUP_NAME1_LIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_BACKUP_NAME1_LIN_SIZE,jarPath1);
    	
    	index = buffer1.toString().indexOf(ORIG_BACKUP_NAME2_LIN);
    	if (index > 0) buffer1.replace(index, index+ORIG_BACKUP_NAME2_LIN_SIZE,jarPath2);
    	
    	if (isTrace) System.out.println("BUFFER1 AFTER substitution:\n" + buffer1.toString());
    	
    	if (isTrace) System.out.println("BUFFER2 BEFORE substitution:\n" + buffer2.toString());
    	// Only the suffix 1 log and backup paths apply to the first efixApplied file.
    	index = buffer2.toString().indexOf(ORIG_LOG_NAME1_LIN);
    	if (index > 0) buffer2.replace(index, index+ORIG_LOG_NAME1_LIN_SIZE,logPath1);
    	
    	index = buffer2.toString().indexOf(ORIG_BACKUP_NAME1_LIN);
    	if (index > 0) buffer2.replace(index, index+ORIG_BACKUP_NAME1_LIN_SIZE,jarPath1);
    	if (isTrace) System.out.println("BUFFER2 AFTER substitution:\n" + buffer2.toString());
    	
    	if (isTrace) System.out.println("BUFFER3 BEFORE substitution:\n" + buffer3.toString());
    	// Only the suffix 2 log and backup paths apply to the second efixApplied file.
    	index = buffer3.toString().indexOf(ORIG_LOG_NAME2_LIN);
    	if (index > 0) buffer3.replace(index, index+ORIG_LOG_NAME2_LIN_SIZE,logPath2);
    	
    	index = buffer3.toString().indexOf(ORIG_BACKUP_NAME2_LIN);
    	if (index > 0) buffer3.replace(index, index+ORIG_BACKUP_NAME2_LIN_SIZE,jarPath2);
    	if (isTrace) System.out.println("BUFFER3 AFTER substitution:\n" + buffer3.toString());

    	// The writes follow the Windows order and have the same partial-write behaviour if one of
    	// them fails.
    	BufferedWriter writer1 = null, writer2 = null, writer3 = null;
    	
    	try {
    	writer1 = new BufferedWriter(new FileWriter(filename1));
    	if (writer1 != null) { writer1.write(buffer1.toString()); }
    	writer2 = new BufferedWriter(new FileWriter(filename2));
    	if (writer2 != null) { writer2.write(buffer2.toString()); }
    	writer3 = new BufferedWriter(new FileWriter(filename3));
    	if (writer3 != null) { writer3.write(buffer3.toString()); }
    	
    	
    	} finally {
    	if (writer1 != null) { writer1.flush(); writer1.close(); }
    	if (writer2 != null) { writer2.flush(); writer2.close(); }
    	if (writer3 != null) { writer3.flush(); writer3.close(); }
    	}
		
        // getManifest on these streams yields null for a jar without a manifest, which leaves that
        // jar's attributes unset.
        JarInputStream jis1 = new JarInputStream(new BufferedInputStream(new FileInputStream(new File(jarPath1))));
    	JarInputStream jis2 = new JarInputStream(new BufferedInputStream(new FileInputStream(new File(jarPath2))));
    	
    	Manifest manifest1 = null, manifest2 = null;
		
		if (jis1 != null) manifest1 = jis1.getManifest(); 
		if (jis2 != null) manifest2 = jis2.getManifest(); 
		Attributes attributes1 = null, attributes2 = null;
		if (manifest1 != null) attributes1 = manifest1.getMainAttributes();
		if (manifest2 != null) attributes2 = manifest2.getMainAttributes();
		
		// Unlike Windows(), both values are set before the trace lines run, so the trace shows the
		// new values.
		if (attributes1 != null) { 
			attributes1.putValue("xtr_LogFile",logPath1);
			attributes1.putValue("xtr_backupFrom", base_v5_dir);
			if (isTrace) System.out.println("Attributes1 xtr_LogFile value:\n"+attributes1.getValue("xtr_LogFile"));
			if (isTrace) System.out.println("Attributes 1 xtr_backupFrom value:\n"+attributes1.getValue("xtr_backupFrom"));

		}
		
		if (attributes2 != null) {
			attributes2.putValue("xtr_LogFile",logPath2);
			attributes2.putValue("xtr_backupFrom", base_v5_dir);
			if (isTrace) System.out.println("Attributes2 xtr_LogFile value:\n"+attributes2.getValue("xtr_LogFile"));
			if (isTrace) System.out.println("Attributes2 xtr_backupFrom value:\n"+attributes2.getValue("xtr_backupFrom"));

		}
		
		// write the manifests to files so that they can be fed as an argument to the jar program.
		String manifestFilePath1 = workDir + separator + "MANIFEST1.MF";
		String manifestFilePath2 = workDir + separator + "MANIFEST2.MF";
		
		BufferedOutputStream bos1 = null, bos2 = null;

		// Creates or truncates the first manifest file. It stays empty if the jar has no manifest.
		bos1 = new BufferedOutputStream(new FileOutputStream(new File(manifestFilePath1)));
		if ((manifest1 != null)& (bos1 != null)) { manifest1.write(bos1); }
		if (bos1 != null) { bos1.flush(); bos1.close(); }

		if (isTrace) System.out.println("Running "+javaHome+separator+"bin"+separator+"jar umf "+manifestFilePath1+" "+jarPath1);
		
		// The stream is closed before the jar tool rewrites this archive.
		jis1.close(); // Close the input stream to the jar file so it can be updated by the jar program.
		
		// issue jar command to update the manifest in the jar file.
		String cmdArray[] = new String[4];
		cmdArray[0] = (javaHome + separator + "bin" + separator + "jar");
		cmdArray[1] = "umf";
		cmdArray[2] = manifestFilePath1;
		cmdArray[3] = jarPath1;
		// Same jar u, m, f invocation as on Windows, with the manifest file before the archive
		// path.
		Process jarProcess1 = Runtime.getRuntime().exec(cmdArray);
		int exitCode1 = jarProcess1.waitFor();
		
		InputStream errorStream1 = jarProcess1.getErrorStream();
		// Only the bytes available after the process has exited are printed.
		int errorCount1 = errorStream1.available();
		if (errorCount1 != 0) {
			System.out.print("Error: ");
			for (int j=0; j < errorCount1; j++) {
				System.out.print((char) errorStream1.read());
			}
			System.out.println();
		}
		errorStream1.close();
		if (isTrace) System.out.println("RC="+exitCode1);
		// A non-zero exit ends the program before the second jar is touched. The history files
		// have already been rewritten.
		if (exitCode1 != 0)
		{
			System.out.println("The update was not successfull  RC="+exitCode1);
			System.exit(-1);
		}
		
		// then for the second jar/manifest pair in the same manner as just above.
		bos2 = new BufferedOutputStream(new FileOutputStream(new File(manifestFilePath2)));
		if ((manifest2 != null) & (bos2 != null)) { manifest2.write(bos2); }
		if (bos2 != null) { bos2.flush(); bos2.close(); }
	
		if (isTrace) System.out.println("Running "+javaHome+separator+"bin"+separator+"jar umf "+manifestFilePath2+" "+jarPath2);
		
		// Closed before the second jar run so the tool can rewrite this archive.
		jis2.close();
		
		cmdArray[0] = (javaHome + separator + "bin" + separator + "jar");
		cmdArray[1] = "umf";
		cmdArray[2] = manifestFilePath2;
		cmdArray[3] = jarPath2;
		Process jarProcess2 = Runtime.getRuntime().exec(cmdArray);
		int exitCode2 = jarProcess2.waitFor();
		
		InputStream errorStream2 = jarProcess2.getErrorStream();
		int errorCount2 = errorStream2.available();
		if (errorCount2 != 0) {
			System.out.print("Error: ");
			for (int j=0; j < errorCount2; j++) {
				System.out.print((char) errorStream2.read());
			}
			System.out.println();
		}
		errorStream2.close();
		if (isTrace) System.out.println("RC="+exitCode2);
		// A failure of the second jar run exits with -1 after the first jar has already been
		// updated.
		if (exitCode2 != 0)
		{
			System.out.println("The update was not successfull RC="+exitCode2);
			System.exit(-1);
		}
  }
  
}
