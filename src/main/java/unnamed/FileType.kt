/*
 * Maps each file category to a short lowercase code string, with UNKNOWN for anything
 * unrecognized.
 */
package unnamed

enum class FileType(val code: String) {
    VID("vid"),
    IMG("img"),
    ADB("adb"),
    PDF("pdf"),
    DOC("doc"),
    PDOC("pdoc"),
    CELL("cell"),
    SLIDE("slide"),
    ONE("one"),
    TASK("task"),
    DIAGRAM("diagram"),
    META("meta"),
    MEDIA("media"),
    UNKNOWN("unknown");

    companion object
}
