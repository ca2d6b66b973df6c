/*
 * Copies example/apk into a temporary folder, writes build.gradle as the example script plus one
 * appended line, and runs the named tasks in-process through Gradlew.run, which hands back the
 * evaluated Project. Each test then checks one result: the dependencies and extension the plugin
 * adds, the MTPluginConfig.json inside the debug APK, or the entries of the release .mtp compared
 * byte for byte with the files under apk/. Failures are judged by the message of their innermost
 * cause, and manifests are compared with JSONObject.similar against MANIFEST.
 */
package bin.mt.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.tools.smali.dexlib2.Opcodes;
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import stubs.Gradlew;

/** Runs example/ in a temporary folder through the plugin as Gradle joins it. */
public class MTPluginTest {

    /**
     * org.json accepts this lenient syntax with unquoted keys and single quotes; similar() ignores
     * key order, so every manifest read from the default example build must hold exactly these
     * keys and values.
     */
    private static final JSONObject MANIFEST = new JSONObject("{pluginSdkVersion: 3, pluginID: 'com.example.demo',"
            + " versionCode: 1, versionName: '1.0', name: 'Demo', description: 'An example plugin',"
            + " mainPreference: 'com.example.demo.MainPreference', interfaces: ['com.example.demo.DemoTranslationEngine'],"
            + " minAndroidVersion: 21, dexMode: true}");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File dir;

    @Before
    public void copyExampleApk() throws Exception {
        dir = temp.newFolder("example");
        // The throwaway project is used only for its copy(); the source path is made absolute
        // because a relative one would resolve against that project's own directory, not the
        // working directory.
        ProjectBuilder.builder().build().copy(spec -> spec.from(new File("example/apk").getAbsoluteFile()).into(new File(dir, "apk")));
    }

    /**
     * build.gradle is rewritten on each call, so a second run in one test sees only its own
     * appended line and not the previous one; the line is appended last, so it runs after the
     * whole example script.
     */
    private Project run(String buildLine, Map<String, String> properties, String... tasks) throws Exception {
        Files.writeString(dir.toPath().resolve("build.gradle"), Files.readString(Path.of("example/build.gradle")) + buildLine);
        return Gradlew.run(dir, properties, List.of(tasks));
    }

    /**
     * Walks the cause chain to the innermost throwable, so the assertion sees the message thrown
     * deepest, such as the IllegalStateException text from MTPluginConfig.validate, whatever
     * layers wrap it.
     */
    private static String failure(ThrowingRunnable runnable) {
        Throwable e = assertThrows(Throwable.class, runnable);
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e.getMessage();
    }

    /**
     * Returns null when the entry is absent, so callers can assert on missing entries without
     * catching an exception.
     */
    private static byte[] entry(File zip, String name) throws Exception {
        try (var zipFile = new ZipFile(zip)) {
            var entry = zipFile.getEntry(name);
            return entry == null ? null : zipFile.getInputStream(entry).readAllBytes();
        }
    }

    /**
     * Gives dex type descriptors, for example "Lcom/example/demo/Main;".
     */
    private static Set<String> classes(byte[] dex) {
        return Set.copyOf(new DexBackedDexFile(Opcodes.getDefault(), dex).getClasses().stream().map(classDef -> classDef.getType()).toList());
    }

    private static List<String> dependencies(Project project, String configuration) {
        return project.getConfigurations().getByName(configuration).getDependencies().stream()
                .map(dependency -> dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion()).toList();
    }

    private File mtp() {
        return new File(dir, "build/outputs/mt-plugin/com.example.demo.mtp");
    }

    private byte[] apkFile(String name) throws Exception {
        return Files.readAllBytes(dir.toPath().resolve("apk").resolve(name));
    }

    @Test
    public void appliesToAndroidAppsOnly() throws Exception {
        // No tasks are named, so this only evaluates the build and its afterEvaluate actions.
        var project = run("", Map.of());
        assertEquals(List.of("bin.mt.plugin:pusher:1.0.0-alpha2"), dependencies(project, "implementation"));
        assertEquals(List.of("bin.mt.plugin:api:3.0.0-alpha4"), dependencies(project, "compileOnly"));
        assertNotNull(project.getExtensions().findByName("mtPlugin"));

        // A bare ProjectBuilder project has no android plugin applied, which is the case this
        // message reports.
        assertEquals("Packer plugin can only be applied to Android Application projects",
                failure(() -> ProjectBuilder.builder().build().getPluginManager().apply(MTPlugin.class)));
    }

