/*
 * Stand-in for the host's BComponent: a named component with property values and children.
 * Adding a child asks the child's isParentLegal and refuses the add when it says no.
 */
package javax.baja.sys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BComponent
{
  private final Map<Property, Object> values = new HashMap<>();
  private final List<BComponent> children = new ArrayList<>();
  private String name = "";
  private boolean running;

  protected static Property newProperty(int flags, Object defaultValue, Object facets)
  {
    // Flags and facets are dropped in this stub; in Niagara they stay with the property.
    return new Property(defaultValue);
  }

  public String getString(Property p) { return (String) values.getOrDefault(p, p.defaultValue); }

  public void setString(Property p, String v, Object context) { values.put(p, v); }

  public String getName() { return name; }

  public boolean isRunning() { return running; }

  public boolean isParentLegal(BComponent parent) { return true; }

  public List<BComponent> getChildren() { return children; }

  public void add(String childName, BComponent child)
  {
    if (!child.isParentLegal(this))
      throw new IllegalArgumentException("Illegal parent for " + childName);
    child.name = childName;
    children.add(child);
  }

  /** Puts this component and its children into the running state. */
  public void start() throws Exception
  {
    running = true;
    for (BComponent child : children) child.start();
  }
}
