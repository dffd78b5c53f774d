/*
 * Stand-in for the Flutter embedding's PlatformViewsController; no platform views are hosted here.
 */
package unnamed;

public final class FlutterPlatform {
}
