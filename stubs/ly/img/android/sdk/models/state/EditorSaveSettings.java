/*
 * Stand-in for the img.ly photo editor SDK's EditorSaveSettings (ly.img.android): where the edited
 * image is written (exportDir + exportPrefix + the source's file name).
 */
package ly.img.android.sdk.models.state;

public class EditorSaveSettings {
    public enum SavePolicy {
        /** The edited image is always written to the export folder and its path returned. */
        RETURN_ALWAYS_ONLY_OUTPUT
    }

    private String exportDir;
    private String exportPrefix = "";

    public EditorSaveSettings setExportDir(String exportDir) {
        this.exportDir = exportDir;
        return this;
    }

    public EditorSaveSettings setExportPrefix(String exportPrefix) {
        this.exportPrefix = exportPrefix;
        return this;
    }

    /** The stand-in has the one policy, so there is nothing to keep. */
    public EditorSaveSettings setSavePolicy(SavePolicy savePolicy) {
        return this;
    }

    public String getExportDir() {
        return exportDir;
    }

    public String getExportPrefix() {
        return exportPrefix;
    }
}
