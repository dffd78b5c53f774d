/*
 * Shared by a location request's callback and its timeout, so that exactly one of them replies.
 */
package unnamed;

public final class LocationResultHolder {
    public boolean element;
}
