/*
 * Builds a match-filter settings screen where the user picks a preferred gender, a maximum
 * distance and an age range, and writes each choice straight into the shared SettingsManager
 * settings. setView looks up the views, wires the click listeners and preselects buttons from the
 * stored settings; after the first layout pass, initAgeSlider places the two age thumbs and
 * attaches their touch listeners. The thumbs convert between bar pixels and ages through
 * getXLocationByAge and getAgeByXLocation, which share the same scale. Every change sets the host
 * HomeActivity's settingsUpdateSettings flag, and the OK button hands control back to that
 * activity.
 */
package com.zaltania.ttandroid.activities.settings;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.activities.general.HomeActivity;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.Constants;
import com.zaltania.ttandroid.global.SettingsManager;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface.
 * Use the {@link FilterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FilterFragment extends Fragment {

    /**
     * Holds the host activity while attached; onAttach fails fast if the host does not implement
     * the interface, and onDetach clears it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Set in onAttach and used by setView and every listener, so views must only be built after
     * attachment, which the Fragment lifecycle ensures since onAttach runs before onCreateView.
     */
    private Context context;

    public View rootView;

    public Button lookingForMaleButton;
    public Button lookingForFemaleButton;
    public Button lookingForBothButton;

    public Button preferredDistance1Button;
    public Button preferredDistance2Button;
    public Button preferredDistance3Button;

    public ImageView ageBarImageView;
    public TextView minAgeTextView;
    public TextView maxAgeTextView;
    public ImageView minAgeImageView;
    public ImageView maxAgeImageView;

    /**
     * Lets the global layout listener run initAgeSlider only on its first callback, since the
     * listener stays registered and fires on every later layout pass.
     */
    private Boolean isFirstTime;

    private Integer SLIDER_MARGIN = 30;

    /**
     * Youngest age the bar shows; the bar spans MIN_AGE to MAX_AGE inclusive, which is 33 age
     * steps with these values.
     */
    private Integer MIN_AGE = 18;
    private Integer MAX_AGE = 50;
    /**
     * Stored as the maximum age when the max thumb reaches MAX_AGE or beyond, and shown as "50+";
     * code reading the maximum age checks for this value before using it as a position.
     */
    private Integer MAX_AGE_VALUE = 999;
    /**
     * Smallest gap in years the two thumbs may have between them; each thumb's drag limit is
     * computed from the other thumb's stored age plus or minus this gap.
     */
    private Integer MIN_AGE_DIFF = 7;

    /**
     * The host must be a HomeActivity, otherwise this cast throws when OK is tapped.
     */
    View.OnClickListener okButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((HomeActivity) context).settingsOkButtonClicked();
        }
    };

    /**
     * Acts as a radio group: resets all three gender buttons to the unselected look and clickable,
     * then marks the tapped one selected and unclickable so it can't be tapped again while chosen.
     */
    View.OnClickListener prefferedGenderButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AudioHandler.sharedInstance(context.getApplicationContext()).playClick();
            //first, unselect all previously selected buttons
            lookingForMaleButton.setSelected(false);
            lookingForFemaleButton.setSelected(false);
            lookingForBothButton.setSelected(false);
            lookingForMaleButton.setClickable(true);
            lookingForFemaleButton.setClickable(true);
            lookingForBothButton.setClickable(true);
            lookingForMaleButton.setTextColor(Color.parseColor("#ff0058"));
            lookingForFemaleButton.setTextColor(Color.parseColor("#ff0058"));
            lookingForBothButton.setTextColor(Color.parseColor("#ff0058"));

            //select the clicked button
            view.setSelected(true);
            view.setClickable(false);
            ((Button) view).setTextColor(Color.WHITE);

            // The button tag picks the gender; any tag other than "male" or "female" falls through
            // to GenderTypeBoth.
            if (view.getTag().equals("male")) {
                SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedGender = Constants.GenderType.GenderTypeMale;
            } else if (view.getTag().equals("female")) {
                SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedGender = Constants.GenderType.GenderTypeFemale;
            } else {
                SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedGender = Constants.GenderType.GenderTypeBoth;
            }

            ((HomeActivity) context).settingsUpdateSettings = true;
        }
    };

    /**
     * Same radio-group pattern as the gender buttons, applied to the three distance buttons, with
     * the tag deciding the stored distance.
     */
    View.OnClickListener distanceButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AudioHandler.sharedInstance(context.getApplicationContext()).playClick();
            //first, unselect all previously selected buttons
            preferredDistance1Button.setSelected(false);
            preferredDistance2Button.setSelected(false);
            preferredDistance3Button.setSelected(false);

            preferredDistance1Button.setClickable(true);
            preferredDistance2Button.setClickable(true);
            preferredDistance3Button.setClickable(true);

            preferredDistance1Button.setTextColor(Color.parseColor("#ff0058"));
            preferredDistance2Button.setTextColor(Color.parseColor("#ff0058"));
            preferredDistance3Button.setTextColor(Color.parseColor("#ff0058"));

            //select the clicked button
            view.setSelected(true);
            view.setClickable(false);
            ((Button) view).setTextColor(Color.WHITE);

            //1 = 20, 2 = 50, 3 = no limit (10000)
            if (view.getTag().equals("dis1")) {
                SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedMaximumDistance = 20;
            } else if (view.getTag().equals("dis2")) {
                SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedMaximumDistance = 50;
            } else {
                SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedMaximumDistance = 10000;
            }
            ((HomeActivity) context).settingsUpdateSettings = true;
        }
    };

    /**
     * Drags the minimum-age thumb along the bar; only MOVE events change anything, and returning
     * true consumes the DOWN so the later MOVE events keep coming to this listener.
     */
    private View.OnTouchListener handleMinAgePan = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int[] twoNumbers = new int[2];
            ageBarImageView.getLocationOnScreen(twoNumbers);
            // Converts the finger's screen X into a position relative to the bar's left edge, the
            // same coordinate space getXLocationByAge returns.
            int relativeX = (int)event.getRawX() - twoNumbers[0];
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    //no interact needed
                    break;
                case MotionEvent.ACTION_MOVE:
                    //the thumb only moves while x stays between the bar start and
                    //the position MIN_AGE_DIFF years below the current maximum age
                    Integer prefferedMaxAge;
                    // A stored maximum of MAX_AGE_VALUE means "50+", so the limit is computed from
                    // MAX_AGE instead; otherwise getXLocationByAge would get 992 and place the
                    // limit far past the bar.
                    if (SettingsManager.sharedInstance(context).Settings.PrefferedMaximumAge.equals(MAX_AGE_VALUE)) {
                        prefferedMaxAge = MAX_AGE;
                    } else {
                        prefferedMaxAge = SettingsManager.sharedInstance(context).Settings.PrefferedMaximumAge;
                    }
                    Integer minX = minAgeImageView.getWidth() / 2;
                    // With a 330 px bar, a 30 px thumb and a max of "50+", this is
                    // getXLocationByAge(43): 25/33 of 300 px is 227.27, rounded up to 228, plus 15
                    // gives 243, so the min thumb stops at 243.
                    Integer maxX = getXLocationByAge(prefferedMaxAge - MIN_AGE_DIFF);
                    Integer newX = relativeX;
                    // Moves outside the allowed range are ignored rather than clamped, so a fast
                    // drag past the limit leaves the thumb at its last in-range spot.
                    if (newX >= minX && newX <= maxX) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) minAgeImageView.getLayoutParams();
                        // leftMargin puts the thumb's centre under the finger by subtracting half
                        // its width.
                        params.leftMargin = relativeX - (minAgeImageView.getWidth() / 2);
                        minAgeImageView.setLayoutParams(params);

                        //get the age
                        Integer age = getAgeByXLocation(newX);
                        // Any computed age below MIN_AGE is stored and shown as MIN_AGE.
                        if (age < MIN_AGE) {
                            age = MIN_AGE;
                            minAgeTextView.setText(MIN_AGE.toString());
                        } else {
                            minAgeTextView.setText(age.toString());
                        }

                        SettingsManager.sharedInstance(context).Settings.PrefferedMinimumAge = age;
                        ((HomeActivity) context).settingsUpdateSettings = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    //no interact needed
                    break;
            }
            rootView.invalidate();
            return true;
        }

    };

    /**
     * Drags the maximum-age thumb; mirrors the min-thumb handler but measures its margin from the
     * right edge and maps ages at or above MAX_AGE to MAX_AGE_VALUE.
     */
    private View.OnTouchListener handleMaxAgePan = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int[] twoNumbers = new int[2];
            ageBarImageView.getLocationOnScreen(twoNumbers);
            int relativeX = (int)event.getRawX() - twoNumbers[0];
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    //no interact needed
                    break;
                case MotionEvent.ACTION_MOVE:
                    //the thumb only moves while x stays between the position
                    //MIN_AGE_DIFF years above the current minimum age and the bar end
                    Integer prefferedMaxAge = SettingsManager.sharedInstance(context).Settings.PrefferedMinimumAge;
                    Integer minX = getXLocationByAge(prefferedMaxAge + MIN_AGE_DIFF);
                    // The upper limit is the bar width minus half a thumb, so the thumb centre can
                    // reach the bar end: 330 - 15 = 315 in the example sizes.
                    Integer maxX = ageBarImageView.getWidth() - (minAgeImageView.getWidth() / 2);
                    Integer newX = relativeX;
                    if (newX >= minX && newX <= maxX) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) maxAgeImageView.getLayoutParams();
                        // The thumb is positioned by rightMargin, so the centre ends up at
                        // relativeX: with a 330 px bar, x = 306 and a 30 px thumb the margin is
                        // 330 - 306 - 15 = 9.
                        params.rightMargin = ageBarImageView.getWidth() - relativeX - (maxAgeImageView.getWidth() / 2);
                        maxAgeImageView.setLayoutParams(params);

                        //get the age
                        Integer age = getAgeByXLocation(newX);
                        // Reaching age 50 or dragging to the end (which maps to 51) both store
                        // MAX_AGE_VALUE and show "50+".
                        if (age >= MAX_AGE) {
                            age = MAX_AGE_VALUE;
                            maxAgeTextView.setText(MAX_AGE.toString() + "+");
                        } else {
                            maxAgeTextView.setText(age.toString());
                        }

                        SettingsManager.sharedInstance(context).Settings.PrefferedMaximumAge = age;
                        ((HomeActivity) context).settingsUpdateSettings = true;
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    //no interact needed
                    break;
            }
            // Redraws the root after every touch event so the moved thumb and updated labels
            // appear at once.
            rootView.invalidate();
            return true;
        }

    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment FilterFragment.
     */
    public static FilterFragment newInstance() {
        // Takes no arguments; all displayed state is read from SettingsManager when the view is
        // built.
        FilterFragment fragment = new FilterFragment();
        return fragment;
    }

    public FilterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        // setView relies on context already being set by onAttach.
        setView(v);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The context field is only set when this cast succeeds; a host that does not
            // implement the interface gets a ClassCastException with a clearer message.
            mListener = (OnFragmentInteractionListener) activity;
            context = activity;
            // Reports a screen view named "Filter" to the app's analytics tracker each time the
            // fragment attaches.
            Tracker t = ((AppDelegate) activity.getApplicationContext()).getDefaultTracker();
            t.setScreenName("Filter");
            t.send(new HitBuilders.ScreenViewBuilder().build());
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

    public void setView(View v) {
        rootView = v;

        lookingForMaleButton = (Button) v.findViewById(R.id.lookingForMaleButton);
        lookingForFemaleButton = (Button) v.findViewById(R.id.lookingForFemaleButton);
        lookingForBothButton = (Button) v.findViewById(R.id.lookingForBothButton);
        preferredDistance1Button = (Button) v.findViewById(R.id.preferredDistance1Button);
        preferredDistance2Button = (Button) v.findViewById(R.id.preferredDistance2Button);
        preferredDistance3Button = (Button) v.findViewById(R.id.preferredDistance3Button);
        ageBarImageView = (ImageView) v.findViewById(R.id.ageBarImageView);
        minAgeTextView = (TextView) v.findViewById(R.id.minAgeTextView);
        maxAgeTextView = (TextView) v.findViewById(R.id.maxAgeTextView);

        minAgeImageView = (ImageView) v.findViewById(R.id.minAgeImageView);
        maxAgeImageView = (ImageView) v.findViewById(R.id.maxAgeImageView);

        // The OK button is not kept in a field; it only needs its listener.
        v.findViewById(R.id.okButton).setOnClickListener(okButtonClicked);

        lookingForMaleButton.setOnClickListener(prefferedGenderButtonClicked);
        lookingForFemaleButton.setOnClickListener(prefferedGenderButtonClicked);
        lookingForBothButton.setOnClickListener(prefferedGenderButtonClicked);

        preferredDistance1Button.setOnClickListener(distanceButtonClicked);
        preferredDistance2Button.setOnClickListener(distanceButtonClicked);
        preferredDistance3Button.setOnClickListener(distanceButtonClicked);

        // Preselects the stored gender's button; if the stored value matches none of the three
        // types, no gender button starts selected.
        if (SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedGender == Constants.GenderType.GenderTypeMale) {
            lookingForMaleButton.setSelected(true);
            lookingForMaleButton.setClickable(false);
            lookingForMaleButton.setTextColor(Color.WHITE);
        } else if (SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedGender == Constants.GenderType.GenderTypeFemale) {
            lookingForFemaleButton.setSelected(true);
            lookingForFemaleButton.setClickable(false);
            lookingForFemaleButton.setTextColor(Color.WHITE);
        } else if (SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedGender == Constants.GenderType.GenderTypeBoth) {
            lookingForBothButton.setSelected(true);
            lookingForBothButton.setClickable(false);
            lookingForBothButton.setTextColor(Color.WHITE);
        }

        //set the selected dist buttons
        //1 = up to 20, 2 = up to 50, 3 = above 50
        if (SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedMaximumDistance <= 20) {
            preferredDistance1Button.setSelected(true);
            preferredDistance1Button.setClickable(false);
            preferredDistance1Button.setTextColor(Color.WHITE);
        } else if (SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedMaximumDistance > 20 && SettingsManager.sharedInstance(context.getApplicationContext()).Settings.PrefferedMaximumDistance <= 50) {
            preferredDistance2Button.setSelected(true);
            preferredDistance2Button.setClickable(false);
            preferredDistance2Button.setTextColor(Color.WHITE);
        } else {
            preferredDistance3Button.setSelected(true);
            preferredDistance3Button.setClickable(false);
            preferredDistance3Button.setTextColor(Color.WHITE);
        }


        isFirstTime = true;
        // Thumb positions depend on measured view widths, which are zero until layout has run, so
        // slider setup waits for a global layout callback.
        ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //the slider needs measured widths, so it is placed after the first layout pass
                if (isFirstTime) {
                    initAgeSlider();
                }
                isFirstTime = false;
            }
        });
    }

    /**
     * Places both thumbs from the stored ages; it must run after layout because every position is
     * derived from the bar and thumb widths.
     */
    private void initAgeSlider() {
        minAgeImageView.setOnTouchListener(handleMinAgePan);
        maxAgeImageView.setOnTouchListener(handleMaxAgePan);
        //get the x value based on age
        Integer xLoc = getXLocationByAge(SettingsManager.sharedInstance(context).Settings.PrefferedMinimumAge);
        minAgeTextView.setText(SettingsManager.sharedInstance(context).Settings.PrefferedMinimumAge.toString());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) minAgeImageView.getLayoutParams();
        // With a 330 px bar and 30 px thumb, a stored minimum of 18 gives xLoc 15 and a leftMargin
        // of 0, so the thumb starts flush with the bar.
        params.leftMargin = xLoc - (minAgeImageView.getWidth() / 2);
        minAgeImageView.setLayoutParams(params);

        xLoc = getXLocationByAge(SettingsManager.sharedInstance(context).Settings.PrefferedMaximumAge);
        maxAgeTextView.setText(SettingsManager.sharedInstance(context).Settings.PrefferedMaximumAge.toString());
        // For "50+" the position and label computed above are replaced with those of MAX_AGE,
        // since 999 has no place on the bar.
        if (SettingsManager.sharedInstance(context).Settings.PrefferedMaximumAge.equals(MAX_AGE_VALUE)) {
            xLoc = getXLocationByAge(MAX_AGE);
            maxAgeTextView.setText(MAX_AGE.toString() + "+");
        }
        params = (RelativeLayout.LayoutParams) maxAgeImageView.getLayoutParams();
        params.rightMargin = ageBarImageView.getWidth() - xLoc - (maxAgeImageView.getWidth() / 2);
        maxAgeImageView.setLayoutParams(params);
    }

    /**
     * Maps a thumb-centre X to an age: the centre travels over the bar width minus one thumb
     * width, and that fraction is spread over the 33 ages from 18. With a 330 px bar and 30 px
     * thumb, x = 165 gives 150/300 = 0.5, then 0.5 × 33 + 18 = 34.5, floored to 34.
     */
    private Integer getAgeByXLocation(Integer x) {
        //get percentage moves
        float scaleRelativePixels = (x - (minAgeImageView.getWidth() / 2));
        float scaleTotalPixels = ageBarImageView.getWidth() - minAgeImageView.getWidth();
        float percentage = scaleRelativePixels / scaleTotalPixels;

        float totalAgesRange = MAX_AGE + 1 - MIN_AGE;
        // Flooring means the far end x = 315 yields 1 × 33 + 18 = 51, one past MAX_AGE, which the
        // max handler's >= check turns into MAX_AGE_VALUE.
        return Math.round((float) Math.floor((percentage * totalAgesRange) + MIN_AGE));
    }

    /**
     * Inverse of getAgeByXLocation, rounding the pixel offset up so the result maps back to the
     * same age. In the example sizes, age 34 gives 16/33 × 300 = 145.45, ceiled to 146, plus 15 =
     * 161, and getAgeByXLocation(161) floors 34.06 back to 34.
     */
    private Integer getXLocationByAge(Integer age) {
        //get percentage moves
        float relativeAge = (age - MIN_AGE);
        float totalAgesRange = MAX_AGE + 1 - MIN_AGE;
        float percentage = relativeAge / totalAgesRange;
        // Uses the min thumb's width for both thumbs, so the two thumbs share one scale and their
        // limits can be compared directly.
        float scaleTotalPixels = ageBarImageView.getWidth() - minAgeImageView.getWidth();
        float scaleRelativePixels = (percentage * scaleTotalPixels);
        return  Math.round((float) Math.ceil(scaleRelativePixels)) + (minAgeImageView.getWidth() / 2);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Hosts must implement this for onAttach to accept them; the shown code stores the
         * listener but does not call it.
         */
        public void onFragmentInteraction(Uri uri);
    }

}
