// Stand-in for the maker's utility library, which no registry serves.
package thunderheadeng.util;

public interface IWarning
{
  String getMessage();
}
