/*
 * Checks that virtual file lookup searches the dependency roots in the order listed under
 * /config/dependencies, each root's folder read from its own config key. Lookups by extension,
 * misses and directory listing follow the same order.
 */
package zero.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.context.Context;
import zero.core.context.GlobalContext;

class VDirectoryTest {

    @TempDir
    Path dir;

    /**
     * Creates an empty file at root/rel, making parent folders as needed, and returns it.
     */
    private File file(String root, String rel) throws Exception {
        Path p = dir.resolve(root).resolve(rel);
        Files.createDirectories(p.getParent());
        return Files.write(p, new byte[0]).toFile();
    }

    @Test
    void searchesDependencyRootsInOrder() throws Exception {
        GlobalContext.setContext(new Context());
        // app is listed before zero.core, so its files shadow core's files at the same relative
        // path.
        GlobalContext.zput("/config/dependencies", Arrays.asList("app", "zero.core"));
        GlobalContext.zput("/config/dependencies/app", dir.resolve("app").toString());
        GlobalContext.zput("/config/dependencies/zero.core", dir.resolve("core").toString());
        File appIndex = file("app", "public/index.html");
        file("core", "public/index.html");
        File coreOnly = file("core", "app/errors/error.gt");
        File coreGroovy = file("core", "app/resources/x.groovy");
        File appGt = file("app", "app/resources/x.gt");

        // Both roots hold public/index.html and the app copy is returned; a leading slash on the
        // path is accepted too.
        assertEquals(appIndex, VDirectory.getVFile("public/index.html"));
        assertEquals(coreOnly, VDirectory.getVFile("/app/errors/error.gt"));
        assertNull(VDirectory.getVFile("public/none.html"));
        // the application root wins over the order of the extensions
        assertEquals(appGt, VDirectory.getVFile("app/resources/x", Arrays.asList(".groovy", ".gt")));
        // With only .groovy allowed, the app root has no match, so the lookup falls through to
        // core.
        assertEquals(coreGroovy, VDirectory.getVFile("app/resources/x", Arrays.asList(".groovy")));
        // The listing holds only the app's index, not both copies.
        assertEquals(Arrays.asList(appIndex), VDirectory.listFiles("public"));
    }
}
