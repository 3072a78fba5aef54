/*
 * Tests case generation on a model of five 10x10 rooms in a row along x, with C disabled and D
 * unoccupiable. Four occupants, two under Visitors and two under Staff, each start where x % 10
 * equals y, with speed 9. randomize is called directly with fixed seeds, so the selections,
 * profile draws and placement rules can be read from the outcome; one test runs generate end to
 * end.
 */
package montecarlo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import editor.ModelEditor;

import merlin.data.MerlinData;
import merlin.data.MerlinData.Occupant;
import merlin.io.MerlinIO;

import montecarlo.CreateCases.DistPos;
import montecarlo.CreateCases.PathFilter;
import montecarlo.CreateCases.PathFilterType;
import montecarlo.CreateCases.ProfileRng;
import montecarlo.CreateCases.RoomRule;

class CreateCasesTest
{
  @TempDir
  File dir;
  File pth;
  CreateCases cases;

  @BeforeEach
  void makeModel() throws Exception
  {
    File txt = new File(dir, "m.txt");
    pth = new File(dir, "m.pth");
    // "fast" lists speeds 1 and 2 at equal weight in the editor's speed:weight form, so neither
    // profile can produce speed 9.
    Files.write(txt.toPath(), List.of("room \"A\" 0 0 10 10", "room \"B\" 10 0 20 10", "room \"C\" 20 0 30 10 disabled",
                                      "room \"D\" 30 0 40 10 unoccupiable", "room \"E\" 40 0 50 10",
                                      "profile \"slow\" 0.5", "profile \"fast\" 1:1 2:1",
                                      "occupant \"F1/Visitors/Ann\" \"A\" \"slow\" 1 1 9", "occupant \"F1/Visitors/Bob\" \"B\" \"slow\" 11 1 9",
                                      "occupant \"F1/Staff/Cat\" \"A\" \"slow\" 2 2 9", "occupant \"F1/Staff/Dan\" \"B\" \"slow\" 12 2 9"));
    ModelEditor.main(new String[] { txt.getPath(), pth.getPath() });
    cases = new CreateCases(pth, 2);
  }

  MerlinData open( File file ) throws Exception
  {
    // Validation runs inline, as in the other helpers.
    return new MerlinIO().openModel(null, file.getPath(), (progress, task) -> task.run(), null).data;
  }

  /** For each occupant (each starts at x % 10 == y, speed 9): P if it moved, S if its speed changed, then its profile. */
  String randomizeOnce( ) throws Exception
  {
    // Each call reads a fresh model from the file, so earlier randomizations don't carry over.
    MerlinData md = open(pth);
    cases.randomize(md, new Random(1));
    // A moved occupant is taken never to land exactly where x % 10 equals y; a new speed is never
    // 9, since slow draws 0.5 and fast 1 or 2.
    return md.occupants.stream().map(occ -> (occ.x % 10 != occ.y ? "P" : "-") + (occ.speed != 9 ? "S" : "-") + occ.profile.name).collect(Collectors.joining(" "));
  }

  @Test
  void writesCasesAndBatFilesBesideTheInput() throws Exception
  {
    byte[] input = Files.readAllBytes(pth.toPath());
    // Only Visitors are included, so Ann and Bob move while Cat and Dan stay.
    cases.filters.put(PathFilterType.INCLUDE, new PathFilter(true, "Visitors"));
    cases.installFolderOverride = new File("/opt/sim");
    // With a fixed seed, running generate twice must rewrite m_2.pth byte for byte.
    cases.d_rseed = 5;
    cases.generate();
    byte[] second = Files.readAllBytes(new File(dir, "m_2.pth").toPath());
    cases.generate();

    assertArrayEquals(second, Files.readAllBytes(new File(dir, "m_2.pth").toPath()));
    assertArrayEquals(input, Files.readAllBytes(pth.toPath()));
    assertEquals("\"" + new File("/opt/sim", CreateCases.SIMULATOR) + "\" \"" + new File(dir, "m_1.pth") + "\"\r\n", Files.readString(new File(dir, "m_1.bat").toPath()));
    List<Occupant> occs = open(new File(dir, "m_1.pth")).occupants;
    // Ann (index 0) started at x 1 and is moved; Cat (index 2) is not selected and keeps x 2.
    assertNotEquals(1, occs.get(0).x);
    assertEquals(2, occs.get(2).x);
  }

