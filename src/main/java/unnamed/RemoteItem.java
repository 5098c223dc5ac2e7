/*
 * Holds one peer from a peers listing: the account id, null when the peer named none, and its
 * owner flag. Only the constructor sets them.
 */
package unnamed;

/**
 * One account that has access to a device, as the device's peers list names it.
 */
public class RemoteItem {
    private String ownerId;
    private boolean owner;

    public RemoteItem(String ownerId, boolean owner) {
        this.ownerId = ownerId;
        this.owner = owner;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public boolean isOwner() {
        return owner;
    }
}
