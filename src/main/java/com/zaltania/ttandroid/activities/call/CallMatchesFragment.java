/*
 * Shows a list of matches parsed from a JSON array passed in the fragment's "json" argument, and
 * forwards the user's pick or cancellation to the hosting CallDeliverActivity. onAttach stores the
 * host activity as context before onCreateView calls setView, which builds the adapter and click
 * listeners and then fills the shared list from the parsed JSON. The inner adapter draws one row
 * per match, showing a cached bitmap or fetching one with the saved cookies, blurring it and
 * caching it on the Match so later rows reuse it.
 */
package com.zaltania.ttandroid.activities.call;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.classes.Match;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.HelperMethods;

import java.util.ArrayList;

public class CallMatchesFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    public ListView listView;
    public ArrayList<Match> matchesArray;

    public MatchesArrayAdapter listAdapter;

    /**
     * Set in onAttach and used by setView, the adapter and both listeners; the listeners cast it
     * to CallDeliverActivity, so the host must be that class.
     */
    private Context context;

    public static CallMatchesFragment newInstance() {
        CallMatchesFragment fragment = new CallMatchesFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_matches, container, false);

        setView(view);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails this cast, and the exception is
            // rethrown with a clearer message.
            mListener = (OnFragmentInteractionListener) activity;

            context = (Context) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setView(View view) {
        listView = (ListView) view.findViewById(R.id.listView);

        matchesArray = new ArrayList<>();
        // The adapter wraps this same list object, so matches added below appear without copying
        // or re-setting the adapter.
        listAdapter = new MatchesArrayAdapter(context, matchesArray);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(contactsOnItemClicked);

        view.findViewById(R.id.closeImageButton).setOnClickListener(closeButtonClicked);

        // The arguments must hold a "json" string with a JSON array; newInstance sets no
        // arguments, so the caller has to call setArguments before the fragment is shown.
        String jsonString = this.getArguments().getString("json");

        //Parse the json array.
        JsonParser jsonParser = new JsonParser();
        JsonArray jsonArray = jsonParser.parse(jsonString).getAsJsonArray();

        for (int i = 0; i < jsonArray.size(); i++) {
            matchesArray.add(new Match(jsonArray.get(i).getAsJsonObject(), false));
        }
    }

    View.OnClickListener closeButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((CallDeliverActivity) context).callMatchCanceled();
        }
    };

    AdapterView.OnItemClickListener contactsOnItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The click position indexes matchesArray directly, because the adapter shows that
            // same list in the same order.
            Match match = matchesArray.get(i);

            ((CallDeliverActivity) context).callMatchChosenWithMatch(match);
        }
    };


    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }


    private class MatchesArrayAdapter extends ArrayAdapter<Match> {

        private final Context context;
        private final ArrayList<Match> values;

        public MatchesArrayAdapter(Context context, ArrayList<Match> values) {
            super(context, R.layout.fragment_contacts_list_item, values);

            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.fragment_call_matches_list_item, parent, false);

            final Match match = values.get(position);

            final ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);

            // A bitmap already stored on the Match skips the network fetch, so scrolling back to a
            // row shows it at once.
            if (match.Image != null) {
                imageView.setImageBitmap(match.Image);
            }
            else {
                // Asynchronously fetch the image.
                Ion.with(context)
                        .load(match.ImageUrl)
                        .setHeader("Cookie", HelperMethods.loadCookies(context)) // Load the cookies.
                        .setTimeout(Constants.NETWORK_TIMEOUT)
                        .asBitmap()
                        .setCallback(new FutureCallback<Bitmap>() {
                            @Override
                            public void onCompleted(Exception e, Bitmap image) {
                                if (e == null) {
                                    // The blurred bitmap is kept on the Match so later getView
                                    // calls for this match reuse it, and it goes into the
                                    // imageView captured for this row.
                                    match.Image = HelperMethods.blurImage(image, 30);

                                    imageView.setImageBitmap(match.Image);
                                }
                                else {
                                    // On failure Image stays null, so the next getView for this
                                    // match starts a new fetch.
                                    HelperMethods.handleException(context, e);
                                }
                            }
                        });
            }

            ImageView genderImageView = (ImageView) rowView.findViewById(R.id.genderImageView);

            // Any gender other than male, including an unset one, gets the female icon.
            if (match.Gender == Constants.GenderType.GenderTypeMale) {
                genderImageView.setImageResource(R.drawable.global_gendermale);
            }
            else {
                genderImageView.setImageResource(R.drawable.global_genderfemale);
            }

            TextView textView = (TextView) rowView.findViewById(R.id.nameTextView);
            textView.setText(match.Name);

            textView = (TextView) rowView.findViewById(R.id.ageTextView);
            // Age is an object here, so a null Age would throw when the row is drawn.
            textView.setText(match.Age.toString());

            textView = (TextView) rowView.findViewById(R.id.locationTextView);
            textView.setText(match.Location);


            return rowView;
        }
    }

}
