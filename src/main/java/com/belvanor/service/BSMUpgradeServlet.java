/*
 * Serves an upgrade web page, accepts a zip upload through a POST to /<servletName>/postgui.html,
 * and serves a reboot page that restarts the platform. An upload flows through doPost: the archive
 * is unpacked into the station's goi directory, version.conf there is read and its CHECKSUM is
 * compared with a value derived from the unpacked byte count, and only on a match are the module
 * jar, the LMBC firmware files and the new gui directory installed. The static upgradeInProgress
 * flag, taken through tryLockUpgrade, is shared by uploads and reboots so that only one of them
 * runs at a time. The byte counter filesize is instance state that initFields must zero before
 * each unzipToDest call.
 */
package com.belvanor.service;

import com.tridium.platform.BSystemPlatformService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.hx.HxOp;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;
import javax.baja.web.BWebServlet;
import javax.baja.web.WebOp;
import javax.baja.xml.XParser;

/**
 * Web servlet that accepts SegmentManager upgrade archives and
 * reboots the platform on request.
 */

public class BSMUpgradeServlet
  extends BWebServlet
{
////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////

  public static final Property servletName = newProperty(1, "smupgrade", null);

  /**
   * Get the servletName property.
   *
   * @see com.belvanor.service.BSMUpgradeServlet#servletName
   */
  public String getServletName() {
      return getString(servletName);
  }

  /**
   * Set the servletName property.
   *
   * @see com.belvanor.service.BSMUpgradeServlet#servletName
   */
  public void setServletName(String v) {
      setString(servletName, v, null);
  }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSMUpgradeServlet.class);

  /**
   * Get the type of this servlet.
   */
  public Type getType() { return TYPE; }

  /** Set while an upload is processed or after a reboot was requested */
  private static volatile boolean upgradeInProgress;


////////////////////////////////////////////////////////////////
// Declarations
////////////////////////////////////////////////////////////////

  private static final String HTML_HEADER =   // immutable
    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" +
    "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">\n" +
    "<head>\n" +
    "  <meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />\n" +
    "  <style type=\"text/css\">\n" +
    "    .body {\n" +
    "      font-size: 10pt;\n" +
    "    }\n" +
    "    .noshow {\n" +
    "      display:none;\n" +
    "    }\n" +
    "    .normal {\n" +
    "      display:block;\n" +
    "    }\n" +
    "    #logoffbtn {\n" +
    "      float:right;\n" +
    "    }\n" +
    "  </style>\n" +
    "</head>\n";


  /** Logger */
  private static Log log = Log.getLog("com.belvanor.service");

//////////////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////////////

  /**
   * Filter on the station tree to ensure this component is not added to anything
   * other then what is allowed
   **/
  public boolean isParentLegal(BComponent c)
  {
     // Before the component is running any parent is accepted; once running, only a BWebService
     // whose name is exactly "WebService" can hold it.
     if (!isRunning()) return true;
     if (c.getName().equals("WebService"))
         if (c instanceof BWebService) return true;

     return false;
  }

