// Stand-in for the maker's utility library, which no registry serves.
package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;

public class PropertySet implements IPropertySet
{
  private final Map<Prop<?>,Object> d_map = new HashMap<>();

  @Override
  public <T> void set( Prop<T> prop, T val )
  {
    d_map.put(prop, val);
  }

  @Override
  public <T> void remove( Prop<T> prop )
  {
    d_map.remove(prop);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T get( Prop<T> prop )
  {
    return (T)d_map.get(prop);
  }

  @Override
  public <T> boolean isDefined( Prop<T> prop )
  {
    return d_map.containsKey(prop);
  }
}
