// Stand-in for the maker's utility library, which no registry serves.
package thunderheadeng.util;

public class CancelledException extends Exception
{
  private static final long serialVersionUID = 1L;
}
