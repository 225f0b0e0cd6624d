/*
 * Serializable user profile with public fields; LiveStatus holds the presence of the user and of
 * their camera and microphone.
 */
package go.dev.newui.models;

import java.io.Serializable;

public class NUser implements Serializable {

    public enum LiveStatus{
        online  (1),
        offline (0),
        busy    (2);

        private final int value;
        private LiveStatus(int value) {
            this.value = value;
        }
        public int getValue() { return value; }

        /**
         * Maps a stored int back to its status by scanning the values. An unknown number such as 5
         * or -1 falls back to offline, so the result is never null.
         */
        public static LiveStatus getLiveStatus(int index){
            for (LiveStatus status: values()){
                if (status.getValue() == index){
                    return status;
                }
            }

            return offline;
        }
    }

    public LiveStatus liveStatus;
    public LiveStatus cameraStatus;
    public LiveStatus microphoneStatus;

    public String id;
    public String photoUrl;
    public String name;
    public String age;
    public String location;

    public int photoCount;
    public String gender;

    public boolean isFavorite;
    public boolean isLike;
    public boolean isNotifyMe;
    public boolean isBlocked;
    public boolean isMessageOpen;
}
