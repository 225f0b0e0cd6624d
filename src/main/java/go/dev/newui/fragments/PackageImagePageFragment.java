/*
 * Shows one slide of an image carousel: a drawable and a title are set beforehand through
 * setFragment and applied to the inflated page when its view is created.
 */
package go.dev.newui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetra.cheeky.R;

public class PackageImagePageFragment extends Fragment {
    String title;
    int res;

    /**
     * Must be called before the view is created; otherwise onCreateView applies the defaults, 0
     * for the image resource and null for the title.
     */
    public void setFragment(int res, String title) {
        this.title = title;
        this.res = res;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_package_image_slide_page, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.imgView);
        TextView textView = (TextView) rootView.findViewById(R.id.txtTitle);
        imageView.setImageResource(res);
        textView.setText(title);
        return rootView;
    }
}
