/*
 * Serializable plain record of a message session's fields, with no behaviour of its own.
 */
package go.dev.newui.models;

import java.io.Serializable;

public class NMessageSession implements Serializable {

    public long   id;
    public String userID;
    public String userName;
    public String photoUrl;
    public String date;
    public String content;
    public boolean isNew;
    public boolean type;
}
