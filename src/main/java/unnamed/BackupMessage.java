/*
 * Exposes one message for export and restore. SMS and MMS answer the same calls, with an SMS
 * giving empty parts and addresses, so callers branch on isSms or isMms.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;

/**
 * One message of a backed-up thread: an SMS (FolderItem) or an MMS (ItemList). The properties are
 * the provider's columns, exported and restored as they are.
 */
public interface BackupMessage {
    HashMap<String, String> getProperties();

    /** True for an SMS. */
    boolean isSms();

    /** The MMS parts; empty for an SMS. */
    List getItems();

    /** True for an MMS. */
    boolean isMms();

    /** The MMS addresses; empty for an SMS. */
    List<FieldEntry> getAddresses();
}
