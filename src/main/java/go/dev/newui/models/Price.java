/*
 * Serializable key and value pair with no behaviour.
 */
package go.dev.newui.models;

import java.io.Serializable;

public class Price implements Serializable {

    public String key;
    public String value;
}
