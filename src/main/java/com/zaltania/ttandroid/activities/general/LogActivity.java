/*
 * Shows the app's stored logs one at a time and lets the user email all of them. onCreate reads
 * the log count once from LogManager and starts at index 0. The prev and next buttons then move
 * the index up or down and redraw the text. Each move also shows or hides the two arrows so the
 * index stays between 0 and totalLogCount - 1. emailButtonClicked works apart from the paging and
 * attaches every file LogManager lists.
 */
package com.zaltania.ttandroid.activities.general;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltania.ttandroid.AppDelegate;
import com.zaltania.ttandroid.R;
import com.zaltania.ttandroid.global.AudioHandler;
import com.zaltania.ttandroid.global.LogManager;

import java.io.File;
import java.util.ArrayList;

public class LogActivity extends Activity {

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_log);

        // The text view gets a ScrollingMovementMethod so a long log can be scrolled inside it
        // without a ScrollView.
        textView = (TextView)findViewById(R.id.textView);
        textView.setMovementMethod(new ScrollingMovementMethod());
        nextButton = (Button)findViewById(R.id.nextButton);
        prevButton = (Button)findViewById(R.id.prevButton);

        //init log count & current index
        totalLogCount =LogManager.sharedInstance(getApplicationContext()).getLogCount();
        // Paging starts at index 0, and only the prev button can move away from it at first.
        currLogIndex = 0;

        //load text
        textView.setText(LogManager.sharedInstance(getApplicationContext()).getLogText(currLogIndex));

        //settings arrows
        if (currLogIndex >= totalLogCount-1) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        if (currLogIndex == 0) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        AppDelegate application = (AppDelegate)getApplicationContext();
        Tracker t = application.getDefaultTracker();
        t.setScreenName("Logs");
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void closeButtonClicked(View view){
        AudioHandler.sharedInstance(getApplicationContext()).playClick();
        finish();
    }

    public void nextButtonClicked(View view){
        // Next moves toward index 0. The arrow checks below run after the index changes, so they
        // describe the new position.
        currLogIndex = currLogIndex - 1;

        //settings arrows
        if (currLogIndex == totalLogCount-1) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        if (currLogIndex == 0) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
        //replace text
        textView.setText(LogManager.sharedInstance(getApplicationContext()).getLogText(currLogIndex));
    }

    public void prevButtonClicked(View view){
        // Prev moves toward higher indexes. With 3 logs, index 0 shows only prev, index 1 shows
        // both arrows, and index 2 hides prev again.
        currLogIndex = currLogIndex + 1;

        //settings arrows
        if (currLogIndex == totalLogCount-1) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        if (currLogIndex == 0) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
        //replace text
        textView.setText(LogManager.sharedInstance(getApplicationContext()).getLogText(currLogIndex));
    }

    public void emailButtonClicked(View view){
        // ACTION_SEND_MULTIPLE is used because EXTRA_STREAM carries a list of attachments, one per
        // log file.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");


        // Add the logs file path to uris

       ArrayList<Uri> uris = new ArrayList<Uri>();
       ArrayList<String> filePaths = LogManager.sharedInstance(getApplicationContext()).getLogFiles();
       // Each path from getLogFiles becomes a file Uri. An empty list still opens the chooser,
       // just with no attachments.
       for (String s : filePaths) {
        File fileIn = new File(s);
        Uri u = Uri.fromFile(fileIn);
        uris.add(u);
       }

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Talk or Walk Logs");
        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);

        startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    //Member variables
    public Button nextButton;
    public Button prevButton;
    public TextView textView;
    /**
     * Set only in onCreate, so logs written while this screen is open are not counted until it is
     * created again.
     */
    public Integer totalLogCount;
    public Integer currLogIndex;

}
