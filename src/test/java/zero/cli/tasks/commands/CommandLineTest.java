/*
 * Checks how CommandLine parses options and arguments. Valid options and an argument count are set
 * first, and nArgs -1 allows any number of arguments.
 */
package zero.cli.tasks.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import zero.cli.tasks.CliException;

class CommandLineTest {

    private CommandLine parser(int nArgs, String... options) {
        CommandLine parser = new CommandLine();
        parser.setValidOptions(Arrays.asList(options), nArgs);
        return parser;
    }

    @Test
    void valuesSplitAtFirstEqualsAndRepeat() throws CliException {
        CommandLine p = parser(-1, "-G", "-fg", "-o");
        // An option value is whatever follows the first '=', so "-G=/config/a=b" yields
        // "/config/a=b". A repeated option collects its values in order, and getOption returns the
        // last one.
        p.parse(Arrays.asList("-G=/config/a=b", "-fg", "-G=x=1", "file1", "file2"));
        assertEquals(Arrays.asList("/config/a=b", "x=1"), p.getOptionList("-G"));
        assertEquals("x=1", p.getOption("-G"));
        assertTrue(p.hasOption("-fg"));
        // An option given without '=' reports DEFAULT_VALUE, while an absent option gives null
        // from both getters.
        assertEquals(CommandLine.DEFAULT_VALUE, p.getOption("-fg"));
        assertFalse(p.hasOption("-o"));
        assertNull(p.getOption("-o"));
        assertNull(p.getOptionList("-o"));
        assertEquals(Arrays.asList("file1", "file2"), p.getArguments());
    }

    @Test
    void optionListIsMutable() throws CliException {
        CommandLine p = parser(0, "-G");
        p.parse(Arrays.asList("-G=a=b"));
        List<String> list = p.getOptionList("-G");
        // This fails if getOptionList hands back a fixed or read-only list.
        list.set(0, "-G=" + list.get(0));
        assertEquals("-G=a=b", list.get(0));
    }

    @Test
    void unknownOptionIsRefused() {
        // A misspelled option is refused, and the message names the bad option.
        CliException e = assertThrows(CliException.class, () -> parser(0, "-force").parse(Arrays.asList("-forse")));
        assertTrue(e.getMessage().contains("-forse"));
        assertThrows(CliException.class, () -> {
            CommandLine p = new CommandLine();
            // A null list of valid options means every option is refused.
            p.setValidOptions(null, -1);
            p.parse(Arrays.asList("-x"));
        });
    }

    @Test
    void tooManyArgumentsAreRefused() throws CliException {
        // With nArgs 0, any plain argument is refused. With 1, exactly one is accepted and a
        // second is refused.
        assertThrows(CliException.class, () -> parser(0, "-force").parse(Arrays.asList("extra")));
        CommandLine p = parser(1);
        p.parse(Arrays.asList("one"));
        assertThrows(CliException.class, () -> p.parse(Arrays.asList("one", "two")));
    }
}
