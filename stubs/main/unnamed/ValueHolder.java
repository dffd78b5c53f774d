/*
 * Stand-in for the record plugin's RecordState: a recorder state, sent to Dart as its id (value).
 */
package unnamed;

public final class ValueHolder {
    public final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
