/*
 * Drives StationSyncClient against the stub server from startStationServer, which starts when the
 * class is constructed. Every repository file and the server's file sit in one temp directory,
 * which stop deletes along with stopping the server.
 */
package com.example.icecastplayer

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.startStationServer

class StationSyncClientTest {

    private val dir = Files.createTempDirectory("sync").toFile()
    private val serverFile = File(dir, "server.json")
    /**
     * Port 0 lets the system pick a free port, read back through server.address.
     */
    private val server = startStationServer(0, "key", serverFile)
    private val url = "http://127.0.0.1:${server.address.port}/api/stations.php"
    private val stations = listOf(
        ManagedStation("jazz", "Jazz", "https://streams.example/jazz"),
        ManagedStation("news", "News", "https://streams.example/news")
    )

    @AfterTest
    fun stop() {
        server.stop(0)
        dir.deleteRecursively()
    }

    private fun repository(name: String) = StreamRepository(File(dir, name))

    @Test
    fun pushThenRefreshIntoAnotherRepository() = runBlocking {
        val local = repository("local.json").apply { saveRemoteStationRecords(stations, 0L) }
        val client = StationSyncClient(local, url, "key")
        assertTrue(client.isConfigured())
        val pushed = client.pushLocalStationsToRemote() as StationSyncClient.SyncResult.Success
        // A successful push must write the server's returned updated_at into the pushing
        // repository.
        assertEquals(pushed.updatedAt, local.getRemoteUpdatedAt())

        val other = repository("other.json")
        val otherClient = StationSyncClient(other, url, "key")
        assertTrue(otherClient.refreshFromRemoteIfChanged())
        assertEquals(stations, other.loadStationRecords())
        assertEquals(pushed.updatedAt, other.getRemoteUpdatedAt())
        // With the repository already at the server's updated_at, a second refresh must report no
        // change.
        assertFalse(otherClient.refreshFromRemoteIfChanged())
    }

    @Test
    fun notConfigured() = runBlocking {
        // Both a placeholder domain and a non-HTTP scheme must count as unconfigured.
        for (badUrl in listOf("https://yourdomain.com/api/stations.php", "ftp://radio-sync.example/api/stations.php")) {
            val client = StationSyncClient(repository("local.json"), badUrl, "key")
            assertFalse(client.isConfigured())
            assertFalse(client.refreshFromRemoteIfChanged())
            assertEquals(StationSyncClient.SyncResult.NotConfigured, client.pushLocalStationsToRemote())
        }
    }

    @Test
    fun wrongKeyAndNoServerFail() = runBlocking {
        val local = repository("local.json").apply { saveRemoteStationRecords(stations, 0L) }
        // The stub answers a wrong key with 403, which the client must turn into Failed.
        assertEquals(StationSyncClient.SyncResult.Failed, StationSyncClient(local, url, "wrong").pushLocalStationsToRemote())
        assertEquals(stations, local.loadStationRecords())

        // Stopping the server makes the next request fail to connect, and refresh must then return
        // false rather than throw.
        server.stop(0)
        assertFalse(StationSyncClient(repository("other.json"), url, "key").refreshFromRemoteIfChanged())
    }

    @Test
    fun replyRules() = runBlocking {
        val local = repository("local.json")
        val client = StationSyncClient(local, url, "key")
        // updated_at 0 equals what an empty repository reports, so this reply counts as unchanged
        // and no local file may be written.
        serverFile.writeText("""{"updated_at": 0, "stations": [{"name": "A"}]}""")
        assertFalse(client.refreshFromRemoteIfChanged())
        assertFalse(File(dir, "local.json").exists())

        // The entry 3 is not an object. The client must drop it yet keep each station's original
        // index in its fallback id, giving remote-0 and remote-2.
        serverFile.writeText("""{"updated_at": 7, "stations": [{"name": "A"}, 3, {"name": "C"}]}""")
        assertTrue(client.refreshFromRemoteIfChanged())
        assertEquals(listOf("remote-0", "remote-2"), local.loadStationRecords().map { it.id })
    }
}
