/*
 * Makes N randomized copies of a saved model. generate opens the file once and serializes the
 * model to bytes. For each case it deserializes a fresh copy, so randomize, which edits the model
 * in place, always starts from the original; it then writes the case and a BAT file beside the
 * input. randomize first works out from the path filters which occupants get new positions, speeds
 * and profiles, then reassigns profiles, draws speeds from each occupant's profile and finally
 * moves occupants into rooms the room rule allows. One seeded Random drives every draw, so the
 * same seed and settings give the same files.
 */
package montecarlo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.MerlinData.Occupant;
import merlin.data.MerlinData.Profile;
import merlin.data.MerlinData.Room;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.io.MerlinOOS;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.stat.InfiniteUrn;

/**
 * Writes N randomized variations (cases) of a model, each with a BAT file
 * that simulates it.
 */
public class CreateCases
{
  /**
   * File name of the program each BAT file runs, joined to the install folder.
   */
  public static final String SIMULATOR = "simulator.exe";

  /**
   * RANDOM puts each occupant at a random point of a room drawn by area; UNIFORM splits occupants
   * among rooms by area and gives each its own grid cell.
   */
  public enum DistPos { RANDOM, UNIFORM }

  /**
   * Rooms a moved occupant may land in: its own room; any room that held a moved occupant before
   * the move; or any room that is neither disabled nor unoccupiable.
   */
  public enum RoomRule { SAME, UNION, ANY }

  /** In the order the filters apply: includes first, each from less to more specific. */
  public enum PathFilterType
  {
    /**
     * The flags say which selections a filter changes: position, speed, profile; plain INCLUDE and
     * EXCLUDE leave profiles alone. Filters live in an EnumMap, which iterates in declaration
     * order, so this is the order they apply, with at most one filter per type.
     */
    INCLUDE(true,true,false), INCLUDE_POS(true,false,false), INCLUDE_PROPS(false,true,false), INCLUDE_PROFS(false,false,true),
    EXCLUDE(true,true,false), EXCLUDE_POS(true,false,false), EXCLUDE_PROPS(false,true,false), EXCLUDE_PROFS(false,false,true);

    public final boolean pos, props, profs;

    private PathFilterType( boolean pos, boolean props, boolean profs )
    {
      this.pos = pos;
      this.props = props;
      this.profs = profs;
    }
  }

  public static class PathFilter
  {
    public final boolean include;
    public final String pathspec;

    public PathFilter( boolean include, String pathspec )
    {
      this.include = include;
      this.pathspec = pathspec;
    }

    public boolean matches( Occupant occ )
    {
      // Matches only a whole path part: "Visitors" matches "F1/Visitors/Ann" but "Visit" does not,
      // and a pathspec containing '/' matches nothing.
      return List.of(occ.path.split("/")).contains(pathspec);
    }
  }

  /** Chances of each profile name; the null name (unassigned) keeps the profile. */
  public static class ProfileRng
  {
    /**
     * The empty spec parses to 100% unassigned, so by default no occupant's profile changes.
     */
    public static final String DEFAULT = "";
    /**
     * An item is a whole percentage, a slash and a quoted profile name; items are joined by ':'.
     */
    private static final String ITEM = "(\\d+)/\"([^\"]*)\"";

    public final Map<String,Double> weights = new LinkedHashMap<>();

    public static ProfileRng parse( String spec )
    {
      // The whole spec must be empty or a list of items, so unquoted names and trailing characters
      // are refused.
      if (!spec.matches("(" + ITEM + "(:" + ITEM + ")*)?")) throw new IllegalArgumentException(String.format(Intl.intl("Bad PROFSPEC: %s"), spec));
      ProfileRng rng = new ProfileRng();
      double unassigned = 100;
      for (Matcher m = Pattern.compile(ITEM).matcher(spec); m.find(); )
      {
        double pct = Double.parseDouble(m.group(1));
        // A name listed twice gets the sum of its percentages.
        rng.weights.merge(m.group(2), pct, Double::sum);
        unassigned -= pct;
      }
      if (unassigned < 0) throw new IllegalArgumentException(String.format(Intl.intl("PROFSPEC adds up to over 100%%: %s"), spec));
      // The remainder goes to the null key: "50/\"slow\":45/\"very fast\"" gives slow 50, very
      // fast 45, null 5.
      rng.weights.put(null, unassigned);
      return rng;
    }
  }

