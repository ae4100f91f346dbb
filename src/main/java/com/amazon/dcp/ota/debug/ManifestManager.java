package com.amazon.dcp.ota.debug;

import android.app.Activity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.amazon.dcp.R;
import com.amazon.dcp.ota.OTAController;
import com.amazon.dcp.ota.OTAUnavailableException;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateType;

import java.util.ArrayList;
import java.util.List;

/** Shows the active manifests and their updates in the dashboard's fragment area, refreshed on each change. */
class ManifestManager implements OTAController.UpdateStatusListener {
    private static final String TAG = ManifestManager.class.getName();
    private final Activity mActivity;
    private final OTAController mController;
    private final ArrayAdapter<String> mRows;

    ManifestManager(Activity activity) {
        mActivity = activity;
        mController = new OTAController(activity);
        mRows = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
    }

    void populateManifestListView() {
        LinearLayout area = (LinearLayout) mActivity.findViewById(R.id.fragmentArea);
        area.removeAllViews();
        ListView list = new ListView(mActivity);
        list.setAdapter(mRows);
        area.addView(list);
        mController.close();
        mRows.clear();
        try {
            List<UpdateManifest> manifests = mController.getActiveUpdates(UpdateType.values());
            for (UpdateManifest manifest : manifests) {
                mController.registerUpdateListener(manifest, this);
                for (Update update : manifest.getUpdates()) {
                    mRows.add(manifest.getIdentifier() + ": " + update);
                }
            }
        } catch (OTAUnavailableException e) {
            Log.e(TAG, "OTA unavailable", e);
            mRows.add("OTA unavailable: " + e.getCause());
        }
    }

    @Override
    public void onStatusUpdate(Status status) {
        populateManifestListView();
    }

    void tearDownManifestListView() {
        mController.close();
    }
}
