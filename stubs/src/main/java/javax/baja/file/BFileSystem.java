/*
 * Stand-in for the host's BFileSystem: deletes (a whole folder; a missing path is no error)
 * and moves (a missing source throws).
 */
package javax.baja.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class BFileSystem
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  public void delete(FilePath path) throws IOException
  {
    Path root = Paths.get(path.toString());
    if (!Files.exists(root)) return;
    try (Stream<Path> all = Files.walk(root)) {
      for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
    }
  }

  public void move(FilePath from, FilePath to) throws IOException
  {
    Files.move(Paths.get(from.toString()), Paths.get(to.toString()));
  }
}
