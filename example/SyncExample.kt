/*
 * Runs inside runBlocking so the client's suspending jobs finish before main returns, and the
 * configuration check is printed before either job runs.
 */
package example

import com.example.icecastplayer.StationSyncClient
import com.example.icecastplayer.StreamRepository
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Does the app's part: creates the repository on a local stations file and the client with an
 * endpoint URL and key, then runs one job and prints its result.
 * Arguments: URL, key, stations file, then refresh or push.
 */
fun main(args: Array<String>): Unit = runBlocking {
    // Fewer than four arguments throws here, before anything is built.
    val (apiUrl, apiKey, path, job) = args
    val client = StationSyncClient(StreamRepository(File(path)), apiUrl, apiKey)
    println("configured: ${client.isConfigured()}")
    // A job other than refresh or push matches no branch and prints nothing.
    when (job) {
        "refresh" -> println("refresh: ${client.refreshFromRemoteIfChanged()}")
        "push" -> {
            val result = client.pushLocalStationsToRemote()
            println("push: ${if (result is StationSyncClient.SyncResult.Success) result else result::class.simpleName}")
        }
    }
}
