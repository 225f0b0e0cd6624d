/*
 * Plain message record with public fields, plus a numeric id derived from a dash-separated string
 * by setUniq.
 */
package go.dev.newui.models;

import go.dev.newui.utility.AppUtil;

public class NMessage {

    public long   id;
    public String userID;
    public String userName;
    public String photoUrl;
    public String time;
    public String content;
    public boolean isRead;

    public boolean isGift;
    public String  giftId;

    private long uniqId;

    public boolean type;

    public String timestamp;
    public String date;

    /**
     * Joins the first three dash parts and parses them as an int, so "12-34-5" gives 12345. Too
     * few parts, non-digits or a result beyond int range give -1 and are logged. val must not be
     * null, because split runs before the try.
     */
    public void setUniq(String val){
        String[] uniqArr = val.split("-");

        try {
            uniqId = Integer.valueOf(uniqArr[0] + uniqArr[1] + uniqArr[2]);
        } catch (Exception ex){
            uniqId = -1;
            AppUtil.printError(ex + "variable => " + val);
        }
    }

    public long getUniqId(){
        return uniqId;
    }
}
