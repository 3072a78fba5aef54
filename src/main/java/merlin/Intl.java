/*
 * Returns every text unchanged, so user-facing strings stay in English.
 */
package merlin;

public class Intl
{
  /** Translates a user-facing string; English is the only language shipped. */
  public static String intl( String text )
  {
    return text;
  }
}
