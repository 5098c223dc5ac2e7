/*
 * Downloads objects addressed by hash over HTTPS and decodes them into trees of folder and file
 * items. loadObjectTree fetches an object with downloadObject and turns its bytes into entries
 * with parseEntries. It then recurses into each child hash of entries that have children,
 * attaching the loaded children with populate. Hashes travel as lowercase hex strings built by
 * toHex from the 32-byte raw hashes in the binary format. fetchServerTime, sha256 and the
 * comparators stand apart from this path.
 */
package unnamed

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.DocumentBuilderFactory

object ObjectTreeClient {
    // Folders first, then by name
    private val typeThenNameComparator = Comparator { item1: UploadItem?, item2: UploadItem? ->
        val firstType = if(item1 is FolderNode) 1 else 0
        val secondType = if(item2 is FolderNode) 1 else 0

        // Operands are swapped so a folder sorts before a file: folder item1 against file item2
        // gives 0.compareTo(1) = -1.
        val first = secondType.compareTo(firstType)

        if (first == 0) {
            // Null items compare as the literal string "null"; names use String.compareTo, so the
            // order is case-sensitive by UTF-16 code unit.
            val name1 = item1?.name ?: "null"
            val name2 = item2?.name ?: "null"

            return@Comparator name1.compareTo(name2)
        }

        first
    }

    private val nameComparator = Comparator { item1: UploadItem?, item2: UploadItem? ->
        val name1 = item1?.name ?: "null"
        val name2 = item2?.name ?: "null"

        name1.compareTo(name2)
    }

    /**
     * Only the name-only comparator is exposed, so folders and files are interleaved in this
     * order.
     */
    val nameOrder: Comparator<UploadItem?>
        get() = nameComparator

    /**
     * The digest is always 32 bytes, including for an empty array; a missing algorithm is rethrown
     * with a chunk-specific message.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun sha256(chunk: ByteArray): ByteArray {
        val md: MessageDigest
        try {
            md = MessageDigest.getInstance("SHA-256")
        } catch (nsae: NoSuchAlgorithmException) {
            throw NoSuchAlgorithmException("Couldn't calculate chunk hash", nsae)
        }
        return md.digest(chunk)
    }

    /**
     * Returns the whole response body, or null on any non-200 status, which loadObjectTree treats
     * as an empty tree.
     */
    @Throws(InterruptedException::class)
    fun downloadObject(domain: String, accessToken: String, hash: String?, cloud: Boolean, owner: String?, device: String?): ByteArray? {
        val urlString = "$domain/object/$hash"
        val url: URL
        var byteStream: ByteArrayOutputStream? = null
        try {
            url = URL(urlString)
            val httpClient = url.openConnection() as HttpsURLConnection
            try {
                httpClient.requestMethod = "GET"
                httpClient.connectTimeout = 60000
                httpClient.readTimeout = 60000
                httpClient.setRequestProperty("connection", "close")
                httpClient.addRequestProperty("Authorization", accessToken)
                // Owner and device headers are sent only for cloud requests.
                if (cloud) {
                    httpClient.addRequestProperty("x-object-owner", owner)
                    httpClient.addRequestProperty("x-object-device", device)
                }
                httpClient.connect()
                if (httpClient.responseCode != HttpsURLConnection.HTTP_OK) {
                    return null
                }
                byteStream = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                val inputStream = httpClient.inputStream
                var n = inputStream.read(buffer)
                // read returns -1 at end of stream, ending the loop; the full body is buffered in
                // memory.
                while (n > 0) {
                    byteStream.write(buffer, 0, n)
                    n = inputStream.read(buffer)
                }
            } catch (e: InterruptedIOException) {
                // SocketTimeoutException is an InterruptedIOException, so read and connect
                // timeouts also surface as InterruptedException, separate from other failures.
                throw InterruptedException("Thread has been interrupted or canceled")
            } finally {
                // Disconnect runs on every path, including the early null return.
                httpClient.disconnect()
            }
            val chunk = byteStream?.toByteArray()
            byteStream?.close()
            return chunk
        } catch (e: InterruptedIOException) {
            throw InterruptedException("Thread has been interrupted or canceled")
        } catch (e: InterruptedException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a malformed URL or a connection that is not HTTPS failing
            // the cast, is rethrown as IOException naming the hash.
            throw IOException("Couldn't download object $hash", e)
        }
    }

