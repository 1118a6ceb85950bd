package app.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Base of the PCM converters: configure with the input format, then convert buffers of it. */
public abstract class PcmConverter {
  /** The input format, which convert switches on. */
  protected AudioFormat format;

  private ByteBuffer output = ByteBuffer.allocate(0);

  /** Takes the input format and returns the output format; throws when it is not supported. */
  public final AudioFormat configure(AudioFormat input) throws UnsupportedFormatException {
    AudioFormat outputFormat = negotiateFormat(input);
    this.format = input;
    return outputFormat;
  }

  /** The output of the last convert, ready to read. */
  public final ByteBuffer getOutput() {
    return output;
  }

  /** A new little-endian output buffer of size bytes, which convert fills and flips. */
  protected final ByteBuffer allocate(int size) {
    output = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    return output;
  }

  public abstract void convert(ByteBuffer buffer);

  public abstract AudioFormat negotiateFormat(AudioFormat format) throws UnsupportedFormatException;
}
