/*
 * Gradle plugin that turns an Android application module into an MT plugin build: it adds the
 * plugin library dependencies, registers the `mtPlugin` extension and wires variant-specific
 * tasks. For debug, GenerateConfigFileTask writes the configuration JSON into generated resources.
 * For release, PackMTPFileTask reads the APK named in `output-metadata.json` and repacks it into a
 * `.mtp` archive. The archive holds a manifest, the dex files (with configured classes optionally
 * stripped) and the remaining APK entries minus exclusions. Both tasks read the same `mtPlugin`
 * extension, so it must be configured before they run.
 */
package bin.mt.plugin;

import com.android.build.api.variant.ApplicationAndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.tools.smali.dexlib2.dexbacked.DexBackedDexFile;
import com.android.tools.smali.dexlib2.writer.io.MemoryDataStore;
import com.android.tools.smali.dexlib2.writer.pool.DexPool;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.gradle.api.DefaultTask;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.json.JSONObject;

public class MTPlugin implements Plugin<Project> {

    static final int PLUGIN_SDK_VERSION = 3;
    /**
     * Maven coordinates; apply adds the first as `implementation` so it ships in the APK, and the
     * second as `compileOnly` so it is available at compile time but not packaged.
     */
    static final String LIB_PLUGIN_PUSHER = "bin.mt.plugin:pusher:1.0.0-alpha2";
    static final String LIB_PLUGIN_API = "bin.mt.plugin:api:3.0.0-alpha4";

    @Override
    public void apply(@Nonnull Project project) {
        // The Android application plugin must already be applied, because getByType below needs
        // ApplicationAndroidComponentsExtension to exist.
        if (!project.getPlugins().hasPlugin("com.android.application")) {
            throw new IllegalStateException("Packer plugin can only be applied to Android Application projects");
        }
        project.getDependencies().add("implementation", LIB_PLUGIN_PUSHER);
        project.getDependencies().add("compileOnly", LIB_PLUGIN_API);
        project.getExtensions().create("mtPlugin", MTPluginConfig.class);

        var appExtension = project.getExtensions().getByType(ApplicationAndroidComponentsExtension.class);
        // Only variants named exactly `debug` or `release` get tasks; every other variant name
        // falls through the switch untouched.
        appExtension.onVariants(appExtension.selector().all(), variant -> {
            switch (variant.getName()) {
                case "debug":
                    onDebugVariant(project, variant);
                    break;
                case "release":
                    onReleaseVariant(project, variant);
                    break;
            }
        });
    }

    private void onDebugVariant(Project project, ApplicationVariant variant) {
        var generateDebugMTPluginConfigTask = project.getTasks().register(
                "generateDebugMTPluginConfig",
                GenerateConfigFileTask.class,
                task -> {
                    // The minimum version is raised to 24 only when minSdk is below 24 and the
                    // injected build API property is at least 24. For example, minSdk 21 with the
                    // property "30" gives 24, while minSdk 21 with no property stays 21.
                    int minSdkVersion = variant.getMinSdk().getApiLevel();
                    if (minSdkVersion < 24) {
                        Object deviceApiLevel = project.findProperty("android.injected.build.api");
                        if (deviceApiLevel instanceof String) {
                            // The property may arrive as a String, so it is parsed here; a
                            // non-numeric value throws NumberFormatException while the task is
                            // configured.
                            deviceApiLevel = Integer.parseInt((String) deviceApiLevel);
                        }
                        if (deviceApiLevel instanceof Integer && (Integer) deviceApiLevel >= 24) {
                            minSdkVersion = 24;
                        }
                    }
                    task.getMinAndroidVersion().set(minSdkVersion);
                });
        // Registering the task output as a generated resource directory makes the variant depend
        // on the task and package the written JSON. requireNonNull throws if the variant exposes
        // no resources source.
        Objects.requireNonNull(variant.getSources().getResources())
                .addGeneratedSourceDirectory(
                        generateDebugMTPluginConfigTask,
                        task -> task.getGeneratedResourcesDirectory());
    }

