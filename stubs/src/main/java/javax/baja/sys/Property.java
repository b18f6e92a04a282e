/*
 * Stand-in for the host's Property: a component property with its default value.
 */
package javax.baja.sys;

public final class Property
{
  final Object defaultValue;

  Property(Object defaultValue) { this.defaultValue = defaultValue; }
}
