/*
 * Unlike the Android Gradle plugin, nothing is compiled or dexed here: packageDebug and
 * packageRelease only zip the apk/ folder plus the registered generated resource folders, only
 * debug and release variants exist, and any AGP method not answered by a proxy throws
 * UnsupportedOperationException.
 */
package stubs;

import com.android.build.api.variant.AndroidVersion;
import com.android.build.api.variant.ApplicationAndroidComponentsExtension;
import com.android.build.api.variant.ApplicationVariant;
import com.android.build.api.variant.SourceDirectories;
import com.android.build.api.variant.Sources;
import com.android.build.api.variant.VariantSelector;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kotlin.jvm.functions.Function1;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.tasks.TaskProvider;
import org.json.JSONObject;

/**
 * Stand-in for the Android Gradle plugin (id com.android.application), which can't be had here:
 * AGP's API answers what bin.mt.plugin calls, and packageDebug/packageRelease zip apk/ into an APK.
 */
public class AndroidApplicationPlugin implements Plugin<Project> {

    public static class AndroidExtension {
        public int minSdk;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void apply(Project project) {
        project.getConfigurations().create("implementation");
        project.getConfigurations().create("compileOnly");
        var android = project.getExtensions().create("android", AndroidExtension.class);
        var actions = new ArrayList<Action<ApplicationVariant>>();
        var selector = proxy(VariantSelector.class, Map.of("all", args -> proxy(VariantSelector.class, Map.of())));
        // onVariants ignores its selector argument and runs every action on both variants, whereas
        // AGP runs it only on variants the selector matches.
        project.getExtensions().add(ApplicationAndroidComponentsExtension.class, "androidComponents",
                proxy(ApplicationAndroidComponentsExtension.class, Map.of("selector", args -> selector,
                        "onVariants", args -> actions.add((Action<ApplicationVariant>) args[1]))));

        project.afterEvaluate(p -> List.of("debug", "release").forEach(variantName -> {
            var generated = project.files();
            var resources = proxy(SourceDirectories.Flat.class, Map.of("addGeneratedSourceDirectory", args -> {
                var taskProvider = (TaskProvider<Task>) args[0];
                var dir = project.file("build/generated/java_res/" + variantName + "/" + taskProvider.getName());
                taskProvider.configure(task -> ((Function1<Task, DirectoryProperty>) args[1]).invoke(task).set(dir));
                generated.from(dir).builtBy(taskProvider);
                return null;
            }));
            var sources = proxy(Sources.class, Map.of("getResources", args -> resources));
            var minSdk = proxy(AndroidVersion.class, Map.of("getApiLevel", args -> android.minSdk));
            var variant = proxy(ApplicationVariant.class, Map.of("getName", args -> variantName,
                    "getMinSdk", args -> minSdk, "getSources", args -> sources));
            actions.forEach(action -> action.execute(variant));

            File outputDir = project.file("build/outputs/apk/" + variantName);
            File apk = new File(outputDir, project.getName() + "-" + variantName + ".apk");
            File metadata = new File(outputDir, "output-metadata.json");
            project.getTasks().register(variantName.equals("debug") ? "packageDebug" : "packageRelease", task -> {
                task.dependsOn(generated);
                task.getOutputs().files(apk, metadata);
                task.doLast(t -> {
                    try {
                        Files.createDirectories(outputDir.toPath());
                        Files.deleteIfExists(apk.toPath());
                        var parameters = new ZipParameters();
                        parameters.setIncludeRootFolder(false);
                        try (var zip = new ZipFile(apk)) {
                            zip.addFolder(project.file("apk"), parameters);
                            for (File folder : generated) {
                                zip.addFolder(folder, parameters);
                            }
                        }
                        Files.writeString(metadata.toPath(), new JSONObject(Map.of("elements",
                                List.of(Map.of("outputFile", apk.getName())))).toString());
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            });
        }));
    }

    /** A proxy of the interface that answers the named methods and refuses all others. */
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (!answers.containsKey(method.getName())) {
                throw new UnsupportedOperationException("AGP stand-in: " + method);
            }
            return answers.get(method.getName()).apply(args);
        }));
    }
}
