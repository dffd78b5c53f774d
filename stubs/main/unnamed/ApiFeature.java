/*
 * Stand-in for Google Play services' Feature: a named, versioned capability that a call needs from
 * Play services.
 */
package unnamed;

public final class ApiFeature {
    public final String name;
    public final long version;

    public ApiFeature(String name, long version) {
        this.name = name;
        this.version = version;
    }
}