    @Throws(InterruptedException::class)
    fun fetchServerTime(domain: String, deviceId: String): String {
        var ex: Exception? = null
        var httpClient: HttpsURLConnection? = null
        try {
            val url = URL("$domain/time")
            httpClient = url.openConnection() as HttpsURLConnection
            httpClient.requestMethod = "GET"
            httpClient.connectTimeout = 60000
            httpClient.readTimeout = 60000
            // Reading responseCode sends the request implicitly, so no explicit connect call is
            // needed.
            val responseStatus = httpClient.responseCode
            if (responseStatus != HttpsURLConnection.HTTP_OK) {
                throw Exception()
            }
            val factory = DocumentBuilderFactory.newInstance()
            val builder = factory.newDocumentBuilder()
            val doc = builder.parse(httpClient.inputStream)
            doc.documentElement.normalize()
            // The reply is parsed as XML and the text of the first time element is returned; a
            // missing element makes item(0) null, and the resulting exception falls through to the
            // local-clock fallback.
            val element = doc.getElementsByTagName("time").item(0)
            return element.textContent
        } catch (e: InterruptedIOException) {
            throw InterruptedException("Thread has been interrupted")
        } catch (e: Exception) {
            ex = e
        } finally {
            httpClient?.disconnect()
        }
        // Every failure other than an interrupt ends here. The warning is logged, and the device
        // clock is returned, formatted in UTC with a literal Z, so callers always receive a
        // timestamp string.
        AppLog.logWarn("Could not get proxy time", deviceId, ex)
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    fun toHex(array: ByteArray): String {
        // Each byte prints as two unsigned hex digits; for example, byte -1 gives "FF", then "ff".
        return array.joinToString("") { String.format("%02X", it) }.lowercase()
    }

    fun fromHex(hex: String): ByteArray {
        // Two characters make one byte; an odd trailing character is ignored and non-hex input
        // throws NumberFormatException. Example: "0aff" gives bytes 10 and -1.
        val result = ByteArray(hex.length / 2)
        for (i in result.indices) {
            val index = i * 2
            val j = hex.substring(index, index + 2).toInt(16)
            result[i] = j.toByte()
        }

        return result
    }

    fun parseEntries(data: ByteArray): List<AbstractUploadItem> {
        val result = ArrayList<AbstractUploadItem>()
        // Parsing starts after two leading bytes and continues while at least two bytes remain;
        // multi-byte numbers are read big-endian, the ByteBuffer default.
        var cursor = 2
        while (data.size - 1 > cursor) {
            val entry: AbstractUploadItem =
                if (data[cursor] == (0).toByte()) {
                    FolderNode()
                } else {
                    ChunkedFileUpload()
                }
            cursor++


            var length = ByteBuffer.wrap(data, cursor, 4).int
            cursor += 4
            entry.name = String(data.copyOfRange(cursor, cursor + length), StandardCharsets.UTF_8)
            cursor += length

            entry.size = ByteBuffer.wrap(data, cursor, 8).long
            cursor += 8

            length = ByteBuffer.wrap(data, cursor, 4).int
            cursor += 4

            val chunks = ArrayList<String>()

            for (i in 0 until length) {
                // Each hash is 32 raw bytes kept as a 64-character lowercase hex string.
                val chunkHash = data.copyOfRange(cursor, cursor + 32)
                chunks.add(toHex(chunkHash))
                cursor += 32
            }
            entry.hashes = chunks

            val attributes = ArrayList<Property2>()
            // Attributes repeat until a zero type byte, which the cursor steps over after the
            // loop.
            while (data[cursor] != (0).toByte()) {
                val attribute = Property2()
                attribute.setTypeCode(data[cursor])
                cursor += 1
                length = ByteBuffer.wrap(data, cursor, 4).int
                cursor += 4
                attribute.name = String(data.copyOfRange(cursor, cursor + length), StandardCharsets.UTF_8)
                cursor += length
                when (attribute.getType()) {
                    Property2.ValueType.STRING -> {
                        length = ByteBuffer.wrap(data, cursor, 4).int
                        cursor += 4
                        attribute.value = String(data.copyOfRange(cursor, cursor + length), StandardCharsets.UTF_8)
                        cursor += length
                    }
                    Property2.ValueType.HashSeq -> {
                        // Hash sequences are skipped: the cursor moves past count times 32 bytes
                        // without storing them.
                        length = ByteBuffer.wrap(data, cursor, 4).int
                        cursor += 4
                        for (i in 0 until length)
                            cursor += 32
                    }
                    Property2.ValueType.uint32_t -> {
                        val value = ByteBuffer.wrap(data, cursor, 4).int
                        cursor += 4
                        attribute.value = value
                    }
                    Property2.ValueType.uint64_t -> {
                        val value = ByteBuffer.wrap(data, cursor, 8).long
                        cursor += 8
                        attribute.value = value
                    }
                    else -> {
                    }
                }
                attributes.add(attribute)
            }
            cursor += 1
            // The entry's attributes are left untouched when it has none.
            if (attributes.size > 0) {
                entry.attributes = attributes
            }
            result.add(entry)
        }
        return result
    }

    /**
     * Returns an empty list when the root object is not returned with status 200. Each item
     * reporting children is cast to FolderNode, and every one of its hashes names another object
     * tree that is loaded recursively and populated into it. This means one request per child hash
     * at each level.
     */
    @Throws(InterruptedException::class)
    fun loadObjectTree(domain: String, accessToken: String, hash: String, cloud: Boolean, owner: String?, device: String?): List<UploadItem> {
        val list = ArrayList<UploadItem>()
        val data = downloadObject(domain, accessToken, hash, cloud, owner, device)
        if (data != null) {
            list.addAll(parseEntries(data))
            for (item in list) {
                if (item.hasChildren()) {
                    for (oHash in item.hashes) {
                        val upload = item as FolderNode
                        val subItems = loadObjectTree(domain, accessToken, oHash as String, cloud, owner, device)
                        upload.populate(subItems, true)
                    }
                }
            }
        }
        return list
    }
}
