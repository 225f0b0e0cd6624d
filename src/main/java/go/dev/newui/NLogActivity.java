/*
 * Shows a log text passed in the start intent and puts entries that other code pushes through
 * addLog at the top while the screen is registered.
 */
package go.dev.newui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.utility.Constants;

import org.apache.commons.lang3.StringUtils;

/**
 * Full-screen log viewer. While it is started, it registers itself in Constants.logActivity so
 * other code can push entries through addLog.
 */
public class NLogActivity extends AppCompatActivity {
    TextView txtData;
    String data = "";
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Constants.logActivity = this;
        setContentView(R.layout.activity_nlog);
        txtData = findViewById(R.id.txtData);
        data = getIntent().getStringExtra("data");
        // A null or empty extra closes the screen, but finish() does not end this method, so the
        // title and text are still set.
        if (StringUtils.isEmpty(data)) {
            finish();
        }
        setTitle("logs...");
        txtData.setText(data);
    }

    public void addLog(String newData) {
        // The newest entry goes on top, above a dashed separator; for example, data "A" followed
        // by addLog("B") gives "B", the separator line, then "A".
        data = newData + "\n--------------------------\n" + data;
        txtData.setText(data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered again when the screen comes back after onStop.
        Constants.logActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The registration is cleared while the screen is hidden.
        Constants.logActivity = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Constants.logActivity = null;
    }
}
