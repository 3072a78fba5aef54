// Stand-in for the maker's utility library, which no registry serves.
package thunderheadeng.util;

public interface IPropertySet
{
  /** A typed key; keys compare by identity. */
  public static class Prop<T>
  {
  }

  <T> void set( Prop<T> prop, T val );

  <T> void remove( Prop<T> prop );

  <T> T get( Prop<T> prop );

  <T> boolean isDefined( Prop<T> prop );
}
