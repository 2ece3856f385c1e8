// Stand-in for the app's backend, used by the start command and the tests: the update config the app
// checks at launch and the APK it names. The app reads the config from -Dlordedex.updateConfigUrl
// (set it to <baseUrl>api/app/update/config). The APK is made on request: a binary AndroidManifest.xml
// (package com.lordedex.app, the offered versionCode) in a zip, signed with APK Signature Scheme v2
// by a key of this stand-in (made with the JDK's keytool), so it is never the app's official signer.
package backend

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The app's versionCode in src/main/AndroidManifest.xml (the working directory is the project root), else 1. */
internal fun appVersionCode(): Int = runCatching {
    Regex("android:versionCode=\"(\\d+)\"").find(File("src/main/AndroidManifest.xml").readText())!!.groupValues[1].toInt()
}.getOrDefault(1)

internal fun BackendServer.registerUpdateRoutes() {
    route("GET", "api/app/update/config") { _ ->
        val code = updateVersionCode
        ok(mapOf("latest_version_code" to code, "force_update" to false, "package_name" to PACKAGE,
            "update_url" to "${baseUrl}api/app/update/LordeDex-update.apk", "apk_sha256" to hex(sha256(updateApk(code))),
            "changelog" to listOf("Versi $code dari backend stand-in.")))
    }
    route("GET", "api/app/update/LordeDex-update.apk") { _ ->
        Reply(200, updateApk(updateVersionCode), "application/vnd.android.package-archive")
    }
}

private const val PACKAGE = "com.lordedex.app"

private fun BackendServer.updateApk(versionCode: Int): ByteArray =
    synchronized(mediaCache) { mediaCache.getOrPut("update-$versionCode") { signV2(zip(manifest(versionCode))) } }

private fun sha256(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").apply { parts.forEach { update(it) } }.digest()

private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

private class Le(size: Int) {
    val buf: ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    fun u16(v: Int) = apply { buf.putShort(v.toShort()) }
    fun u32(v: Int) = apply { buf.putInt(v) }
    fun bytes() = buf.array()
}

/** A binary XML <manifest xmlns:android=... package="com.lordedex.app" android:versionCode="N"/>. */
private fun manifest(versionCode: Int): ByteArray {
    val strings = listOf("versionCode", "android", "http://schemas.android.com/apk/res/android", "manifest", "package", PACKAGE)
    val data = ByteArrayOutputStream()
    val offsets = strings.map { s -> data.size().also { data.write(byteArrayOf(s.length.toByte(), s.length.toByte()) + s.toByteArray() + 0.toByte()) } }
    while (data.size() % 4 != 0) data.write(0)
    val poolSize = 28 + 4 * strings.size + data.size()
    val pool = Le(28 + 4 * strings.size).u16(0x0001).u16(28).u32(poolSize).u32(strings.size).u32(0).u32(0x100)
        .u32(28 + 4 * strings.size).u32(0).apply { offsets.forEach { u32(it) } }.bytes() + data.toByteArray()
    val resMap = Le(12).u16(0x0180).u16(8).u32(12).u32(0x0101021b).bytes()
    fun node(type: Int, size: Int) = Le(size).u16(type).u16(16).u32(size).u32(1).u32(-1)
    val ns = { type: Int -> node(type, 24).u32(1).u32(2).bytes() }
    val start = node(0x0102, 36 + 2 * 20).u32(-1).u32(3).u16(20).u16(20).u16(2).u16(0).u16(0).u16(0)
        .u32(-1).u32(4).u32(5).u16(8).u16(0x0300).u32(5) // package="com.lordedex.app" (string)
        .u32(2).u32(0).u32(-1).u16(8).u16(0x1000).u32(versionCode) // android:versionCode (int)
        .bytes()
    val end = node(0x0103, 24).u32(-1).u32(3).bytes()
    val body = pool + resMap + ns(0x0100) + start + end + ns(0x0101)
    return Le(8).u16(0x0003).u16(8).u32(8 + body.size).bytes() + body
}

private fun zip(manifest: ByteArray): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")); it.write(manifest); it.closeEntry() }
}.toByteArray()

/** This stand-in's signing key and certificate, made once per JVM with keytool. */
private val signer: Pair<PrivateKey, X509Certificate> by lazy {
    val store = File.createTempFile("update-signer", ".p12").apply { delete(); deleteOnExit() }
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    ProcessBuilder(keytool, "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "standin",
        "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=LordeDex update stand-in")
        .redirectErrorStream(true).start().apply { inputStream.readBytes(); check(waitFor() == 0) { "keytool failed" } }
    val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "standin".toCharArray()) } }
    keyStore.getKey("update", "standin".toCharArray()) as PrivateKey to keyStore.getCertificate("update") as X509Certificate
}

/** Inserts an APK Signing Block with one v2 signer (RSA PKCS#1 v1.5 with SHA-256, id 0x0103) before the central directory. */
private fun signV2(zip: ByteArray): ByteArray {
    val eocd = (zip.size - 22 downTo 0).first { ByteBuffer.wrap(zip, it, 4).order(ByteOrder.LITTLE_ENDIAN).int == 0x06054b50 }
    val cdOffset = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16)
    val sections = listOf(zip.copyOfRange(0, cdOffset), zip.copyOfRange(cdOffset, eocd), zip.copyOfRange(eocd, zip.size))
    val chunks = sections.flatMap { s -> (s.indices step (1 shl 20)).map { s.copyOfRange(it, minOf(s.size, it + (1 shl 20))) } }
    val digest = sha256(byteArrayOf(0x5a) + Le(4).u32(chunks.size).bytes(),
        *chunks.map { sha256(byteArrayOf(0xa5.toByte()) + Le(4).u32(it.size).bytes(), it) }.toTypedArray())
    fun lp(vararg parts: ByteArray) = parts.fold(ByteArray(0)) { a, b -> a + b }.let { Le(4).u32(it.size).bytes() + it }
    val (key, cert) = signer
    val signedData = lp(lp(Le(4).u32(0x0103).bytes() + lp(digest))) + lp(lp(cert.encoded)) + lp()
    val signature = Signature.getInstance("SHA256withRSA").apply { initSign(key); update(signedData) }.sign()
    val value = lp(lp(lp(signedData), lp(lp(Le(4).u32(0x0103).bytes() + lp(signature))), lp(cert.publicKey.encoded)))
    fun u64(v: Int) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v.toLong()).array()
    val pair = u64(4 + value.size) + Le(4).u32(0x7109871a).bytes() + value
    val block = u64(pair.size + 24) + pair + u64(pair.size + 24) + "APK Sig Block 42".toByteArray()
    val newEocd = sections[2].copyOf().also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(16, cdOffset + block.size) }
    return sections[0] + block + sections[1] + newEocd
}
