/*
 * Command-line entry point that builds a picocli specification for generating varied copies of a
 * model file, parses the arguments and hands the parse result to run. run copies the matched
 * options onto a CreateCases instance and calls generate, which does the work. The process exits
 * with run's return code. The option names declared in main must match the strings run looks up,
 * because run queries the parse result by name.
 */
package montecarlo;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import merlin.Intl;

import montecarlo.CreateCases.DistPos;
import montecarlo.CreateCases.PathFilter;
import montecarlo.CreateCases.PathFilterType;
import montecarlo.CreateCases.ProfileRng;
import montecarlo.CreateCases.RoomRule;

import org.fusesource.jansi.AnsiConsole;

import picocli.CommandLine;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.Model.OptionSpec;
import picocli.CommandLine.Model.PositionalParamSpec;

import thunderheadeng.util.Pair;

public class Run
{
  /**
   * Returns the exit code. It gives picocli's help code when help or version was requested, 0
   * after generation, and 1 when generation throws an IOException or ClassNotFoundException, whose
   * stack trace is printed.
   */
  public static int run( CommandLine.ParseResult pr )
  {
    Integer helpExitCode = CommandLine.executeHelpRequest(pr);
    if (helpExitCode != null) return helpExitCode;

    // Both positionals are required in the spec, so picocli rejects the command before this point
    // when either is missing. The asserts only run when assertions are enabled.
    File pthFile = pr.matchedPositionalValue(0, null);
    assert(pthFile != null);
    int n = pr.matchedPositionalValue(1, 0);
    assert(n > 0);

    CreateCases cases = new CreateCases(pthFile,n);
    // Maps each filter option to its filter type and to whether it includes (true) or excludes
    // matching agents. Each type appears once, so each given option fills its own slot in
    // cases.filters, and options not given add no filter.
    Map<String,Pair<PathFilterType,Boolean>> filterOptions = new LinkedHashMap<>();
    filterOptions.put("--include",new Pair<>(PathFilterType.INCLUDE,true));
    filterOptions.put("--exclude",new Pair<>(PathFilterType.EXCLUDE,false));
    filterOptions.put("--include_pos",new Pair<>(PathFilterType.INCLUDE_POS,true));
    filterOptions.put("--exclude_pos",new Pair<>(PathFilterType.EXCLUDE_POS,false));
    filterOptions.put("--include_props",new Pair<>(PathFilterType.INCLUDE_PROPS,true));
    filterOptions.put("--exclude_props",new Pair<>(PathFilterType.EXCLUDE_PROPS,false));
    filterOptions.put("--include_profs",new Pair<>(PathFilterType.INCLUDE_PROFS,true));
    filterOptions.put("--exclude_profs",new Pair<>(PathFilterType.EXCLUDE_PROFS,false));
    for (Map.Entry<String,Pair<PathFilterType,Boolean>> entry : filterOptions.entrySet())
    {
      String arg =                entry.getKey();
      PathFilterType ft =         entry.getValue().v1;
      boolean include =           entry.getValue().v2;

      if (pr.hasMatchedOption(arg))
      {
        // The empty-string fallback is not reached in practice, since a matched option of this
        // type carries its PATHSPEC value.
        String userFilter = pr.matchedOptionValue(arg, "");
        cases.filters.put(ft,new PathFilter(include,userFilter));
      }
    }
    // 0 or an absent option selects SAME, while 1 and 2 select UNION and ANY. Any other number
    // leaves cases.roomRule as CreateCases set it.
    int roomRule = pr.matchedOptionValue("--room_rule", 0);
    if (0 == roomRule) cases.roomRule = RoomRule.SAME;
    else if (1 == roomRule) cases.roomRule = RoomRule.UNION;
    else if (2 == roomRule) cases.roomRule = RoomRule.ANY;

    // --profiles has no default in the spec, so when it is absent ProfileRng.DEFAULT comes back
    // and nothing is parsed. A given PROFSPEC such as 50/"slow":45/"very fast" is parsed unless it
    // equals that default string.
    String profRngStr = pr.matchedOptionValue("--profiles", ProfileRng.DEFAULT);
    if (!ProfileRng.DEFAULT.equals(profRngStr)) cases.profRng = ProfileRng.parse(profRngStr);

    // A flag with no value; only its presence matters.
    if (pr.hasMatchedOption("--uniform_dist")) cases.distPosRule = DistPos.UNIFORM;


    cases.installFolderOverride = pr.matchedOptionValue("--install-folder", null);
    // Without --rseed the seed is the current time in milliseconds, so repeated runs differ.
    // Passing --rseed reproduces the same set of cases.
    cases.d_rseed = pr.matchedOptionValue("--rseed", System.currentTimeMillis());

    try
    {
      cases.generate();
      return 0;
    }
    catch (IOException | ClassNotFoundException e)
    {
      e.printStackTrace();
      return 1;
    }
  }

