/*
 * One update offered by the update server's manifest.
 */
package unnamed;

public final class UpdateInfo {
    /**
     * Compared with the code Dart sends when downloading or installing, through
     * PluginContext.updateInfoFor.
     */
    public final long versionCode;
    public final String versionName;
    /**
     * Sent to Dart as "bytes".
     */
    public final long size;
    /**
     * Matched against the downloaded update, since each check builds a new UpdateInfo.
     */
    public final String sha256;
    public final String notes;
    public final String abi;

    public UpdateInfo(long versionCode, String versionName, long size, String sha256, String notes, String abi) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.size = size;
        this.sha256 = sha256;
        this.notes = notes;
        this.abi = abi;
    }
}
