/*
 * Lists the selectable backend servers, each carrying the base URL of its web service.
 */
package unnamed

enum class ServerEnvironment(val url: String) {
    PROD_WS("https://ws.vaultapp.example"),
    PROD_DK("https://dk-co.vaultapp.example"),
    TEST("https://ws-test.vaultapp.example"),
    TEST_B("https://ws-test-b.vaultapp.example"),
    DEV("https://ws-dev.vaultapp.example");

    companion object
}
