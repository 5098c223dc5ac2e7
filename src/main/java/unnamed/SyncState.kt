/*
 * Sync states, each with an Int code from 0 to 6 in declaration order.
 */
package unnamed

import java.io.Serializable

enum class SyncState(val value:Int): Serializable {
    IDLE(0),
    UPLOADING(1),
    DOWNLOADING(2),
    SNAPSHOT_CREATED(3),
    SCANNING(4),
    RESTORING(5),
    RESTORE_COMPLETE(6);

    companion object
}
