/*
 * Stand-in for the audioplayers plugin's event handler: receives the type of a player event.
 */
package unnamed;

public interface PlayerHandler {
    void handleEvent(Object type);
}
