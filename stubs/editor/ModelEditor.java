// Plain stand-in for the model editor, the host program that makes and shows model files; it is not rebuilt.
package editor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import merlin.data.MerlinData;
import merlin.data.MerlinData.Occupant;
import merlin.data.MerlinData.Profile;
import merlin.data.MerlinData.Room;
import merlin.io.MerlinIO;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;

public class ModelEditor
{
  private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(#.*)|(\\S+)");

  /** {@code MODEL.txt MODEL.pth} saves the model the text describes; {@code MODEL.pth} shows it. */
  public static void main( String[] args ) throws Exception
  {
    if (args.length == 2) MerlinIO.writeModel(args[1], read(args[0]));
    else show(args[0]);
  }

  private static MerlinData read( String txt ) throws Exception
  {
    MerlinData md = new MerlinData();
    Map<String,Room> rooms = new HashMap<>();
    Map<String,Profile> profiles = new HashMap<>();
    List<String> lines = Files.readAllLines(Paths.get(txt));
    for (int i = 0; i < lines.size(); i ++)
    {
      List<String> t = new ArrayList<>();
      for (Matcher m = TOKEN.matcher(lines.get(i)); m.find() && m.group(2) == null; ) t.add(m.group(1) != null ? m.group(1) : m.group(3));
      try
      {
        if (t.isEmpty()) continue;
        else if (t.get(0).equals("room"))
        {
          Room room = new Room();
          room.name = t.get(1);
          room.x1 = Double.parseDouble(t.get(2));
          room.y1 = Double.parseDouble(t.get(3));
          room.x2 = Double.parseDouble(t.get(4));
          room.y2 = Double.parseDouble(t.get(5));
          room.disabled = t.subList(6, t.size()).contains("disabled");
          room.occupiable = !t.subList(6, t.size()).contains("unoccupiable");
          rooms.put(room.name, room);
          md.rooms.add(room);
        }
        else if (t.get(0).equals("profile"))
        {
          Profile prof = new Profile();
          prof.name = t.get(1);
          if (!t.get(2).contains(":")) prof.speed = new Urn<>(Double.parseDouble(t.get(2)));
          else
          {
            Map<Double,Double> weights = new LinkedHashMap<>();
            for (String item : t.subList(2, t.size()))
            {
              String[] speedWeight = item.split(":");
              weights.put(Double.parseDouble(speedWeight[0]), Double.parseDouble(speedWeight[1]));
            }
            prof.speed = new InfiniteUrn<>(weights);
          }
          profiles.put(prof.name, prof);
          md.profiles.add(prof);
        }
        else if (t.get(0).equals("occupant"))
        {
          Occupant occ = new Occupant();
          occ.path = t.get(1);
          occ.room = Objects.requireNonNull(rooms.get(t.get(2)));
          occ.profile = Objects.requireNonNull(profiles.get(t.get(3)));
          occ.x = Double.parseDouble(t.get(4));
          occ.y = Double.parseDouble(t.get(5));
          occ.speed = Double.parseDouble(t.get(6));
          md.occupants.add(occ);
        }
        else throw new IllegalArgumentException();
      }
      catch (RuntimeException e)
      {
        System.err.println(String.format("%s:%d: cannot read this line: %s", txt, i + 1, lines.get(i)));
        System.exit(1);
      }
    }
    return md;
  }

  private static void show( String pth ) throws Exception
  {
    MerlinIO io = new MerlinIO();
    MerlinIO.OpenResult res = io.openModel(null, pth, (progress, task) -> { System.out.println(progress.title); task.run(); }, null);
    for (IWarning warning : res.warnings) System.out.println(warning.getMessage());
    if (io.isTopologyResetNeeded()) System.out.println("Topology reset needed.");
    for (Occupant occ : res.data.occupants)
    {
      System.out.println(String.format("occupant \"%s\" \"%s\" \"%s\" %s %s %s", occ.path, occ.room.name, occ.profile.name, occ.x, occ.y, occ.speed));
    }
  }
}
