/*
 * Shows the front or back photo instructions for a deposit capture as a looping, cross-fading
 * slideshow. The side comes from a boolean intent extra and selects the title, frames, image
 * description and preference key. A "do not show" checkbox writes the inverse of its state to
 * default shared preferences. Continue finishes with result 1, while Up or Back finishes with the
 * default result 0.
 */
package com.alvetec.activities;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import org.sacu.mobile.R;

public class CameraInstructionActivity extends AppCompatActivity {

    private AnimationDrawable instructionAnimation;
    private boolean isFront;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // This runs before super.onCreate. It needs the launching intent to carry extras: a null
        // extras bundle throws here, and a missing key reads as false, which selects the back
        // side.
        isFront = this.getIntent().getExtras().getBoolean("com.alvetec.deposit.isFront");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_instruction_v8);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(getResources().getString(
                isFront ? R.string.deposit_instruction_front_titlev8
                        : R.string.deposit_instruction_back_titlev8));

        BitmapDrawable instFrames[];
        Resources r = getResources();

        if (isFront) {
            instFrames = new BitmapDrawable[] {
                    (BitmapDrawable) ResourcesCompat.getDrawable(r, R.drawable.deposit_instruction_front, null) };
        }
        else {
            // The back side gets three frames and the front gets one, so only the back actually
            // cycles.
            instFrames = new BitmapDrawable[] {
                    (BitmapDrawable) ResourcesCompat.getDrawable(r, R.drawable.deposit_instruction_back_1, null),
                    (BitmapDrawable) ResourcesCompat.getDrawable(r, R.drawable.deposit_instruction_back_2, null),
                    (BitmapDrawable) ResourcesCompat.getDrawable(r, R.drawable.deposit_instruction_back_3, null), };
        }

        instructionAnimation = new AnimationDrawable();

        for (BitmapDrawable frame : instFrames) {
            // Each frame shows for 2500 ms. With three back frames, one cycle lasts 7.5 s. The
            // drawable is not set to one-shot, so it repeats.
            instructionAnimation.addFrame(frame, 2500);
        }
        // A 400 ms fade in and out makes the frames cross-fade instead of cutting.
        instructionAnimation.setEnterFadeDuration(400);
        instructionAnimation.setExitFadeDuration(400);

        View view = (RelativeLayout) findViewById(R.id.layoutView);

        ImageView instructionImage = (ImageView) view.findViewById(R.id.imageInstruction);

        instructionImage.setContentDescription(getResources().getString(
                isFront ? R.string.deposit_ckinstruct_frontv8
                        : R.string.deposit_ckinstruct_backv8));

        instructionImage.setImageDrawable(instructionAnimation);

        CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkDoNotShow);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference means "show", and the checkbox means "do not show", so the value is
        // inverted. An unset key defaults to true, which leaves the box unchecked.
        checkbox.setChecked(!preferences.getBoolean(isFront ? "settings.deposit.showFrontInstruction" :
                                                    "settings.deposit.showBackInstruction", true));

        checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();

                // Saves the inverse of the box, so checking it stores false for this side only.
                // apply writes in the background without blocking the UI thread.
                editor.putBoolean(isFront ? "settings.deposit.showFrontInstruction"
                                          : "settings.deposit.showBackInstruction", !isChecked);
                editor.apply();
            }
        });

        Button buttonContinue = (Button) view.findViewById(R.id.buttonContinue);

        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 1 tells the caller the user chose to continue.
                CameraInstructionActivity.this.setResult(1);
                CameraInstructionActivity.this.finish();
            }
        });
        // Sets the default result to 0, so leaving by Back, Up or any path other than Continue
        // reports 0.
        setResult(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the menu shows no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the Up button is handled here. It finishes the activity with the default result 0.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the animation while the activity is not visible. onResume restarts it, which also
        // starts it the first time.
        instructionAnimation.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        instructionAnimation.start();
    }
}
