/*
 * Reads a saved model. The constructor consumes the header at once (version, a second int,
 * revision), so the version methods work right after construction, and readModel then reads the
 * model object. Unless validation is skipped, readModel hands a check to the caller's runner. That
 * check fills the warnings and the topology-reset flag, so they are complete only after the runner
 * has run the task. resolveClass sends class names in files older than version 169 to their legacy
 * forms.
 */
package merlin.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.function.BiConsumer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.MerlinData.Occupant;
import merlin.data.MerlinData.Room;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

public class MerlinOIS extends ObjectInputStream
{
  /** Answers the questions that opening a file may raise. */
  public interface DecisionMaker
  {
  }

  /**
   * When true, the validation runner is never called, so it may be null.
   */
  private final boolean d_skipValidation;
  private final BiConsumer<TaskProgress,Runnable> d_runValidationTask;
  private final int d_version;
  private final String d_revision;
  private final WarningReport<IWarning> d_warnings = new WarningReport<>();
  private boolean d_topologyResetNeeded = false;

  public MerlinOIS( InputStream in, boolean skipValidation, BiConsumer<TaskProgress,Runnable> runValidationTask ) throws IOException, ClassNotFoundException
  {
    super(in);
    d_skipValidation = skipValidation;
    d_runValidationTask = runValidationTask;

    // The header must be read in the order it was written; the second int is read and dropped.
    d_version = readInt();
    readInt(); // TECI version
    d_revision = (String)readObject();
  }

  public boolean canOpenVersion()
  {
    // Newer files pass here without a lookup; an older number passes only when getVersion returns
    // an entry for it.
    return isNewer() || MerlinIO.Version.getVersion(d_version) != null;
  }

  public boolean isNewer()
  {
    return MerlinIO.Version.curr().isPrior(d_version);
  }

  public String getRevision()
  {
    return d_revision;
  }

  public boolean isTopologyResetNeeded()
  {
    return d_topologyResetNeeded;
  }

  public WarningReport<IWarning> getWarnings()
  {
    return d_warnings;
  }

  public MerlinData readModel( DecisionMaker decisions ) throws IOException, ClassNotFoundException
  {
    MerlinData md = (MerlinData)readObject();
    // With a runner that runs the task at once, as the tests use, the warnings are ready when this
    // method returns.
    if (!d_skipValidation) d_runValidationTask.accept(new TaskProgress(Intl.intl("Validating model")), () -> validate(md));
    return md;
  }

  private void validate( MerlinData md )
  {
    for (Occupant occ : md.occupants)
    {
      Room room = occ.room;
      // Bounds are inclusive: an occupant at x 12 in a room spanning 0 to 10 gets a warning and
      // sets the reset flag.
      if (occ.x < room.x1 || occ.x > room.x2 || occ.y < room.y1 || occ.y > room.y2)
      {
        String msg = String.format(Intl.intl("Occupant %s lies outside room %s."), occ.path, room.name);
        d_warnings.add(() -> msg);
        d_topologyResetNeeded = true;
      }
    }
  }

  /**
   * Files before version 169 name classes that now have a legacy form under
   * merlin.legacy.v0168; those resolve to it.
   */
  @Override
  protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
  {
    if (MerlinIO.Version.VER_0169.isLater(d_version))
    {
      try
      {
        // Prefixes the legacy package and keeps any array prefix, so "a.B" becomes
        // "merlin.legacy.v0168.a.B" and "[La.B;" becomes "[Lmerlin.legacy.v0168.a.B;". The class
        // is looked up without initializing it.
        return Class.forName(desc.getName().replaceFirst("^(\\[+L)?", "$1merlin.legacy.v0168."), false, getClass().getClassLoader());
      }
      catch (ClassNotFoundException e)
      {
        // no legacy form: the class itself
      }
    }
    // Also reached for files of version 169 and later, and for old names that have no legacy form.
    return super.resolveClass(desc);
  }
}
