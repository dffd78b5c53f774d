/*
 * Stand-in for the Flutter embedding's MessageCodec: turns a message into bytes and back.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ByteBufferCodec {
    ByteBuffer encode(Object message);

    Object decode(ByteBuffer message);
}
