/*
 * Photo entry that points either to a local drawable through resID or to a remote image through id
 * and url. isChecked is a selection flag. Each constructor leaves the fields it does not take at
 * 0, null or false.
 */
package go.dev.newui.models;

public class NPhoto {

    public int type;
    public String name;
    public String id;
    public String url;
    public int resID;
    public boolean isChecked;

    public NPhoto(){}
    public NPhoto(int resID) {
        this.resID = resID;
    }

    public NPhoto(int type, int resID, String name, boolean isChecked) {
        this.type = type;
        this.resID = resID;
        this.name = name;
        this.isChecked = isChecked;
    }

    public int getResID() {
        return resID;
    }

    public String getName() {
        return name;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isChecked(){
        return isChecked;
    }
}
