/*
 * Stand-in for Google Play services' Api: names one Play services API together with the builder
 * and key of its client connection.
 */
package unnamed;

public final class ApiSpec {
    public final String name;
    public final Object clientBuilder;
    public final Object clientKey;

    public ApiSpec(String name, Object clientBuilder, Object clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }
}
