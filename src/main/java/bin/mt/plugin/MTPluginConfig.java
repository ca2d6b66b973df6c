package bin.mt.plugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The {@code mtPlugin { }} extension: plugin authors set its public fields in build.gradle, and the
 * tasks read them back as config JSON.
 */
public class MTPluginConfig {

    public String pushTarget = "auto";
    public String pluginID;
    public int versionCode;
    public String versionName;
    public String name;
    public String description;
    public String mainPreference;
    public List<String> interfaces = new ArrayList<>();
    public boolean dexMode;
    public List<String> excludedFiles = new ArrayList<>();
    public List<String> excludedClasses = new ArrayList<>();

    public String getPluginID() {
        return pluginID;
    }

    /**
     * Checks the properties the manifest cannot do without and returns this; the exception message
     * names the first property that fails.
     */
    public MTPluginConfig validate() {
        // matches() tests the whole string, so null, an empty ID or one with a hyphen (as in
        // com.example-demo) fails.
        if (pluginID == null || !pluginID.matches("[A-Za-z0-9_.]+")) {
            throw new IllegalStateException("mtPlugin.pluginID must be letters, digits, '_' and '.': " + pluginID);
        }
        // An unset versionCode stays 0 and is rejected here.
        if (versionCode < 1) {
            throw new IllegalStateException("mtPlugin.versionCode must be at least 1: " + versionCode);
        }
        // A description is not required, unlike versionName and name.
        if (versionName == null || versionName.isEmpty()) {
            throw new IllegalStateException("mtPlugin.versionName must not be empty");
        }
        if (name == null || name.isEmpty()) {
            throw new IllegalStateException("mtPlugin.name must not be empty");
        }
        return this;
    }

    /**
     * The manifest with the exclusion lists; pushTarget is only for the debug config, which the
     * pusher library reads from the debug APK.
     */
    public JSONObject getConfigJson(int minAndroidVersion, boolean release) {
        var manifest = new JSONObject();
        manifest.put("pluginSdkVersion", MTPlugin.PLUGIN_SDK_VERSION);
        manifest.put("pluginID", pluginID);
        manifest.put("versionCode", versionCode);
        manifest.put("versionName", versionName);
        manifest.put("name", name);
        manifest.put("description", description);
        // mainPreference is left out when null. org.json's put also drops a null value, so a null
        // description leaves no key either.
        if (mainPreference != null) {
            manifest.put("mainPreference", mainPreference);
        }
        manifest.put("interfaces", new JSONArray(interfaces));
        manifest.put("minAndroidVersion", minAndroidVersion);
        manifest.put("dexMode", dexMode);

        var json = new JSONObject();
        // A release build never carries pushTarget. It goes only into the debug config.
        if (!release) {
            json.put("pushTarget", pushTarget);
        }
        json.put("manifest", manifest);
        json.put("excludedFiles", new JSONArray(excludedFiles));
        json.put("excludedClasses", new JSONArray(excludedClasses));
        return json;
    }
}
