/*
 * Immutable filter entry whose key, value and sort name are fixed by the constructor; the three
 * constants are the known key strings.
 */
package go.dev.newui.models;

public class FilterListModel {

    public static final String KEY_NEW      = "sortNew";
    public static final String KEY_POPULAR  = "sortPopular";
    public static final String KEY_FRIENDS  = "friends";

    private String key;
    private String value;
    private String sortName;

    public FilterListModel(String key, String value, String sortName) {
        this.key = key;
        this.value = value;
        this.sortName = sortName;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getSortName() {
        return sortName;
    }
}
