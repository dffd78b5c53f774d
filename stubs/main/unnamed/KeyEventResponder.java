/*
 * Stand-in for the Flutter embedding's KeyEventChannel OnKeyEventHandledCallback: told whether the
 * framework handled a key event.
 */
package unnamed;

public interface KeyEventResponder {
    void respond(boolean handled);
}
