/*
 * Stand-in for kotlinx.coroutines' scheduler limit MAX_POOL_SIZE: the most worker threads the
 * default scheduler may have (its default, 2^21 - 2).
 */
package unnamed;

public final class IoLimits {
    public static final int maxPoolSize = 2097150;

    private IoLimits() {
    }
}
