/*
 * Serves files under rootPath over HTTP on the loopback address, including single byte ranges.
 * serve wraps serveSafely so any exception becomes a 404. serveSafely maps the URI to a path
 * inside the root and then hands off to full or partial delivery. Every response carries a
 * wildcard Access-Control-Allow-Origin header.
 */
package su.elnorel.tvapp

import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/**
 * Listens on the loopback address only, so the files are not reachable from other hosts.
 */
class UsbHttpServer(
    port: Int,
    private val rootPath: String
) : NanoHTTPD("127.0.0.1", port) {

    /**
     * Any exception from resolving or opening the file is logged and answered with a plain 404
     * instead of leaving the handler.
     */
    override fun serve(session: IHTTPSession): Response {
        return try {
            serveSafely(session)
        } catch (e: Exception) {
            Log.e(TAG, "serve failed: ${e.message}", e)
            newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "File is unavailable"
            ).apply {
                addHeader("Access-Control-Allow-Origin", "*")
            }
        }
    }

    private fun serveSafely(session: IHTTPSession): Response {
        // NanoHTTPD has already decoded the URI.
        val uri = session.uri
        Log.d(TAG, "uri: $uri")

        // Both the root and /index.html map to index.html in the root; any other URI is appended
        // as is, so /video/a.mp4 becomes rootPath/video/a.mp4.
        val filePath = if (uri == "/" || uri == "/index.html") {
            "$rootPath/index.html"
        } else {
            "$rootPath$uri"
        }

        Log.d(TAG, "filePath: $filePath")

        val file = File(filePath)
        Log.d(TAG, "filePath: $file")

        // Only serve files located inside the root directory
        val insideRoot = file.canonicalFile.startsWith(File(rootPath).canonicalFile)

        // Canonical paths resolve .. segments, and Kotlin's File.startsWith compares whole path
        // components, so a request climbing out of the root fails here; isFile rejects
        // directories.
        if (insideRoot && file.exists() && file.isFile) {
            Log.d(TAG, "filePath exist")
            // NanoHTTPD keys headers in lowercase; a Range value not starting with bytes= is
            // ignored and the whole file is sent.
            val rangeHeader = session.headers["range"]
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                return servePartialContent(file, rangeHeader)
            }

            return serveFullContent(file)
        }

        return newFixedLengthResponse(
            Response.Status.NOT_FOUND,
            "text/plain",
            "File not found: $uri"
        ).apply {
            addHeader("Access-Control-Allow-Origin", "*")
        }
    }

    private fun serveFullContent(file: File): Response {
        val mimeType = getMimeType(file.extension)
        val fileSize = file.length()

        return newFixedLengthResponse(
            Response.Status.OK,
            mimeType,
            FileInputStream(file),
            fileSize
        ).apply {
            addHeader("Access-Control-Allow-Origin", "*")
            addHeader("Accept-Ranges", "bytes")
            addHeader("Content-Length", fileSize.toString())
        }
    }

    private fun servePartialContent(file: File, rangeHeader: String): Response {
        val fileSize = file.length()
        // Only the first range of a list is used, so bytes=0-99,200-299 is treated as bytes=0-99.
        val range = rangeHeader.substringAfter("bytes=").substringBefore(",").trim()
        val separatorIndex = range.indexOf('-')

        if (fileSize <= 0 || separatorIndex < 0) {
            return rangeNotSatisfiable(fileSize)
        }

        val startPart = range.substring(0, separatorIndex).trim()
        val endPart = range.substring(separatorIndex + 1).trim()

        val start: Long
        val end: Long

        try {
            // A missing start means a suffix range: on a 1000-byte file, bytes=-300 gives 700 to
            // 999, and a suffix longer than the file starts at 0.
            if (startPart.isEmpty()) {
                val suffixLength = endPart.toLong()
                if (suffixLength <= 0L) {
                    return rangeNotSatisfiable(fileSize)
                }

                start = (fileSize - suffixLength).coerceAtLeast(0L)
                end = fileSize - 1
            } else {
                start = startPart.toLong()
                end = if (endPart.isNotEmpty()) {
                    // An end past the file is clamped, so bytes=900-5000 on 1000 bytes yields
                    // 900-999; an empty end runs to the last byte.
                    endPart.toLong().coerceAtMost(fileSize - 1)
                } else {
                    fileSize - 1
                }
            }
        } catch (e: NumberFormatException) {
            return rangeNotSatisfiable(fileSize)
        }

        // Rejects starts at or beyond the size, e.g. bytes=1000- on a 1000-byte file, and reversed
        // ranges such as bytes=50-10.
        if (start < 0 || start >= fileSize || start > end) {
            return rangeNotSatisfiable(fileSize)
        }

        val contentLength = end - start + 1
        val input = FileInputStream(file)
        // The stream is positioned at start before NanoHTTPD sends contentLength bytes from it,
        // e.g. 100 bytes for 900-999.
        skipFully(input, start)

        return newFixedLengthResponse(
            Response.Status.PARTIAL_CONTENT,
            getMimeType(file.extension),
            input,
            contentLength
        ).apply {
            addHeader("Content-Range", "bytes $start-$end/$fileSize")
            addHeader("Content-Length", contentLength.toString())
            addHeader("Accept-Ranges", "bytes")
            addHeader("Access-Control-Allow-Origin", "*")
        }
    }

    private fun rangeNotSatisfiable(fileSize: Long): Response {
        return newFixedLengthResponse(
            Response.Status.RANGE_NOT_SATISFIABLE,
            "text/plain",
            ""
        ).apply {
            addHeader("Content-Range", "bytes */$fileSize")
            addHeader("Content-Length", "0")
            addHeader("Accept-Ranges", "bytes")
            addHeader("Access-Control-Allow-Origin", "*")
        }
    }

    /**
     * skip may move fewer bytes than asked, so it repeats until the offset is reached; a
     * non-positive return ends the loop early.
     */
    private fun skipFully(input: FileInputStream, bytes: Long) {
        var remaining = bytes
        while (remaining > 0L) {
            val skipped = input.skip(remaining)
            if (skipped <= 0L) {
                break
            }
            remaining -= skipped
        }
    }

    private fun getMimeType(ext: String): String {
        // Extensions match case-insensitively; unknown or missing ones get
        // application/octet-stream.
        return when (ext.lowercase()) {
            "html", "htm" -> "text/html"
            "js" -> "application/javascript"
            "css" -> "text/css"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "mp4" -> "video/mp4"
            "webm" -> "video/webm"
            "ogg" -> "video/ogg"
            "svg" -> "image/svg+xml"
            "gif" -> "image/gif"
            else -> "application/octet-stream"
        }
    }

    companion object {
        private const val TAG = "UsbHttpServer"
    }
}
