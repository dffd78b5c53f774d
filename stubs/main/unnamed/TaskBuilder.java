/*
 * Stand-in for Google Play services' TaskApiCall.Builder: collects the remote call, the features it
 * needs and its method key, and build() freezes them into the Request that ApiClient.submit runs.
 */
package unnamed;

public final class TaskBuilder {
    public Object call;
    public ApiFeature[] features;
    public int methodKey;

    private TaskBuilder() {
    }

    public static TaskBuilder create() {
        return new TaskBuilder();
    }

    public Request build() {
        if (call == null) {
            throw new IllegalArgumentException("execute parameter required");
        }
        return new Request((ApiClient.RemoteCall) call, features, methodKey);
    }

    /** Stand-in for the built TaskApiCall. */
    public static final class Request {
        public final ApiClient.RemoteCall call;
        public final ApiFeature[] features;
        public final int methodKey;

        Request(ApiClient.RemoteCall call, ApiFeature[] features, int methodKey) {
            this.call = call;
            this.features = features;
            this.methodKey = methodKey;
        }
    }
}
