/*
 * Stand-in for the host's BIFile: a file in the station's file space.
 */
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.baja.sys.Sys;

public class BIFile
{
  private final String name;

  /** A file by its path under the station home. */
  public BIFile(String name) { this.name = name; }

  public FilePath getFilePath() { return new FilePath("file:^" + name); }

  public void delete() throws IOException { Files.delete(new File(Sys.getStationHome(), name).toPath()); }
}
