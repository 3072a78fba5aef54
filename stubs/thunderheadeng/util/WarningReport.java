// Stand-in for the maker's utility library, which no registry serves.
package thunderheadeng.util;

import java.util.ArrayList;

public class WarningReport<T extends IWarning> extends ArrayList<T>
{
  private static final long serialVersionUID = 1L;
}
