/*
 * Plain data holders whose fields are public and set through their constructors. Apart from their
 * constructors, only Country and Interest hold state that changes after creation: Country's
 * display flag, which changes its toString, and Interest's checked flag. Gift and Country override
 * toString, so adapters that render items with toString show them directly.
 */
package go.dev.newui.db;

import java.io.Serializable;

/**
 * Rows of the local tables (see MatDBTables), plus the zodiac sign of a profile.
 */
public class DBModel {

    /**
     * All four fields are public and assigned once in the constructor; nothing here checks or
     * validates them.
     */
    public static class User {
        public String id;
        public String nickName;
        public int gender;
        public String token;

        public User(String id, String nickName, int gender, String token) {
            this.id = id;
            this.nickName = nickName;
            this.gender = gender;
            this.token = token;
        }
    }

    /**
     * code is the dialling code, e.g. "90". Serializable so it can travel as an Intent extra.
     */
    public static class Country implements Serializable {
        public int id;
        public String code;
        public String name;
        /**
         * Defaults to false, so toString includes the dialling code until setOnlyName(true) is
         * called.
         */
        private boolean onlyName;

        public Country(int id, String code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }

        public void setOnlyName(boolean onlyName) {
            this.onlyName = onlyName;
        }

        /**
         * The text shown in country lists: "Turkey (+90)", or only the name.
         */
        @Override
        public String toString() {
            // For example, name "Peru" with code "51" gives "Peru (+51)" while onlyName is false,
            // and "Peru" after setOnlyName(true).
            return onlyName ? name : name + " (+" + code + ")";
        }
    }

    public static class Interest {
        public String id;
        public String name;
        /**
         * Starts false and changes only through setChecked.
         */
        private boolean checked;

        public Interest(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }
    }

    public static class Gift {
        public String id;
        public String name;
        /**
         * Kept as the String given; nothing here parses it as a number.
         */
        public String price;

        public Gift(String id, String name, String price) {
            this.id = id;
            this.name = name;
            this.price = price;
        }

        /**
         * Returns only the name, so any list that renders gifts by toString shows neither the id
         * nor the price.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public static class CancellationReason {
        public String id;
        public String name;

        public CancellationReason(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class PurchaseLog {
        public int id;
        public String purchase;
        public String signature;
        public int status;

        public PurchaseLog(int id, String purchase, String signature, int status) {
            this.id = id;
            this.purchase = purchase;
            this.signature = signature;
            this.status = status;
        }
    }

    /**
     * Both id and name are Strings, as passed to the constructor.
     */
    public static class Zodiac {
        public String id;
        public String name;

        public Zodiac(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