  /**
   * An empty map selects every occupant for position, speed and profile.
   */
  public final Map<PathFilterType,PathFilter> filters = new EnumMap<>(PathFilterType.class);
  public RoomRule roomRule = RoomRule.SAME;
  public ProfileRng profRng = ProfileRng.parse(ProfileRng.DEFAULT);
  public DistPos distPosRule = DistPos.RANDOM;
  public File installFolderOverride;
  /**
   * Seed of the single Random used for all cases.
   */
  public long d_rseed;

  private final File d_pthFile;
  private final int d_n;

  public CreateCases( File pthFile, int n )
  {
    d_pthFile = pthFile;
    d_n = n;
  }

  public void generate() throws IOException, ClassNotFoundException
  {
    MerlinIO.OpenResult res;
    try
    {
      // The validation task runs at once on this thread, so the warnings are ready for the print
      // below.
      res = new MerlinIO().openModel(null, d_pthFile.getPath(), (progress, task) -> task.run(), null);
    }
    catch (CancelledException | MerlinIO.BadVersionException e)
    {
      throw new IOException(e.getMessage(), e);
    }
    for (IWarning warning : res.warnings) System.out.println(warning.getMessage());

    // The model is written to memory once so each case can read an independent copy of it.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (MerlinOOS oos = new MerlinOOS(bytes))
    {
      oos.writeModel(res.data);
    }
    byte[] asRead = bytes.toByteArray();

    File folder = installFolderOverride;
    if (folder == null)
    {
      try
      {
        // Defaults to the folder that holds this class's code source, such as the jar's folder.
        folder = new File(CreateCases.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
      }
      catch (URISyntaxException e)
      {
        throw new IOException(e);
      }
    }

    // Created once, outside the loop, so case 2 continues the stream case 1 used: the cases
    // differ, yet the whole set repeats for a given seed.
    Random rng = new Random(d_rseed);
    // Only a trailing lowercase ".pth" is stripped; "m.pth" yields m_1.pth, m_1.bat and so on in
    // the input's folder.
    String name = d_pthFile.getName().replaceFirst("\\.pth$", "");
    for (int i = 1; i <= d_n; i ++)
    {
      MerlinData md;
      // Validation is skipped, so the null runner is never called.
      try (MerlinOIS ois = new MerlinOIS(new ByteArrayInputStream(asRead), true, null))
      {
        md = ois.readModel(null);
      }
      randomize(md, rng);

      File pth = new File(d_pthFile.getAbsoluteFile().getParentFile(), name + "_" + i + ".pth");
      MerlinIO.writeModel(pth.getPath(), md);
      System.out.println(pth);
      File bat = new File(pth.getParentFile(), name + "_" + i + ".bat");
      try (PrintWriter out = new PrintWriter(bat))
      {
        // A single line: the quoted simulator path, then the quoted case path, ended with CRLF.
        out.print("\"" + new File(folder, SIMULATOR) + "\" \"" + pth + "\"\r\n");
      }
      System.out.println(bat);
    }
  }

  void randomize( MerlinData md, Random rng )
  {
    // With no include filter, every occupant starts in all three selections; with any include
    // filter, they start empty and only includes add to them.
    boolean all = filters.values().stream().noneMatch(f -> f.include);
    Set<Occupant> pos = new HashSet<>(all ? md.occupants : List.of());
    Set<Occupant> props = new HashSet<>(pos);
    Set<Occupant> profs = new HashSet<>(pos);
    // Includes run before excludes, so for the same selection an exclude wins. Example: INCLUDE
    // F1, INCLUDE_PROFS Cat, EXCLUDE Staff and EXCLUDE_POS Bob leave positions for Ann, speeds for
    // Ann and Bob, and a profile for Cat.
    for (Map.Entry<PathFilterType,PathFilter> entry : filters.entrySet())
    {
      PathFilterType ft = entry.getKey();
      for (Occupant occ : md.occupants)
      {
        if (!entry.getValue().matches(occ)) continue;
        if (ft.pos) select(pos, occ, entry.getValue().include);
        if (ft.props) select(props, occ, entry.getValue().include);
        if (ft.profs) select(profs, occ, entry.getValue().include);
      }
    }

    // Profiles that share a name resolve to the first one.
    Map<String,Profile> byName = md.profiles.stream().collect(Collectors.toMap(p -> p.name, p -> p, (a, b) -> a));
    // Every named profile is checked before any occupant changes, so a bad name throws with the
    // model untouched.
    for (String profName : profRng.weights.keySet())
    {
      if (profName != null && !byName.containsKey(profName)) throw new IllegalArgumentException(String.format(Intl.intl("No profile named \"%s\" in the model."), profName));
    }
    InfiniteUrn<String> profUrn = new InfiniteUrn<>(profRng.weights);
    for (Occupant occ : md.occupants)
    {
      if (!profs.contains(occ)) continue;
      // A null draw means the occupant keeps its profile.
      String profName = profUrn.draw(rng);
      if (profName != null) occ.profile = byName.get(profName);
    }
    // Runs after profiles are reassigned, so a new speed comes from the occupant's new profile.
    for (Occupant occ : md.occupants)
    {
      if (props.contains(occ)) occ.speed = occ.profile.speed.draw(rng);
    }

    // Collected before anyone moves, in model order, from the rooms the selected occupants start
    // in.
    List<Room> union = md.rooms.stream().filter(r -> pos.stream().anyMatch(occ -> occ.room == r)).collect(Collectors.toList());
    List<Room> any = md.rooms.stream().filter(r -> !r.disabled && r.occupiable).collect(Collectors.toList());
    // Occupants that share a candidate room list form one group: one group per starting room under
    // SAME, a single group otherwise. The LinkedHashMap keeps groups in first-seen order, so the
    // draws repeat for a seed.
    Map<List<Room>,List<Occupant>> groups = new LinkedHashMap<>();
    for (Occupant occ : md.occupants)
    {
      if (!pos.contains(occ)) continue;
      List<Room> rooms = (roomRule == RoomRule.SAME ? List.of(occ.room) : roomRule == RoomRule.UNION ? union : any);
      groups.computeIfAbsent(rooms, k -> new ArrayList<>()).add(occ);
    }
    for (Map.Entry<List<Room>,List<Occupant>> group : groups.entrySet())
    {
      List<Room> rooms = group.getKey();
      List<Occupant> occs = group.getValue();
      if (distPosRule == DistPos.RANDOM)
      {
        // Each room is drawn with weight equal to its area; a 1x1 grid at cell 0 makes the point
        // uniform over the whole room.
        InfiniteUrn<Room> roomUrn = new InfiniteUrn<>(rooms.stream().collect(Collectors.toMap(r -> r, CreateCases::area, (a, b) -> a, LinkedHashMap::new)));
        for (Occupant occ : occs) place(occ, roomUrn.draw(rng), 0, 1, 1, rng);
        continue;
      }
      // uniform: each room a share of the occupants by its area, each occupant its own cell of the room's grid
      Collections.shuffle(occs, rng);
      double total = rooms.stream().mapToDouble(CreateCases::area).sum();
      double cum = 0;
      int start = 0;
      for (Room room : rooms)
      {
        cum += area(room);
        // As cum reaches total, the last room's end rounds to the group size. Example: two
        // occupants over rooms A and B of area 100 each give A indexes 0..1 and B 1..2.
        int end = (int)Math.round(occs.size() * cum / total);
        // A near-square grid with at least end - start cells, so every occupant gets a distinct
        // cell: 5 occupants give 3 columns and 2 rows, and 2 give 2 columns and 1 row.
        int cols = (int)Math.ceil(Math.sqrt(end - start));
        int rows = (int)Math.ceil((end - start) / (double)cols);
        List<Integer> cells = IntStream.range(0, cols * rows).boxed().collect(Collectors.toList());
        Collections.shuffle(cells, rng);
        for (int k = start; k < end; k ++) place(occs.get(k), room, cells.get(k - start), cols, rows, rng);
        start = end;
      }
    }
  }

  private static void select( Set<Occupant> sel, Occupant occ, boolean include )
  {
    if (include) sel.add(occ);
    else sel.remove(occ);
  }

  private static double area( Room room )
  {
    // Width times height; the room's weight in both placement rules.
    return (room.x2 - room.x1) * (room.y2 - room.y1);
  }

  /** Moves the occupant to a random point of the given cell of a cols x rows grid over the room. */
  private static void place( Occupant occ, Room room, int cell, int cols, int rows, Random rng )
  {
    // The column is cell % cols and the row is cell / cols. In a room spanning x 0..10 with cols
    // 2, cell 1 puts x in [5, 10), since nextDouble stays below 1.
    occ.room = room;
    occ.x = room.x1 + (cell % cols + rng.nextDouble()) * (room.x2 - room.x1) / cols;
    occ.y = room.y1 + (cell / cols + rng.nextDouble()) * (room.y2 - room.y1) / rows;
  }
}
