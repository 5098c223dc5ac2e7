/*
 * Declares the contract for an entry being uploaded: name, parent folder, size, chunk hashes,
 * attribute properties and status, plus deletion and folder checks. AbstractUploadItem implements
 * it for files.
 */
package unnamed;

import java.util.List;

public interface UploadItem {
    public abstract void setAttributes(final List<Property2> attributes);
    public abstract List getAttributes();

    public abstract boolean isComplete();
    public abstract void setSize(long size);
    public abstract byte getStatus();
    public abstract void setHashes(List hashes);
    public abstract void setName(String name);
    public abstract String getName();
    public abstract FolderNode getParent();
    public abstract long getSize();
    public abstract void setParent(FolderNode parent);
    public abstract List getHashes();
    public abstract boolean isDeleted();
    public abstract boolean isFolder();
    public abstract boolean hasChildren();
}
