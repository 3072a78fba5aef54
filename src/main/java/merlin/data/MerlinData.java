/*
 * Holds a model as three serializable lists. Occupants point at Room and Profile objects from
 * those lists, and Java serialization keeps that sharing, so after a round trip an occupant's room
 * is the same object as the list entry.
 */
package merlin.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.util.stat.Urn;

/**
 * The model: rooms, occupant profiles and occupants.
 */
public class MerlinData implements Serializable
{
  private static final long serialVersionUID = 1L;

  public List<Room> rooms = new ArrayList<>();
  public List<Profile> profiles = new ArrayList<>();
  public List<Occupant> occupants = new ArrayList<>();

  public static class Room implements Serializable
  {
    private static final long serialVersionUID = 1L;

    public String name;
    /**
     * Corners of an axis-aligned rectangle; the containment check and placement treat x1 and y1 as
     * the lower bounds.
     */
    public double x1, y1, x2, y2;
    public boolean disabled;
    public boolean occupiable = true;
  }

  public static class Profile implements Serializable
  {
    private static final long serialVersionUID = 1L;

    public String name;
    public Urn<Double> speed;
  }

  public static class Occupant implements Serializable
  {
    private static final long serialVersionUID = 1L;

    /** Place in the occupant tree, parts separated by '/', the last part the occupant's name. */
    public String path;
    public Room room;
    public Profile profile;
    public double x, y;
    /**
     * The occupant's own speed; case generation redraws it from its profile's speed urn.
     */
    public double speed;
  }
}
