/*
 * Stand-in for FlutterEngineGroup's engine lifecycle listener: a destroyed engine leaves its group.
 */
package unnamed;

public final class EngineAttachListener {
    public final EngineGroup group;
    public final FlutterEngineHost engine;

    public EngineAttachListener(EngineGroup group, FlutterEngineHost engine) {
        this.group = group;
        this.engine = engine;
    }

    public void onEngineWillDestroy() {
        group.engines.remove(engine);
    }
}
