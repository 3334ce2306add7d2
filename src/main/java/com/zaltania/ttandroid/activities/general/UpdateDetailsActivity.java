/*
 * Shows the signed-in user's name and profile picture from the shared settings, lets them pick a
 * birth date, then saves it and opens the home screen. Tapping the birth date text opens a date
 * picker, and its listener writes the chosen date back as yyyy-MM-dd text. okButtonClicked later
 * parses that same text with the same pattern, so the two formats must stay in step. Pressing back
 * sends the whole task to the background and keeps this screen open.
 */
package com.zaltania.ttandroid.activities.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.ion.Ion;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.HelperMethods;
import com.zaltania.ttandroid.global.LogManager;
import com.zaltania.ttandroid.global.SettingsManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UpdateDetailsActivity extends Activity {

	public ImageView profileImageView;
	public TextView nameTextView;
	public TextView birthDateTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Window features have to be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_update_details);
		
		profileImageView = (ImageView) findViewById(R.id.profileImageView);
		nameTextView = (TextView) findViewById(R.id.nameTextView);
		birthDateTextView = (TextView) findViewById(R.id.birthDateTextView);
		
		birthDateTextView.setOnClickListener(dateTextViewOnClickListener);

		setUserDetails();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The application context must be an AppDelegate for this cast to succeed.
		Tracker t = ( (AppDelegate) this.getApplicationContext() ).getDefaultTracker();
		t.setScreenName("UpdateDetails");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}
	
	public void setUserDetails() {

		nameTextView.setText(SettingsManager.sharedInstance(getApplicationContext()).Settings.FirstName + " " + 
							 SettingsManager.sharedInstance(getApplicationContext()).Settings.LastName);
		
		String imageUrl =  SettingsManager.sharedInstance(getApplicationContext()).Settings.ImageUrl;
		// Ion fetches the picture asynchronously and fills the view when it arrives.
		Ion.with(profileImageView).load(imageUrl);
	}
	
	public void okButtonClicked(View view) {
		
		try {
			
			AudioHandler.sharedInstance(getApplicationContext()).playClick();
			
			// Without network access an alert is shown, nothing is saved and the screen stays
			// open.
			if (HelperMethods.hasInternetAccess(getApplicationContext())) {

				// With no birth date chosen yet, the tap only plays the click sound.
				if (birthDateTextView.getText().length() > 0) {
					
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// Parses text such as "1990-03-07" produced by onDateSet; if parsing or saving
					// throws, the catch only logs and the screen stays open.
					SettingsManager.sharedInstance(getApplicationContext()).Settings.BirthDate = sdf.parse(this.birthDateTextView.getText().toString());
					
					SettingsManager.sharedInstance(getApplicationContext()).saveDetails();
					
			        Intent intent = new Intent(this, HomeActivity.class);
					startActivity(intent);
					
			        // Finishing after starting HomeActivity keeps this screen out of the back
			        // stack.
			        this.finish();
				}
				
			} else {
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder
				.setMessage(getString(R.string.no_internet_alert_body))
				.setNegativeButton(getString(R.string.no_internet_alert_negative),null)
				.show();
			}
		
		} catch(Exception error) {
			LogManager.sharedInstance(getApplicationContext()).logError(error.getMessage());
		}
	}

	// dates
	
	private View.OnClickListener dateTextViewOnClickListener = new View.OnClickListener()
    {
       @Override
       public void onClick(View view)
       {
   		 	final Calendar cal = Calendar.getInstance();
		    // With no date shown yet, the picker starts on today's month and day, 30 years back.
		    int startYear =  cal.get(Calendar.YEAR) - 30;
		    int startMonth = cal.get(Calendar.MONTH);
		    int startDay = cal.get(Calendar.DAY_OF_MONTH);
   		    
   		 	if (((TextView)view).getText().length() > 0) {
			    startYear = Integer.parseInt(((TextView)view).getText().toString().split("-")[0]);
			    // The text holds months from 1 to 12, while Calendar and the picker count from 0,
			    // so "1990-03-07" seeds the picker with 1990, 2, 7.
			    startMonth = Integer.parseInt(((TextView)view).getText().toString().split("-")[1]) - 1;
			    startDay = Integer.parseInt(((TextView)view).getText().toString().split("-")[2]);
		    }
		    
		    DatePickerDialog date = 
		    new DatePickerDialog(UpdateDetailsActivity.this, onDateSetListener, startYear, startMonth, startDay);  
		    date.show();
       }
    };
    
    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener()
    {         
    	@Override
    	public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth)
    	{
	     	  // "00" pads to two digits; with monthOfYear 2 and dayOfMonth 7 the text becomes
	     	  // "1990-03-07".
	     	  DecimalFormat formatter = new DecimalFormat("00");
	     	  
	     	  Calendar cal = Calendar.getInstance();
	     	  cal.setTimeInMillis(new Date().getTime());
	     	  
	     	  // Only the year is checked: with current year N, years from N-120 through N-18 are
	     	  // accepted, and any other pick leaves the text unchanged without a message.
	     	  if (year < (cal.get(Calendar.YEAR) - 120) || year > (cal.get(Calendar.YEAR) - 18))
	     		  return;
	     	  else
	     		 birthDateTextView.setText( year + "-" + formatter.format(monthOfYear + 1 ) + "-" + formatter.format(dayOfMonth));
    	}
    };
}
