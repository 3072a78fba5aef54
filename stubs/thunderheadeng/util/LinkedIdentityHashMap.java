// Stand-in for the maker's utility library, which no registry serves.
package thunderheadeng.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map whose keys compare by identity and which iterates in insertion order. */
public class LinkedIdentityHashMap<K,V> extends AbstractMap<K,V>
{
  private final Map<K,Entry<K,V>> d_index = new IdentityHashMap<>();
  private final List<Entry<K,V>> d_entries = new ArrayList<>();

  @Override
  public V put( K key, V val )
  {
    Entry<K,V> entry = d_index.get(key);
    if (entry != null) return entry.setValue(val);
    entry = new SimpleEntry<>(key, val);
    d_index.put(key, entry);
    d_entries.add(entry);
    return null;
  }

  @Override
  public V get( Object key )
  {
    Entry<K,V> entry = d_index.get(key);
    return (entry != null ? entry.getValue() : null);
  }

  @Override
  public boolean containsKey( Object key )
  {
    return d_index.containsKey(key);
  }

  @Override
  public Set<Entry<K,V>> entrySet()
  {
    return new AbstractSet<Entry<K,V>>()
    {
      @Override
      public Iterator<Entry<K,V>> iterator()
      {
        return d_entries.iterator();
      }

      @Override
      public int size()
      {
        return d_entries.size();
      }
    };
  }
}
