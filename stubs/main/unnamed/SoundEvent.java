/*
 * Stand-in for the audioplayers plugin's player event: what kind of event happened.
 */
package unnamed;

public final class SoundEvent {
    public final Object type;

    public SoundEvent(Object type) {
        this.type = type;
    }
}
