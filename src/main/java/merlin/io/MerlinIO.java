/*
 * Reads and writes model files and tracks the numbered file-format versions they carry. Saving
 * wraps the model in a MerlinOOS, which writes a version header and then the serialized model.
 * Opening builds a MerlinOIS over the file and checks its header against what this build can read.
 * It asks the user before reading a newer file, then returns the model with any warnings. Opening
 * also records on the instance whether the loaded model needs a topology reset, so
 * isTopologyResetNeeded only reflects the most recent successful openModel call.
 */
package merlin.io;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.data.MerlinData;

import thunderheadeng.util.CancelledException;
import thunderheadeng.util.IWarning;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.WarningReport;

public class MerlinIO
{
  public static final int FS_OPTIONS = 3;
  public static final int TECI_VERSION = 19;
  
  /**
   * Ordered list of file-format versions. Declaration order must match ascending num, because curr
   * takes the last constant as the version this build writes. The optional string is a readable
   * release label and is null for most constants.
   */
  public enum Version
  {
    VER_ALPHA (0), VER_0001, VER_0002, VER_0003, VER_0004, VER_0005,
    VER_0006, VER_0007, VER_0008, VER_0009("2009.1.0408"), VER_0010,
    VER_0011, VER_0012("2009.2.1018"), VER_0013("Internal"), VER_0014("Internal"),
    VER_0015, VER_0016("up to 2011.0.0214 (Beta)"), VER_0017, VER_0018("up through 2011.0.0419 (Beta)"),
    VER_0019, VER_0020, VER_0021, VER_0022, VER_0023,
    VER_0024, VER_0025, VER_0026("2012.1.0802"), VER_0027, VER_0028,
    VER_0029, VER_0030("2013.1.0730"), VER_0031, VER_0032("2013.1.1011"), VER_0033,
    VER_0100, VER_0101, VER_0102, VER_0103, VER_0104,
    VER_0105, VER_0106, VER_0107, VER_0108, VER_0109,
    VER_0110, VER_0111, VER_0112, VER_0113, VER_0114,
    VER_0115, VER_0116, VER_0117, VER_0118, VER_0119,
    VER_0120, VER_0121, VER_0122, VER_0123, VER_0124,
    VER_0125, VER_0126, VER_0127, VER_0128, VER_0129,
    VER_0130, VER_0131, VER_0132, VER_0133, VER_0134,
    VER_0135, VER_0136, VER_0137, VER_0138, VER_0139,
    VER_0140, VER_0141, VER_0142, VER_0143, VER_0144,
    VER_0145, VER_0146, VER_0147, VER_0148, VER_0149,
    VER_0150, VER_0151, VER_0152, VER_0153, VER_0154,
    VER_0155, VER_0156, VER_0157, VER_0158, VER_0159,
    VER_0160, VER_0161, VER_0162, VER_0163, VER_0164,
    VER_0165, VER_0166, VER_0167, VER_0168, VER_0169;

    public final String version;
    public final int num;

    private Version( ) throws InvalidParameterException
    {
      this(null,null);
    }

    private Version( Integer num )
    {
      this(null,num);
    }

    private Version( String version ) throws InvalidParameterException
    {
      this(version,null);
    }

    /**
     * Unless a number is given, it comes from the digits at the end of the constant name, so
     * VER_0012 gets 12 and VER_0100 gets 100. Only VER_ALPHA supplies its number, 0, explicitly.
     * The numbers jump from 33 to 100, so they are not contiguous.
     */
    private Version( String version, Integer num )
    {
      this.version = version;
      this.num = (num != null ? num : parseNum(name()));
    }

    /**
     * Walks back from the last character to the first non-digit and parses everything after it.
     * For VER_0105 the scan stops at '_', idBegin becomes 4, and "0105" parses to 105. A name with
     * no trailing digits leaves idBegin at the length and throws, which fails enum initialization.
     */
    private static int parseNum( String name ) throws InvalidParameterException
    {
      int idBegin = name.length();
      for (int i = idBegin-1; i >= 0; --i)
      {
        if (!Character.isDigit(name.charAt(i))) { idBegin = i+1; break; }
      }
      if (idBegin >= name.length()) throw new InvalidParameterException();
      return Integer.parseInt(name.substring(idBegin));
    }

    /**
     * The last declared constant, currently VER_0169 with num 169, which MerlinOOS writes into
     * every saved file.
     */
    public static Version curr()
    {
      return Version.values()[Version.values().length-1];
    }

    /**
     * All comparisons use only num, so they work the same for constants and for raw numbers read
     * from a file header.
     */
    public boolean isPrior( Version version )
    {
      return num < version.num;
    }

    public boolean isPrior( int version )
    {
      return num < version;
    }

