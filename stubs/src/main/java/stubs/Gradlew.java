/*
 * Unlike the Gradle wrapper, no distribution is downloaded and no daemon starts: the build runs in
 * this JVM, and each named task and its dependencies run every time, with no up-to-date checks.
 */
package stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.Task;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.tasks.TaskPropertyUtils;
import org.gradle.internal.properties.OutputFilePropertyType;
import org.gradle.internal.properties.PropertyValue;
import org.gradle.internal.properties.PropertyVisitor;
import org.gradle.internal.properties.bean.PropertyWalker;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Stand-in for the Gradle wrapper, started by stubs/gradlew: a real Gradle 8.10 Project from
 * ProjectBuilder applies build.gradle, and the named tasks run in-process after those they depend on.
 */
public class Gradlew {

    public static void main(String[] args) {
        File projectDir = new File(".");
        var properties = new HashMap<String, String>();
        var tasks = new ArrayList<String>();
        // Any argument other than -p and -P, including flags such as --info, is taken as a task
        // name.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-p")) {
                projectDir = new File(args[++i]);
            } else if (args[i].startsWith("-P")) {
                String[] property = args[i].substring(2).split("=", 2);
                properties.put(property[0], property[1]);
            } else {
                tasks.add(args[i]);
            }
        }
        try {
            run(projectDir, properties, tasks);
            System.out.println("BUILD SUCCESSFUL");
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.out.println("BUILD FAILED");
            System.exit(1);
        }
    }

    public static Project run(File projectDir, Map<String, String> properties, List<String> taskNames) {
        File dir = projectDir.getAbsoluteFile().toPath().normalize().toFile();
        var project = (ProjectInternal) ProjectBuilder.builder().withProjectDir(dir).withName(dir.getName())
                .withGradleUserHomeDir(new File(dir, "build/gradle-user-home")).build();
        properties.forEach(project.getExtensions().getExtraProperties()::set);
        project.apply(Map.of("from", new File(dir, "build.gradle")));
        ProjectEvaluationListener next = project.getProjectEvaluationBroadcaster();
        do {
            next = project.stepEvaluationListener(next, l -> l.afterEvaluate(project, project.getState()));
        } while (next != null);
        var done = new HashSet<Task>();
        taskNames.forEach(name -> execute(project.getTasks().getByName(name), done));
        return project;
    }

    private static void execute(Task task, Set<Task> done) {
        if (!done.add(task)) {
            return;
        }
        task.getTaskDependencies().getDependencies(task).forEach(dependency -> execute(dependency, done));
        System.out.println("> Task " + task.getPath());
        var walker = ((ProjectInternal) task.getProject()).getServices().get(PropertyWalker.class);
        TaskPropertyUtils.visitProperties(walker, (TaskInternal) task, new PropertyVisitor() {
            @Override
            public void visitOutputFileProperty(String name, boolean optional, PropertyValue value, OutputFilePropertyType type) {
                if (type == OutputFilePropertyType.DIRECTORY) {
                    task.getProject().mkdir(value.call());
                }
            }
        });
        task.getActions().forEach(action -> action.execute(task));
    }
}
