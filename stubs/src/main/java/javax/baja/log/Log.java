/*
 * Stand-in for the host's Log: prints each message with the log's name.
 */
package javax.baja.log;

public class Log
{
  private final String name;

  private Log(String name) { this.name = name; }

  public static Log getLog(String name) { return new Log(name); }

  public void message(String text) { System.out.println(name + ": " + text); }
}