  @Test
  void includesApplyBeforeExcludesEachToItsOwnPart() throws Exception
  {
    cases.profRng = ProfileRng.parse("100/\"fast\"");
    cases.filters.put(PathFilterType.EXCLUDE, new PathFilter(false, "Staff"));
    // With no include filter all start selected; EXCLUDE drops Staff from position and speed but
    // not from profile, so all four become fast.
    assertEquals("PSfast PSfast --fast --fast", randomizeOnce());

    cases.filters.put(PathFilterType.EXCLUDE_POS, new PathFilter(false, "Bob"));
    cases.filters.put(PathFilterType.INCLUDE, new PathFilter(true, "F1"));
    cases.filters.put(PathFilterType.INCLUDE_PROFS, new PathFilter(true, "Cat"));
    // Now an include exists, so the selections start empty. INCLUDE F1 selects all four for
    // position and speed, and INCLUDE_PROFS picks Cat's profile. Then EXCLUDE Staff and
    // EXCLUDE_POS Bob leave Ann moved and Bob with only a new speed.
    assertEquals("PSslow -Sslow --fast --slow", randomizeOnce());
  }

  @Test
  void roomRulesBoundWhereOccupantsLand() throws Exception
  {
    // Only Ann and Bob move, starting in A and B.
    cases.filters.put(PathFilterType.INCLUDE_POS, new PathFilter(true, "Visitors"));
    // Rooms seen per rule, in RoomRule order: SAME keeps each in its room, UNION mixes A and B,
    // and ANY adds E but never disabled C or unoccupiable D.
    String[] landed = { "[AnnA, BobB]", "[AnnA, AnnB, BobA, BobB]", "[AnnA, AnnB, AnnE, BobA, BobB, BobE]" };
    for (RoomRule rule : RoomRule.values())
    {
      cases.roomRule = rule;
      Set<String> seen = new TreeSet<>();
      // One Random across 40 tries, so each allowed room shows up.
      Random rng = new Random(1);
      for (int i = 0; i < 40; i ++)
      {
        MerlinData md = open(pth);
        cases.randomize(md, rng);
        for (Occupant occ : md.occupants.subList(0, 2))
        {
          seen.add(occ.path.substring(occ.path.lastIndexOf('/') + 1) + occ.room.name);
          assertTrue(occ.room.x1 <= occ.x && occ.x <= occ.room.x2);
        }
      }
      assertEquals(landed[rule.ordinal()], seen.toString());
    }
  }

  @Test
  void profSpecIsParsedAndChecked() throws Exception
  {
    assertEquals("{slow=50.0, very fast=45.0, null=5.0}", ProfileRng.parse("50/\"slow\":45/\"very fast\"").weights.toString());
    // A spec over 100%, an unquoted name, and a trailing character.
    for (String bad : new String[] { "60/\"slow\":45/\"fast\"", "50/slow", "50/\"slow\";" })
    {
      assertThrows(IllegalArgumentException.class, () -> ProfileRng.parse(bad));
    }
    cases.profRng = ProfileRng.parse("10/\"nope\"");
    // The spec parses, but randomize refuses a name the model lacks.
    assertThrows(IllegalArgumentException.class, this::randomizeOnce);
  }

  @Test
  void uniformPlacementGivesEachOccupantItsOwnCell() throws Exception
  {
    cases.distPosRule = DistPos.UNIFORM;
    Random rng = new Random(1);
    for (int i = 0; i < 20; i ++)
    {
      MerlinData md = open(pth);
      cases.randomize(md, rng);
      // Under SAME, each room holds two occupants on a 2x1 grid, so each half of the room, x
      // offset 0..5 or 5..10, gets one. Four distinct room-half keys show that no cell is shared.
      assertEquals(4, md.occupants.stream().map(occ -> occ.room.name + (int)((occ.x - occ.room.x1) / 5)).distinct().count());
    }
  }
}
