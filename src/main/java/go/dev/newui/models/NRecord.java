/*
 * Plain record of one call, video, voice or gift entry with public string fields; recordStatus
 * tags its kind and direction.
 */
package go.dev.newui.models;

import com.lordetra.cheeky.R;

public class NRecord {

    /**
     * Each status carries a mipmap icon id, and the incoming and outgoing variants share it. Calls
     * and voice both use the microphone icon, so the icon alone cannot tell them apart; getValue
     * returns that resource id.
     */
    public enum RecordStatus {
        incoming_call(R.mipmap.ic_microphone_record),
        outgoing_call(R.mipmap.ic_microphone_record),

        incoming_video(R.mipmap.ic_camera_record),
        outgoing_video(R.mipmap.ic_camera_record),

        incoming_voice(R.mipmap.ic_microphone_record),
        outgoing_voice(R.mipmap.ic_microphone_record),

        incoming_gift(R.mipmap.ic_gift),
        outgoing_gift(R.mipmap.ic_gift)
        ;

        private final int value;
        private RecordStatus(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
    }

    public RecordStatus recordStatus;

    public String recordID;
    public String userID;
    public String username;
    public String photo;
    public String date;

    public String titleAmount;
    public String total;
    public String unit;
    public String titleDuration;
    public String duration;
    public String titleTimestamp;

    public String giftID;
}
