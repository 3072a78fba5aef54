// Stand-in for the maker's utility library, which no registry serves.
package thunderheadeng.util.stat;

import java.io.Serializable;
import java.util.Random;

/** An urn of balls; this one holds one ball, or none. */
public class Urn<T> implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final T d_ball;

  public Urn( )
  {
    this(null);
  }

  public Urn( T ball )
  {
    d_ball = ball;
  }

  /** Returns a ball, or null when the urn is empty. */
  public T draw( Random rng )
  {
    return d_ball;
  }
}
