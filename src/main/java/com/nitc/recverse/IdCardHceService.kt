package com.nitc.recverse

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/** Hands the stored pass token to an NFC reader by host card emulation until it expires. */
class IdCardHceService : HostApduService() {
  companion object {
    @Volatile var token: String? = null

    /** Milliseconds since the epoch; the token is sent only before it. */
    @Volatile var expiresAt: Long = 0L

    private val OK = byteArrayOf(0x90.toByte(), 0x00)
    private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
  }

  override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
    val pass = token
    return if (pass != null && System.currentTimeMillis() < expiresAt) {
      pass.toByteArray(Charsets.UTF_8) + OK
    } else {
      NOT_FOUND
    }
  }

  override fun onDeactivated(reason: Int) {}
}
