/*
 * Sort keys, each carrying the apiName string that ListQuery URL-encodes into sortTerms.
 */
package unnamed;

public enum SortField {
    IS_FOLDER("isfolder"),
    IS_RECEIVED("isreceived"),
    TITLE("title"),
    NAME("name"),
    SIZE("meta:size"),
    UPDATED("updated"),
    TIME("time"),
    ERROR("error");

    public String apiName;

    SortField(String name) {
        apiName = name;
    }
}
