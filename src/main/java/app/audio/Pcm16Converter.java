package app.audio;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import util.FloatMath;

/**
 * Converts PCM input in any of the supported encodings to 16-bit little-endian PCM.
 */
public final class Pcm16Converter extends PcmConverter {
  @Override
  public final void convert(ByteBuffer buffer) {
    // Output size per encoding; any encoding added here must also be added to the switch below.
    int outputSize;
    int position = buffer.position();
    int limit = buffer.limit();
    int capacity = limit - position;
    int i = this.format.encoding;
    if (i != 3) {
      if (i != 4) {
        if (i != 21) {
          if (i != 22) {
            if (i != 268435456) {
              if (i != 1342177280) {
                if (i != 1610612736) {
                  throw new IllegalStateException();
                }
                outputSize = capacity / 2;
              } else {
                // Whole three-byte frames only: 10 input bytes give (10/3)*2 = 6.
                outputSize = (capacity / 3) * 2;
              }
            } else {
              outputSize = capacity;
            }
          } else {
            outputSize = capacity / 2;
          }
        } else {
          outputSize = (capacity / 3) * 2;
        }
      } else {
        outputSize = capacity / 2;
      }
    } else {
      // Each input byte becomes two: 100 bytes in, 200 out.
      outputSize = capacity * 2;
    }
    ByteBuffer allocate = allocate(outputSize);
    switch (this.format.encoding) {
      case 3:
        while (position < limit) {
          allocate.put((byte) 0);
          // Flipping the top bit recentres on zero, and the result becomes the high byte: 0xFF
          // gives 0x7F00.
          allocate.put((byte) ((buffer.get(position) & 255) - 128));
          position++;
        }
        break;
      case 4:
        int i2 = position;
        while (i2 < limit) {
          // Clamped to [-1, 1], then scaled and truncated: 0.5f gives 16383, written low byte
          // first.
          short sample = (short) (int) (FloatMath.clamp(buffer.getFloat(i2), -1.0f, 1.0f) * 32767.0f);
          allocate.put((byte) (sample & 255));
          allocate.put((byte) ((sample >> 8) & 255));
          i2 += 4;
        }
        break;
      case 21:
        int i3 = position;
        while (i3 < limit) {
          // Keeps the top two bytes of each three-byte sample.
          allocate.put(buffer.get(i3 + 1));
          allocate.put(buffer.get(i3 + 2));
          i3 += 3;
        }
        break;
      case 22:
        int i4 = position;
        while (i4 < limit) {
          allocate.put(buffer.get(i4 + 2));
          allocate.put(buffer.get(i4 + 3));
          i4 += 4;
        }
        break;
      case 268435456:
        while (position < limit) {
          // Swaps each byte pair; size is unchanged.
          allocate.put(buffer.get(position + 1));
          allocate.put(buffer.get(position));
          position += 2;
        }
        break;
      case 1342177280:
        int i5 = position;
        while (i5 < limit) {
          allocate.put(buffer.get(i5 + 1));
          allocate.put(buffer.get(i5));
          i5 += 3;
        }
        break;
      case 1610612736:
        while (position < limit) {
          allocate.put(buffer.get(position + 1));
          allocate.put(buffer.get(position));
          position += 4;
        }
        break;
      default:
        throw new IllegalStateException();
    }
    ((Buffer) buffer).position(buffer.limit());
    ((Buffer) allocate).flip();
  }

  @Override
  public final AudioFormat negotiateFormat(AudioFormat format) throws UnsupportedFormatException {
    // Only encoding 2 and the encodings convert handles are accepted; any other throws
    // UnsupportedFormatException.
    switch (format.encoding) {
      case 2:
        return AudioFormat.PCM16;
      case 3:
        return new AudioFormat(format.signed, format.packed, 2);
      case 4:
      case 21:
      case 22:
      case 268435456:
      case 1342177280:
      case 1610612736:
        return new AudioFormat(format.signed, format.packed, 2);
      default:
        throw new UnsupportedFormatException(format);
    }
  }
}
