/*
 * Pairs a file of a loaded backup tree with its category so the restore step can read both. It
 * turns the tree path into the device path by dropping a leading storage folder.
 */
package unnamed;

/**
 * One file of a loaded backup tree that can be restored, with its category.
 */
public class RestoreItem {
    private final ChunkedFileUpload chunkedFile;
    private final BackupTreeLoader.ItemCategory category;

    public RestoreItem(ChunkedFileUpload chunkedFile, BackupTreeLoader.ItemCategory category) {
        this.chunkedFile = chunkedFile;
        this.category = category;
    }

    public ChunkedFileUpload getChunkedFile() {
        return chunkedFile;
    }

    public BackupTreeLoader.ItemCategory getCategory() {
        return category;
    }

    /**
     * The file's path on the device, with its name: the tree path without the storage folder that
     * the backup puts first, so "/Internal storage/DCIM/a.jpg" gives "/DCIM/a.jpg". Read when the
     * import runs, after the node has been placed in the tree.
     */
    public String getPath() {
        String path = chunkedFile.getPath();
        // The check includes the slash after the folder. So "/SDCARD/Music/x.mp3" gives
        // "/Music/x.mp3", while "/SDCARDX/a" or a bare "/SDCARD" come back unchanged. The leading
        // slash of the rest is kept.
        for (String storage : new String[]{"/Internal storage", "/SDCARD"}) {
            if (path.startsWith(storage + "/")) {
                return path.substring(storage.length());
            }
        }
        return path;
    }
}
