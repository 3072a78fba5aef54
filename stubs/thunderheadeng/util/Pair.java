// Stand-in for the maker's utility library, which no registry serves.
package thunderheadeng.util;

public class Pair<T1,T2>
{
  public final T1 v1;
  public final T2 v2;

  public Pair( T1 v1, T2 v2 )
  {
    this.v1 = v1;
    this.v2 = v2;
  }
}
