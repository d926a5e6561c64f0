/*
 * Opens Play Store pages for two other apps from a screen with two tappable holders. onCreate
 * registers this activity as both touch and click listener on each holder. A touch plays a press
 * animation but does not consume the event, so the click still follows. onClick then picks the
 * package name by the tapped view's id and hands it to GooglePlayUtils. finish replaces the
 * default closing transition with a left-to-right slide.
 */
package de.elnobex.mampviewer.otherapps;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import de.elnobex.mampviewer.R;
import de.elnobex.mampviewer.utils.GooglePlayUtils;
import de.elnobex.mampviewer.utils.ViewUtils;

public class OtherAppsActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {

//  -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
//  Constants
//  -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    private static final String BETTER_EARS_PACKAGE_NAME = "de.elnobex.betterearspremium";
	/**
	 * Both package names are passed unchanged to GooglePlayUtils.openAppOnGooglePlay as the Play
	 * Store app id to open.
	 */
	private static final String RECEIVER_PACKAGE_NAME = "de.elnobex.receiver.receiverphone";

//  -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
//  Activity
//  -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		// Activity
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_other_apps);

	    // Listener
		View btnBetterEars = findViewById(R.id.rlBetterEarsHolder);
		// Each holder needs both listeners: the touch listener drives the press animation and the
		// click listener triggers navigation.
		btnBetterEars.setOnTouchListener(this);
	    btnBetterEars.setOnClickListener(this);
		View btnReceiver = findViewById(R.id.rlReceiverHolder);
		btnReceiver.setOnTouchListener(this);
	    btnReceiver.setOnClickListener(this);
    }

//  -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
//  Lifecycle
//  -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void finish() {
		super.finish();
		// This must run right after super.finish so that these animations replace the default
		// transition for this closing.
		overridePendingTransition(R.anim.enter_from_left_fragment, R.anim.exit_to_right_fragment);
	}

//  -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
//  Listener
//  -----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {

        // Only the two holder ids are handled; a click from any other view falls through and does
        // nothing.
        switch (v.getId()) {
	        case R.id.rlBetterEarsHolder:
		        GooglePlayUtils.openAppOnGooglePlay(this, BETTER_EARS_PACKAGE_NAME);
                break;
	        case R.id.rlReceiverHolder:
		        GooglePlayUtils.openAppOnGooglePlay(this, RECEIVER_PACKAGE_NAME);
				break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ViewUtils.animateImageViewClick(v, event);
        // Returning false leaves the event unconsumed, so the view's normal click detection still
        // runs and onClick is reached.
        return false;
    }

}
