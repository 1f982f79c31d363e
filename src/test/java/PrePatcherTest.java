/*
 * Tests PrePatcher by running it as its own java process on an install directory that
 * stubs/install.sh lays out in a fresh temporary folder. Each test calls layOut, then run, which
 * writes the y/n answer to the child's standard input and keeps its merged output and exit code in
 * the fields output and exitCode. The tests then read the rewritten history files and undo jars
 * through base, history, snapshot and assertPatched. The Windows test instead runs in this JVM: it
 * calls the private usage method with the directory, then PrePatcher.Windows().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs PrePatcher as its users do, in a separate java process, on the stand-in install of stubs/.
public class PrePatcherTest {

  /**
   * Tests match this with startsWith, so it must equal the start of the printed text exactly.
   */
  private static final String USAGE = "Usage: java -jar PrePatcher.jar <path to WSAD install directory> [-trace]";
  /**
   * Home of the JVM running the tests, used both for the child's java binary and as JAVA_HOME for
   * install.sh.
   */
  private static final String JAVA_HOME = System.getProperty("java.home");

  /**
   * Gives each test its own folders, removed after the test.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Extra arguments follow the target folder on the install.sh command, as "windows" does for the
   * Windows layout; the script must exit 0 and its output goes to the test log.
   */
  private File layOut(String... layout) throws Exception {
    File dir = temp.newFolder();
    ProcessBuilder builder = new ProcessBuilder("bash", "stubs/install.sh", dir.getPath());
    for (String arg : layout) builder.command().add(arg);
    builder.environment().put("JAVA_HOME", JAVA_HOME);
    assertEquals(0, builder.inheritIO().start().waitFor());
    return dir;
  }

  /**
   * Both hold the results of the latest run only, since each call overwrites them.
   */
  private int exitCode;
  private String output;

  private void run(String answer, String... args) throws Exception {
    // Loads PrePatcher from target/classes, so the main classes must be compiled before the tests
    // run.
    ProcessBuilder builder = new ProcessBuilder(JAVA_HOME + "/bin/java", "-cp", "target/classes", "PrePatcher");
    // as root, it is kept from writing over read-only files, as any other user is
    if (System.getProperty("user.name").equals("root")) {
      // Inserting at index 0 puts setpriv in front of the java command, and "--" ends setpriv's
      // own options.
      builder.command().addAll(0, List.of("setpriv", "--bounding-set", "-dac_override", "--"));
    }
    for (String arg : args) builder.command().add(arg);
    // Merging stderr into stdout lets a single read capture error messages as well.
    Process process = builder.redirectErrorStream(true).start();
    try (OutputStream in = process.getOutputStream()) {
      in.write(answer.getBytes(StandardCharsets.US_ASCII));
    } catch (IOException exited) {
      // the usage checks exit before reading the answer
    }
    // Reading to end of stream before waitFor keeps the child from blocking on a full output pipe.
    output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    exitCode = process.waitFor();
  }

  private static Path base(File dir) {
    return dir.toPath().resolve("runtimes/base_v5");
  }

  private static String history(File dir, String name) throws Exception {
    return Files.readString(base(dir).resolve("properties/version/history/" + name));
  }

  // the history files and the undo jars, by name, with their bytes
  private static Map<String, String> snapshot(File dir) throws Exception {
    // TreeMap sorts by name, so equality does not depend on listFiles order; ISO_8859_1 maps each
    // byte to one char, so jar bytes compare exactly.
    Map<String, String> files = new TreeMap<>();
    for (String sub : new String[] {"history", "backup"}) {
      for (File file : base(dir).resolve("properties/version/" + sub).toFile().listFiles()) {
        files.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
      }
    }
    return files;
  }

  // s1 and s2 are the time stamps in the PQ78419 and PQ78374 file names of the layout.
  private static void assertPatched(File dir, String s1, String s2, String oldBase) throws Exception {
    // No trailing slash; each path below adds its own "/".
    String base = base(dir).toString();
    // With s1 "20031103_215651" this gives 20031103_215651_PQ78419_prereq.wccm_install.log under
    // logs/update.
    String log1 = base + "/logs/update/" + s1 + "_PQ78419_prereq.wccm_install.log";
    String log2 = base + "/logs/update/" + s2 + "_PQ78374_webcontainer_install.log";
    String jar1 = base + "/properties/version/backup/" + s1 + "_PQ78419_prereq.wccm_undo.jar";
    String jar2 = base + "/properties/version/backup/" + s2 + "_PQ78374_webcontainer_undo.jar";

    String events = history(dir, "event.history");
    for (String path : new String[] {log1, log2, jar1, jar2,
        base + "/logs/update/" + s1 + "_PQ78419_install.log", base + "/logs/update/" + s2 + "_PQ78374_install.log"}) {
      // event.history must name both component logs, both undo jars and both per-fix install logs
      // under the new base.
      assertTrue(path, events.contains(path));
    }
    String fix1 = history(dir, "PQ78419.efixApplied");
    String fix2 = history(dir, "PQ78374.efixApplied");
    assertTrue(fix1.contains(log1) && fix1.contains(jar1));
    assertTrue(fix2.contains(log2) && fix2.contains(jar2));
    // For example, with oldBase "/home/builduser/" no history text may still contain that prefix.
    for (String text : new String[] {events, fix1, fix2}) {
      assertFalse(text, text.contains(oldBase));
      assertFalse("written back as one line", text.contains("\n"));
    }

    // Each pair holds an undo jar and the log its manifest must name in xtr_LogFile;
    // xtr_backupFrom must equal base exactly.
    String[][] jars = {{jar1, log1}, {jar2, log2}};
    for (String[] jar : jars) {
      try (JarFile file = new JarFile(jar[0])) {
        Attributes attributes = file.getManifest().getMainAttributes();
        assertEquals(jar[1], attributes.getValue("xtr_LogFile"));
        assertEquals(base, attributes.getValue("xtr_backupFrom"));
      }
    }
  }

  @Test
  public void usageWithoutPathOrInstallExits255BeforeThePrompt() throws Exception {
    run("y\n");
    assertEquals(255, exitCode);
    // With no arguments the run exits 255 before it prompts for confirmation.
    assertTrue(output, output.startsWith(USAGE));
    assertFalse(output.contains("Please confirm"));

    // An empty folder is not an install, so the usage text comes back with the quoting hint added.
    run("y\n", temp.newFolder("empty").getPath());
    assertEquals(255, exitCode);
    assertTrue(output, output.startsWith(USAGE));
    assertTrue(output.contains("please use double quotes"));
    assertFalse(output.contains("Please confirm"));
  }

  @Test
  public void answerOtherThanYExitsAndChangesNothing() throws Exception {
    File dir = layOut();
    Map<String, String> before = snapshot(dir);
    // One layout serves both answers, because neither answer may change a history file or an undo
    // jar.
    for (String answer : new String[] {"n\n", "\n"}) {
      run(answer, dir.getPath());
      assertEquals(255, exitCode);
      assertTrue(output, output.contains("Please confirm"));
      assertFalse(output.contains("Performing updates"));
      assertEquals(before, snapshot(dir));
    }
  }

  @Test
  public void prePatchOnNixRewritesHistoryAndUndoJars() throws Exception {
    File dir = layOut();
    run("y\n", dir.getPath());
    assertEquals(output, 0, exitCode);
    assertTrue(output, output.contains("All done ..."));
    assertFalse(output.contains("BUFFER1"));
    // Time stamps of the Unix layout's file names, and the prefix its history files start with.
    assertPatched(dir, "20031103_215651", "20031103_215647", "/home/builduser/");
  }

  @Test
  public void traceShowsSubstitutionsAndJarCommands() throws Exception {
    File dir = layOut();
    run("y\n", dir.getPath(), "-trace");
    assertEquals(output, 0, exitCode);
    // Trace prints the jar tool of the install's own java/bin, run once per manifest, and each
    // return code.
    String jarTool = base(dir) + "/java/bin/jar umf ";
    for (String text : new String[] {"BUFFER1 BEFORE substitution:\n", "BUFFER1 AFTER substitution:\n",
        "Running " + jarTool + base(dir) + "/properties/version/backup/MANIFEST1.MF ",
        "Running " + jarTool + base(dir) + "/properties/version/backup/MANIFEST2.MF ", "RC=0"}) {
      assertTrue(text, output.contains(text));
    }
  }

  @Test
  public void prePatchOnWindowsRewritesHistoryAndUndoJars() throws Exception {
    File dir = layOut("windows");
    // usage is private and takes String[]; casting the array to Object passes it as one argument
    // instead of spreading it as varargs.
    Method usage = PrePatcher.class.getDeclaredMethod("usage", String[].class);
    usage.setAccessible(true);
    usage.invoke(null, (Object) new String[] {dir.getPath()});
    PrePatcher.Windows();
    // Windows layout stamps, and its old prefix C:\WASBuild\.
    assertPatched(dir, "20031103_203711", "20031103_203712", "C:\\WASBuild\\");
  }

  @Test
  public void failuresAreReported() throws Exception {
    File dir = layOut();
    // Without the last history file nothing is written: the snapshot, already lacking that file,
    // stays the same.
    Files.delete(base(dir).resolve("properties/version/history/PQ78374.efixApplied"));
    Map<String, String> before = snapshot(dir);
    run("y\n", dir.getPath());
    assertTrue(output, output.contains("An error has occurred that has prevented the successful completion"));
    assertTrue(output.contains("***Not successfully completed. Errors occured.***"));
    assertEquals(before, snapshot(dir));

    // a read-only last history file: the two written before it keep their new content
    dir = layOut();
    base(dir).resolve("properties/version/history/PQ78374.efixApplied").toFile().setWritable(false);
    run("y\n", dir.getPath());
    assertTrue(output, output.contains("***Not successfully completed. Errors occured.***"));
    // Both files are checked for the new base under logs/update.
    assertTrue(history(dir, "event.history").contains(base(dir) + "/logs/update/"));
    assertTrue(history(dir, "PQ78419.efixApplied").contains(base(dir) + "/logs/update/"));

    dir = layOut();
    // A jar tool that exits 3 must stop the run with exit 255 and report RC=3, matched as printed.
    Files.writeString(base(dir).resolve("java/bin/jar"), "#!/bin/sh\nexit 3\n");
    run("y\n", dir.getPath());
    assertEquals(255, exitCode);
    assertTrue(output, output.contains("The update was not successfull  RC=3"));
    assertFalse(output.contains("All done"));
  }
}
