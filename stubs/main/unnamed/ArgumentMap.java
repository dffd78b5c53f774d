/*
 * Stand-in for the Flutter embedding's MethodCall: a method name and its arguments, which are a Map,
 * a JSONObject or a single value.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

public final class ArgumentMap {
    public final String method;
    public final Object value;

    public ArgumentMap(String method, Object value) {
        this.method = method;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return (T) ((Map<?, ?>) value).get(key);
        }
        if (value instanceof JSONObject) {
            return (T) ((JSONObject) value).opt(key);
        }
        throw new ClassCastException();
    }
}
