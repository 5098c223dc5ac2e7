/*
 * Health levels, each paired with a lowercase text key.
 */
package unnamed

enum class HealthStatus(val key: String) {
    HEALTHY("healthy"),
    UNHEALTHY("unhealthy"),
    CRITICAL("critical"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Matches ignoring case; null or unknown text throws rather than returning UNKNOWN.
         */
        fun fromText(text: String?): HealthStatus {
            HealthStatus.values().forEach {
                if (text.equals(it.key, true)) return it
            }
            throw IllegalArgumentException("No constant with text $text found")
        }
    }
}
