/*
 * Shows the user's notification switches, one master switch and four per-type switches, starting
 * from the values in NUserData and sending each change the user makes to the server. Every switch
 * reports both touches and check changes to this class: a touch sets isTouched, and a check change
 * copies the new state into the matching field, sends it through makeRequestApplyToChanged, then
 * redraws all switches with updateSwitchs. The per-type switches are enabled only while the master
 * switch is on. The server's reply is loaded back into NUserData.
 */
package go.dev.newui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.NewServiceList;
import go.dev.newui.services.NotificationProcess;

import java.util.HashMap;

import org.json.JSONObject;

public class NNotificationSettings extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnTouchListener, View.OnClickListener {
    private Switch swNotifyAll, swNotifyLike, swNotifyGift, swNotifyMissedCall, swNotifyMessage;
    private Toolbar toolbar;
    /**
     * isTouched stays false until the first touch on any switch, so the setChecked calls made
     * while the screen is set up do not reach the server; after that it stays true.
     */
    private boolean isTouched, notifyAll, notifyLike, notifyGift, notifyMissedCall, notifyMessage;
    private NUserData nUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nnotification_settings);
        init();
    }

    private void init() {
        setCurrentBackButton(findViewById(R.id.btnBack));
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.notify_setting_title));
        swNotifyAll = (Switch) findViewById(R.id.swNotifyAll);
        swNotifyAll.setOnCheckedChangeListener(this);
        swNotifyAll.setOnTouchListener(this);

        swNotifyLike = (Switch) findViewById(R.id.swNotifyLike);
        swNotifyLike.setOnCheckedChangeListener(this);
        swNotifyLike.setOnTouchListener(this);

        swNotifyGift = (Switch) findViewById(R.id.swNotifyGift);
        swNotifyGift.setOnCheckedChangeListener(this);
        swNotifyGift.setOnTouchListener(this);

        swNotifyMissedCall = (Switch) findViewById(R.id.swNotifyMissedCall);
        swNotifyMissedCall.setOnCheckedChangeListener(this);
        swNotifyMissedCall.setOnTouchListener(this);

        swNotifyMessage = (Switch) findViewById(R.id.swNotifyMessage);
        swNotifyMessage.setOnCheckedChangeListener(this);
        swNotifyMessage.setOnTouchListener(this);
        isTouched = false;
        // Copies the stored settings into fields before the switches are drawn, since
        // updateSwitchs reads only these fields.
        nUser = NUserData.getInstance();
        notifyAll = nUser.getNotify().isAll();
        notifyLike = nUser.getNotify().isLike();
        notifyGift = nUser.getNotify().isGift();
        notifyMissedCall = nUser.getNotify().isMissedCall();
        notifyMessage = nUser.getNotify().isMessage();
        updateSwitchs();
    }

    /**
     * Disabled per-type switches keep showing their own checked state; turning the master switch
     * off does not change them.
     */
    private void updateSwitchs(){
        if(notifyAll){
            swNotifyLike.setEnabled(true);
            swNotifyGift.setEnabled(true);
            swNotifyMessage.setEnabled(true);
            swNotifyMissedCall.setEnabled(true);
        }
        else{
            swNotifyLike.setEnabled(false);
            swNotifyGift.setEnabled(false);
            swNotifyMessage.setEnabled(false);
            swNotifyMissedCall.setEnabled(false);
        }
        // setChecked fires onCheckedChanged only when the state changes; because onCheckedChanged
        // updates the field first, the redraw it starts does not fire again for that switch.
        swNotifyAll.setChecked(notifyAll);
        swNotifyLike.setChecked(notifyLike);
        swNotifyGift.setChecked(notifyGift);
        swNotifyMessage.setChecked(notifyMessage);
        swNotifyMissedCall.setChecked(notifyMissedCall);
    }
    // Only changes made by the user's touch are sent to the server
    private void makeRequestApplyToChanged(NewServiceList.NotificationType type, Switch currentSwitch){
        if(!isTouched)
            return;
        HashMap<String, String> param = new HashMap<>();
        param.put("type", type.toString());
        // Sends the type's enum name and the switch's current state as 1 or 0.
        param.put("action", currentSwitch.isChecked() ? "1": "0");
        NotificationProcess.applyToChangingSetting(param, new CallBackWithArgument<JSONObject>() {
            @Override
            public void Invoke(JSONObject serviceResult) {
                // The reply refreshes the shared NUserData instance.
                NUserData.getInstance().loadUserInfo(serviceResult);
            }
        });
    }
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(compoundButton == swNotifyAll){
            notifyAll = isChecked;
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_all, swNotifyAll);
        }
        else if(compoundButton == swNotifyGift){
            notifyGift = isChecked;
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_gift, swNotifyGift);
        }
        else if(compoundButton == swNotifyLike){
            notifyLike = isChecked;
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_like, swNotifyLike);
        }
        else if(compoundButton == swNotifyMissedCall){
            notifyMissedCall = isChecked;
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_missedcall, swNotifyMissedCall);
        }
        else if(compoundButton == swNotifyMessage){
            notifyMessage = isChecked;
            makeRequestApplyToChanged(NewServiceList.NotificationType.notification_message, swNotifyMessage);
        }
        updateSwitchs();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        isTouched = true;
        // Returning false leaves the touch to the switch, which still toggles.
        return false;
    }
}