  public static void main( String[] args )
  {
    // Enables ANSI escape handling on the console so picocli's styled help text displays properly.
    AnsiConsole.systemInstall();

    // mixinStandardHelpOptions adds --help and --version, which run answers through
    // executeHelpRequest before reading any other option.
    CommandSpec spec = CommandSpec.create().name("montecarlo").version("2024.1.0813").mixinStandardHelpOptions(true);
    spec.usageMessage().descriptionHeading("%n").description(Intl.intl("Create variations of a pathfinder model.%n"))
                           .optionListHeading("%n" + Intl.intl("Options:") + "%n")
                           .parameterListHeading(Intl.intl("Required Parameters:") + "%n")
                           .footerHeading("%n" + Intl.intl("Notes:") + "%n")
                           .footer("", Intl.intl("* When combining includes and excludes in the same command, includes are always processed first, followed by excludes. In addition, exclusion filter categories are processed in order from less specific to more specific (e.g. --include is processed before --include_pos)."), "",
                                       Intl.intl("* PATHSPEC arguments will match an occupant if it matches ANY part of that occupant's path."), "");
    spec.addPositional(PositionalParamSpec.builder().required(true).paramLabel(Intl.intl("PTHFILE")).type(File.class)
                                                    .description(Intl.intl("Input PTH file to process (will not be changed)")).build());
    spec.addPositional(PositionalParamSpec.builder().required(true).paramLabel(Intl.intl("N")).type(Integer.class)
                                                    .description(Intl.intl("Number of cases to generate")).build());
    spec.addOption(OptionSpec.builder("--include").paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                                     .description(Intl.intl("Randomize position and properties of agents matched by PATHSPEC")).build());
    spec.addOption(OptionSpec.builder("--include_pos").paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                                     .description(Intl.intl("Randomize positions of agents matched by PATHSPEC")).build());
    spec.addOption(OptionSpec.builder("--include_props").paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                                     .description(Intl.intl("Randomize properties of agents matched by PATHSPEC")).build());
    spec.addOption(OptionSpec.builder("--include_profs").paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                                     .description(Intl.intl("Randomize profiles of agents matched by PATHSPEC")).build());
    spec.addOption(OptionSpec.builder("--exclude").paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                                     .description(Intl.intl("Do not randomize position and properties of agents matched by PATHSPEC")).build());
    spec.addOption(OptionSpec.builder("--exclude_pos").paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                                     .description(Intl.intl("Do not randomize position of agents matched by PATHSPEC")).build());
    spec.addOption(OptionSpec.builder("--exclude_props").paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                                     .description(Intl.intl("Do not randomize properties of agents matched by PATHSPEC")).build());
    spec.addOption(OptionSpec.builder("--exclude_profs").paramLabel(Intl.intl("PATHSPEC")).type(String.class)
                                     .description(Intl.intl("Do not randomize profiles of agents matched by PATHSPEC")).build());
    spec.addOption(OptionSpec.builder("--room_rule").paramLabel(Intl.intl("n")).type(Integer.class)
                                     .description(Intl.intl("When randomizing position, this parameter controls which rooms an occupant is eligible to occupy. Room selection rule options (n):%n"
                                                          + "  0 - (default) Current room only%n"
                                                          + "  1 - Any room containing a position randomized occupant%n"
                                                          + "  2 - Any non-disabled, occupiable room%n"
                                     )).build());
    spec.addOption(OptionSpec.builder("--profiles").paramLabel(Intl.intl("PROFSPEC")).type(String.class)
                                     .description(Intl.intl("When randomizing profiles, this parameter controls the probability of each profile being assigned to an occupant. Be default, no occupant profiles will be changed.%n"
                                                          + "Example PROFSPEC:%n%n"
                                                          + "  50/\"slow\":45/\"very fast\"%n%n"
                                                          + "Gives:%n"
                                                          + "  50%% use profile named \"slow\"%n"
                                                          + "  45%% use profile named \"very fast\"%n"
                                                          + "   5%% (unassigned) no change to profile%n"
                                     )).build());
    spec.addOption(OptionSpec.builder("--uniform_dist").description(Intl.intl("Change the position distribution from random (default) to  uniform.")).build());
    spec.addOption(OptionSpec.builder("--install-folder").paramLabel(Intl.intl("FOLDER")).type(File.class)
                                     .description(Intl.intl("Override default install folder search when generating BAT files.")).build());
    spec.addOption(OptionSpec.builder("--rseed").paramLabel(Intl.intl("S")).type(long.class)
                                     .description(Intl.intl("Specify a random seed.")).build());

    CommandLine cli = new CommandLine(spec);
    // Options match regardless of case, and unknown arguments and repeated options are errors. The
    // default execution is replaced so that run receives the raw ParseResult. execute returns
    // run's code, or picocli's own code for bad arguments, and that value becomes the process exit
    // status.
    cli.setOptionsCaseInsensitive(true);
    cli.setUnmatchedArgumentsAllowed(false);
    cli.setOverwrittenOptionsAllowed(false);
    cli.setExecutionStrategy(pr -> run(pr));
    int exitCode = cli.execute(args);
    System.exit(exitCode);
  }
}
