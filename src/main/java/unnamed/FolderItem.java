/*
 * Adds nothing to AbstractItemList; every field and method it has is inherited.
 */
package unnamed;

/**
 * An SMS of a backed-up thread. Only its property map is used.
 */
class FolderItem extends AbstractItemList {
    public FolderItem() {
    }
}
