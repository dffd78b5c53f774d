/*
 * Stand-in for Google Play services' GoogleApi.Settings: DEFAULT_SETTINGS, the client settings
 * used when a caller picks none.
 */
package unnamed;

public final class ClientSettings {
    public static final ClientSettings defaults = new ClientSettings();

    private ClientSettings() {
    }
}
