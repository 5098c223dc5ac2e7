/*
 * Completion states, each paired with a one-letter key.
 */
package unnamed

enum class CompletionState(val key: String) {
    PARTIAL("p"),
    COMPLECTED("c");

    companion object
}
