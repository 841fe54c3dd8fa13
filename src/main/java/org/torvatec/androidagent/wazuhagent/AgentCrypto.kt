/*
 * Derives the per-agent key and wraps or unwraps event messages. createEvent hashes and compresses
 * the message, pads it at the front with '!' bytes, encrypts it with AES-CBC under a constant IV
 * and adds an agent-id header. decryptEvent strips the header, decrypts, skips the '!' bytes and
 * inflates. Both use only the first 32 bytes of the deriveKey output, which are exactly the MD5
 * hex of the raw key, so the agent name and id do not change the AES key here.
 */
package org.torvatec.androidagent.wazuhagent

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.Deflater
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Event encryption for the Torvatec remoted protocol
 * (AESCBC mode with the per-agent key scheme).
 *
 * Key: MD5(key) + MD5(MD5(name) + MD5(id))[:15], 47 ASCII bytes.
 * Encryption: zlib + AES-256-CBC with a fixed IV.
 */
object AgentCrypto {
    /**
     * 16 ASCII bytes, which is the AES block size. Encryption and decryption must share this
     * value.
     */
    private val AES_IV = "FEDCBA0987654321".toByteArray(Charsets.US_ASCII)

    fun deriveKey(agentId: String, agentName: String, rawKey: String): ByteArray {
        val s1 = md5Hex(agentName.toByteArray(Charsets.UTF_8))
        // The inner digests are hex strings, so encoding their concatenation as US_ASCII loses
        // nothing. The name digest goes first, and swapping the order changes the key.
        val hash1 = md5Hex((s1 + md5Hex(agentId.toByteArray(Charsets.UTF_8))).toByteArray(Charsets.US_ASCII))
        return (md5Hex(rawKey.toByteArray(Charsets.UTF_8)) + hash1.substring(0, 15)).toByteArray(Charsets.US_ASCII)
    }

    /**
     * Builds the encrypted blob of an event.
     * Format: "!{agentId}!#AES:" + AES-CBC(padding + zlib(md5 + payload)).
     */
    fun createEvent(message: String, agentId: String, encryptionKey: ByteArray): ByteArray {
        val data = message.toByteArray(Charsets.UTF_8)
        // The fixed ASCII fields, joined with colons, go before the UTF-8 message. The digest on
        // the next line covers all of them, not just the message.
        val msgToCompress = "55555".toByteArray(Charsets.US_ASCII) +
            "1234567891".toByteArray(Charsets.US_ASCII) +
            ":".toByteArray(Charsets.US_ASCII) +
            "5555".toByteArray(Charsets.US_ASCII) +
            ":".toByteArray(Charsets.US_ASCII) +
            data
        val md5String = md5Hex(msgToCompress).toByteArray(Charsets.US_ASCII)
        // The 1 to 8 '!' bytes make the length a multiple of 8, and PKCS5 then pads it to 16. For
        // example, 37 compressed bytes get 3 '!' bytes to make 40, and PKCS5 adds 8 more to make
        // 48.
        val padded = torvatecPad(zlibCompress(md5String + msgToCompress))

        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(encryptionKey.copyOfRange(0, 32), "AES"),
            IvParameterSpec(AES_IV),
        )
        val encrypted = cipher.doFinal(padded)
        val header = "!$agentId!#AES:".toByteArray(Charsets.US_ASCII)
        return header + encrypted
    }

    /**
     * Decrypts an AESCBC blob received from a Torvatec manager.
     * Output: the raw decompressed payload, or null.
     */
    fun decryptEvent(data: ByteArray, encryptionKey: ByteArray): String? {
        return try {
            var i = 0
            // This skips an optional "!id!" prefix. For "!007!#AES:" the search finds index 4, so
            // i becomes 5. With no closing '!', i stays 0 and the "#AES:" check fails.
            if (data.isNotEmpty() && data[0] == '!'.code.toByte()) {
                i = indexOfFrom(data, 1, '!'.code.toByte())
                i = if (i > 0) i + 1 else 0
            }
            if (data.size < i + 5) return null
            if (String(data, i, 5, Charsets.US_ASCII) != "#AES:") return null
            val ciphertext = data.copyOfRange(i + 5, data.size)

            // NoPadding leaves the PKCS5 bytes from createEvent at the end, where the inflater
            // ignores them once the zlib stream ends. Ciphertext that is not a multiple of 16
            // bytes throws here and yields null.
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(encryptionKey.copyOfRange(0, 32), "AES"),
                IvParameterSpec(AES_IV),
            )
            val decrypted = cipher.doFinal(ciphertext)
            var skip = 0
            // These are the leading '!' bytes added by torvatecPad.
            while (skip < decrypted.size && decrypted[skip] == '!'.code.toByte()) skip++
            // Decompression that tolerates truncated zlib streams.
            val decompressed = zlibDecompressTolerant(decrypted, skip) ?: return null
            // ISO_8859_1 maps every byte to one char, so no byte is rejected. The MD5 hex and
            // fixed fields stay at the front of the result unchecked.
            String(decompressed, Charsets.ISO_8859_1)
        } catch (_: Exception) {
            null
        }
    }

    private fun md5Hex(data: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5").digest(data)
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun torvatecPad(data: ByteArray): ByteArray {
        // This always adds 1 to 8 bytes: a length of 37 gets 3, and a length of 40 gets a full 8
        // instead of none.
        val padSize = if (data.size % 8 > 0) 8 - (data.size % 8) else 8
        val pad = ByteArray(padSize) { '!'.code.toByte() }
        return pad + data
    }

    private fun zlibCompress(data: ByteArray): ByteArray {
        // zlib at the default level, with a zlib header (not gzip).
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, false)
        deflater.setInput(data)
        deflater.finish()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        // The loop is needed because compressed output can exceed the 4096-byte buffer.
        while (!deflater.finished()) {
            val n = deflater.deflate(buf)
            out.write(buf, 0, n)
        }
        deflater.end()
        return out.toByteArray()
    }

    private fun zlibDecompressTolerant(data: ByteArray, offset: Int): ByteArray? {
        val inflater = Inflater(false)
        inflater.setInput(data, offset, data.size - offset)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        try {
            while (!inflater.finished()) {
                val n = inflater.inflate(buf)
                // If inflate produces nothing while needing input, the data ran out before the
                // stream end, and the partial output is returned.
                if (n == 0) {
                    // Truncated stream: if the inflater asks for more input,
                    // keep what has been produced.
                    if (inflater.needsInput()) break
                }
                out.write(buf, 0, n)
            }
            // end frees the inflater's native memory, and the error path calls it too.
            inflater.end()
            return out.toByteArray()
        } catch (_: Exception) {
            // Corrupt data: no result.
            inflater.end()
            return null
        }
    }

    /**
     * Scans linearly from start and returns -1 if the byte is absent.
     */
    private fun indexOfFrom(data: ByteArray, start: Int, byte: Byte): Int {
        var i = start
        while (i < data.size) {
            if (data[i] == byte) return i
            i++
        }
        return -1
    }
}
