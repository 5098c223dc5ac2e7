/*
 * Base for file entries in an upload tree: it hashes a source in 8 MiB chunks, each SHA-256 digest
 * seeded with two 1 bytes, and uploads chunks with that same two-byte prefix. hashFile resumes
 * from hashes already stored on the BackupItem, skips the matching bytes and appends new hashes to
 * both the item and the hashes list. After hashing, size counts the content plus two bytes per
 * chunk. uploadChunk sends one chunk by index and headRequest queries a URL, and both add any
 * headers from getExtraHeaders. Paths are built by walking parent links up to the root.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import io.realm.RealmList;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public abstract class AbstractUploadItem implements UploadItem {
    protected long size;
    /**
     * Hex SHA-256 digests, one per 8 MiB chunk in order. hashFile takes its count of done chunks
     * from this list's length, so it should hold only earlier chunks of the same source when
     * hashing starts.
     */
    protected List hashes = new ArrayList();
    protected List attributes = new ArrayList();
    protected String name;
    protected FolderNode parent;
    /**
     * isComplete reports true only when this is 0.
     */
    byte status;

    /**
     * Stores the hex digest on the BackupItem as a new HashEntry and appends the same string to
     * hashes, keeping the two sequences in step.
     */
    private void addChunkHash(byte[] eachChunk, BackupItem item) {
        ObjectTreeClient client = ObjectTreeClient.INSTANCE;
        HashEntry hash = new HashEntry();
        hash.realmSet$oHash(client.toHex(eachChunk));
        item.addHash(hash);
        hashes.add(hash.realmGet$oHash());
    }

    public void setAttributes(final List<Property2> attributes) {
        this.attributes = attributes;
    }

    public boolean isComplete() {
        return status == 0;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public List getAttributes() {
        return attributes;
    }

    public byte getStatus() {
        return status;
    }

    public void setHashes(final List hashes){
        this.hashes = hashes;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public FolderNode getParent() {
        return parent;
    }

    public long getSize() {
        return size;
    }

    public void setParent(FolderNode parent) {
        this.parent = parent;
    }

    public List<String> getHashes() {
        return hashes;
    }

    /**
     * True when any attribute is a valueless property whose name equals the DELETED key; a null
     * attribute list yields false.
     */
    public boolean isDeleted() {
        if (getAttributes() != null) {
            for(Object property: getAttributes()) {
                if (((Property2)property).getType() == Property2.ValueType.no_value &&
                        ((Property2)property).getName().equals(Property2.FileProperty.DELETED.key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Files are leaves; FolderNode overrides both. */
    public boolean isFolder() {
        return false;
    }

    public boolean hasChildren() {
        return false;
    }

    /**
     * Sends a HEAD request and returns the response message and status code.
     */
    protected Pair<String, Integer> headRequest(String auth, URL aURL) throws IOException
    {
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection)aURL.openConnection();
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("Connection","Close");
            conn.addRequestProperty("Authorization", auth);
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            /* add additional headers */
            List<Pair<String, String>> extraHeaders = getExtraHeaders();
            if (extraHeaders != null && !extraHeaders.isEmpty()) {
                for (Pair<String, String> extra : extraHeaders) {
                    conn.addRequestProperty(extra.first, extra.second);
                }
            }
            // The connection is released in the finally block whether connect or getResponseCode
            // succeeds or throws. The pair holds the server's reason phrase and the status code.
            conn.connect();
            int responseCode = conn.getResponseCode();
            return new Pair<>(conn.getResponseMessage(), responseCode);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns no extra headers here; overriding it adds headers to both headRequest and
     * uploadChunk.
     */
    public List<Pair<String, String>> getExtraHeaders() {
        return null;
    }

    /**
     * Picks the source by MIME type: calendar entries are exported from the item's uri,
     * application/xml is exported as an SMS/MMS thread, and anything else is opened through the
     * ContentResolver. The MIME type must be non-null, since a switch on a null String throws
     * NullPointerException.
     */
    protected InputStream openSourceStream(BackupItem backupItem, Context context) throws AppException{
        InputStream ist = null;
        String mimeType = backupItem.realmGet$mimeType();
        switch (mimeType){
            case "text/calendar":
                ist = new CalendarSync(context).exportCalendar(Uri.parse(backupItem.realmGet$uri()));
                break;
            case "application/xml":
                SmsMmsBackup sms = new SmsMmsBackup(context, backupItem, this);
                ist = sms.exportThreadXml();
                break;
            default:
                ContentResolver contentResolver = context.getContentResolver();
                try{
                    ist = contentResolver.openInputStream(Uri.parse(backupItem.realmGet$uri()));
                } catch(FileNotFoundException e){
                    // A uri that can't be opened becomes an AppException that names the uri.
                    throw new AppException("Couldn't read file uri: " + backupItem.realmGet$uri(), e);
                }
        }
        return ist;
    }

    /**
     * Builds the path by recursing through parents. The root contributes an empty string, so a
     * file b in folder a under the root gives "/a/b".
     */
    public String getPath(){
        StringBuilder path = new StringBuilder();
        if(!isRoot()) {
            path.append(parent.getPath());
            path.append("/");
            path.append(getName());
        }
        return path.toString();
    }

    /**
     * Returns the server's error body as UTF-8 text, or an empty string when the connection has no
     * error stream.
     */
    String readErrorBody(HttpURLConnection conn) throws IOException {
        StringWriter writer = new StringWriter();
        if (conn.getErrorStream() != null) {
            IOUtils.copy(conn.getErrorStream(), writer, "UTF-8");
        }
        return writer.toString();
    }

    public void hashFile(BackupItem backupItem, Context context) throws IOException, NoSuchAlgorithmException, AppException {
        // Starts from hashes already recorded on the BackupItem, so a resumed run only hashes the
        // chunks after them.
        for(HashEntry hash: (RealmList<HashEntry>) backupItem.realmGet$hashSequence()) {
            hashes.add(hash.realmGet$oHash());
        }
        InputStream ist = openSourceStream(backupItem, context);
        int chunkSize = 1024 * 1024 * 8;
        int bufferSize = 1024 * 1024;
        byte[] buffer = new byte[bufferSize];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Each chunk digest starts with two 1 bytes, the same prefix uploadChunk writes ahead of
        // each chunk's data.
        digest.update((byte) 1);
        digest.update((byte) 1);
        try {
            int len, read = 0;
            int doneChunks = hashes.size();
            // Long arithmetic keeps the offset exact past 2 GiB; with 3 done chunks this skips
            // 25,165,824 bytes.
            long skipped = ist.skip(1024L * 1024 * 8 * doneChunks);
            // The skip is accepted when it covered all done chunks, or when it stopped at the
            // item's size. Example: a 20 MiB file with 3 done chunks skips only 20 MiB, which
            // equals the size, so hashing continues with nothing left to read.
            if(backupItem.realmGet$size() == skipped || skipped == 1024L * 1024 * 8 * doneChunks) {
                while ((len = ist.read(buffer)) > 0) {
                    // When a read crosses the 8 MiB boundary, the part up to the boundary finishes
                    // the current digest and the overflow starts the next one. Example: at read =
                    // 7.5 MiB a 1 MiB read gives 8.5 MiB, so 0.5 MiB closes the chunk, 0.5 MiB
                    // seeds the next and read becomes 0.5 MiB. This needs bufferSize no larger
                    // than chunkSize.
                    if ((read += len) >= chunkSize) {
                        digest.update(buffer, 0, len - (read - chunkSize));
                        byte[] chunk = digest.digest();
                        addChunkHash(chunk, backupItem);
                        digest.reset();
                        digest.update((byte) 1);
                        digest.update((byte) 1);
                        digest.update(buffer, len - (read - chunkSize), (read - chunkSize));
                        read -= chunkSize;
                    } else {
                        digest.update(buffer, 0, len);
                    }
                }
            } else {
                throw new IOException("Couldn't skip already uploaded chunks from InputStream");
            }
            // A partial last chunk gets its own hash. An empty item still gets one hash, computed
            // over just the two marker bytes.
            if (read > 0 || backupItem.realmGet$size() == 0) {
                byte[] chunk = digest.digest();
                addChunkHash(chunk, backupItem);
            }
        } finally {
            if(ist != null){
                ist.close();
            }
        }
        // Size includes the two marker bytes written ahead of each chunk
        size = backupItem.realmGet$size() + hashes.size() * 2;
    }

    /**
     * Uses the same chunking and digest scheme as hashFile, but reads from the stream's start,
     * stores hashes only in the hashes list, and closes the stream afterwards, printing any
     * failure to close.
     */
    public void hashStream(InputStream ist) throws IOException, NoSuchAlgorithmException {
        long available = 0;
        try {
            int chunkSize = 1024 * 1024 * 8;
            int bufferSize = 1024 * 1024; // must be smaller than chunkSize
            byte[] buffer = new byte[bufferSize];
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((byte) 1);
            digest.update((byte) 1);
            int len, read = 0;
            // Read before any data is consumed; this value decides the empty-stream case and is
            // the base for size.
            available = ist.available();
            while((len = ist.read(buffer)) != -1){
                if ((read += len) >= chunkSize) {
                    digest.update(buffer, 0, len - (read - chunkSize));
                    byte[] chunk = digest.digest();
                    hashes.add(ObjectTreeClient.INSTANCE.toHex(chunk));
                    digest.reset();
                    digest.update((byte) 1);
                    digest.update((byte) 1);
                    digest.update(buffer, len - (read - chunkSize), (read - chunkSize));
                    read -= chunkSize;
                }
                else {
                    digest.update(buffer, 0, len);
                }
            }
            if (read > 0 || available == 0) {
                byte[] chunk = digest.digest();
                hashes.add(ObjectTreeClient.INSTANCE.toHex(chunk));
            }
        } finally {
            try { if (ist != null) ist.close(); } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Size includes the two marker bytes written ahead of each chunk
        size = available + hashes.size() * 2;
    }

    /** A file is root iff it has no parent */
    public boolean isRoot() {
        return parent == null;
    }

    /**
     * Posts chunk number index (zero-based) to uploadURL/object/path as two 1 bytes followed by at
     * most 8 MiB, starting index * 8 MiB into the stream. Returns true only on 201 Created; any
     * other status throws ServiceException carrying the error body.
     */
    protected boolean uploadChunk(InputStream in, String path, String uploadURL, String authHeaderValue, int index) throws IOException, InterruptedException, ServiceException {
        HttpURLConnection conn = null;
        DataOutputStream output = null;
        try {
        	String addr = uploadURL + "/object/" + path;
            URL url = new URL(addr);
            int read = 0;
            int totalread = 0;
            conn = (HttpsURLConnection) url.openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Close");
            conn.addRequestProperty("Authorization", authHeaderValue);
            /* add additional headers */
            List<Pair<String, String>> extraHeaders = getExtraHeaders();
            if (extraHeaders != null && !extraHeaders.isEmpty()) {
                for (Pair<String, String> extra : extraHeaders) {
                    conn.addRequestProperty(extra.first, extra.second);
                }
            }
            conn.connect();
            output = new DataOutputStream(conn.getOutputStream());
            int bufferSize = 1024*1024;
            int uploadSize = 1024 * 1024 * 8;
            byte[] buffer = new byte[bufferSize];
            output.write((byte) 1);
            output.write((byte) 1);
            // 8L forces long arithmetic; for index 300 the offset is 2,516,582,400 bytes, beyond
            // int range.
            if(index > 0) IOUtils.skipFully(in, index * 8L * 1024 * 1024);
            // Stops once exactly one chunk has been written, whatever sizes the reads return;
            // otherwise reads to the end of the stream.
            while (totalread < uploadSize && (read = in.read(buffer, 0, Math.min(bufferSize, uploadSize - totalread))) > 0) {
                totalread += read;
                output.write(buffer, 0, read);
            }
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                return true;
            } else {
                throw new ServiceException("Could not upload chunk." + " Status code: " + responseCode, readErrorBody(conn));
            }
        } catch (InterruptedIOException e) {
            throw new InterruptedException("Thread has been interrupted or canceled");
        } finally {
            // Output is flushed and closed before disconnecting, on success and failure alike.
            if(output != null) {
                output.flush();
                output.close();
            }
            if (conn != null) conn.disconnect();
        }
    }
}
