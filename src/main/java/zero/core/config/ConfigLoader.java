/*
 * Builds the /config zone for one app. It first records the app's root, name and dependency paths,
 * then parses the core module's config from the class path, then the app's own config file, so app
 * statements can override or extend core ones. After both files it fills defaults only for keys
 * neither file set: log dirs, tmp dir and runtime paths. load cuts the text into statements by
 * bracket depth, and apply parses each value through parseValue and writes or merges it into the
 * context.
 */
package zero.core.config;

import groovy.json.JsonSlurper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;

/**
 * Loads the config of an app into the /config zone: first the core module's default config, then
 * the app's config/zero.config. Each statement is "/config/key = value" or "/config/key += value"
 * (appends to a list, merges into a map), the value in JSON, spanning lines until its brackets
 * close; lines starting with # are comments. Integers are read as Long.
 */
public class ConfigLoader {

    public static final String CORE_MODULE = "zero.core";
    private static final String CONFIG_FILE = "config/zero.config";
    /**
     * Resolves to "/zero.core/config/zero.config", a class-path resource name; getCoreModuleDir
     * reuses it to locate the module on disk.
     */
    private static final String CORE_CONFIG_RESOURCE = "/" + CORE_MODULE + "/" + CONFIG_FILE;

    public static void initialize(String appHome, Context ctx) throws IOException {
        // The path is made canonical so that getName returns a real directory name even for an
        // appHome such as "." or "app/..".
        File root = new File(appHome).getCanonicalFile();
        String name = root.getName();
        ctx.zput("/config/root", root.getPath());
        ctx.zput("/config/name", name);

        File coreDir = getCoreModuleDir();
        ctx.zput("/config/dependencies/" + name, root.getPath());
        // coreDir is null when the core config is not a plain file (for example inside a jar), and
        // then a null path is stored.
        ctx.zput("/config/dependencies/" + CORE_MODULE, coreDir == null ? null : coreDir.getPath());
        List<String> dependencies = new ArrayList<String>();
        dependencies.add(name);
        dependencies.add(CORE_MODULE);
        // The app comes first and the core module second in the dependency list.
        ctx.zput("/config/dependencies", dependencies);

        InputStream core = ConfigLoader.class.getResourceAsStream(CORE_CONFIG_RESOURCE);
        // The core config is required; when it is missing, the keys put above stay in the context
        // but nothing is loaded.
        if (core == null) {
            throw new IOException("The core module's config " + CORE_CONFIG_RESOURCE + " is not on the class path");
        }
        load(core, CORE_CONFIG_RESOURCE, coreDir, ctx);
        File appConfig = new File(root, CONFIG_FILE);
        // The app's config is optional and is read only if it is a regular file; load closes the
        // stream it is given.
        if (appConfig.isFile()) {
            load(new FileInputStream(appConfig), appConfig.getPath(), root, ctx);
        }

        // putIfAbsent lets either config file win over these defaults.
        putIfAbsent(ctx, "/config/appLogDir", new File(root, "logs").getPath());
        // Must follow the line above: instanceLogDir defaults to whatever appLogDir ended up as,
        // from config or default.
        putIfAbsent(ctx, "/config/instanceLogDir", ctx.zget("/config/appLogDir"));
        putIfAbsent(ctx, "/config/tmpDir", new File(root, ".zero/private/tmp").getPath());
        // tmpDir must hold a String here, whether it came from config or the default.
        new File((String) ctx.zget("/config/tmpDir")).mkdirs();
        String instance = System.getProperty("zero.instance.id");
        // Only all-digit ids are taken, so "3" stores 3 while "a3" or an empty value is ignored.
        if (instance != null && instance.matches("\\d+")) {
            ctx.zput("/config/instanceNumber", Integer.valueOf(instance));
        }
        putIfAbsent(ctx, "/config/runtime/classpath", System.getProperty("java.class.path", ""));
        putIfAbsent(ctx, "/config/runtime/bootstrapClasspath", System.getProperty("java.class.path", ""));
        putIfAbsent(ctx, "/config/runtime/natives", System.getProperty("java.library.path", ""));
    }

