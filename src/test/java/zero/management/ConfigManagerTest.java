/*
 * Builds a workspace of sibling app folders, each holding config/ivy.xml, config/zero.config and
 * .zero/private/resolved.properties, then loads the config of "self" into a fresh global context.
 * The tests check that an app's kind follows its zero.core dependency and that a broken config
 * fails on each read. They also check that ConfigManager lists, reads, writes, deletes and
 * installs sibling configs while refusing paths that leave the workspace and files that don't
 * already exist. The previous global context is put back after each test.
 */
package zero.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.management.appconfig.Application;
import zero.management.appconfig.Managed10Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.appconfig.UnstartableApplicationModule;

/** The app model and the config manager over sibling apps in one folder (no server needed). */
class ConfigManagerTest {

    @TempDir
    Path ws;

    /**
     * The global context from before the test, restored in tearDown because setUp replaces it.
     */
    private Context saved;

    /**
     * Writes a minimal app folder: ivy.xml declares zero.core at coreRev, or no dependency when
     * coreRev is null, zero.config sets the HTTP port, and resolved.properties is empty. Returns
     * the canonical folder so that paths compare equal.
     */
    static File app(Path ws, String name, String coreRev, int port) throws IOException {
        Path dir = ws.resolve(name);
        Files.createDirectories(dir.resolve("config"));
        Files.createDirectories(dir.resolve(".zero/private"));
        Files.writeString(dir.resolve(".zero/private/resolved.properties"), "");
        String dep = coreRev == null ? "" : "<dependency org=\"zero\" name=\"zero.core\" rev=\"" + coreRev + "\"/>";
        Files.writeString(dir.resolve("config/ivy.xml"), "<ivy-module version=\"2.0\"><info organisation=\"zero\" module=\""
                + name + "\"/><dependencies>" + dep + "</dependencies></ivy-module>");
        Files.writeString(dir.resolve("config/zero.config"), "/config/http/port = " + port + "\n");
        return dir.toFile().getCanonicalFile();
    }

    @BeforeEach
    void setUp() throws IOException {
        saved = GlobalContext.getContext();
        // Two apps on core 2.0.0, one on 1.0.3 and one with no core dependency; notanapp has no
        // config at all.
        File self = app(ws, "self", "2.0.0", 18181);
        app(ws, "other", "2.0.0", 18182);
        app(ws, "old", "1.0.3", 18183);
        app(ws, "lib", null, 18184);
        Files.createDirectories(ws.resolve("notanapp"));
        // Appended to self's config only; resolved from self's folder, ../repo is the workspace's
        // repo folder.
        Files.writeString(self.toPath().resolve("config/zero.config"), "/config/install/repository = \"../repo\"\n",
                StandardOpenOption.APPEND);
        Context ctx = new Context();
        GlobalContext.setContext(ctx);
        // Loads self's config as the running app, and ConfigManager then works on its siblings.
        ConfigLoader.initialize(self.getPath(), ctx);
    }

    @AfterEach
    void tearDown() {
        GlobalContext.setContext(saved);
    }

    @Test
    void applicationKindFollowsTheCoreDependency() {
        Application self = Application.getApplication("self");
        assertTrue(self.isThisApp());
        // Core 2.0.0 gives a ManagedApplication that isn't a Managed10Application, 1.0.3 gives a
        // Managed10Application, no core dependency gives an UnstartableApplicationModule, and a
        // folder without config gives null.
        assertFalse(self instanceof Managed10Application);
        assertInstanceOf(ManagedApplication.class, self);
        assertInstanceOf(Managed10Application.class, Application.getApplication("old"));
        assertInstanceOf(UnstartableApplicationModule.class, Application.getApplication("lib"));
        assertNull(Application.getApplication("notanapp"));
        Application other = Application.getApplication("other");
        assertEquals(18182, other.getHttpPort());
        // The port comes from the sibling's own zero.config; nothing has started it, so it reports
        // STOPPED.
        assertEquals(Application.Status.STOPPED, other.getStatus());
    }

    @Test
    void aConfigThatFailsToLoadFailsOnEveryRead() throws Exception {
        File bad = app(ws, "bad", "2.0.0", 18186);
        Files.writeString(bad.toPath().resolve("config/zero.config"), "not a statement\n", StandardOpenOption.APPEND);
        Application app = Application.getApplication(bad, false);
        // Asserted twice: after a failed load, a later read must fail again rather than succeed.
        assertThrows(RuntimeException.class, app::getHttpPort);
        assertThrows(RuntimeException.class, app::getHttpPort);
    }

    @Test
    void listsReadsWritesAndDeletesSiblingConfig() throws Exception {
        // Only folders with app config are listed, so notanapp is left out.
        assertEquals(Set.of("self", "other", "old", "lib"), ConfigManager.getAppList().keySet());
        assertEquals(Set.of("zero.config", "ivy.xml"), ConfigManager.getConfigFileList("other").keySet());
        Map<String, Object> file = ConfigManager.getConfigFile("other", "zero.config");
        assertEquals("/config/http/port = 18182\n", file.get("zero.config"));

        ConfigManager.saveConfigFile("other", "zero.config", "/config/http/port = 18190\n");
        assertEquals("/config/http/port = 18190\n", Files.readString(ws.resolve("other/config/zero.config")));
        // Saving only overwrites config files that already exist, so a new name is refused.
        assertThrows(ManagementException.class,
                () -> ConfigManager.saveConfigFile("other", "new.config", "x"));
        // A relative name that reaches out of the config folder is refused.
        assertThrows(ManagementException.class,
                () -> ConfigManager.getConfigFile("other", "../.zero/private/resolved.properties"));
        assertThrows(ManagementException.class, () -> ConfigManager.getConfigFileList("nosuch"));
        // Names the same sibling through a path that climbs out of the workspace and back in; it
        // is refused even though it resolves to a real app.
        String outside = "../" + ws.getFileName() + "/other";
        assertThrows(ManagementException.class, () -> ConfigManager.getConfigFile(outside, "zero.config"));
        assertThrows(ManagementException.class, () -> ConfigManager.saveConfigFile(outside, "zero.config", "x"));

        // The running app can't be deleted and stays on disk; deleting an app that is already gone
        // throws.
        assertThrows(ManagementException.class, () -> ConfigManager.delete("self"));
        assertTrue(Files.isDirectory(ws.resolve("self")));
        ConfigManager.delete("other");
        assertFalse(Files.exists(ws.resolve("other")));
        assertThrows(ManagementException.class, () -> ConfigManager.delete("other"));
    }

    @Test
    void installCopiesTheModuleFromTheRepositoryFolder() throws Exception {
        // Creates mod under the repository folder that self's config names.
        app(ws.resolve("repo"), "mod", "2.0.0", 18185);
        // Copies the whole folder, including .zero/private; installing the same name again throws
        // because the app now exists.
        ConfigManager.install("mod");
        assertTrue(Files.isRegularFile(ws.resolve("mod/config/zero.config")));
        assertTrue(Files.isRegularFile(ws.resolve("mod/.zero/private/resolved.properties")));
        assertTrue(ConfigManager.getAppList().containsKey("mod"));
        assertThrows(ManagementException.class, () -> ConfigManager.install("mod"));
    }

    @Test
    void installRefusesAModuleTheRepositoryLacks() throws Exception {
        // Nothing is created when the repository lacks the module.
        assertThrows(ManagementException.class, () -> ConfigManager.install("newapp"));
        assertFalse(Files.exists(ws.resolve("newapp")));
    }
}
