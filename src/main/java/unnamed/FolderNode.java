/*
 * Builds a folder's listing from its children and stores it on the server as one or more objects.
 * upload runs encode, hashes each object with ObjectTreeClient's sha256, asks the server with a
 * HEAD request whether it holds that hash, and sends the missing ones. Only after every object is
 * handled does it replace hashes and recompute size. markChanged walks up the parent chain, and
 * hasChanged wraps upload so callers can compare the old and new hashes without handling checked
 * exceptions.
 */
package unnamed;

import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the backup tree. Its listing is stored as one or more tree objects: each starts with
 * the two bytes 0x01 0x01 and holds whole entries, one per child, in the format that
 * ObjectTreeClient.parseEntries and BackupTreeLoader read. An object is closed before an entry
 * would take it past 8 MiB, so no entry is split. The folder's hashes are those objects' hashes.
 */
public class FolderNode extends AbstractUploadItem {
    /**
     * 8 MiB is 8,388,608 bytes, counting the two header bytes. An object goes over it only when a
     * single entry is larger than that, because an object that holds no entry yet takes the entry
     * anyway.
     */
    private static final int OBJECT_SIZE = 1024 * 1024 * 8;

    /**
     * Raw list whose elements are cast to UploadItem everywhere, so any other element throws
     * ClassCastException on use.
     */
    public List children = new ArrayList();
    /** Set while the stored objects match the children. */
    public boolean uploaded;
    /**
     * Null until setHeaders is called; getExtraHeaders returns it unchanged.
     */
    private List<Pair<String, String>> headers;

    public FolderNode() {
        // status 0 makes isComplete() true, which callers read as "is a folder"
        this.status = 0;
    }

    /**
     * Linear scan that returns the first child whose name equals name exactly, or null when none
     * matches. A null name throws, because equals is called on it.
     */
    public UploadItem findChild(String name) {
        for (Object child : children) {
            if (name.equals(((UploadItem) child).getName())) {
                return (UploadItem) child;
            }
        }
        return null;
    }

    /**
     * Neither sets the child's parent nor calls markChanged; the caller must do both when they are
     * needed.
     */
    public void addChild(UploadItem child) {
        children.add(child);
    }

    /**
     * Keeps the caller's list itself, not a copy, so later addChild and populate calls change that
     * list too.
     */
    public void setChildren(List children) {
        this.children = children;
    }

    /**
     * Adds the items as children, and makes this folder their parent when linkParent is set.
     */
    public void populate(List items, boolean linkParent) {
        for (Object item : items) {
            if (linkParent) {
                ((UploadItem) item).setParent(this);
            }
            children.add(item);
        }
    }

    /**
     * hashes is normally filled here by code that loads a stored listing; upload replaces the
     * whole list instead.
     */
    public void clearHashes() {
        hashes.clear();
    }

    public void addHash(String hash) {
        hashes.add(hash);
    }

    /**
     * The children changed, so this folder's and its ancestors' stored objects are out of date.
     */
    public void markChanged() {
        // Recursion stops at the root, the first node whose parent is null.
        uploaded = false;
        if (parent != null) {
            parent.markChanged();
        }
    }

    public void setHeaders(List<Pair<String, String>> headers) {
        this.headers = headers;
    }

