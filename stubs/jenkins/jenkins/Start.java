/*
 * Stand-in for Jenkins: plays the host for one build. Arguments: a job file (JSON with optional
 * "credentials", "system" and "builders") and a workspace folder. Adds the credentials to the
 * store, saves each "system" section through its configure, creates the builders from their
 * JSON, runs them, keeps the build under JENKINS_HOME/jobs/<job>/builds/<n>/ and exits 0 or 1.
 */
package jenkins;

import com.cloudbees.plugins.credentials.SystemCredentialsProvider;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.Secret;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;
import jenkins.tasks.SimpleBuildStep;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.jenkinsci.plugins.plaincredentials.impl.StringCredentialsImpl;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StandInRequest;

public final class Start {
    private Start() { }

    public static void main(String[] args) throws Exception {
        File jobFile = new File(args[0]);
        JSONObject job = JSONObject.fromObject(Files.readString(jobFile.toPath()));
        String jobName = jobFile.getName().replaceFirst("\\.json$", "");
        File workspace = new File(args[1]).getAbsoluteFile();
        StaplerRequest req = StandInRequest.create();

        JSONObject credentials = job.has("credentials") ? job.getJSONObject("credentials") : new JSONObject();
        for (Object id : credentials.keySet()) {
            SystemCredentialsProvider.getInstance().getCredentials()
                    .add(new StringCredentialsImpl((String) id, Secret.fromString(credentials.getString((String) id))));
        }
        JSONObject system = job.has("system") ? job.getJSONObject("system") : new JSONObject();
        for (Object name : system.keySet()) {
            Class<? extends GlobalConfiguration> type = Class.forName((String) name).asSubclass(GlobalConfiguration.class);
            GlobalConfiguration.all().get(type).configure(req, system.getJSONObject((String) name));
        }
        JSONArray builders = job.has("builders") ? job.getJSONArray("builders") : new JSONArray();

        File builds = new File(Jenkins.get().getRootDir(), "jobs/" + jobName + "/builds");
        int number = 1;
        // Takes the first free number, so with builds 1 and 3 on disk the next is 2, where Jenkins
        // counts on from its stored next build number and never reuses one.
        while (new File(builds, String.valueOf(number)).exists()) {
            number++;
        }
        Run<?, ?> run = new Run<>(new Item() { }, new File(builds, String.valueOf(number)));
        Files.createDirectories(run.getRootDir().toPath());
        EnvVars env = new EnvVars(System.getenv());
        env.put("WORKSPACE", workspace.getPath());
        env.put("BUILD_NUMBER", String.valueOf(number));
        env.put("JOB_NAME", jobName);
        TaskListener listener = () -> System.out;

        String result = "SUCCESS";
        try {
            Files.createDirectories(workspace.toPath());
            for (Object builder : builders) {
                JSONObject json = (JSONObject) builder;
                SimpleBuildStep step = (SimpleBuildStep) req.bindJSON(Class.forName(json.getString("$class")), json);
                step.perform(run, new FilePath(workspace), env, new Launcher.LocalLauncher(listener), listener);
            }
        } catch (AbortException e) {
            listener.getLogger().println("ERROR: " + e.getMessage());
            result = "FAILURE";
        } catch (IOException e) {
            e.printStackTrace(listener.getLogger());
            result = "FAILURE";
        }
        run.setResult(result);
        Files.writeString(new File(run.getRootDir(), "build.xml").toPath(), Jenkins.XSTREAM.toXML(run));
        listener.getLogger().println("Finished: " + result);
        System.exit(result.equals("SUCCESS") ? 0 : 1);
    }
}
