/*
 * Writes model files as Java serialization preceded by a fixed header, and keeps a set of
 * properties on the stream for as long as it lives.
 */
package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class MerlinOOS extends ObjectOutputStream implements IPropertySet
{
  private final PropertySet d_props = new PropertySet();

  public MerlinOOS( OutputStream out ) throws IOException
  {
    super(out);
    
    // Header order is the current format num, then TECI_VERSION, then a revision string. A reader
    // must consume them in this order before the model object.
    writeInt(MerlinIO.Version.curr().num);
    writeInt(MerlinIO.TECI_VERSION);
    writeObject("2024.1.0813");
  }
  
  /**
   * This just saves the model.  Any UI state is the responsibility of the
   * caller.
   */
  public boolean writeModel( MerlinData md ) throws IOException
  {
    writeObject(md);
    return true;
  }
  
  @Override
  public <T> void set( Prop<T> prop, T val )
  {
    // All property calls delegate to the private PropertySet owned by this stream instance.
    d_props.set(prop, val);
  }

  @Override
  public <T> void remove( Prop<T> prop )
  {
    d_props.remove(prop);
  }
  
  @Override
  public <T> T get( Prop<T> prop )
  {
    return d_props.get(prop);
  }

  @Override
  public <T> boolean isDefined( Prop<T> prop )
  {
    return d_props.isDefined(prop);
  }
}
