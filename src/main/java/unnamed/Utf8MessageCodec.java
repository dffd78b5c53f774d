/*
 * Converts strings to and from UTF-8 bytes in ByteBuffers and passes null through unchanged in
 * both directions; one shared instance serves both directions.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/** Codec for UTF-8 encoded string messages. */
public final class Utf8MessageCodec implements ByteBufferCodec {
  @Override
  public final ByteBuffer encode(Object message) {
    return encodeString((String) message);
  }

  @Override
  public final Object decode(ByteBuffer message) {
    return decodeString(message);
  }

  public static ByteBuffer encodeString(String message) {
    if (message == null) {
      return null;
    }
    final byte[] messageBytes = message.getBytes(utf8);
    // A direct buffer has no accessible backing array, so decoding it takes the copying branch of
    // decodeString.
    final ByteBuffer buffer = ByteBuffer.allocateDirect(messageBytes.length);
    buffer.put(messageBytes);
    return buffer;
  }

  public static String decodeString(ByteBuffer message) {
    if (message == null) {
      return null;
    }
    final byte[] bytes;
    final int position;
    final int size = message.remaining();
    if (message.hasArray()) {
      bytes = message.array();
      position = message.arrayOffset() + message.position();
    } else {
      // A buffer without an accessible array is read into a copy of its remaining bytes, which
      // advances the buffer's position.
      bytes = new byte[size];
      message.get(bytes);
      position = 0;
    }
    return new String(bytes, position, size, utf8);
  }

  public static final Charset utf8 = Charset.forName("UTF8");
  public static final Utf8MessageCodec instance = new Utf8MessageCodec();
}
