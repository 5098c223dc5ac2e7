/*
 * Enumerates account providers, each paired with a string key; most keys equal the lowercased
 * constant name, but a few use hyphens or an added suffix.
 */
package unnamed

enum class AccountProvider(val key: String) {
    ANDROID("android"),

    IOS("ios"),

    WINDOWS("windows"),

    OSX("osx"),

    SKYDRIVE("skydrive"),

    O365("o365auth"),

    O365ADMIN("o365-admin"),

    O365HOME("o365-home"),

    O365BUSINESS("o365-business"),

    O365NG("o365ng"),

    GSUITE("gsuite"),

    SFORCE("sforce"),

    EXCHANGE("exchange"),

    GDRIVE("gdrive"),

    DYNAMICS365("dynamics365"),

    FTP("ftp"),

    IMAP("imap"),

    GMAIL("gmail");

    companion object
}
