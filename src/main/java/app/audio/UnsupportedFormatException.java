package app.audio;

/** Thrown by negotiateFormat for an input format the converter cannot take. */
public final class UnsupportedFormatException extends Exception {
  public UnsupportedFormatException(AudioFormat format) {
    super("Unsupported PCM encoding: " + format.encoding);
  }
}
