/*
 * Runs heuristic checks that flag a device as rooted or modified. isCompromised runs four checks
 * in a fixed order and stops at the first one that reports a hit. Each hit stores a text
 * description in the shared lastMessage field, which getLastMessage returns. Nothing clears that
 * field, so after a later negative result it can still hold an earlier finding.
 */
package com.jalretia

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Paths

class Utilities {

    companion object {
        /**
         * Holds the most recent finding. It is null until some check records one, and it is a
         * plain field with no synchronization.
         */
        private var lastMessage: String? = null

        fun getLastMessage(): String? {
            return lastMessage
        }

        /**
         * Build.TAGS can be null. contains is a substring match, so a tag string such as
         * "release-keys,test-keys" also counts as a hit.
         */
        private fun hasTestKeys(): Boolean {
            val buildTags = Build.TAGS
            if (buildTags != null && buildTags.contains("test-keys")) {
                recordMessage("Build tags contains test-keys")
                return true
            }
            if (buildTags != null && buildTags.contains("dev-keys")) {
                recordMessage("Build tags contains dev-keys")
                return true
            }
            return false
        }

        private fun hasSuFilesOrWritablePaths(): Boolean {
            val writablePaths = listOf(
                "/system", "/system/bin", "/system/xbin",
                "/system/sbin", "/system/app", "/data", "/data/local"
            )

            // Reports a hit at the first path that both exists and is writable by this process.
            for (path in writablePaths) {
                val file = Paths.get(path)
                if (Files.exists(file) && Files.isWritable(file)) {
                    recordMessage("Path is writable: $path")
                    return true
                }
            }

            val paths = listOf(
                "/cache/", "/data/", "/data/local/", "/data/local/bin/",
                "/data/local/xbin/", "/dev/", "/sbin/", "/su/bin/", "/su/xbin/",
                "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/",
                "/system/sd/xbin/", "/system/usr/we-need-root/", "/system/xbin/"
            )

            // A missing PATH variable yields no extra directories. PATH entries lack a trailing
            // slash, while the fixed list has one, giving paths such as "/system/xbin//su";
            // java.io.File collapses the doubled separator.
            val environmentPaths = System.getenv("PATH")?.split(":") ?: emptyList()
            for (path in (paths + environmentPaths)) {
                // Within each directory su is checked before magisk, and the search stops at the
                // first file found.
                if (fileExists("$path/su")) {
                    recordMessage("File exists: $path/su")
                    return true
                }
                if (fileExists("$path/magisk")) {
                    recordMessage("File exists: $path/magisk")
                    return true
                }
            }

            return false
        }

        private fun hasWhichSuRuntime(): Boolean {
            var process: Process? = null
            try {
                // If the which binary is absent at that path, exec throws IOException, which is
                // caught, and the check reports false.
                process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
                // Only an answer on stdout means su was found; the stream itself always exists.
                if (process.inputStream.bufferedReader().use { it.readLine() } != null) {
                    recordMessage("Runtime of 'which su' exists")
                    return true
                }
            } catch (e: IOException) {
            } finally {
                // The finally block also runs after the early return true, so the process is
                // always destroyed once it has started.
                process?.destroy()
            }
            return false
        }

        private fun hasDebugProperties(): Boolean {
            val debuggable = getSystemProperty("ro.debuggable")
            val secure = getSystemProperty("ro.secure")
            // Both properties must match. For example, ro.debuggable=1 with ro.secure=1 returns
            // false.
            if (debuggable == "1" && secure == "0") {
                recordMessage("Properties ro.debuggable=1 and ro.secure=0")
                return true
            }
            return false
        }

        private fun getSystemProperty(key: String): String? {
            return try {
                // The single-string exec splits the command on whitespace. Only the first output
                // line is returned: null if there is no output, or if any exception occurs.
                val process = Runtime.getRuntime().exec("getprop $key")
                BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                    reader.readLine()
                }.also { process.destroy() }
            } catch (e: Exception) {
                null
            }
        }

        private fun fileExists(path: String): Boolean {
            return File(path).exists()
        }

        /**
         * The || operators stop at the first check that returns true, so later checks run only
         * when earlier ones find nothing.
         */
        fun isCompromised(): Boolean {
            return hasTestKeys() || hasSuFilesOrWritablePaths() ||
                    hasWhichSuRuntime() || hasDebugProperties()
        }

        /**
         * Public, so callers outside this class can also overwrite the stored message.
         */
        fun recordMessage(msg: String) {
            lastMessage = msg
        }
    }
}
