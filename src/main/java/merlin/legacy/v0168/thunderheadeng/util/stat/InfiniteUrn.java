/*
 * Converts an urn saved in an older serialized layout into the current urn classes at
 * deserialization time.
 */
package merlin.legacy.v0168.thunderheadeng.util.stat;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.Urn;

/**
 * Legacy serialized form of an infinite urn, stored as cumulative ball
 * weights.  It is replaced by the current urn types when deserialized.
 */
public class InfiniteUrn<T> implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Entry<T>[] d_ballWeights;

  /**
   * d_ballWeights holds cumulative start points in order, so each weight is the next entry's f
   * minus this entry's f, with 1 closing the last. For example, f values 0, 0.3, 0.3 give weights
   * 0.3, 0 and 0.7.
   */
  private Map<T,Double> getWeights()
  {
    Map<T,Double> map = new LinkedIdentityHashMap<>();
    for (int i = 0; i < d_ballWeights.length; i ++)
    {
      Entry<T> entry = d_ballWeights[i];
      double nextF = (i < d_ballWeights.length - 1 ? d_ballWeights[i+1].f : 1);
      double weight = (nextF - entry.f);
      map.put(entry.val,weight);
    }
    return map;
  }

  public static class Entry<T> implements Serializable
  {
    private static final long serialVersionUID = 1L;

    public double f;
    public T val;
  }

  /**
   * Exists only for backwards compatibility.
   */
  private Object readResolve() throws ObjectStreamException
  {
    // Zero-width entries are dropped first, and the case is then chosen by the count of nonzero
    // weights. None gives an empty Urn. One gives a Urn holding just that value, with its weight
    // discarded. More go into the current InfiniteUrn as a value-to-weight map.
    List<Pair<T,Double>> weightsExcludingZeros = new ArrayList<>();
    for (Map.Entry<T,Double> checkForBadRefEntry : getWeights().entrySet())
    {
      if (checkForBadRefEntry.getValue() != 0)
      {
        weightsExcludingZeros.add(new Pair<>(checkForBadRefEntry.getKey(), checkForBadRefEntry.getValue()));
      }
    }
    //Now recreate this version of the Urn
    if (weightsExcludingZeros.isEmpty())
    {
      return new Urn<>();
    }
    else if (weightsExcludingZeros.size() == 1)
    {
      return new Urn<>(weightsExcludingZeros.iterator().next().v1);
    }
    else
    {
      return new thunderheadeng.util.stat.InfiniteUrn<>(weightsExcludingZeros.stream().collect(Collectors.toMap(p -> p.v1,p -> p.v2)));
    }
  }
}
