/*
 * Stand-in for kotlin.coroutines.CoroutineContext: the context a dispatcher is handed with each
 * block. Nothing here reads it, so it has no members.
 */
package unnamed;

public interface CoroutineContext {
}
