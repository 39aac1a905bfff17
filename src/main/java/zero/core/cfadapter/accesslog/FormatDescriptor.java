/*
 * Parses an Apache-style format string into an ordered list of descriptors, one for each
 * %-directive and one for each run of literal text. A state machine walks the string character by
 * character: LITERAL collects plain text, FN waits for the directive letter, ARG collects a {…}
 * argument, and MODS collects a status-code list. getFn maps each descriptor to the nested class
 * name that ApacheAccessLogger loads.
 */
package zero.core.cfadapter.accesslog;

import java.util.ArrayList;
import java.util.List;

public class FormatDescriptor {

  static final public String str = "str";

  /**
   * The directive letter, or "str" for literal text; arg holds the brace argument or the literal
   * text, and mods holds the raw modifier text such as "!200".
   */
  String fn;
  boolean lt = false;
  boolean gt = false;
  String mods;
  String arg;

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();

    if (fn != null) {
      sb.append(fn + "( ");
    }

    if (lt) {
      sb.append("<");
    }

    if (gt) {
      sb.append(">");
    }

    if (mods != null) {
      sb.append(", m: [" + mods + "]");
    }

    if (arg != null) {
      sb.append(", a: [" + arg + "]");
    }

    if (fn != null) {
      sb.append(" ) ");
    }
    return sb.toString();
  }

  /**
   * Prefixes lowercase names with '_' to match the helper classes, so "h" becomes "_h" and "str"
   * becomes "_str", while "U" stays "U"; fn must not be null.
   */
  public String getFn() {

    String _fn = fn;
    if (fn.toLowerCase().equals(fn)) {
      _fn = ("_" + fn);
    }

    return _fn;

  }

  // Parse Apache style format string
  static public List<FormatDescriptor> parseFormat(String format) {

    // Traced example: "%h %>s" yields h, str(" ") and s with gt set; a directive that is still
    // open when the string ends, such as "%{foo", adds nothing.
    int state = PS.LITERAL;

    ArrayList<FormatDescriptor> desc = new ArrayList<FormatDescriptor>();

    StringBuilder sb = new StringBuilder();
    FormatDescriptor ds = new FormatDescriptor();

    for (int i = 0; i < format.length(); i++) {

      char ch = format.charAt(i);

      switch (state) {

      case PS.LITERAL:

        // A '%' starts a directive unless it is followed by another '%', and any pending literal
        // text is emitted first as a "str" descriptor.
        if ((ch == '%') && ((i + 1 >= format.length()) || (format.charAt(i + 1) != '%'))) {

          if (sb.length() > 0) {

            desc.add(ds);
            ds.fn = str;
            ds.arg = sb.toString();
            sb = new StringBuilder();
            ds = new FormatDescriptor();
          }
          state = PS.FN;

        } else {

          sb.append(ch);
          // "%%" adds one '%' to the literal and skips the second one.
          if (ch == '%' && i + 1 < format.length() && format.charAt(i + 1) == '%') {
            i++;
          }
        }

        break;

      case PS.LT:
        // Not implemented yet
        break;
      case PS.GT:
        // Not implemented yet
        break;
      case PS.MODS:

        // Only commas and digits stay in the modifier, so "%400,501{Referer}i" gives mods
        // "400,501"; the first other character ends the modifier and is handled again in FN.
        if ((ch == ',') || (Character.isDigit(ch))) {
          sb.append(ch);
        } else {

          state = PS.FN;

          if (sb.length() > 0 && sb.toString().trim().length() > 0) {
            ds.mods = sb.toString();
            sb = new StringBuilder();
          }

          // Handle this character again as part of the function
          i--;
        }

        break;

      case PS.ARG:

        // The argument is trimmed, and one that is empty or all blank leaves arg null.
        if (ch == '}') {
          state = PS.FN;
          if (sb.length() > 0 && sb.toString().trim().length() > 0) {
            ds.arg = sb.toString().trim();
            sb = new StringBuilder();
          }

        } else {
          sb.append(ch);
        }

        break;

      case PS.FN:
        // Whitespace between '%' and the letter is ignored, and so is any other character that
        // matches no case below.
        if (Character.isWhitespace(ch)) {
          continue;
        }

        // Any letter ends the directive and returns to LITERAL, so "%{User-Agent}i" gives fn "i"
        // with arg "User-Agent".
        if (Character.isLetter(ch)) {
          sb.append(ch);

          desc.add(ds);
          ds.fn = sb.toString().trim();
          sb = new StringBuilder();
          ds = new FormatDescriptor();
          state = PS.LITERAL;
          break;

        }

        if (ch == '>') {
          ds.gt = true;
          break;
        }

        if (ch == '<') {
          ds.lt = true;
          break;
        }

        if (ch == '{') {
          state = PS.ARG;
          break;
        }

        if (ch == '!' || Character.isDigit(ch)) {
          sb.append(ch);
          state = PS.MODS;
          break;
        }

        break;

      }
    }

    // Only literal text left over at the end is flushed; directives that are still unfinished are
    // dropped.
    switch (state) {
    case PS.LITERAL:

      if (sb.length() > 0) {

        desc.add(ds);
        ds.fn = str;
        ds.arg = sb.toString();
      }

      state = PS.FN;

      break;

    }

    return desc;
  }

  public static class PS {

    public static final int LITERAL = 0;
    public static final int FN = 1;
    public static final int LT = 2;
    public static final int GT = 3;
    public static final int MODS = 4;
    public static final int ARG = 5;

    static final String[] _names = { "LITERAL", "FN", "LT", "GT", "MODS", "ARG" };

    /**
     * Gives a state's name for display, or an empty string for a value outside 0 to 5.
     */
    public static String str(int state) {
      if (state >= 0 && state < _names.length) {
        return _names[state];
      }
      return "";
    }
  }
}
