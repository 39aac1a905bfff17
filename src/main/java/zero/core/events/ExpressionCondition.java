/*
 * Parses the condition string once into groups joined by || of terms joined by &&, then reads the
 * live context on every evaluate() call. The condition holds when all terms of any one group hold;
 * groups are tried in order and the first one that holds ends the search.
 */
package zero.core.events;

import java.util.regex.Pattern;

import zero.core.context.GlobalContext;

/**
 * A condition written in config: terms "&lt;uri&gt; == text", "&lt;uri&gt; != text",
 * "&lt;uri&gt; =~ regex" or a bare "&lt;uri&gt;" (present and not false), joined with &amp;&amp;
 * (binding closer) and ||. The URIs are read from the live context when the event fires.
 */
public class ExpressionCondition implements Condition {

    private final String expression;
    private final String[][] terms;

    public ExpressionCondition(String expression) {
        this.expression = expression;
        // The string is split on || first and each part then on &&, which is what makes && bind
        // closer: "a || b && c" gives [[a], [b, c]].
        String[] alternatives = expression.split("\\|\\|");
        terms = new String[alternatives.length][];
        for (int i = 0; i < alternatives.length; i++) {
            terms[i] = alternatives[i].split("&&");
        }
    }

    public boolean evaluate() {
        for (String[] all : terms) {
            boolean result = true;
            for (String term : all) {
                // Terms are trimmed here rather than when parsing, and the first term that fails
                // ends its group.
                if (!evaluateTerm(term.trim())) {
                    result = false;
                    break;
                }
            }
            if (result) {
                return true;
            }
        }
        return false;
    }

    private static boolean evaluateTerm(String term) {
        for (String op : new String[] { "==", "!=", "=~" }) {
            // The operator must have a space on each side, and index > 0 requires a URI before it:
            // in "/a/b == x" the " == " is found at 4, so the URI is "/a/b" and the text starts at
            // 4 + 2 + 2 = 8, giving "x".
            int index = term.indexOf(" " + op + " ");
            if (index > 0) {
                Object value = GlobalContext.zget(term.substring(0, index).trim());
                String text = term.substring(index + op.length() + 2).trim();
                // Values are compared as strings, and a missing value stays null, so == fails and
                // != holds.
                String actual = value == null ? null : String.valueOf(value);
                if (op.equals("==")) {
                    return text.equals(actual);
                } else if (op.equals("!=")) {
                    return !text.equals(actual);
                }
                // =~ must match the whole value, and a missing value never matches.
                return actual != null && Pattern.matches(text, actual);
            }
        }
        Object value = GlobalContext.zget(term);
        // Any value other than Boolean.FALSE counts as true, including the string "false".
        return value != null && !Boolean.FALSE.equals(value);
    }

    @Override
    public String toString() {
        return expression;
    }
}