    private void onReleaseVariant(Project project, ApplicationVariant variant) {
        // The task is registered after evaluation, and its configuration looks up `packageRelease`
        // by name, failing if that task does not exist.
        project.afterEvaluate(p -> project.getTasks().register(
                "packageReleaseMtp",
                PackMTPFileTask.class,
                task -> {
                    var packageApkTask = project.getTasks().named("packageRelease").get();
                    task.dependsOn(packageApkTask);

                    task.setGroup("mt-plugin");
                    task.setDescription("Generate MT plugin installation package file");
                    task.getMinAndroidVersion().set(variant.getMinSdk().getApiLevel());
                    // getSingleFile throws unless exactly one output file is named
                    // `output-metadata.json`; its parent directory becomes the input directory.
                    var inputDir = packageApkTask.getOutputs().getFiles()
                            .filter(file -> file.getName().equals("output-metadata.json"))
                            .getSingleFile().getParentFile();
                    task.getInputDirectory().set(inputDir);
                    task.getOutputDirectory().set(project.getLayout().getBuildDirectory().dir("outputs/mt-plugin"));
                }));
    }

    /**
     * Returns consecutive dex entries starting at `classes.dex` and stops at the first missing
     * index. For example, classes.dex, classes2.dex and classes4.dex yield two entries. A missing
     * classes.dex raises IOException.
     */
    private static List<FileHeader> getDexEntries(ZipFile zipFile) throws IOException {
        int index = 0;
        String name = getDexName(++index);
        FileHeader entry = zipFile.getFileHeader(name);
        if (entry == null) {
            throw new IOException("Entry not found: " + name);
        }
        var list = new ArrayList<FileHeader>();
        while (entry != null) {
            list.add(entry);
            name = getDexName(++index);
            entry = zipFile.getFileHeader(name);
        }
        return list;
    }

    /**
     * Maps 1 to `classes.dex` and n ≥ 2 to `classes<n>.dex`, so 3 gives `classes3.dex`; zero or
     * negative indices throw.
     */
    private static String getDexName(int index) {
        if (index <= 0) {
            throw new IllegalArgumentException();
        } else if (index == 1) {
            return "classes.dex";
        } else {
            return "classes" + index + ".dex";
        }
    }

    public abstract static class GenerateConfigFileTask extends DefaultTask {

        @Input
        public abstract Property<Integer> getMinAndroidVersion();

        @OutputDirectory
        public abstract DirectoryProperty getGeneratedResourcesDirectory();

