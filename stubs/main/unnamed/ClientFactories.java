/*
 * Stand-in for Google Play services' Api.ApiOptions: NO_OPTIONS, the options of an API that takes
 * none (SmsRetriever.API).
 */
package unnamed;

public final class ClientFactories {
    public static final Object noOptions = new Object();

    private ClientFactories() {
    }
}
