/*
 * Stand-in for the host's Type: a type record of a class.
 */
package javax.baja.sys;

public final class Type
{
  private final Class<?> typeClass;

  Type(Class<?> typeClass) { this.typeClass = typeClass; }

  public String toString() { return typeClass.getName(); }
}
