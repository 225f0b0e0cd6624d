/*
 * Shows the current user's album photos in a four-column grid and lets the user make one the
 * profile photo or remove it. Tapping a cell records selectedPhoto and opens a bottom sheet. The
 * sheet is rebuilt in onResume, and its choice calls setAsProfilePhoto or removeAlbumePhoto; each
 * asks for confirmation in a dialog before sending a photo update. Every update reply is loaded
 * into the shared NUserData, and a removal then reloads the grid from that data. RESULT_OK tells
 * the caller that something changed.
 */
package go.dev.newui;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.adapters.ProfileUpdateAlbumAdapter;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NPhoto;
import go.dev.newui.objects.NDialog;
import go.dev.newui.objects.NDialogBottom;
import go.dev.newui.objects.NUserData;
import go.dev.newui.services.PhotoProcess;
import go.dev.newui.utility.AnalyticsController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NGalleryActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private RecyclerView recyclePhotoListView;
    private List<NPhoto> photoList;
    /**
     * The adapter is built around photoList itself, so refreshes change that list in place and
     * then call notifyDataSetChanged.
     */
    private ProfileUpdateAlbumAdapter photoAlbumeAdapter;
    private NUserData nUser;
    /**
     * Set when a cell is tapped and read later when a bottom-sheet item is chosen.
     */
    private NPhoto selectedPhoto;
    private NDialogBottom nDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ngallery);
        init();
    }

    private void init() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.txtHeader)).setText(getString(R.string.gallery_title));

        setCurrentBackButton(findViewById(R.id.btnBack));

        photoList = new ArrayList<>();

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 4);
        recyclePhotoListView = (RecyclerView) findViewById(R.id.recyclePhotoList);
        recyclePhotoListView.setLayoutManager(mLayoutManager);

        photoAlbumeAdapter = new ProfileUpdateAlbumAdapter(photoList,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Ignores positions with no photo behind them, so the sheet opens only for
                        // a real photo.
                        if (position < photoList.size()) {
                            selectedPhoto = photoList.get(position);
                            // nDialog is assigned in onResume, which runs before any tap can reach
                            // this listener.
                            nDialog.show(NGalleryActivity.this);
                        }
                    }
                });
        // Assigned after the adapter is built but before updateViews, which reads it.
        nUser = NUserData.getInstance();

        recyclePhotoListView.setAdapter(photoAlbumeAdapter);

        updateViews();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    private void setAsProfilePhoto(final NPhoto photo) {
        // The request is built only inside the dialog's callback, so nothing is sent unless that
        // callback runs.
        NDialog.show(getString(R.string.gallery_set_as_profile_ask), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                Map<String, String> params = new HashMap<>();
                params.put("id", photo.id);
                params.put("action", "setprofile");

                PhotoProcess.updatePhoto(params, new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject value) {
                        // The reply refreshes the shared user info, which is what updateViews
                        // reads the album from.
                        nUser.loadUserInfo(value);
                        setResult(RESULT_OK);
                        toast(getString(R.string.gallery_set_as_profile_profile));
                    }
                });
            }
        });
    }

    private void removeAlbumePhoto(final NPhoto photo) {
        NDialog.show(getString(R.string.gallery_remove_photo_ask), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                Map<String, String> params = new HashMap<>();
                params.put("id", photo.id);
                params.put("action", "remove");

                PhotoProcess.updatePhoto(params, new CallBackWithArgument<JSONObject>() {
                    @Override
                    public void Invoke(JSONObject value) {
                        nUser.loadUserInfo(value);

                        // Removes only the first photo with the same id and breaks at once;
                        // continuing a for-each loop after removing from its list would throw
                        // ConcurrentModificationException.
                        for (NPhoto _photo : photoList) {
                            if (_photo.id.equals(photo.id)) {
                                photoList.remove(_photo);
                                setResult(RESULT_OK);
                                toast(getString(R.string.gallery_removed));
                                break;
                            }
                        }

                        // Reloads from the user info just loaded from the reply, so the grid
                        // follows that data even when no local match was found.
                        updateViews();
                    }
                });
            }
        });
    }

    private void updateViews() {
        // The user info, not photoList, is the source for the grid.
        List<NPhoto> albumList = nUser.getInfo().getAlbumList();

        // An empty album closes the screen; finish does not return early, so the list and adapter
        // are still refreshed below.
        if (albumList.size() == 0) {
            finish();
        }

        // Clears and refills rather than assigning a new list, because the adapter holds this same
        // list object.
        photoList.clear();
        for (int i = 0; i < albumList.size(); i++) {
            NPhoto photo = albumList.get(i);
            photoList.add(photo);
        }

        photoAlbumeAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        AnalyticsController.getInstance().sendScreenView(this, "Profile Update Photo Browser");
        // The sheet's items and listener are set again on every resume.
        nDialog = NDialogBottom.getInstance();

        nDialog.addList(
                new String[]{getString(R.string.gallery_make_as_profile), getString(R.string.gallery_remove_photo), getString(R.string.cancel)});

        nDialog.addOnClickItemListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Branches on id; the third item, Cancel, matches neither branch and does nothing
                // here.
                if (id == 0) {
                    setAsProfilePhoto(selectedPhoto);
                } else if (id == 1) {
                    removeAlbumePhoto(selectedPhoto);
                }
            }
        });
        super.onResume();
    }
}
