// Stand-in for the maker's utility library, which no registry serves.
package thunderheadeng.util;

public class TaskProgress
{
  public final String title;

  public TaskProgress( String title )
  {
    this.title = title;
  }
}
