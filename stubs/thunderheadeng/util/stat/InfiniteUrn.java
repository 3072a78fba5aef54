// Stand-in for the maker's utility library, which no registry serves.
package thunderheadeng.util.stat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/** Draws with replacement: each ball with probability weight / total weight. */
public class InfiniteUrn<T> extends Urn<T>
{
  private static final long serialVersionUID = 1L;

  private final LinkedHashMap<T,Double> d_weights;

  public InfiniteUrn( Map<T,Double> weights )
  {
    d_weights = new LinkedHashMap<>(weights);
  }

  @Override
  public T draw( Random rng )
  {
    double f = rng.nextDouble() * d_weights.values().stream().mapToDouble(w -> w).sum();
    T ball = null;
    for (Map.Entry<T,Double> entry : d_weights.entrySet())
    {
      if (entry.getValue() <= 0) continue;
      ball = entry.getKey();
      f -= entry.getValue();
      if (f < 0) break;
    }
    return ball;
  }
}