    @Override
    public List<Pair<String, String>> getExtraHeaders() {
        return headers;
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    @Override
    public boolean hasChildren() {
        // A folder with no loaded children still counts as non-empty when it holds stored hashes.
        return !children.isEmpty() || !hashes.isEmpty();
    }

    /**
     * Uploads the listing (see upload) and tells whether its hashes differ from the ones held
     * before. Always leaves at least one hash; a failed upload throws.
     */
    public boolean hasChanged(String auth, String baseUrl) throws NoSuchAlgorithmException {
        // Copy of the hashes before upload assigns a new list to the field.
        List old = new ArrayList(hashes);
        try {
            upload(auth, baseUrl);
        } catch (IOException | ServiceException e) {
            // Checked failures become IllegalStateException, so callers need no throws clause;
            // NoSuchAlgorithmException still propagates as declared.
            throw new IllegalStateException("Couldn't upload folder " + getPath(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while uploading folder " + getPath(), e);
        }
        // List.equals compares element by element in order, so hashes [a, b] against old [b, a]
        // count as changed.
        return !hashes.equals(old);
    }

    /**
     * Encodes the children into tree objects, sends each one the server does not hold yet (HEAD
     * answers 204 when it does, 404 when not), and takes their hashes and total size.
     */
    public void upload(String auth, String baseUrl) throws IOException, NoSuchAlgorithmException, ServiceException, InterruptedException {
        List<byte[]> objects = encode();
        List newHashes = new ArrayList();
        for (byte[] object : objects) {
            // The hash is the hex form of the sha256 of the whole object, header bytes included.
            String hash = ObjectTreeClient.INSTANCE.toHex(ObjectTreeClient.INSTANCE.sha256(object));
            // headRequest returns a Pair; its second field is the HTTP status code.
            int code = headRequest(auth, new URL(baseUrl + "/object/" + hash)).second;
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                // The stream handed to uploadChunk starts at offset 2, past the 01 01 header, and
                // holds object.length - 2 bytes.
                uploadChunk(new ByteArrayInputStream(object, 2, object.length - 2), hash, baseUrl, auth, 0);
            } else if (code != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new ServiceException("Couldn't check folder object. Status code: " + code);
            }
            // The hash is kept whether the object was just sent or already on the server, so
            // newHashes follows the objects' order.
            newHashes.add(hash);
        }
        // Reached only when every object succeeded; a throw above leaves the previous hashes and
        // size as they were.
        hashes = newHashes;
        // size is the sum of the children's sizes, not the size of the encoded listing. For
        // example, children of 10 and 32 bytes give 42.
        long total = 0;
        for (Object child : children) {
            total += ((UploadItem) child).getSize();
        }
        size = total;
    }

    /**
     * The tree objects of the children, in order; an empty folder gives the one object 01 01.
     */
    List<byte[]> encode() throws IOException {
        List<byte[]> objects = new ArrayList<>();
        ByteArrayOutputStream current = newObject();
        for (Object child : children) {
            byte[] entry = encodeEntry((UploadItem) child);
            // size() > 2 means the object already holds at least one entry. For example, an object
            // at 8,000,000 bytes and an entry of 400,000 make 8,400,000, which exceeds 8,388,608,
            // so the object is closed and the entry starts a new one.
            if (current.size() > 2 && current.size() + entry.length > OBJECT_SIZE) {
                objects.add(current.toByteArray());
                current = newObject();
            }
            current.write(entry);
        }
        // The last object is always added, so an empty folder yields exactly one object and upload
        // always leaves at least one hash.
        objects.add(current.toByteArray());
        return objects;
    }

    private static ByteArrayOutputStream newObject() {
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        object.write(1);
        object.write(1);
        return object;
    }

    /**
     * kind (0 folder, 1 file), name, size, hashes, then the attributes up to a 0 byte. Integers
     * are big-endian and strings UTF-8 with a 4-byte length.
     */
    private static byte[] encodeEntry(UploadItem item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // FolderNode sets status 0, which makes isComplete true, so a folder gets kind 0 and any
        // other item gets kind 1.
        out.writeByte(item.isComplete() ? 0 : 1);
        writeString(out, item.getName());
        out.writeLong(item.getSize());
        writeHashes(out, item.getHashes());
        // With null attributes the entry ends right after the hashes, with only the closing 0
        // byte.
        if (item.getAttributes() != null) {
            for (Object obj : item.getAttributes()) {
                Property2 attribute = (Property2) obj;
                // Each attribute is written as its type code, then its name, then a value whose
                // layout depends on the type. A type not named in the switch writes no value.
                out.writeByte(attribute.getType().code);
                writeString(out, attribute.getName());
                switch (attribute.getType()) {
                    case STRING:
                        // String.valueOf turns a null value into the text "null", which is then
                        // written as that text.
                        writeString(out, String.valueOf(attribute.getValue()));
                        break;
                    case HashSeq:
                        writeHashes(out, (List) attribute.getValue());
                        break;
                    case uint64_t:
                        // writeLong takes 8 bytes and writeInt 4; intValue keeps only the low 32
                        // bits of a larger number, and a null value throws NullPointerException.
                        out.writeLong(((Number) attribute.getValue()).longValue());
                        break;
                    case uint32_t:
                        out.writeInt(((Number) attribute.getValue()).intValue());
                        break;
                    default:
                        break;
                }
            }
        }
        // The 0 byte marks the end of the attribute list for the reader.
        out.writeByte(0);
        out.flush();
        return bytes.toByteArray();
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        // A null string is written with length 0. The length counts UTF-8 bytes, not characters,
        // so "é" is written with length 2.
        byte[] data = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
    }

    private static void writeHashes(DataOutputStream out, List hashes) throws IOException {
        // A null list is written as count 0. Each hash is written as the bytes fromHex returns,
        // with no length of its own, so only the count delimits them.
        int count = hashes == null ? 0 : hashes.size();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.write(ObjectTreeClient.INSTANCE.fromHex((String) hashes.get(i)));
        }
    }
}
