/*
 * Imports a JSON payload into the local database on a background thread, then reports back on the
 * thread that built the object. Callers construct it with a callback, pass the payload through
 * setJsonObject, then start the thread. run clears the tables and fills countries, network
 * countries, interests, cancellation reasons and gifts. Each section has its own try, so one
 * failing section does not stop the others. Afterwards it stores version preferences and posts a
 * status message to a Handler, which logs any error and then invokes the callback.
 */
package go.dev.newui.utility;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import go.dev.newui.BaseActivity;
import go.dev.newui.callback.CallBack;
import go.dev.newui.db.MatDB;
import go.dev.newui.db.MatDBTables;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Variables extends Thread {

    MatDB matDB;
    CallBack callBack;
    /**
     * Payload read by run; it must be set before start, or every section throws on the null
     * reference and status 0 is reported.
     */
    JSONObject jsonObject;

    public Variables(Context context, CallBack callBack) {
        this.callBack = callBack;
        matDB = MatDB.getInstance(context);
    }

    @Override
    public void run() {
        loadVariablesOnDatabase(jsonObject);
    }

    /**
     * Returns this so the call can be chained, as in new Variables(ctx,
     * cb).setJsonObject(json).start().
     */
    public Variables setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }


    private void loadVariablesOnDatabase(JSONObject jsonObject) {

        // Each failing section overwrites this, so only the last failure reaches the handler;
        // whether it is null decides status 1 versus 0.
        Exception exceptionOfDB = null;
        try {
            // Clearing sits inside the first try: if it throws, the country import is skipped but
            // the later sections still run.
            matDB.resetAllDBTable(false);

            JSONObject jsCountryCodes = jsonObject.getJSONObject("country_codes");

            // Each key is a country code and its value the name, so {"US":"United States"} becomes
            // one row; a missing "country_codes" object makes getJSONObject throw and skips the
            // whole section.
            Iterator<String> iterator = jsCountryCodes.keys();
            while (iterator.hasNext()) {
                String countryCode = iterator.next();
                String countryName = jsCountryCodes.getString(countryCode);

                ContentValues cv = new ContentValues();
                cv.put(MatDBTables.FieldCountry.code.toString(), countryCode);
                cv.put(MatDBTables.FieldCountry.name.toString(), countryName);
                matDB.insertTable("countries", cv);
                System.out.println("");
            }

        } catch (Exception e) {
            exceptionOfDB = e;
        }


        try {
            // Same key/value layout as country_codes, but rows go to the network countries table.
            JSONObject jsCountryList = jsonObject.getJSONObject("country_list");

            Iterator<String> iterator = jsCountryList.keys();
            while (iterator.hasNext()) {
                String countryCode = iterator.next();
                String countryName = jsCountryList.getString(countryCode);

                ContentValues cv = new ContentValues();
                cv.put(MatDBTables.FieldCountry.code.toString(), countryCode);
                cv.put(MatDBTables.FieldCountry.name.toString(), countryName);
                matDB.insertTable("countries_of_network", cv);
            }

        } catch (Exception e) {
            exceptionOfDB = e;
        }

        try {
            JSONObject jsInterests = jsonObject.getJSONObject("interests");

            Iterator<String> iterator = jsInterests.keys();
            while (iterator.hasNext()) {
                String interest = iterator.next();
                String name = jsInterests.getString(interest);

                ContentValues cv = new ContentValues();
                // The key is stored as the interest id and the value as its name.
                cv.put(MatDBTables.FieldInterest.id.toString(), interest);
                cv.put(MatDBTables.FieldInterest.name.toString(), name);
                matDB.insertTable("interests", cv);
                System.out.println("");
            }

        } catch (Exception e) {
            exceptionOfDB = e;
        }


        try {
            JSONObject jsCancellationReason = jsonObject.getJSONObject("cancellation_reason");

            Iterator<String> iterator = jsCancellationReason.keys();
            while (iterator.hasNext()) {
                String id = iterator.next();
                String reason = jsCancellationReason.getString(id);

                ContentValues cv = new ContentValues();
                cv.put(MatDBTables.FieldCancellationReason.id.toString(), id);
                cv.put(MatDBTables.FieldCancellationReason.name.toString(), reason);
                matDB.insertTable("cancellation_reason", cv);
                System.out.println("");
            }

        } catch (Exception e) {
            exceptionOfDB = e;
        }


        try {
            // Gifts
            JSONArray jsGifts = jsonObject.getJSONArray("gifts");

            for (int i = 0; i < jsGifts.length(); i++) {
                JSONObject jsGiftsObject = jsGifts.getJSONObject(i);

                JSONArray jsGiftsItem = jsGiftsObject.getJSONArray("gifts");

                for (int j = 0; j < jsGiftsItem.length(); j++) {
                    JSONObject jsGift = jsGiftsItem.getJSONObject(j);

                    ContentValues cv = new ContentValues();
                    cv.put(MatDBTables.FieldGifts.id.toString(), jsGift.getInt("gift_id"));
                    cv.put(MatDBTables.FieldGifts.name.toString(), jsGift.getString("gift_name"));
                    cv.put(MatDBTables.FieldGifts.price.toString(), jsGift.getInt("gift_price"));
                    matDB.insertTable("gifts", cv);
                    System.out.println("");
                }
            }


        } catch (Exception e) {
            exceptionOfDB = e;
        }


        // Version preferences are written whether or not any section failed.
        MyPreference.getInstance().setString(BaseActivity.instance, "last_app_version", AppUtil.getVersionCode());
        MyPreference.getInstance().setString(BaseActivity.instance, "last_db_version", String.valueOf(5));

        // Sending through the handler makes the callback run on the constructing thread's looper,
        // not on this worker thread.
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        if (exceptionOfDB != null) {
            bundle.putInt("status", 0);
            bundle.putSerializable("exception", exceptionOfDB);
        } else
            bundle.putInt("status", 1);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Created at construction with the no-argument constructor, so it binds to the constructing
     * thread's Looper; a thread without one makes construction throw.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData().getInt("status") == 0) {
                Exception exception = ((Exception) msg.getData().getSerializable("exception"));
                AppUtil.printError(exception);
            }

            // Runs after both success and failure; callers learn of a failure only through the
            // logged error.
            callBack.Invoke();
        }
    };

}
