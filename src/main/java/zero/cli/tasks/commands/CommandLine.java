package zero.cli.tasks.commands;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.cli.tasks.CliException;

/**
 * Parses the arguments of a task: options start with '-' and carry a value as "-opt=value"
 * (split at the first '='); a bare option has the value "_DEFAULT_". Other arguments are
 * positional.
 */
public class CommandLine {

    /**
     * Value of an option given without '=', so "-fg" differs from "-fg=" (empty value).
     */
    public static final String DEFAULT_VALUE = "_DEFAULT_";

    /**
     * Null means every option is rejected.
     */
    private List<String> validOptions = null;
    private int numArgs = -1;
    private final Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();
    private final List<String> arguments = new ArrayList<String>();

    /**
     * @param opts the accepted option names (null: none)
     * @param nArgs the number of positional arguments accepted (-1: any)
     */
    public void setValidOptions(List<String> opts, int nArgs) {
        validOptions = opts;
        numArgs = nArgs;
    }

    /**
     * Repeated options keep all their values in order; an argument that is just "-" counts as
     * positional.
     */
    public void parse(List<String> args) throws CliException {
        // Both are cleared first, so a parse never keeps results of an earlier call.
        options.clear();
        arguments.clear();
        if (args == null) {
            return;
        }
        for (String arg : args) {
            if (arg.startsWith("-") && arg.length() > 1) {
                int eq = arg.indexOf('=');
                String name = eq < 0 ? arg : arg.substring(0, eq);
                String value = eq < 0 ? DEFAULT_VALUE : arg.substring(eq + 1);
                // The name keeps its leading '-', so the valid list must hold names such as
                // "-force".
                if (validOptions == null || !validOptions.contains(name)) {
                    throw new CliException("Unknown option: " + name);
                }
                List<String> values = options.get(name);
                if (values == null) {
                    values = new ArrayList<String>();
                    options.put(name, values);
                }
                values.add(value);
            } else {
                arguments.add(arg);
            }
        }
        // The error names the first extra argument: with nArgs 1 and "a b c", it reports "b".
        if (numArgs >= 0 && arguments.size() > numArgs) {
            throw new CliException("Unexpected argument: " + arguments.get(numArgs));
        }
    }

    public boolean hasOption(String name) {
        return options.containsKey(name);
    }

    /** The last value given for the option, or null if it is absent. */
    public String getOption(String name) {
        List<String> values = options.get(name);
        return values == null ? null : values.get(values.size() - 1);
    }

    /** All values given for the option (a mutable list), or null if it is absent. */
    public List<String> getOptionList(String name) {
        List<String> values = options.get(name);
        return values == null ? null : new ArrayList<String>(values);
    }

    /**
     * The internal list, emptied by the next parse.
     */
    public List<String> getArguments() {
        return arguments;
    }
}
