/*
 * Fragment showing the info layout inside HomeActivity's settings container. Attaching records an
 * "Info" screen view, and the OK button calls HomeActivity.settingsOkButtonClicked through the
 * activity kept from onAttach.
 */
package com.zaltania.ttandroid.activities.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.activities.general.HomeActivity;

/**
 * Static info page in HomeActivity's settings container; its texts come from the layout. The OK
 * button closes it through the host, which must be HomeActivity.
 */
public class InfoFragment extends Fragment {

    /**
     * Set in onAttach and used by the OK listener; a host other than HomeActivity makes the cast
     * in the listener throw ClassCastException.
     */
    private Context context;

    View.OnClickListener okButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((HomeActivity) context).settingsOkButtonClicked();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        // The listener is a field, so one instance serves every view this fragment inflates.
        v.findViewById(R.id.okButton).setOnClickListener(okButtonClicked);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // Sent on attach, not on resume, so the view is counted once each time the fragment is
        // added.
        Tracker t = ((AppDelegate) activity.getApplicationContext()).getDefaultTracker();
        t.setScreenName("Info");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
