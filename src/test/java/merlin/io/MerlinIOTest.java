/*
 * Tests opening saved models. The cases are a file written by ModelEditor with an occupant outside
 * its room, files of unknown old and too-new versions, and a version-168 file whose urn is a
 * legacy class written under its current name. writeOld builds such files by hand, with the header
 * the reader expects.
 */
package merlin.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.ObjectStreamField;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import editor.ModelEditor;

import merlin.data.MerlinData;
import merlin.data.MerlinData.Occupant;
import merlin.data.MerlinData.Profile;
import merlin.legacy.v0168.thunderheadeng.util.stat.InfiniteUrn;
import merlin.io.MerlinIO.BadVersionException;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.stat.Urn;

class MerlinIOTest
{
  /**
   * Package prefix that the legacy classes carry and that writeOld strips from class names in the
   * stream.
   */
  static final String LEGACY = "merlin.legacy.v0168.";

  @TempDir
  File dir;

  MerlinIO.OpenResult open( MerlinIO io, String file ) throws Exception
  {
    // Runs each validation task at once, so the warnings are complete when openModel returns.
    return io.openModel(null, file, (progress, task) -> task.run(), null);
  }

  @Test
  void savedModelOpensWithItsWarnings() throws Exception
  {
    File txt = new File(dir, "m.txt");
    String pth = new File(dir, "m.pth").getPath();
    // Ann stands at x 12 while the Lobby spans x 0..10, which should give exactly one warning.
    Files.write(txt.toPath(), List.of("room \"Lobby\" 0 0 10 8", "profile \"slow\" 0.8", "occupant \"Floor 1/Ann\" \"Lobby\" \"slow\" 12 3 0.8"));
    ModelEditor.main(new String[] { txt.getPath(), pth });

    MerlinIO io = new MerlinIO();
    MerlinIO.OpenResult res = open(io, pth);
    Occupant back = res.data.occupants.get(0);
    // Serialization keeps the occupant's room the same object as the model's room.
    assertSame(res.data.rooms.get(0), back.room);
    assertEquals(0.8, back.profile.speed.draw(new Random()));
    assertEquals(List.of("Occupant Floor 1/Ann lies outside room Lobby."), res.warnings.stream().map(IWarning::getMessage).collect(Collectors.toList()));
    assertTrue(io.isTopologyResetNeeded());
  }

  @Test
  void unknownOldAndNewerVersionsAreRefused() throws Exception
  {
    // Both numbers are expected to be refused; tooNew must be set only for the one above the
    // current version.
    for (int version : new int[] { 50, MerlinIO.Version.curr().num + 1 })
    {
      String file = writeOld(version, new MerlinData(), null);
      BadVersionException e = assertThrows(BadVersionException.class, () -> open(new MerlinIO(), file));
      assertEquals(version != 50, e.tooNew);
    }
  }

  /**
   * Builds a legacy urn by reflection with three entries and writes it under the current class
   * name as a version-168 file. It then checks that the reader yields today's InfiniteUrn whose
   * 100 draws give exactly 1.0 and 1.5, never the middle entry's 9.9.
   */
  @Test
  void version168UrnOpensAsTodaysUrn() throws Exception
  {
    InfiniteUrn<Double> old = new InfiniteUrn<>();
    InfiniteUrn.Entry<?>[] balls = new InfiniteUrn.Entry<?>[3];
    double[][] fVal = { { 0, 1.0 }, { 0.25, 9.9 }, { 0.25, 1.5 } };
    for (int i = 0; i < 3; i ++)
    {
      InfiniteUrn.Entry<Double> entry = new InfiniteUrn.Entry<>();
      entry.f = fVal[i][0];
      entry.val = fVal[i][1];
      balls[i] = entry;
    }
    // The legacy urn keeps its entries in a private field, set here through reflection.
    Field field = InfiniteUrn.class.getDeclaredField("d_ballWeights");
    field.setAccessible(true);
    field.set(old, balls);
    MerlinData md = new MerlinData();
    md.profiles.add(new Profile());
    // Every Urn is swapped for the legacy urn while writing, so this value only marks where the
    // urn goes.
    md.profiles.get(0).speed = new Urn<>();

    String file = writeOld(168, md, old);
    Urn<Double> speed = open(new MerlinIO(), file).data.profiles.get(0).speed;
    assertTrue(speed instanceof thunderheadeng.util.stat.InfiniteUrn);
    Random rng = new Random(1);
    assertEquals(Set.of(1.0, 1.5), IntStream.range(0, 100).mapToObj(i -> speed.draw(rng)).collect(Collectors.toSet()));
  }

  /** Writes a model as a file of the given version, with each urn written as {@code oldUrn} and legacy classes under their old names. */
  String writeOld( int version, MerlinData md, InfiniteUrn<Double> oldUrn ) throws IOException
  {
    File file = new File(dir, "v" + version + ".pth");
    try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))
    {
      {
        // Instance initializer: replaceObject is called only once replacement is enabled.
        enableReplaceObject(true);
      }

      @Override
      protected Object replaceObject( Object obj )
      {
        return (obj instanceof Urn ? oldUrn : obj);
      }

      @Override
      protected void writeClassDescriptor( ObjectStreamClass desc ) throws IOException
      {
        // Classes outside the legacy package keep the standard descriptor.
        if (!desc.getName().startsWith(LEGACY))
        {
          super.writeClassDescriptor(desc);
          return;
        }
        // Writes the descriptor fields in the standard order: name, serialVersionUID, flags, field
        // count, then each field's type code, name and, for object fields, type string. The legacy
        // prefix is removed, so the stream names the current classes. Type strings use '/'
        // separators, so "Lmerlin/legacy/v0168/a/B;" becomes "La/B;".
        writeUTF(desc.getName().substring(LEGACY.length()));
        writeLong(desc.getSerialVersionUID());
        // Only the serializable flag is written, so no class-specific writeObject data is
        // announced.
        writeByte(ObjectStreamConstants.SC_SERIALIZABLE);
        writeShort(desc.getFields().length);
        for (ObjectStreamField f : desc.getFields())
        {
          writeByte(f.getTypeCode());
          writeUTF(f.getName());
          if (!f.isPrimitive()) writeObject(f.getTypeString().replace(LEGACY.replace('.', '/'), ""));
        }
      }
    })
    {
      // Same order MerlinOIS reads: version, a second int, the revision string, then the model.
      oos.writeInt(version);
      oos.writeInt(MerlinIO.TECI_VERSION);
      oos.writeObject("old");
      oos.writeObject(md);
    }
    return file.getPath();
  }
}
