/*
 * Plain notification record with public fields and no behaviour; type takes
 * AppParameters.RecordStatusType values.
 */
package go.dev.newui.models;

import go.dev.newui.utility.AppParameters;

public class NNotification {

    public String date;
    public String userID;
    public String userName;
    public String photoUrl;
    public AppParameters.RecordStatusType type;
    public String time;
    public String text;
    public boolean isNew;

    public boolean unlocked;
    public String lockedMessage;

    public String recordID;
    public String giftID;
}