    /** The directory of the core module, when its files are on disk. */
    private static File getCoreModuleDir() {
        URL url = ConfigLoader.class.getResource(CORE_CONFIG_RESOURCE);
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                // For a resource at /cp/zero.core/config/zero.config this climbs two levels to
                // /cp/zero.core.
                return new File(url.toURI()).getParentFile().getParentFile();
            } catch (URISyntaxException e) {
                return null;
            }
        }
        return null;
    }

    private static void putIfAbsent(Context ctx, String key, Object value) {
        if (!ctx.zcontains(key)) {
            ctx.zput(key, value);
        }
    }

    /**
     * Reads one config file. Relative paths given for /config/dependencies/&lt;name&gt; are
     * resolved against moduleDir.
     */
    public static void load(InputStream in, String source, File moduleDir, Context ctx) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            String line;
            int lineNumber = 0;
            StringBuilder statement = null;
            int start = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                if (statement == null) {
                    String trimmed = line.trim();
                    // Blank and # lines are skipped only between statements; inside an unclosed
                    // value they are appended like any other line.
                    if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                        continue;
                    }
                    // Only the first line is trimmed; continuation lines keep their spacing,
                    // separated by newlines.
                    statement = new StringBuilder(trimmed);
                    start = lineNumber;
                } else {
                    statement.append('\n').append(line);
                }
                // A statement ends once its brackets balance. "/config/x = [1," has depth 1, so it
                // waits; after the next line "2]" the depth is 0 and it is applied. Plain one-line
                // values have depth 0 at once.
                if (depth(statement) <= 0) {
                    // Errors are located as source plus the statement's first line number.
                    apply(statement.toString(), source + ":" + start, moduleDir, ctx);
                    statement = null;
                }
            }
            if (statement != null) {
                // End of input inside an open bracket is an error rather than a silently dropped
                // statement.
                throw new IOException(source + ":" + start + ": unclosed value");
            }
        } finally {
            reader.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static void apply(String statement, String where, File moduleDir, Context ctx) throws IOException {
        // The first '=' splits key from value, so values may contain '=' but keys cannot.
        int eq = statement.indexOf('=');
        if (eq < 0 || !statement.startsWith("/config")) {
            throw new IOException(where + ": expected \"/config/<key> = <value>\"");
        }
        // "+=" is recognised by a '+' just before the first '='; e.g. "/config/list += [3]" gives
        // key "/config/list" with append set.
        boolean append = eq > 0 && statement.charAt(eq - 1) == '+';
        String key = statement.substring(0, append ? eq - 1 : eq).trim();
        Object value = parseValue(statement.substring(eq + 1).trim(), where);
        // A relative dependency path is made absolute against the module that declared it; for
        // example "lib" in the core config becomes coreDir/lib. This is skipped when moduleDir is
        // null.
        if (value instanceof String && moduleDir != null && key.startsWith("/config/dependencies/")
                && !new File((String) value).isAbsolute()) {
            value = new File(moduleDir, (String) value).getCanonicalPath();
        }
        Object current = ctx.zget(key);
        // Appending to a list changes the stored list in place: current [1,2] with "+= [3]" or "+=
        // 3" becomes [1,2,3].
        if (append && current instanceof List) {
            if (value instanceof List) {
                ((List<Object>) current).addAll((List<Object>) value);
            } else {
                ((List<Object>) current).add(value);
            }
        } else if (append && current instanceof Map && value instanceof Map) {
            ((Map<Object, Object>) current).putAll((Map<Object, Object>) value);
        } else {
            // Plain "=" always replaces, and so does "+=" when the current value is absent or the
            // types do not match (a map += a list).
            ctx.zput(key, value);
        }
    }

    /**
     * Reads a JSON value; text that is not JSON is taken as a string.
     */
    public static Object parseValue(String text, String where) throws IOException {
        if (text.length() == 0) {
            throw new IOException(where + ": missing value");
        }
        char first = text.charAt(0);
        // Text that starts like no JSON value is kept as a string, e.g. logs/app. Text starting
        // with a digit is still sent to the JSON parser, so "1abc" fails there.
        if (first != '{' && first != '[' && first != '"' && !text.matches("-?\\d.*|true|false|null")) {
            return text;
        }
        try {
            // Wrapping in [ ] lets scalars parse as JSON; text such as "1, 2" yields two elements
            // and is rejected below.
            List<?> wrapped = (List<?>) new JsonSlurper().parseText("[" + text + "]");
            if (wrapped.size() != 1) {
                throw new IOException(where + ": one value expected");
            }
            return normalize(wrapped.get(0));
        } catch (RuntimeException e) {
            throw new IOException(where + ": " + e.getMessage(), e);
        }
    }

    /** Mutable maps and lists, Long for integers, Double for fractions. */
    private static Object normalize(Object value) {
        if (value instanceof Map) {
            // Keys are made strings, and LinkedHashMap keeps the file's key order.
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                list.add(normalize(item));
            }
            return list;
        } else if (value instanceof Integer || value instanceof BigInteger) {
            // Integer and BigInteger become Long, e.g. 8080 becomes 8080L; a BigInteger beyond the
            // long range keeps only its low 64 bits.
            return ((Number) value).longValue();
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).doubleValue();
        }
        // Long, Double, String, Boolean and null pass through unchanged.
        return value;
    }

    /** Open brackets less closed ones, outside strings. */
    private static int depth(CharSequence text) {
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    // Skips the escaped character so that \" does not end the string and brackets
                    // inside strings are never counted.
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if (c == ']' || c == '}') {
                // Extra closing brackets drive the depth negative, which load also treats as the
                // end of the statement.
                depth--;
            }
        }
        return depth;
    }
}
