/*
 * Client platforms, each paired with a lowercase string in value.
 */
package unnamed;

public enum Platform {
    ANDROID("android"),
    IOS("ios"),
    WINDOWS("windows"),
    OSX("osx");

    public String value;

    Platform(String value){
        this.value = value;
    }

}
