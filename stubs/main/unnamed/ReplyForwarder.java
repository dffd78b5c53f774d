/*
 * Stand-in for a library value callback (kotlin Function1 shape) that receives one reply value.
 */
package unnamed;

public interface ReplyForwarder {
    void reply(Object value);
}
