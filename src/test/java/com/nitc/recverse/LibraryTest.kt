package com.nitc.recverse

import app.audio.AudioFormat
import app.audio.Pcm16Converter
import app.audio.UnsupportedFormatException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import suppression.SuppressedCompat

class LibraryTest {
  private fun bytes(vararg values: Int) = ByteBuffer.wrap(ByteArray(values.size) { values[it].toByte() })

  private fun convert(encoding: Int, input: ByteBuffer): List<Int> {
    val converter = Pcm16Converter()
    assertSame(2, converter.configure(AudioFormat(true, true, encoding)).encoding)
    converter.convert(input)
    val output = converter.output
    return List(output.remaining()) { output.get().toInt() and 0xFF }
  }

  @Test
  fun eachEncodingBecomes16BitLittleEndian() {
    assertEquals(listOf(0x00, 0x7F, 0x00, 0x80), convert(3, bytes(0xFF, 0x00)))
    assertEquals(listOf(0x22, 0x33), convert(21, bytes(0x11, 0x22, 0x33)))
    assertEquals(listOf(0x33, 0x44), convert(22, bytes(0x11, 0x22, 0x33, 0x44)))
    val floats = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putFloat(0.5f).putFloat(2f).putFloat(-3f).flip() as ByteBuffer
    assertEquals(listOf(0xFF, 0x3F, 0xFF, 0x7F, 0x01, 0x80), convert(4, floats))
    assertEquals(listOf(0x34, 0x12), convert(268435456, bytes(0x12, 0x34)))
    assertEquals(listOf(0x34, 0x12), convert(1342177280, bytes(0x12, 0x34, 0x56)))
    assertEquals(listOf(0x34, 0x12), convert(1610612736, bytes(0x12, 0x34, 0x56, 0x78)))
  }

  @Test
  fun negotiateFormatRejectsOtherEncodings() {
    val error = assertThrows(UnsupportedFormatException::class.java) { Pcm16Converter().negotiateFormat(AudioFormat(true, true, 5)) }
    assertEquals("Unsupported PCM encoding: 5", error.message)
    assertSame(AudioFormat.PCM16, Pcm16Converter().negotiateFormat(AudioFormat(true, true, 2)))
  }

  @Test
  fun addSuppressedMethodAddsTheSuppressedException() {
    val main = IllegalStateException("main")
    val other = RuntimeException("other")
    SuppressedCompat.addSuppressedMethod!!.invoke(main, other)
    assertArrayEquals(arrayOf<Throwable>(other), main.suppressed)
  }
}
