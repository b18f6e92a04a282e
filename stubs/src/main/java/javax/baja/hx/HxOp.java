/*
 * Stand-in for the host's HxOp: reads posted fields, and saves an uploaded file into the station home.
 */
package javax.baja.hx;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.baja.file.BIFile;
import javax.baja.sys.Sys;
import javax.baja.web.WebOp;
import javax.servlet.http.Part;

public class HxOp
{
  private final WebOp op;

  public HxOp(WebOp op) { this.op = op; }

  /** The posted field, or null. */
  public String getFormValue(String name) { return op.getRequest().getParameter(name); }

  /** The uploaded file saved into the station home, or null when no file was chosen. */
  public BIFile getFile(String name) throws Exception
  {
    Part part = op.getRequest().getPart(name);
    if (part == null || part.getSubmittedFileName() == null || part.getSubmittedFileName().isEmpty())
      return null;
    String fileName = new File(part.getSubmittedFileName()).getName();
    try (InputStream in = part.getInputStream()) {
      Files.copy(in, new File(Sys.getStationHome(), fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return new BIFile(fileName);
  }
}