    @Test
    public void debugApkHoldsConfig() throws Exception {
        run("", Map.of(), "packageDebug");
        // The debug APK has the generated config folder zipped at its root, so the JSON is a
        // top-level entry.
        var config = new JSONObject(new String(entry(new File(dir, "build/outputs/apk/debug/example-debug.apk"), "MTPluginConfig.json")));
        // pushTarget is written only for non-release configs; "auto" is the field's default.
        assertEquals("auto", config.getString("pushTarget"));
        assertTrue(config.getJSONObject("manifest").similar(MANIFEST));
    }

    @Test
    public void releaseMtpRepacksApk() throws Exception {
        run("", Map.of(), "packageReleaseMtp");
        try (var zipFile = new ZipFile(mtp())) {
            // The archive must hold exactly these six names, so a leftover or extra file fails the
            // test.
            assertEquals(Set.of("manifest.json", "classes.dex", "classes2.dex", "assets/strings.txt", "META-INF/MANIFEST.MF",
                    "AndroidManifest.xml"), Set.copyOf(Collections.list(zipFile.entries()).stream().map(entry -> entry.getName()).toList()));
        }
        assertTrue(new JSONObject(new String(entry(mtp(), "manifest.json"))).similar(MANIFEST));
        // In dex mode the main dex is rewritten to hold only this class, while the four names
        // below must be byte-identical to apk/.
        assertEquals(Set.of("Lcom/example/demo/Main;"), classes(entry(mtp(), "classes.dex")));
        for (String name : List.of("classes2.dex", "assets/strings.txt", "META-INF/MANIFEST.MF", "AndroidManifest.xml")) {
            assertArrayEquals(name, apkFile(name), entry(mtp(), name));
        }
    }

    @Test
    public void debugMinAndroidVersionFollowsDeviceApi() throws Exception {
        // With no injected device API, or API 23, the value stays 21; API 30 raises it to 24.
        assertEquals(21, debugMinAndroidVersion(Map.of()));
        assertEquals(21, debugMinAndroidVersion(Map.of("android.injected.build.api", "23")));
        assertEquals(24, debugMinAndroidVersion(Map.of("android.injected.build.api", "30")));
    }

    private int debugMinAndroidVersion(Map<String, String> properties) throws Exception {
        run("", properties, "generateDebugMTPluginConfig");
        // The stub's addGeneratedSourceDirectory places the output at
        // build/generated/java_res/<variant>/<task name>.
        return new JSONObject(Files.readString(dir.toPath().resolve("build/generated/java_res/debug/generateDebugMTPluginConfig/MTPluginConfig.json")))
                .getJSONObject("manifest").getInt("minAndroidVersion");
    }

    @Test
    public void invalidConfigFailsWithPropertyName() {
        assertTrue(failure(() -> run("mtPlugin.pluginID = null", Map.of(), "generateDebugMTPluginConfig")).contains("pluginID"));
        // Each key is the appended assignment and each value the property its message must name:
        // '-' falls outside [A-Za-z0-9_.], 0 is below 1, and '' is empty.
        Map.of("pluginID = 'com.example-demo'", "pluginID", "versionCode = 0", "versionCode", "name = ''", "name").forEach((line, property) ->
                assertTrue(line, failure(() -> run("mtPlugin." + line, Map.of(), "packageReleaseMtp")).contains("mtPlugin." + property)));
    }

    @Test
    public void apkManifestJsonIsReplaced() throws Exception {
        // A stale manifest.json under apk/ must not survive; the .mtp carries the generated one.
        Files.writeString(dir.toPath().resolve("apk/manifest.json"), "{}");
        run("", Map.of(), "packageReleaseMtp");
        assertTrue(new JSONObject(new String(entry(mtp(), "manifest.json"))).similar(MANIFEST));
    }

    @Test
    public void dexCopiedAsIsWithoutDexMode() throws Exception {
        run("mtPlugin.dexMode = false", Map.of(), "packageReleaseMtp");
        // With dexMode false, classes.dex is copied byte for byte instead of being rewritten.
        assertArrayEquals(apkFile("classes.dex"), entry(mtp(), "classes.dex"));
    }

    @Test
    public void dexModeNeedsClassesDex() throws Exception {
        Files.delete(dir.toPath().resolve("apk/classes.dex"));
        // The message is compared whole, so the innermost cause must be this exact text.
        assertEquals("Entry not found: classes.dex", failure(() -> run("", Map.of(), "packageReleaseMtp")));
    }
}