        @TaskAction
        public void doTask() throws IOException {
            var mtpConfig = getProject().getExtensions().getByType(MTPluginConfig.class).validate();

            var json = mtpConfig.getConfigJson(getMinAndroidVersion().get(), false);
            File file = getGeneratedResourcesDirectory().file("MTPluginConfig.json").get().getAsFile();
            try (var fos = new FileOutputStream(file)) {
                // The JSON is written with two-space indentation as UTF-8 bytes, replacing any
                // previous file.
                fos.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public abstract static class PackMTPFileTask extends DefaultTask {

        @Input
        public abstract Property<Integer> getMinAndroidVersion();

        @InputDirectory
        public abstract DirectoryProperty getInputDirectory();

        @OutputDirectory
        public abstract DirectoryProperty getOutputDirectory();

        @TaskAction
        public void doTask() throws IOException {
            var mtpConfig = getProject().getExtensions().getByType(MTPluginConfig.class).validate();
            var config = mtpConfig.getConfigJson(getMinAndroidVersion().get(), true);

            var excludedFiles = new HashSet<String>();
            var excludedDirs = new ArrayList<String>();
            // Entries ending in `/` are treated as directory prefixes; all others must match an
            // APK entry name exactly.
            for (Object obj : config.getJSONArray("excludedFiles")) {
                String path = obj.toString();
                if (path.endsWith("/")) {
                    excludedDirs.add(path);
                } else {
                    excludedFiles.add(path);
                }
            }
            // These strings are compared to dexlib2 class types, which are type descriptors such
            // as `Lcom/example/Foo;`.
            var excludedClasses = config.getJSONArray("excludedClasses").toList().stream()
                    .map(Object::toString)
                    .collect(Collectors.toSet());

            File outputDir = getOutputDirectory().getAsFile().get();
            // The archive is named after the plugin ID with a `.mtp` extension.
            File output = new File(outputDir, mtpConfig.getPluginID() + ".mtp");
            //noinspection ResultOfMethodCallIgnored
            outputDir.mkdirs();

            File inputDir = getInputDirectory().getAsFile().get();
            File metaFile = new File(inputDir, "output-metadata.json");
            var meta = new JSONObject(Files.readString(metaFile.toPath(), StandardCharsets.UTF_8));
            // Only the first element of the metadata is used to locate the APK.
            String apkFilename = meta.getJSONArray("elements").getJSONObject(0).getString("outputFile");

            // Both archives are closed when the block ends, even if copying fails partway.
            try (var zipFile = new ZipFile(new File(inputDir, apkFilename));
                 var zipMaker = new ZipMaker(output)) {

                // Write manifest
                var manifest = config.getJSONObject("manifest");
                zipMaker.putNextEntry("manifest.json");
                zipMaker.write(manifest.toString(2).getBytes(StandardCharsets.UTF_8));
                // Adding the name here keeps an APK entry also called `manifest.json` from being
                // copied again in the loop below.
                excludedFiles.add("manifest.json");

                // Write dex files
                if (manifest.optBoolean("dexMode")) {
                    var dexEntries = getDexEntries(zipFile);
                    for (var dexEntry : dexEntries) {
                        // Each dex name is excluded from the generic copy, whether it is copied,
                        // kept or rewritten here.
                        excludedFiles.add(dexEntry.getFileName());
                        // With no excluded classes, the entry is copied as-is without parsing the
                        // dex.
                        if (excludedClasses.isEmpty()) {
                            zipMaker.copyZipEntry(dexEntry, zipFile);
                            continue;
                        }
                        DexBackedDexFile dexFile;
                        try (var in = new BufferedInputStream(zipFile.getInputStream(dexEntry))) {
                            dexFile = DexBackedDexFile.fromInputStream(null, in);
                        }
                        // The dex is rebuilt only when it contains at least one excluded class;
                        // otherwise the original bytes are copied.
                        boolean shouldRewrite = dexFile.getClasses().stream().anyMatch(classDef -> excludedClasses.contains(classDef.getType()));
                        if (!shouldRewrite) {
                            zipMaker.copyZipEntry(dexEntry, zipFile);
                            continue;
                        }
                        // A new pool with the source file's opcodes is filled with every class
                        // except the excluded ones, serialized in memory, then written under the
                        // original entry name.
                        var dexBuilder = new DexPool(dexFile.getOpcodes());
                        for (var classDef : dexFile.getClasses()) {
                            if (!excludedClasses.contains(classDef.getType())) {
                                dexBuilder.internClass(classDef);
                            }
                        }
                        var dataStore = new MemoryDataStore();
                        dexBuilder.writeTo(dataStore);
                        zipMaker.putNextEntry(dexEntry.getFileName());
                        // Only the first getSize bytes are written, because the buffer can be
                        // larger than the data actually stored.
                        zipMaker.write(dataStore.getBuffer(), 0, dataStore.getSize());
                    }
                }

                // Write other files
                nextEntry:
                for (var entry : zipFile.getFileHeaders()) {
                    String name = entry.getFileName();
                    if (name.endsWith("/") || excludedFiles.contains(name)) {
                        continue;
                    }
                    for (int i = 0, size = excludedDirs.size(); i < size; i++) {
                        if (name.startsWith(excludedDirs.get(i))) {
                            // The labelled continue skips the whole entry as soon as any prefix
                            // matches, so later prefixes are not checked.
                            continue nextEntry;
                        }
                    }
                    zipMaker.copyZipEntry(entry, zipFile);
                }
            }
        }
    }

}
