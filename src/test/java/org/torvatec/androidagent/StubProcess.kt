package org.torvatec.androidagent

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail

/** Runs one of the single-file stand-ins in stubs/ as its own process, and collects its output. */
class StubProcess(file: String, vararg args: String) : AutoCloseable {
    /**
     * The reader thread writes while await reads, hence a concurrent list.
     */
    val lines = CopyOnWriteArrayList<String>()
    /**
     * The single source file is run directly with the JDK's java launcher.
     */
    private val process: Process = ProcessBuilder(
        listOf(File(System.getProperty("java.home"), "bin/java").path, "stubs/$file") + args
    ).redirectErrorStream(true).start()

    init {
        // This thread drains the output so the process never blocks on a full pipe. As a daemon,
        // it cannot keep the test JVM alive.
        Thread {
            process.inputStream.bufferedReader().forEachLine { lines.add(it) }
        }.apply { isDaemon = true }.start()
    }

    /** Waits for the first output line that [match] accepts. */
    fun await(what: String, seconds: Long = 30, match: (String) -> Boolean): String {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // All lines so far are searched, so a line printed before await was called still
            // counts.
            lines.firstOrNull(match)?.let { return it }
            // Once the process has exited no more lines can come, so the wait stops early.
            if (!process.isAlive) break
            Thread.sleep(50)
        }
        fail("stubs/ stand-in printed no $what; it printed:\n" + lines.joinToString("\n"))
        // fail always throws; this line only satisfies the String return type.
        error("unreachable")
    }

    /** The port that the listener [name] printed in its "LISTEN name port" line. */
    fun port(name: String): Int = await("LISTEN $name") { it.startsWith("LISTEN $name ") }.substringAfterLast(' ').toInt()

    override fun close() {
        process.destroy()
    }

    companion object {
        /** The manager stand-in on free ports, once it has written its certificate to [pemFile]. */
        fun manager(pemFile: File, vararg args: String) = StubProcess(
            "ManagerStub.java", "--syslog-port", "0", "--plain-syslog-port", "0", "--authd-port", "0",
            "--agent-port", "0", "--api-port", "0", "--pem-file", pemFile.path, *args,
        ).also { it.await("its certificate") { line -> line.startsWith("PEM ") } }
    }
}
