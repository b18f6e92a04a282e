/*
 * Stand-in for the host's FilePath: a path text.
 */
package javax.baja.file;

public class FilePath
{
  private final String path;

  public FilePath(String path) { this.path = path; }

  public String toString() { return path; }
}
