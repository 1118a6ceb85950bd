package app.audio;

import static android.media.AudioFormat.ENCODING_PCM_16BIT;

/** A PCM format: whether samples are signed and packed, and the encoding that convert switches on. */
public final class AudioFormat {
  /** 16-bit little-endian PCM, the output of Pcm16Converter. */
  public static final AudioFormat PCM16 = new AudioFormat(true, true, ENCODING_PCM_16BIT);

  public final boolean signed;
  public final boolean packed;
  public final int encoding;

  public AudioFormat(boolean signed, boolean packed, int encoding) {
    this.signed = signed;
    this.packed = packed;
    this.encoding = encoding;
  }
}
