/*
 * Enumerates service kinds, each keyed by its lowercased constant name.
 */
package unnamed

enum class ServiceType(val key: String) {
    PC("pc"),

    DRIVE("drive"),

    REMOTEDRIVE("remotedrive"),

    SYSTEM("system"),

    CLOUD("cloud");

    companion object
}
