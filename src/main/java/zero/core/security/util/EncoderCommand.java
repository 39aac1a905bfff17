/*
 * Turns text into its XOREncoder form from the command line, either one value given as the first
 * argument or many values typed in at a prompt. Both onCliTask and main route the arguments
 * through encode, which picks between a single encode and the interactive loop and returns an exit
 * status. onCliTask stores that status in the global context, while main ends the JVM with it.
 * Input and results are reported through the logger using message keys from the security messages
 * bundle.
 */
package zero.core.security.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class EncoderCommand {

    private static final String CLASS_NAME = EncoderCommand.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /**
     * Entry point for encode task
     *
     * This task should only be called from command line.
     *
     */
    @SuppressWarnings({ "unchecked"})
    public void onCliTask() {
        // The CLI arguments come from the /event/args context entry and are turned into an array
        // so the task and main share one encode path.
        List<String> args = (List<String>) GlobalContext.zget("/event/args");
        String[] argumentsAsString = args.toArray(new String[0]);

        int status = encode(argumentsAsString);
        // The status is handed back through /config/exitCode instead of ending the JVM as main
        // does.
        GlobalContext.zput("/config/exitCode", status);
    }

    /**
     * Performs encoding
     *
     * @param args command line arguments
     * @return exit status code
     */
    public int encode(String[] args) {

        // Starts at failure; it is changed only by the interactive path or by a single encode.
        int _exitStatus = 1;

        // No argument, or an empty first argument, switches to the prompt; an IOException while
        // reading stdin maps to status 1.
        if (args.length < 1) {
            try {
                _exitStatus = enterInteractiveMode();
            } catch (IOException io) {
                _exitStatus = 1;
            }
        } else if ("".equals(args[0])) {
            try {
                _exitStatus = enterInteractiveMode();
            } catch (IOException io) {
                _exitStatus = 1;
            }
        } else {
            // Only args[0] is encoded and any further arguments are ignored; the input and the
            // result are both logged at INFO.
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "encode", "ENCODER_KEY_INTERACTIVE_INPUT", args[0]);
            String value = XOREncoder.encode(args[0]);
            _exitStatus = 0;
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "encode", "ENCODER_KEY_INTERACTIVE_RESULT", value);
        }
        return _exitStatus;
    }

    public static void main(String[] args) {
        logger.entering(CLASS_NAME, "main", convertStringArrayToPrintFormat(args));

        EncoderCommand command = new EncoderCommand();
        int _exitStatus = command.encode(args);

        logger.exiting(CLASS_NAME, "main");

        // Ends the JVM with the status from encode.
        System.exit(_exitStatus);
    }

    /**
     * Interactive encoder method
     *
     * @throws IOException
     * @return exit status code
     */
    public static int enterInteractiveMode() throws IOException {
        LogHelper.log(logger, Level.INFO, CLASS_NAME, "enterInteractiveMode", "ENCODER_KEY_INTERACTIVE_MODE");
        LogHelper.log(logger, Level.INFO, CLASS_NAME, "enterInteractiveMode", "ENCODER_KEY_INTERACTIVE_ENC_DEC");

        // Input is read as UTF-8. The loop stops at end of input (null), at the word exit, or at
        // an empty line; any other line that is not encode just shows the prompt again.
        BufferedReader bReader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String input = bReader.readLine();
        while (!(input == null) && !"exit".equals(input) && !(input.length() <= 0)) {
            if ("encode".equals(input)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "enterInteractiveMode", "ENCODER_KEY_INTERACTIVE_ENC");
                // After the encode command, the next line read is the value to encode.
                input = bReader.readLine();
                String value = XOREncoder.encode(input);
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "enterInteractiveMode", "ENCODER_KEY_INTERACTIVE_RESULT", value );
            }
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "enterInteractiveMode", "ENCODER_KEY_INTERACTIVE_ENC_DEC");
            input = bReader.readLine();
        }
        // Returns 0 however the loop ended.
        return 0;
    }

    public static String convertStringArrayToPrintFormat(String[] strArray) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "convertStringArrayToPrintFormat", new Object[] { strArray });
        }

        // Gives a bracketed, comma-separated list: {"a","b"} yields "[a, b]", and a null or empty
        // array yields "[]".
        StringBuilder _printFormat = new StringBuilder("[");
        if (strArray != null) {
            int _size = strArray.length;
            for (int i = 0; i < _size; i++) {
                _printFormat.append(strArray[i]);
                // The separator goes only between elements, never after the last.
                if (i < (_size - 1)) {
                    _printFormat.append(", ");
                }

            }
        }
        _printFormat.append("]");

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "convertStringArrayToPrintFormat");
        }

        return _printFormat.toString();
    }
}
