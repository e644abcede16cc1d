/*
 * Exercises live web-bundle updates. Before each test a local HTTP server starts, serving zip
 * archives built in memory, and the host launches. The UpdateManager plugin is then called through
 * the bridge to download, stage, activate, verify, roll back and blacklist bundles. Bundles are
 * unpacked into files/bundles/<version>. install chains download, activation and optional
 * verification, so tests can set up several versions, restart the host and see what start-up
 * keeps.
 */
package com.midanor.innawoods

import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Live updates: the UpdateManager plugin called through the bridge as the web app calls it. */
@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    /**
     * Port 0 lets the system pick a free port; the URLs read the actual one from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Maps a file name to the zip bytes served under it.
     */
    private val zips = HashMap<String, ByteArray>()
    private val bundles get() = File(RuntimeEnvironment.getApplication().filesDir, "bundles")

    @Before
    fun start() {
        server.createContext("/") { exchange ->
            val body = zips[exchange.requestURI.path.trimStart('/')]
            // An unknown name gets 404, and a length of -1 sends no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        Host.launch()
    }

    @After
    fun stop() = server.stop(0)

    private fun zip(name: String, vararg entries: Pair<String, String>): String {
        val bytes = ByteArrayOutputStream()
        // Closing the stream through use finishes the archive, so the bytes read next form a
        // complete zip.
        ZipOutputStream(bytes).use { zip -> entries.forEach { (path, text) -> zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()) } }
        zips[name] = bytes.toByteArray()
        return "http://127.0.0.1:${server.address.port}/$name"
    }

    /**
     * The lowercase hex SHA-256 of the stored zip bytes, for the expected checksum.
     */
    private fun sha256(name: String) = MessageDigest.getInstance("SHA-256").digest(zips[name]).joinToString("") { "%02x".format(it) }

    private fun call(method: String, vararg data: Pair<String, String>) =
        Host.call("UpdateManager", method, JSObject().apply { data.forEach { (k, v) -> put(k, v) } })

    /**
     * The !! fails the test when the call was rejected rather than resolved.
     */
    private fun result(method: String, vararg data: Pair<String, String>) = call(method, *data).result!!.toString()

    private fun install(version: String, verify: Boolean) {
        // Each version's zip holds an index.html whose text is the version itself.
        assertNull(call("downloadBundle", "url" to zip("$version.zip", "index.html" to version), "version" to version).error)
        assertEquals("{\"ok\":true}", result("activateStagedBundle"))
        if (verify) call("markBundleVerified")
    }

    @Test
    fun downloadsStageABundleWithProgressAndChecksAndRefusesBadOnes() {
        assertEquals("Invalid url or version parameter", call("downloadBundle", "version" to "1").error)
        assertEquals("Invalid url or version parameter", call("downloadBundle", "url" to zip("1.zip")).error)
        // A version containing ../ is refused with the same message as a missing parameter.
        assertEquals("Invalid url or version parameter", call("downloadBundle", "url" to zip("1.zip"), "version" to "../1").error)
        val progress = mutableListOf<JSObject>()
        // The listener gathers every downloadProgress event the download sends.
        Host.bridge.addListener("UpdateManager", "downloadProgress") { progress += it }
        val url = zip("2.zip", "index.html" to "<html>2</html>", "js/app.js" to "app()")
        assertNull(call("downloadBundle", "url" to url, "version" to "2", "expectedChecksum" to sha256("2.zip")).error)
        assertEquals(100.0, progress.last().getDouble("progress"), 0.0)
        // The last event reports 100 percent, with totalBytes equal to the zip size.
        assertEquals(zips["2.zip"]!!.size.toLong(), progress.last().getLong("totalBytes"))
        assertEquals("app()", File(bundles, "2/js/app.js").readText())
        assertEquals("{\"hasStaged\":true,\"version\":\"2\"}", result("hasStagedBundle"))

        // A wrong checksum is refused even though the download itself succeeds.
        assertTrue(call("downloadBundle", "url" to url, "version" to "3", "expectedChecksum" to "00").error!!.contains("Checksum mismatch"))
        val escape = zip("4.zip", "index.html" to "4", "../escape.html" to "x")
        assertTrue(call("downloadBundle", "url" to escape, "version" to "4").error!!.contains("outside of the target dir"))
        // An entry pointing outside the target folder is refused, and nothing is written beside
        // the bundles.
        assertFalse(File(bundles, "escape.html").exists())
        // Renaming the URL's file makes the server answer 404, and the error reports it.
        assertTrue(call("downloadBundle", "url" to zip("5.zip").replace("5.zip", "missing.zip"), "version" to "5").error!!.contains("404"))
        // The failed downloads leave the staged version 2 in place.
        assertEquals("{\"hasStaged\":true,\"version\":\"2\"}", result("hasStagedBundle"))
    }

    @Test
    fun anActivatedBundleIsServedAndKeptOnceVerified() {
        assertEquals("{\"ok\":false,\"error\":\"No staged bundle to activate\"}", result("activateStagedBundle"))
        assertEquals("{\"status\":\"none\"}", result("getBundleStatus"))
        install("1.1", verify = false)
        // Activation points the bridge's base path at the bundle's folder.
        assertEquals(File(bundles, "1.1").path, Host.bridge.serverBasePath)
        assertEquals("{\"value\":\"1.1\"}", result("getBundleVersion"))
        assertEquals("{\"version\":\"1.1\"}", result("getActivatedVersion"))
        call("clearActivatedVersion")
        assertEquals("{}", result("getActivatedVersion"))
        // Clearing the activated version does not change the bundle's unverified status.
        assertEquals("{\"status\":\"unverified\"}", result("getBundleStatus"))
        call("markBundleVerified")
        assertEquals("{\"status\":\"verified\"}", result("getBundleStatus"))

        Host.launch(restart = true)
        assertEquals("{\"value\":\"1.1\"}", result("getBundleVersion"))
        // A verified bundle is still served after a restart, with no rollback.
        assertEquals("{\"didRollback\":false}", result("didAutoRollback"))
    }

    @Test
    fun aBundleNeverVerifiedIsRolledBackAtTheNextStartAndObsoleteOnesRemoved() {
        install("1", verify = true)
        install("2", verify = true)
        install("3", verify = false)
        Host.launch(restart = true)
        // Version 3 was never verified, so the restart falls back to 2, the latest verified
        // version.
        assertEquals("{\"value\":\"2\"}", result("getBundleVersion"))
        assertEquals("{\"didRollback\":true,\"version\":\"3\"}", result("didAutoRollback"))
        assertEquals("{\"versions\":[\"3\"]}", result("getBlacklistedVersions"))
        // The rollback also blacklists 3 and removes folders 1 and 3, keeping only the one now
        // served.
        assertEquals(listOf("2"), bundles.list()!!.toList())
        call("clearRollbackFlag")
        assertEquals("{\"didRollback\":false}", result("didAutoRollback"))
    }

    @Test
    fun aRollbackPassesOverAVerifiedBundleWhoseFolderIsGone() {
        install("1", verify = true)
        install("2", verify = true)
        install("3", verify = false)
        File(bundles, "2").deleteRecursively()
        Host.launch(restart = true)
        // Folder 2 is gone, so the rollback passes over it to 1.
        assertEquals("{\"value\":\"1\"}", result("getBundleVersion"))
        assertEquals(listOf("1"), bundles.list()!!.toList())
    }

    @Test
    fun aNewNativeVersionClearsTheBundles() {
        // The native version is the package's versionName, here 1.0.
        assertEquals("{\"value\":\"1.0\"}", result("getNativeVersion"))
        assertTrue(call("getAvailableDiskSpace").result!!.getLong("bytes") > 0)
        install("1", verify = true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "2.0"
        Host.launch(restart = true)
        assertEquals("{\"value\":\"2.0\"}", result("getBundleVersion"))
        // After a native version change, the bundle version reports the new native version and the
        // bundles folder no longer exists.
        assertEquals(null, bundles.list()?.toList())
    }

    @Test
    fun blacklistKeepsFailedVersions() {
        assertEquals("Version is required", call("addToBlacklist").error)
        call("addToBlacklist", "version" to "9")
        call("addToBlacklist", "version" to "8")
        // The list shows 8 before 9, even though 9 was added first.
        assertEquals("{\"versions\":[\"8\",\"9\"]}", result("getBlacklistedVersions"))
        call("clearBlacklist")
        assertEquals("{\"versions\":[]}", result("getBlacklistedVersions"))
    }
}
