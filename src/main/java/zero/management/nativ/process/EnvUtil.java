package zero.management.nativ.process;

import java.util.Map;

/**
 * The environment of this process.
 */
public class EnvUtil {

    /** The environment as "NAME=value" strings. */
    public String[] getEnvironment() {
        Map<String, String> env = System.getenv();
        String[] result = new String[env.size()];
        int i = 0;
        // The order follows the map's iteration order, which is unspecified.
        for (Map.Entry<String, String> e : env.entrySet()) {
            result[i++] = e.getKey() + "=" + e.getValue();
        }
        return result;
    }
}