    public boolean isVersion( Version version )
    {
      return num == version.num;
    }

    public boolean isVersion( int version )
    {
      return num == version;
    }

    public boolean isLater( Version version )
    {
      return num > version.num;
    }

    public boolean isLater( int version )
    {
      return num > version;
    }

    /**
     * Linear search by number. Returns null for numbers with no constant, such as 50, which falls
     * in the gap between VER_0033 and VER_0100.
     */
    public static Version getVersion( int num )
    {
      for (Version ver : Version.values())
      {
        if (ver.num == num) return ver;
      }
      return null;
    }
  }

  /**
   * Assigned only after a successful read in openModel; a failed open leaves the previous value in
   * place.
   */
  private boolean d_topologyResetNeeded = false;

  public boolean isTopologyResetNeeded()
  {
    return d_topologyResetNeeded;
  }

  /**
   * try-with-resources closes the stream even when writing fails, which also flushes the buffered
   * output. The version header is written by the MerlinOOS constructor before the model.
   */
  public static void writeModel( String filename, MerlinData md ) throws IOException
  {
    try (MerlinOOS oos = new MerlinOOS(new BufferedOutputStream(new FileOutputStream(filename))))
    {
      oos.writeModel(md);
    }
  }
  
  public static class OpenResult
  {
    public final MerlinData data;
    public final WarningReport<? extends IWarning> warnings;
    
    public OpenResult( MerlinData data, WarningReport<? extends IWarning> warnings )
    {
      this.data = data;
      this.warnings = warnings;
    }
  }
  
  public static class BadVersionException extends Exception
  {
    private static final long serialVersionUID = 1L;
    /**
     * True when the file came from a newer build, false when it came from an older one this build
     * cannot read.
     */
    public final boolean tooNew;
    
    public BadVersionException( String msg, boolean tooNew )
    {
      super(msg);
      this.tooNew = tooNew;
    }
  }

  public OpenResult openModel( Component parent, String filename, BiConsumer<TaskProgress,Runnable> runValidationTask, MerlinOIS.DecisionMaker decisions ) throws IOException, CancelledException, BadVersionException
  {
    MerlinOIS ois = null;
    FileInputStream fis = null;
    try
    {
      File file = new File(filename);
      fis = new FileInputStream(file);
      BufferedInputStream bis = new BufferedInputStream(fis);
      ois = new MerlinOIS(bis, false, runValidationTask);

      // Thrown inside the try, so it passes through the Throwable handler below and is rethrown
      // unchanged unless the file is also newer.
      if (!ois.canOpenVersion())
      {
        String msg = String.format(Intl.intl("The file was made with an old version of %s."),"Pathfinder");
        throw new BadVersionException(msg, false);
      }
      if (ois.isNewer())
      {
        int option = JOptionPane.showConfirmDialog(parent,String.format(Intl.intl("This file was created with %s, which is newer\n" +
                                                                                  "than this version.  Would you like to try to open it anyway?\n" +
                                                                                  "NOTE: Some newer features may be lost if the file is resaved."),
                                                                        "Pathfinder"+" "+ois.getRevision()),
                                                   String.format(Intl.intl("Newer %s File"),"Pathfinder"),
                                                   JOptionPane.YES_NO_OPTION);
        // Declining raises the unchecked CancellationException, which the first handler turns into
        // the checked CancelledException.
        if (option != JOptionPane.YES_OPTION) throw new CancellationException();
      }

      MerlinData md = ois.readModel(decisions);
      d_topologyResetNeeded = ois.isTopologyResetNeeded();
      return new OpenResult(md,ois.getWarnings());
    }
    catch (CancellationException e)
    {
      throw new CancelledException();
    }
    catch (Throwable t)
    {
      // For a newer file, any failure, including an IOException while reading, is replaced by a
      // version error with tooNew set. Other failures keep their type when they are
      // BadVersionException or IOException, and are otherwise wrapped in an IOException.
      if (ois != null && ois.isNewer())
      {
        String msg = String.format(Intl.intl("The file was made with a newer version of %s."),"Pathfinder");
        throw new BadVersionException(msg,true);
      }
      else if (t instanceof BadVersionException) throw (BadVersionException)t;
      else if (t instanceof IOException) throw (IOException)t;
      else throw new IOException(t);
    }
    finally
    {
      if (fis != null)
      {
        try
        {
          // Only one of the two is closed: ois when it was built, otherwise fis directly. Errors
          // on close are printed and not rethrown, so they do not replace the method's result or
          // exception.
          if (ois != null) ois.close(); else fis.close();
        }
        catch (Throwable t)
        {
          t.printStackTrace();
        }
      }
    }
  }
}
