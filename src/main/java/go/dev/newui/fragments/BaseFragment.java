/*
 * Abstract base for fragments: it records the last resumed fragment in a shared static field and
 * sends activity launches and toasts through the static BaseActivity.instance.
 */
package go.dev.newui.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import go.dev.newui.BaseActivity;

public abstract class BaseFragment extends Fragment {

    public static BaseFragment instance;

    public void startActivity(Class<?> cls) {
        // The intent is built on BaseActivity.instance, so that activity must be set before this
        // is called.
        startActivity(new Intent(BaseActivity.instance, cls));
    }

    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(BaseActivity.instance, cls);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        instance = this;
        super.onResume();

    }

    public void toast(String message) {
        BaseActivity.instance.toast(message);
    }

    public abstract void reloadPage();
}
