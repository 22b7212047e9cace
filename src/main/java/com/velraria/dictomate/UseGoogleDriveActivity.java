/*
 * Runs a scripted Google Drive walkthrough made only of messages and view swaps. Choosing to use
 * the drive stores a "true" preference and fades in a cloud button. A yellow click shows upload
 * messages, a later green click shows download messages, and the next step swaps in a red cloud
 * with a missing-file message. The static cloudClick counter sets the order the two cloud buttons
 * must be pressed in. Declining stores "false" and, after an OK dialog, opens the recordings list,
 * as the skip button does.
 */
package com.velraria.dictomate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velraria.dictomate.util.GoogleDriveUtil;

public class UseGoogleDriveActivity extends BaseActivity {
    /**
     * Counts every click on the yellow and green cloud buttons, whether or not the click did
     * anything; onCreate resets it to zero.
     */
    private static int cloudClick;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The counter is static, so it is reset here so each new screen starts at the upload step.
        cloudClick =0;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_google_drive);

        final Button cloudButtonYellow = findViewById(R.id.cloudButton);
        final Button cloudButtonGreen = findViewById(R.id.cloudButtonGreen);
        final Button cloudButtonRed = findViewById(R.id.cloudButtonRed);
        final LinearLayout uploadedTextLayout = findViewById(R.id.uploadedTextLayout);
        final LinearLayout downloadTextLayout = findViewById(R.id.downloadedTextLayout);
        final LinearLayout nextButtonLayout = findViewById(R.id.nextButtonLayout);

        cloudButtonYellow.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Only the first click acts; this handler increments the counter from 0 to 1,
                // which is the value the green handler waits for.
                if(cloudClick == 0){
                    //make toast
                    Toast.makeText(UseGoogleDriveActivity.this, "Uploading to Google Drive", Toast.LENGTH_LONG).show();
                    //replace buttons
                    switchViews(cloudButtonYellow, cloudButtonGreen, 500);
                    //make another toast
                    Toast.makeText(UseGoogleDriveActivity.this, "File uploaded", Toast.LENGTH_LONG).show();
                    //and show text
                    showObj(uploadedTextLayout, 2000);

                }
                // The increment is outside the if, so a second yellow click before the green one
                // moves the counter to 2 and the green step then never runs.
                cloudClick ++;
            };
        });
        cloudButtonGreen.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Acts only when the yellow step was the single click so far; after this the
                // counter reaches 2, so neither cloud button acts again.
                if(cloudClick == 1){
                    //make toast
                    Toast.makeText(UseGoogleDriveActivity.this, "Downloading from Google Drive", Toast.LENGTH_LONG).show();

                    // Swaps back to the yellow button, so nextClick later finds yellow visible and
                    // replaces it with the red one.
                    switchViews(cloudButtonGreen, cloudButtonYellow, 500);
                    //make another toast
                    Toast.makeText(UseGoogleDriveActivity.this, "Recording downloaded", Toast.LENGTH_LONG).show();

                    //and show text
                    switchViews(uploadedTextLayout, downloadTextLayout, 1000);

                    //show next button
                    showObj(nextButtonLayout, 1000);

                }
                cloudClick++;
            };
        });
    }

    //on click for use google drive button
    public void useGoogleDriveClick(View view){
        //hide cloud description, show option for download/upload
        LinearLayout ll1 = (LinearLayout) findViewById(R.id.ll1);
        LinearLayout ll2 = (LinearLayout) findViewById(R.id.ll2);
        // The fade-out and fade-in each take 500 ms, so ll2 is fully shown about 1 second after
        // the click.
        switchViews(ll1, ll2, 500);

        //show cloud button
        showObj((LinearLayout) findViewById(R.id.cloudButtonLayout), 5000);

        //show skip button
        showObj((LinearLayout) findViewById(R.id.skipButtonLayout), 2500);

        // Stored as the string "true", not a boolean.
        setVelrariaPreferenceString(GoogleDriveUtil.USE_GOOGLE_DRIVE, "true");
    }


    /**
     * Stores the opposite choice and shows a dialog; only its OK button leaves this screen.
     */
    public void dontUseGoogleDriveClick(View view){
        //save to user preferences that user does not want to use google drive
        setVelrariaPreferenceString(GoogleDriveUtil.USE_GOOGLE_DRIVE, "false");

        boolean useGoogleDrive = false;
        String useGoogleDriveValue = this.getVelrariaPreferenceString(GoogleDriveUtil.USE_GOOGLE_DRIVE);
        if(useGoogleDriveValue != "")
            useGoogleDrive = Boolean.parseBoolean(useGoogleDriveValue);

        new AlertDialog.Builder(this)
                .setTitle("Do not use Google Drive")
                .setMessage("You have decided not to use Google Drive, visit the application preferences if you change your mind!")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        // Opens the recordings list without finishing this activity.
                        Intent intent = new Intent(UseGoogleDriveActivity.this, GUIListRecordingsActivity.class);
                        startActivity(intent);
                    }

                })
                .create().show();
    }


    /**
     * Chains two animations: fromView fades out over speed ms and only when that ends becomes GONE
     * and toView fades in over the same time, so a speed of 1000 takes about 2 seconds in all.
     */
    private void switchViews(final View fromView, final View toView, final long speed) {
        //hide fromView, show toView

        Animation a = new AlphaAnimation(1.00f, 0.00f);

        a.setInterpolator(new AccelerateInterpolator());
        a.setDuration(speed);

        a.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                // GONE rather than INVISIBLE frees fromView's layout space for toView.
                fromView.setVisibility(View.GONE);
                fadeInAndShow(toView, speed);
            }
        });
        fromView.startAnimation(a);
    }

    /**
     * Fades a view from fully transparent to opaque over speed ms.
     */
    private void fadeInAndShow(final View view, long speed) {
        Animation a = new AlphaAnimation(0.00f, 1.00f);
        a.setInterpolator(new AccelerateInterpolator());
        a.setDuration(speed);
        a.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                // Made visible when the animation starts, so the view appears at zero alpha rather
                // than popping in before the fade.
                view.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(a);
    }


    /**
     * Fades a view out and then sets it GONE; the speed argument is not used.
     */
    private void hideObj(final View view, long speed){
        Animation a = new AlphaAnimation(1.00f, 0.00f);

        a.setInterpolator(new AccelerateInterpolator());
        // Always 500 ms, whatever speed was passed.
        a.setDuration(500);

        a.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation){
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation){}
            @Override
            public void onAnimationStart(Animation animation){}
        });
        view.startAnimation(a);
    }

    /**
     * Fades a view in over speed ms, setting it VISIBLE at the start; unlike switchViews it hides
     * nothing.
     */
    private void showObj(final View view, long speed){
        Animation a = new AlphaAnimation(0.00f, 1.00f);

        a.setInterpolator(new AccelerateInterpolator());
        a.setDuration(speed);

        a.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation animation){}

            @Override
            public void onAnimationRepeat(Animation animation){}

            @Override
            public void onAnimationStart(Animation animation){
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(a);
    }

    /**
     * Opens the recordings list, the same target as the OK button in dontUseGoogleDriveClick.
     */
    public void skipToRecordings(View view){
        //go to list recordings
        Intent intent = new Intent(this, GUIListRecordingsActivity.class);
        startActivity(intent);
    }

    /**
     * Final step of the walkthrough: replaces whichever cloud button is showing with the red one,
     * swaps the downloaded text for the missing text and hides the next button.
     */
    public void nextClick(View view){
        Button cloudButtonYellow = findViewById(R.id.cloudButton);
        Button cloudButtonGreen = findViewById(R.id.cloudButtonGreen);
        Button cloudButtonRed = findViewById(R.id.cloudButtonRed);

        //replace cloud button with cloudbuttonred
        if(cloudButtonYellow.getVisibility() == View.VISIBLE)
            switchViews(cloudButtonYellow, cloudButtonRed, 1000);
        else {
            // Reached when the yellow button is not VISIBLE, and in that case the green button is
            // assumed to be the one showing.
            switchViews(cloudButtonGreen, cloudButtonRed, 1000);
        }
        //hide download text, show missing text
        switchViews((LinearLayout) findViewById(R.id.downloadedTextLayout), (LinearLayout) findViewById(R.id.missingTextLayout), 1000);

        //remove nextbutton
        hideObj((LinearLayout) findViewById(R.id.nextButtonLayout), 500);

        //set the text for the skip button to "Finish"
        Button skipButton = (Button) findViewById(R.id.skipButton);
        // Only the label changes; the button still runs whatever click action it already has.
        skipButton.setText("Finish");

    }


    /**
     * The red cloud only shows a message and changes nothing else.
     */
    public void redCloudClick(View view){
        Toast.makeText(UseGoogleDriveActivity.this, "Cannot download. File not found on Google Drive!", Toast.LENGTH_LONG).show();
    }

}
