/*
 * Turns a buffer of PCM samples in one of seven input encodings into 16-bit little-endian samples
 * written to a newly allocated output buffer, and tells callers which output format each input
 * encoding maps to. convert first sizes the output from the input byte count and the encoding,
 * then walks the input with absolute reads one frame at a time, and finally marks the input
 * consumed and flips the output for reading. negotiateFormat accepts the same seven encodings plus
 * 16-bit input and refuses everything else.
 */
package app.audio;

import static android.media.AudioFormat.ENCODING_PCM_16BIT;
import static android.media.AudioFormat.ENCODING_PCM_24BIT_PACKED;
import static android.media.AudioFormat.ENCODING_PCM_32BIT;
import static android.media.AudioFormat.ENCODING_PCM_8BIT;
import static android.media.AudioFormat.ENCODING_PCM_FLOAT;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import util.FloatMath;

/**
 * Converts PCM input in any of the supported encodings to 16-bit little-endian PCM.
 */
public final class Pcm16Converter extends PcmConverter {
  @Override
  public final void convert(ByteBuffer buffer) {
    int outputSize;
    // Absolute get calls never move the input's position, so this local value serves as the read
    // cursor.
    int position = buffer.position();
    int limit = buffer.limit();
    int capacity = limit - position;
    int encoding = this.format.encoding;
    // Each input frame becomes 2 output bytes, so an n-byte frame gives capacity / n * 2 bytes: 9
    // bytes of 24-bit input give 6, 8 bytes of float give 4, and 100 bytes of 8-bit give 200.
    if (encoding != ENCODING_PCM_8BIT) {
      if (encoding != ENCODING_PCM_FLOAT) {
        if (encoding != ENCODING_PCM_24BIT_PACKED) {
          if (encoding != ENCODING_PCM_32BIT) {
            if (encoding != 268435456) {
              if (encoding != 1342177280) {
                if (encoding != 1610612736) {
                  // Any other encoding, 16-bit included, is rejected here before anything is
                  // allocated or consumed.
                  throw new IllegalStateException();
                }
                outputSize = capacity / 2;
              } else {
                outputSize = (capacity / 3) * 2;
              }
            } else {
              // Two-byte frames keep their size; only the order of their bytes changes.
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
      outputSize = capacity * 2;
    }
    // The output receives exactly two bytes per input frame, matching outputSize.
    ByteBuffer allocate = allocate(outputSize);
    switch (this.format.encoding) {
      case ENCODING_PCM_8BIT:
        while (position < limit) {
          // The low byte is zero and the high byte is the unsigned 8-bit value recentred on zero:
          // 0 becomes -128, 128 becomes 0 and 255 becomes 127.
          allocate.put((byte) 0);
          allocate.put((byte) ((buffer.get(position) & 255) - 128));
          position++;
        }
        break;
      case ENCODING_PCM_FLOAT:
        while (position < limit) {
          // Clamping keeps the product within short range; 0.5 gives 16383.5, truncated to 16383,
          // and -1.0 gives -32767.
          short sample = (short) (FloatMath.clamp(buffer.getFloat(position), -1.0f, 1.0f) * 32767.0f);
          // Low byte first keeps the output little-endian.
          allocate.put((byte) (sample & 255));
          allocate.put((byte) ((sample >> 8) & 255));
          position += 4;
        }
        break;
      case ENCODING_PCM_24BIT_PACKED:
        while (position < limit) {
          // Copies bytes 1 and 2 of each 3-byte frame and skips byte 0, the least significant byte
          // when the input is little-endian.
          allocate.put(buffer.get(position + 1));
          allocate.put(buffer.get(position + 2));
          position += 3;
        }
        break;
      case ENCODING_PCM_32BIT:
        while (position < limit) {
          // Copies bytes 2 and 3 of each 4-byte frame, the top half of a little-endian 32-bit
          // sample.
          allocate.put(buffer.get(position + 2));
          allocate.put(buffer.get(position + 3));
          position += 4;
        }
        break;
      case 268435456:
        while (position < limit) {
          // Writes the first two bytes of each frame in swapped order; the three cases that do
          // this differ only in frame stride (2, 3 or 4 bytes), and bytes past the first two are
          // skipped.
          allocate.put(buffer.get(position + 1));
          allocate.put(buffer.get(position));
          position += 2;
        }
        break;
      case 1342177280:
        while (position < limit) {
          allocate.put(buffer.get(position + 1));
          allocate.put(buffer.get(position));
          position += 3;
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
    // 16-bit input maps to the shared PCM16 format, while every other accepted encoding gets a new
    // format carrying the input's signed and packed flags with the encoding set to 16-bit.
    switch (format.encoding) {
      case ENCODING_PCM_16BIT:
        return AudioFormat.PCM16;
      case ENCODING_PCM_8BIT:
        return new AudioFormat(format.signed, format.packed, ENCODING_PCM_16BIT);
      case ENCODING_PCM_FLOAT:
      case ENCODING_PCM_24BIT_PACKED:
      case ENCODING_PCM_32BIT:
      case 268435456:
      case 1342177280:
      case 1610612736:
        return new AudioFormat(format.signed, format.packed, ENCODING_PCM_16BIT);
      default:
        // The offending format travels with the exception.
        throw new UnsupportedFormatException(format);
    }
  }
}