//////////////////////////////////////////////////////////////////////////
// Servlet Lifecycle
//////////////////////////////////////////////////////////////////////////

  /**
   * Handle a GET http request.  Serves the upgrade and reboot pages.
   */
  public void doGet(WebOp op)
     throws Exception
  {

    // Dispatch compares the whole request URI, ignoring case, with "/" plus servletName plus the
    // page name, so with the default name "/SMUPGRADE/Upgrade.html" also reaches upgrade(); any
    // other path falls through to the base servlet.
    String requestURI = op.getRequest().getRequestURI();
    String localRoot = new StringBuffer("/").append(getServletName()).toString();
    if (requestURI.equalsIgnoreCase(localRoot+"/upgrade.html")) {
        upgrade(op);
    }
    else if (requestURI.equalsIgnoreCase(localRoot+"/reboot-request.html")) {
        reboot(op);
    }
    else {
        super.doGet(op);
    }
  }

  /**
   * Servlet started.
   */
  public void serviceStarted()
    throws Exception
  {
    super.serviceStarted();
  }

  /**
   * Handle an upgrade file upload.
   */
  public void doPost(WebOp op)
    throws Exception
  {
    // These flags feed response(): unzipped and ok choose the error page, while the other three
    // report which install steps succeeded.
    boolean guiUpdated = false;
    boolean firmUpdated = false;
    boolean moduleUpdated = false;
    boolean unzipped = false;
    boolean ok = false;

    // Requests to any other path skip all processing and still get the response page with every
    // flag false, which reports an unzip failure.
    String localRoot = new StringBuffer("/").append(getServletName()).toString();
    String requestURI = op.getRequest().getRequestURI();

    //check first for right URL before doing any processing.
    if (requestURI.equalsIgnoreCase(localRoot+"/postgui.html")) {
        //lock out other posts
        if (!tryLockUpgrade()) {
            // When the lock is already held, the uploaded file is still removed so a rejected post
            // leaves no temporary file behind; the lock itself is not touched because it belongs
            // to the other request.
            HxOp hxop = new HxOp(op);
            if (hxop.getFormValue("upgradefilename") != null) {
                BIFile f = hxop.getFile("upgradefile");
                if (f != null) {
                    try { f.delete(); } catch (IOException e) { }
                }
            }
            // Returns before the try block, so the finally that clears upgradeInProgress never
            // runs for a rejected post.
            rejectPost(op);
            return;
        }

        try {
            // The hidden field upgradefilename is filled by the page's setFilename script; a post
            // without it is ignored and only the response page is written.
            HxOp hxop = new HxOp(op);
            if (hxop.getFormValue("upgradefilename") != null) {
                BIFile f = hxop.getFile("upgradefile");
                if (f != null) {
                    String srcFileName = f.getFilePath().toString();

                    // All later paths (goi, gui, gui.old, ws) are built from this canonical
                    // station home, and loadVersions recomputes the same path to find
                    // goi/version.conf.
                    String stationHome = Sys.getStationHome().getCanonicalPath();

                    //recreate an empty staging directory
                    BFileSystem.INSTANCE.delete(new FilePath(stationHome + "/goi"));
                    (new File(stationHome+"/goi")).mkdir();

                    // filesize is an instance field that unzipToDest only adds to, so without this
                    // reset the count from an earlier upload would be carried into the checksum
                    // test.
                    initFields();  //reset the unpacked byte count

                    // The first six characters of the upload's file path string are dropped before
                    // it is joined to the station home; the archive must contain the entry
                    // images/sunshine.png to be unpacked at all.
                    unzipped = unzipToDest(stationHome+'/'+srcFileName.substring(6),
                                       stationHome+"/goi", "images/sunshine.png" );

                    if (unzipped) {
                        Properties p = null;
                        try {
                            // Must run while the unpacked files are still in goi, since the later
                            // move renames goi to gui; a missing file or a bad CHECKSUM number
                            // lands in the catch and leaves ok false.
                            p = loadVersions();
                            String currModuleVer = getModuleVersion();
                            String newModuleVer = p.getProperty("MVER");
                            //checksum over the unpacked bytes, version.conf excluded
                            int cs = Integer.parseInt(p.getProperty("CHECKSUM", "-1"));
                            // The test compares the CHECKSUM value with seven times the unpacked
                            // byte count plus that count modulo 345; for example 1000 bytes gives
                            // 7000 + 310 = 7310. A missing CHECKSUM defaults to -1, which a
                            // non-negative count cannot produce.
                            if (cs == (filesize*7)+(filesize % 345)) {
                                ok = true;
                            }
                            
                            // When getModuleVersion fails it returns an empty string rather than
                            // null, so this comparison still runs; its result does not change ok.
                            if (currModuleVer != null && newModuleVer != null) {
                                if (!currModuleVer.equals(newModuleVer)) {
                                    //build numbers are computed, but acceptance depends only on the checksum
                                    int currBuild = convertBuildVersionString(currModuleVer);
                                    int newBuild = convertBuildVersionString(newModuleVer);
                                }
                            }
                        }
                        catch (Exception e) {
                            log.message("Unable to open properties file.");
                        }

                        // Install order is module jar, then firmware, then gui; the module and
                        // firmware steps report their own success and do not stop the gui swap
                        // when they fail.
                        if (ok) {
                            //install module file
                            moduleUpdated = installModule(stationHome+"/goi/segmentManager.jar");
                            firmUpdated = installBCFirmware(stationHome+"/goi", stationHome+"/ws");
                            // The swap keeps the running gui as gui.old until goi has been moved
                            // into place, and only then deletes it, so a failure between the moves
                            // can be undone below.
                            try {
                                //back up current gui
                                BFileSystem.INSTANCE.move(new FilePath(stationHome+"/gui"),
                                                          new FilePath(stationHome+"/gui.old"));
                                //move goi to gui
                                BFileSystem.INSTANCE.move(new FilePath(stationHome+"/goi"),
                                                          new FilePath(stationHome+"/gui"));
                                //remove old gui
                                BFileSystem.INSTANCE.delete(new FilePath(stationHome+"/gui.old"));
                                guiUpdated = true;
                            }
                            catch (Exception e) {
                                // Rollback moves gui.old back to gui; if the failure came from the
                                // first move, that move also fails and is ignored, leaving gui as
                                // it was.
                                e.printStackTrace();
                                //put the current gui back
                                try { BFileSystem.INSTANCE.move(new FilePath(stationHome+"/gui.old"),
                                                                new FilePath(stationHome+"/gui")); } catch (Exception e2) { }
                            }
                        }
                        else {
                            log.message("Invalid upgrade file. ");
                        }
                    }
                    // The uploaded file is deleted whether or not the archive unpacked or passed
                    // the checksum.
                    try { f.delete(); } catch (IOException e) {}
                }
                else {
                    log.message("could not find file");
                }
            }
        }
        finally {
            // Clears the lock taken by tryLockUpgrade on every path out of the try block,
            // including exceptions, so a failed upload does not block later posts or reboots.
            upgradeInProgress = false;
        }
    }

    // response() takes ok as its found argument and unzipped as its valid argument.
    response(op, ok, unzipped, firmUpdated, moduleUpdated, guiUpdated);
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /** Sets the upgrade lock; false when it was already set */
  private static synchronized boolean tryLockUpgrade()
  {
    // Check and set happen inside one synchronized static method, so two requests cannot both see
    // false and both proceed; releasing is a plain write of false to the volatile field.
    if (upgradeInProgress) return false;
    upgradeInProgress = true;
    return true;
  }

  /**
   * Installs firmware only when both lmbc.bin and lmbc.ver exist in srcDir; old copies in destDir
   * are deleted first, then each file is moved with a separate external mv process.
   */
  private final boolean installBCFirmware(String srcDir, String destDir)
  {
    BufferedReader procRdr = null;

    File f = new File(srcDir+"/lmbc.bin");
    File f2 = new File(srcDir+"/lmbc.ver");

    if (!(f.exists() && f.isFile() &&  f2.exists() && f2.isFile())) return false;

    try {
        //delete old files first
        BFileSystem.INSTANCE.delete(new FilePath(destDir+"/lmbc.bin"));
        BFileSystem.INSTANCE.delete(new FilePath(destDir+"/lmbc.ver"));
        // The command is a single string that Runtime.exec splits on whitespace into arguments, so
        // it does not go through a shell.
        Process p = Runtime.getRuntime().exec(new StringBuffer("mv ").append(srcDir).
                         append("/lmbc.bin ").append(destDir).append("/lmbc.bin").toString());
        // The process output is read to its end and logged before waitFor, so the child cannot
        // block on a full output pipe.
        procRdr = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while((line = procRdr.readLine()) != null) {
           log.message(line);
        }
        procRdr.close();
        Process p2 = Runtime.getRuntime().exec(new StringBuffer("mv ").append(srcDir).
                         append("/lmbc.ver ").append(destDir).append("/lmbc.ver").toString());
        procRdr = new BufferedReader(new InputStreamReader(p2.getInputStream()));
        while((line = procRdr.readLine()) != null) {
           log.message(line);
        }
        procRdr.close();
        // Returns true only when both mv processes exit with status 0; any exception is logged and
        // gives false.
        return p.waitFor() == 0 && p2.waitFor() == 0;
     }
    catch (Exception e)
    {
        log.message(e.getMessage());
        e.printStackTrace();
    }
    return false;
  }

  /**
   * Moves the given jar into the modules directory under the Baja home with an external mv;
   * returns false when the file is absent or mv exits non-zero.
   */
  private final boolean installModule(String srcFile)
  {
      File f = new File(srcFile);
      if (f.exists() && f.isFile()) {
          BufferedReader procRdr;
          try {
              String home = Sys.getBajaHome().getCanonicalPath();
              Process p = Runtime.getRuntime().exec(new StringBuffer("mv ").
                           append(srcFile).append(' ').append(home).append("/modules").toString());
              procRdr = new BufferedReader(new InputStreamReader(p.getInputStream()));
              String line;
              while((line = procRdr.readLine()) != null) { log.message(line); }
              procRdr.close();
              return p.waitFor() == 0;
           }
          catch (Exception e)
          {
              e.printStackTrace();
          }
      }
      return false;
  }

  /**
   * Unpacks the zip at src into destDir in two passes: the first only checks that an entry named
   * exactly checkForFileName exists, and the second writes every entry. Each byte written from
   * entries other than version.conf is added to filesize. Any IOException, including an unreadable
   * zip, gives false; entries already written before a rejection stay in destDir.
   */
  private final boolean unzipToDest(String src, String destDir, String checkForFileName) {
      try {
          int BUFFER = 2048;
          File srcFile = new File(src);
          File destdir = new File (destDir);

          ZipFile zip = new ZipFile(srcFile, ZipFile.OPEN_READ);
          boolean ok = false;

          //first check if valid upgrade
          for (Enumeration e = zip.entries(); e.hasMoreElements();) {
              ZipEntry entry = (ZipEntry) e.nextElement();
              // The match is on the full entry name, so the marker must sit at that exact path
              // inside the archive, for example images/sunshine.png and not a top-level
              // sunshine.png.
              if ( entry.getName().equals(checkForFileName)) {
                  ok = true; break;
              }
          }

          if (!ok) {
              log.message("Invalid zip file");
              zip.close();
              return false;
          }

          Enumeration zipFileEntries = zip.entries();

          while (zipFileEntries.hasMoreElements()) {
              ZipEntry entry = (ZipEntry)zipFileEntries.nextElement();
              String currentEntry = entry.getName();
              boolean isVerFile = currentEntry.equals("version.conf");

              File destFile = new File(destdir, currentEntry);
              // Entries whose canonical target resolves outside destDir, such as a name containing
              // ../, stop the whole unpack with false.
              if (!isInsideDir(destdir, destFile)) {
                  log.message("Invalid zip file");
                  zip.close();
                  return false;
              }
              // Parent directories are created for every entry, so files unpack correctly even
              // when the zip has no separate directory entries.
              destFile.getParentFile().mkdirs();

              if (!entry.isDirectory()) {
                  BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));

                  int currentByte;
                  byte data[] = new byte[BUFFER];

                  FileOutputStream fos = new FileOutputStream(destFile);
                  BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);

                  while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                      // version.conf is left out of the count because it carries the CHECKSUM
                      // value that the count is compared with.
                      if (!isVerFile) filesize += currentByte;
                      dest.write(data, 0, currentByte);
                  }

                  dest.flush();
                  dest.close();
                  is.close();
              }
          }
          zip.close();
          return true;
      }
      catch (IOException ioe)
      {
          ioe.printStackTrace();
      }
      return false;
  }

  /**
   * Compares canonical paths, so symbolic links and .. segments are resolved before the test.
   */
  private static boolean isInsideDir(File dir, File f) throws IOException {
      String base = dir.getCanonicalPath();
      String path = f.getCanonicalPath();
      // Adding the separator before the prefix test keeps a sibling such as /station/goi2 from
      // counting as inside /station/goi.
      String prefix = base.endsWith(File.separator) ? base : base + File.separator;
      return path.equals(base) || path.startsWith(prefix);
  }

  /**
   * Parses the first three runs of decimal digits as major, minor and build, skipping any
   * non-digit text around them, and packs them as major*10000000 + minor*10000 + build. For
   * example "4.1.25" gives 40010025 and "v3.7" gives 30070000. A string with no digits, or a major
   * part too long for an int, returns -1.
   */
  protected int convertBuildVersionString(String buildver) {
    int i, j, k;
    int major = 0;
    int minor = 0;
    int build = 0;

    int noVersion = -1;

    // Null or empty input returns -1 before any scanning.
    if (buildver == null || buildver.length() == 0) return noVersion;

    //search for start of first number, should be majority number has to be numeric
    for (i=0;i<buildver.length();i++) {
        if ((buildver.charAt(i) >= '0') && (buildver.charAt(i) <= '9'))  break;
    }

    for (j=i;j<buildver.length();j++) {
        //search for a non numeric
        if (!((buildver.charAt(j) >= '0') && (buildver.charAt(j) <= '9')))  break;
    }

    //extract what should be numeric so far
    try {
        // If no digit was found, i equals the length and substring gives an empty string, whose
        // parse failure returns -1.
        if (j >= buildver.length())
            major = Integer.parseInt(buildver.substring(i));
        else
            major = Integer.parseInt(buildver.substring(i, j));
    }
    catch (NumberFormatException nfe) {
        return noVersion;
    }

    //search for start of first number
    for (i=j;i<buildver.length();i++) {
        if ((buildver.charAt(i) >= '0') && (buildver.charAt(i) <= '9'))  break;
    }

    // With no second digit run, the result uses only major, so "12" gives 120000000.
    if (i < buildver.length()) {
        for (j=i;j<buildver.length();j++) {
            //search for a non numeric
            if (!((buildver.charAt(j) >= '0') && (buildver.charAt(j) <= '9')))  break;
            if (j == buildver.length()) break;
        }

        //extract what should be numeric so far
        try {
            if (j >= buildver.length())
                minor = Integer.parseInt(buildver.substring(i));
            else
                minor = Integer.parseInt(buildver.substring(i, j));
        }
        catch (NumberFormatException nfe) {
        }
    }
    else {
        //done.
        if (major >= 0)
            return (major*10000000+minor*10000+build);
        else
            return (major);
    }

    //search for start of next number
    for (k=j;k<buildver.length();k++) {
        if ((buildver.charAt(k) >= '0') && (buildver.charAt(k) <= '9'))  break;
    }

    if (k < buildver.length()) {
        for (j=k;j<buildver.length();j++) {
               //search for a non numeric
               if (!((buildver.charAt(j) >= '0') && (buildver.charAt(j) <= '9')))  break;
        }

        //extract what should be numeric
        try {
            if (j >= buildver.length())
                build = Integer.parseInt(buildver.substring(k));
            else
                build = Integer.parseInt(buildver.substring(k, j));
        }
        catch (NumberFormatException nfe) {
        }
    }
    // Minor or build parts that fail to parse, for being too long for an int, stay 0 instead of
    // failing the whole conversion.
    if (major >= 0)
        return (major*10000000+minor*10000+build);
    else
        return (major);
  }

  /**
   * Replaces every occurrence of expr in src with replacement and returns the new string; for
   * example "a.b.c" with "." and "/" gives "a/b/c".
   */
  private final String strReplace(String src, String expr, String replacement) {
        int j=-1;

        int exprLength = expr.length();
        int replacementLength = replacement.length();

        // Identical expr and replacement would change nothing, so src is returned at once.
        if (expr.equals(replacement)) return src;

        j=src.indexOf(expr);
        // Each new search starts just after the inserted replacement, so text inside a replacement
        // is never matched again; replacing "a" with "aa" in "a" gives "aa".
        while(j>=0) {
            if (j==0) {
                if ((j+exprLength) <= src.length())
                    src = replacement+src.substring(j+exprLength);
                else
                    src = replacement;
            }
            else {
                if ((j+exprLength) <= src.length())
                    src = src.substring(0,j)+replacement+src.substring(j+exprLength);
                else
                    src = replacement;
            }
            //search till not found, check for multiple finds
            j = src.indexOf(expr, j+replacementLength);
        }
        return src;
    }

  /**
   * Reads version.conf from the goi staging directory, so it only finds the file between
   * unzipToDest and the move of goi to gui.
   */
  private final Properties loadVersions() throws IOException {
        String stationHome = Sys.getStationHome().getCanonicalPath();
        FileInputStream in = new FileInputStream(stationHome+"/goi/version.conf");
        Properties p = new Properties();
        p.load(in);
        in.close();
        return p;
    }

  /**
   * Reads the module descriptor from the jar holding the BSegManBacnet service class and returns
   * the vendorVersion attribute of its root element.
   */
  private final String getModuleVersion() {
    BSegManBacnet service = BSegManBacnet.findService();

    //read module.xml from the module jar
    InputStream is = service.getClass().getResourceAsStream("/meta-inf/module.xml");
    // A missing descriptor and a parse failure both give an empty string, never null.
    if (is == null) {
        log.message("Failed to get deviceProperties.xml");
        return "";
    }

    try {
     return XParser.make(is).parse().get("vendorVersion");
    }
    catch (Exception e) {
        e.printStackTrace();
    }
    return "";
  }

  /**
   * Writes the page sent when the upgrade lock is already held; deleting the uploaded file and
   * returning are left to doPost.
   */
  private final void rejectPost(WebOp op) throws IOException {
        op.setContentType("text/html");
        noCache(op);

        PrintWriter out = op.getWriter();

        out.println(getHeader("Reject Post"));
        out.println("<h2>ERROR: Post Rejected. Currently handling upgrade file.</h2>");
        // end of page
        out.println("</body>");
        out.println("</html>");
        //no checks, cleanup done in caller
  }

  /**
   * Chooses one message per outcome: an unzip failure first, then a failed checksum, otherwise the
   * gui result, a firmware line when it was installed, and a Reboot button when a new module was
   * installed, since a module only takes effect after a restart.
   */
  private final void response(WebOp op, boolean found, boolean valid,
                              boolean firm, boolean module, boolean gui)
          throws IOException {
        op.setContentType("text/html");
        noCache(op);

        PrintWriter out = op.getWriter();

        out.println(getHeader("Receive Upload"));

        if (valid) {
            if (found) {
                if (gui)
                    out.println("<h3>New Gui Installed</h3>");
                else
                    out.println("<h2>ERROR: Unable to install new Gui</h2>");

                if (firm)
                    out.println("<h3>Firmware for LMBC installed</h3>");

                if (module) {
                    out.println("<h3>New SegmentManager module installed</h3>");
                    out.println("<p>To complete upgrade, click Reboot button. This will restart the JACE and activate the new SegmentManager module.</p>");
                    // The button's target is written as the literal /smupgrade path, which matches
                    // the default servletName.
                    out.println("<div style=\"text-align:center;\"><input type=\"submit\" value=\"Reboot\" onclick=\"window.location='/smupgrade/reboot-request.html';return false;\"></div>");
                }
                else if (gui)
                    out.println("<h3>Upgrade Complete</h3>");
            }
            else
                out.println("<h2>ERROR: Invalid upgrade archive.</h2>");
        } else
            out.println("<h2>ERROR: Unable to unzip upgrade file</h2>");

                // end of page
        out.println("</body>");
        out.println("</html>");
        //no checks, cleanup done in caller
  }

  /**
   * Takes the upgrade lock so no upload can start during the restart, writes a page with an
   * elapsed-time counter, then reboots the platform through the SystemPlatformService.
   */
  private final void reboot(WebOp op) throws IOException {
        boolean ok = false;
        BSystemPlatformService platform = null;

        op.setContentType("text/html");
        noCache(op);

        PrintWriter out = op.getWriter();

        // The counter script reruns every half second and shows the "completed" heading once the
        // minutes value exceeds 3, that is after four whole minutes.
        out.println(getHeader("Reboot Segment Manager", "<script type=\"text/javascript\">"+
                    "  var start = new Date().getTime();"+
                    "  var done = false;"+
                    "  function counter(){"+
                    "    var diff = new Date().getTime() - start;"+
                    "    var secondsElapsed = diff / 1000;"+
                    "    var minutes = Math.floor(secondsElapsed / 60);"+
                    "    var seconds = Math.floor(secondsElapsed % 60);"+
                    "    if(minutes > 3 && !done){"+
                    "      document.getElementById('completed').setAttribute(\"class\",\"normal\");"+
                    "      done = true;"+
                    "    }"+
                    "    document.getElementById('seconds').innerHTML = seconds;"+
                    "    document.getElementById('minutes').innerHTML = minutes;"+
                    "    window.setTimeout(counter,500);"+
                    "  }"+
                    "</script>"));

        // If an upload holds the lock, only an error is shown and no reboot is attempted.
        if (tryLockUpgrade()) {
            platform =(BSystemPlatformService) (BOrd.make("service:platform:SystemPlatformService").get());
            if (platform == null) {
                // The lock is released only when the platform service cannot be found; on the
                // reboot path it stays set until the station restarts.
                upgradeInProgress = false;
                out.println("<h2>ERROR: Unable to access plaform. Cannot reboot Segment Manager.</h2>");
            }
            else {
                ok = true;
                out.println("<h2>Wait for system to reboot (about 4 minutes)...</h2>");
                out.println("<br/><br/>");
                out.println("<h2 id=\"completed\" class=\"noshow\">Complete. System Ready.</h2>");
                out.println("<div style=\"text-align:center;\">Elapsed Time: <span id=\"minutes\">0</span> minutes <span id=\"seconds\">0</span> seconds</div>");
                out.println("<script type=\"text/javascript\">window.setTimeout(counter,500);</script>");
            }
        }
        else {
            out.println("<h2>ERROR: Upgrade in progress. Cannot reboot Segment Manager.</h2>");
        }
        // end of page
        out.println("</body>");
        out.println("</html>");
        // The page is flushed before the reboot call so the browser receives the counter page
        // before the platform goes down.
        out.flush();

        if (ok) platform.reboot();
  }

  /**
   * Writes the upload form, or an error when an upgrade or reboot holds the lock; this read of the
   * flag takes no lock, so doPost still checks again with tryLockUpgrade.
   */
  private final void upgrade(WebOp op) throws IOException {
        op.setContentType("text/html");
        noCache(op);

        PrintWriter out = op.getWriter();

        out.println(getHeader("Reboot Segment Manager",
                 "<script type=\"text/javascript\">"+
                 "function setFilename(){"+
                 "  var fld = document.getElementById('upgradefile');"+
                 "  var name = document.getElementById('upgradefilename');"+
                 "  name.value = fld.value;"+
                 "}"+
                 "function sending(){"+
                 "  document.getElementById('uploadform').setAttribute(\"class\",\"noshow\");"+
                 "  document.getElementById('sendingdata').setAttribute(\"class\",\"normal\");  "+
                 "}"+
                 "</script>"));

        //if no upgrade is in progress, we can request an upgrade.
        if (!upgradeInProgress) {
            // The form is written with class noshow and only revealed by the script at the end of
            // the page, so without JavaScript just this notice is visible.
            out.println( "<noscript><h2>Javascript Required</h2><br/>Please activate javascript before trying to upload firmware.</noscript>");
            out.println("<br/><br/>");
            out.println("<h2>Upload SegmentManager Software</h2>");
            out.println( "<div id=\"uploadform\" class=\"noshow\">");

            out.println("<form method=\"post\" enctype=\"multipart/form-data\" name=\"tform2\" action=\"/smupgrade/postgui.html\" >");
            out.println("  <input type=\"hidden\" name=\"MAX_FILE_SIZE\" value=\"81920000\"/>" );
            out.println("  <label>Clear All Devices, Schedules and Groups<input type=\"checkbox\" name=\"reset\" /></label> ( Recommended for Downgrades )<br/> ");

            // setFilename copies the chosen file's name into this hidden field, and doPost ignores
            // posts in which upgradefilename is absent.
            out.println( "  <input type=\"hidden\" id=\"upgradefilename\" name=\"upgradefilename\" value=\"\"/>" );
            out.println( "  Select Upgrade File:<input id=\"upgradefile\" name=\"upgradefile\" size=\"30\" type=\"file\" onchange=\"setFilename();\"/><br/>" );
            out.println("  <br/>");
            out.println("  <br/>");
            // sending() hides the form and shows the wait message while the browser is still
            // posting the file.
            out.println("   <input type=\"submit\" name=\"Send\" value=\"Send File\" onclick=\"sending();\" />");
            out.println("   <br/>");
            out.println("   <br/>");
            out.println("   Note: If the upgrade file is large and/or your network connection is slow, it may take a few minutes to upload the file and finish the post. Please be patient.");
            out.println("   ");
            out.println("</form>");
            out.println("</div>");
            out.println("<div id=\"sendingdata\" class=\"noshow\" > ");
            out.println("<h3>Please wait while file uploading...</h3>");
            out.println("   <br/>");
            out.println("   <br/>");
            out.println("   Note: If the upgrade file is large and/or your network connection is slow, it may take a few minutes to upload the file and finish the post. Please be patient.");
            out.println("</div>");
            out.println("");
            out.println("<script type=\"text/javascript\">");
            out.println(" document.getElementById('uploadform').setAttribute(\"class\",\"normal\");");
            out.println("</script>");
        } else {
            out.println("<h2>ERROR: Upgrade in progress. Cannot post upgrades at this time.</h2>");

            // end of page
            out.println("</body>");
            out.println("</html>");
        }
        // end of page
        out.println("</body>");
        out.println("</html>");
  }

  /**
   * Adds no-cache headers and an Expires date of 0, the epoch, so browsers reload these pages and
   * show the current lock state instead of a cached copy.
   */
  private final void noCache(WebOp op) {
    op.getResponse().addHeader("Cache-Control", "no-cache");
    op.getResponse().addHeader("Pragma", "No-Cache");
    op.getResponse().setDateHeader("Expires", 0);
  }

  private final String getHeader(String title) {
    return getHeader(title, "");
  }

  /**
   * Builds the shared page start: the fixed HTML_HEADER, the title, any extra head markup such as
   * scripts, then the opened body with a Log Off button to /logout and the title repeated as a
   * centered heading.
   */
  private final String getHeader(String title, String extra) {
    return new StringBuffer(HTML_HEADER).append(
      "<title>").append(title).append("</title>\n").append(
                 extra).append("\n").append(
    "<body>\n" +
    "<input id=\"logoffbtn\" type=\"submit\" value=\"Log Off\" onclick=\"window.location='/logout';return false;\" />\n" +
    "<h2 style=\"text-align:center;\">").append(title).append("</h2>\n").append(
    "<br/><br/>\n").toString();
  }

//////////////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////////////

  private final void initFields() {
    // Must be called before each unzipToDest, because that method only adds to filesize.
    filesize=0;
  }

  /**
   * Running count of bytes unpacked by unzipToDest, excluding version.conf; doPost compares a
   * value derived from it with the archive's CHECKSUM, and the upgrade lock keeps two uploads from
   * updating it at once.
   */
  private int filesize;

}
