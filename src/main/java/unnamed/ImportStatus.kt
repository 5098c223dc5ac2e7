/*
 * @Volatile makes a value written on the import thread visible at once to readers on other
 * threads.
 */
package unnamed

/**
 * Whether an import runs in this process. ObjectImporter sets it for the length of a run.
 */
object ImportStatus {
    @JvmField
    @Volatile
    var isImporting = false
}
