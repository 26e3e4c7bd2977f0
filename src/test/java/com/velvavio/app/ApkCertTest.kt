/*
 * Tests ApkCert.signerCertSha256 against zip files built in memory. apk inserts a signing block
 * just before the central directory and repoints the end record at the moved directory. One test
 * expects the digest of the certificate it embedded. The other expects IllegalArgumentException
 * for an unsigned zip, a block under another id and a non-zip file.
 */
package com.velvavio.app

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ApkCertTest {
    @get:Rule val tmp = TemporaryFolder()

    companion object {
        // Little-endian bytes of v: a four-byte int when n is 4, otherwise an eight-byte long.
        private fun le(n: Int, v: Long) = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
            .apply { if (n == 4) putInt(v.toInt()) else putLong(v) }.array()
        // Joins the parts and prefixes their total size as four little-endian bytes; lp() alone is
        // four zero bytes, and lp on a 15-byte cert gives 19 bytes.
        private fun lp(vararg parts: ByteArray) = parts.fold(ByteArray(0)) { a, b -> a + b }.let { le(4, it.size.toLong()) + it }

        /** A zip with an APK signing block holding one v2 signer whose first certificate is [cert]. */
        fun apk(dir: File, cert: ByteArray, blockId: Int = 0x7109871a): File {
            val zip = ByteArrayOutputStream().also { b ->
                ZipOutputStream(b).use { z -> z.putNextEntry(ZipEntry("classes.dex")); z.write(ByteArray(64) { it.toByte() }) }
            }.toByteArray()
            // Scans back from the last offset where the 22-byte end record can start, looking for
            // its signature.
            val eocd = (zip.size - 22 downTo 0).first { ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(it) == 0x06054b50 }
            // The start offset of the central directory sits 16 bytes into the end record.
            val cdOff = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16)
            // An empty first list followed by a list holding one length-prefixed certificate.
            val signedData = lp(lp(), lp(lp(cert)))
            val value = lp(lp(signedData))
            // The pair's length counts the four-byte id plus the value.
            val pair = le(8, value.size + 4L) + le(4, blockId.toLong()) + value
            val magic = "APK Sig Block 42".toByteArray()
            // The block size covers the pair, the trailing size field and the 16-byte magic, but
            // not the leading size field.
            val size = pair.size + 8L + magic.size
            val block = le(8, size) + pair + le(8, size) + magic
            // The block goes between the last entry and the central directory, which shifts the
            // directory by block.size bytes.
            val out = zip.copyOfRange(0, cdOff) + block + zip.copyOfRange(cdOff, zip.size)
            // The end record keeps its distance from the end of the file, so its offset field is
            // found from out.size and rewritten to the shifted directory start.
            ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(out.size - (zip.size - eocd) + 16, cdOff + block.size)
            return File(dir, "t.apk").apply { writeBytes(out) }
        }
    }

    @Test fun readsTheSignerCertificateDigest() {
        val cert = "certificate-der".toByteArray()
        val want = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }
        // The result holds one lowercase hex SHA-256 per signer; here there is a single signer.
        assertEquals(listOf(want), ApkCert.signerCertSha256(apk(tmp.root, cert)))
    }

    @Test fun refusesFilesWithoutASignature() {
        val plain = File(tmp.root, "p.apk").apply {
            writeBytes(ByteArrayOutputStream().also { b -> ZipOutputStream(b).use { it.putNextEntry(ZipEntry("a")) } }.toByteArray())
        }
        assertThrows(IllegalArgumentException::class.java) { ApkCert.signerCertSha256(plain) }
        // A well-formed block stored under id 1 instead of the default must also be rejected.
        assertThrows(IllegalArgumentException::class.java) { ApkCert.signerCertSha256(apk(tmp.root, ByteArray(3), blockId = 1)) }
        assertThrows(IllegalArgumentException::class.java) { ApkCert.signerCertSha256(File(tmp.root, "x").apply { writeText("no zip") }) }
    }
}
