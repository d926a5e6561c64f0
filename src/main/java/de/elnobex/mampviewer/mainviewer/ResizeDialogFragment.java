/*
 * Shows a dialog of screen-size options and reports the chosen size, in pixels, to a
 * caller-supplied callback. Each option is a physical width and height in inches, held as constant
 * pairs and multiplied by the display's horizontal pixels per inch. When the view is created,
 * options larger than the current screen are hidden, and the option matching the preselected value
 * passed to newInstance is coloured red. A click on a visible option stores that option's X
 * constant in Preferences under SELECTED_RESIZE, calls the callback with the derived pixel size
 * and dismisses the dialog. The none option stores RESIZE_NONE and passes a size of 0 by 0.
 */
package de.elnobex.mampviewer.mainviewer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.elnobex.mampviewer.R;
import de.elnobex.mampviewer.config.Preferences;
import de.elnobex.mampviewer.utils.ViewUtils;

/**
 * Dialog to select resize options
 */
@SuppressWarnings("SpellCheckingInspection")
public class ResizeDialogFragment extends DialogFragment implements View.OnTouchListener, View.OnClickListener {

    // Predefined Resize values for some devices
    static final float RESIZE_NEXUS4_X = 2.47f;
    /**
     * Each X/Y pair is a width and height in inches. onClick and setVisibleViews multiply them by
     * mPixelsPerInch to get pixels. The X value alone also identifies the option, both in
     * Preferences and in colorSelected.
     */
    static final float RESIZE_NEXUS4_Y = 4.03f;
    static final float RESIZE_NEXUS5_X = 2.43f;
    static final float RESIZE_NEXUS5_Y = 4.31f;
    static final float RESIZE_NEXUS10_X = 5.33f;
    static final float RESIZE_NEXUS10_Y = 8.53f;
    /**
     * Stored for the none option and compared against the preselected float; the int 0 widens to
     * 0.0f in those comparisons.
     */
    static final int RESIZE_NONE = 0;
    static final float RESIZE_S3_X = 2.35f;
    static final float RESIZE_S3_Y = 4.18f;
    static final float RESIZE_NEXUS7_X = 3.72f;
    static final float RESIZE_NEXUS7_Y = 5.94f;
    static final float RESIZE_NEXUS6P_X = 2.78f;
    static final float RESIZE_NEXUS6P_Y = 4.92f;
    static final float RESIZE_OPTIMUS_L70_X = 2.32f;
    static final float RESIZE_OPTIMUS_L70_Y = 3.86f;
    /**
     * Bundle key under which newInstance stores the preselected value and onViewCreated reads it
     * back.
     */
    private static String ARGS_SELECTED = "args_selected";
    /**
     * Set only through setCallback. onClick calls it without a null check, so it must be set
     * before any option can be clicked.
     */
    private ResizeCallback mCallback;
    /**
     * Horizontal pixels per inch of the display, taken from the DisplayMetrics xdpi. It stays 0
     * until onViewCreated runs.
     */
    private float mPixelsPerInch;

    /**
     * The Div views are hidden together with their matching Text views, so a removed option leaves
     * no visible trace.
     */
    private View m480Div;
    private View m720Div;
    private View m768Div;
    private View m1080Div;
    private View m1200Div;
    private View m1440Div;
    private View m1600Div;
    private TextView mNoneText;
    private TextView m480Text;
    private TextView m720Text;
    private TextView m768Text;
    private TextView m1080Text;
    private TextView m1200Text;
    private TextView m1440Text;
    private TextView m1600Text;

    /**
     * Factory method
     *
     * @param selected Preselected resize value to mark it as checked
     * @return instance of {@link ResizeDialogFragment}
     */
    public static ResizeDialogFragment newInstance(float selected) {
        // Passing the value through fragment arguments, not a field, lets it survive the fragment
        // being recreated by the framework.
        final Bundle args = new Bundle();
        args.putFloat(ARGS_SELECTED, selected);

        final ResizeDialogFragment fragment = new ResizeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog shows its content. The transparent
        // window background leaves only the inflated layout's own background visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dialog_resize, container, false);
        m480Div = view.findViewById(R.id.vResize480);
        m720Div = view.findViewById(R.id.vResize720);
        m768Div = view.findViewById(R.id.vResize768);
        m1080Div = view.findViewById(R.id.vResize1080);
        m1200Div = view.findViewById(R.id.vResize1200);
        m1440Div = view.findViewById(R.id.vResize1440);
        m1600Div = view.findViewById(R.id.vResize1600);
        m480Text = view.findViewById(R.id.tvResize480);
        m720Text = view.findViewById(R.id.tvResize720);
        m768Text = view.findViewById(R.id.tvResize768);
        m1080Text = view.findViewById(R.id.tvResize1080);
        m1200Text = view.findViewById(R.id.tvResize1200);
        m1440Text = view.findViewById(R.id.tvResize1440);
        m1600Text = view.findViewById(R.id.tvResize1600);
        mNoneText = view.findViewById(R.id.tvResizeNone);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before setVisibleViews and any click, because every pixel threshold is a
        // constant times this value. If it were 0, every threshold would be 0 and the first branch
        // would keep every option.
        mPixelsPerInch = getResources().getDisplayMetrics().xdpi;

        // The arguments always come from newInstance. A selected value that equals none of the X
        // constants or RESIZE_NONE leaves every label uncoloured.
        final float selected = getArguments().getFloat(ARGS_SELECTED);
        setVisibleViews();
        colorSelected(selected);
    }

    private void setVisibleViews() {
        // getSize reports the size in the current orientation.
        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final Point deviceDisplay = new Point();
        display.getSize(deviceDisplay);
        final int width;
        final int height;
        // In landscape the two axes are swapped, so width and height are always compared in the
        // portrait sense against the portrait-shaped constant pairs.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = deviceDisplay.x;
            height = deviceDisplay.y;
        } else {
            width = deviceDisplay.y;
            height = deviceDisplay.x;
        }
        // Branches run from the largest size down, and the first one whose width and height both
        // strictly exceed the screen-fitting thresholds wins. Each lower branch hides more
        // options. Only options left visible get click and touch listeners. Example: at xdpi 320
        // and a 1080 by 1920 screen, 5.33*320 = 1705.6 and 3.72*320 = 1190.4 both exceed 1080. The
        // RESIZE_NEXUS6P check passes, though, since 1080 > 889.6 and 1920 > 1574.4, so that
        // branch hides only the 1200 and 1600 options.
        if ((width > RESIZE_NEXUS10_X * mPixelsPerInch) && (height > RESIZE_NEXUS10_Y * mPixelsPerInch)) {
            // remove no views (and set onClickListeners)
            mNoneText.setOnClickListener(this);
            mNoneText.setOnTouchListener(this);
            m480Text.setOnClickListener(this);
            m480Text.setOnTouchListener(this);
            m720Text.setOnClickListener(this);
            m720Text.setOnTouchListener(this);
            m768Text.setOnClickListener(this);
            m768Text.setOnTouchListener(this);
            m1080Text.setOnClickListener(this);
            m1080Text.setOnTouchListener(this);
            m1200Text.setOnClickListener(this);
            m1200Text.setOnTouchListener(this);
            m1440Text.setOnClickListener(this);
            m1440Text.setOnTouchListener(this);
            m1600Text.setOnClickListener(this);
            m1600Text.setOnTouchListener(this);
        } else if ((width > RESIZE_NEXUS7_X * mPixelsPerInch) && (height > RESIZE_NEXUS7_Y * mPixelsPerInch)) {
            // remove 1 view
            mNoneText.setOnClickListener(this);
            mNoneText.setOnTouchListener(this);
            m480Text.setOnClickListener(this);
            m480Text.setOnTouchListener(this);
            m720Text.setOnClickListener(this);
            m720Text.setOnTouchListener(this);
            m768Text.setOnClickListener(this);
            m768Text.setOnTouchListener(this);
            m1080Text.setOnClickListener(this);
            m1080Text.setOnTouchListener(this);
            m1200Text.setOnClickListener(this);
            m1200Text.setOnTouchListener(this);
            m1440Text.setOnClickListener(this);
            m1440Text.setOnTouchListener(this);
            // The 1200 option uses the RESIZE_NEXUS7 pair and the 1440 option uses RESIZE_NEXUS6P.
            // This screen is large enough for both, so only the 1600 option goes.
            m1600Div.setVisibility(View.GONE);
            m1600Text.setVisibility(View.GONE);
        } else if ((width > RESIZE_NEXUS6P_X * mPixelsPerInch) && (height > RESIZE_NEXUS6P_Y * mPixelsPerInch)) {
            // remove 2 views
            mNoneText.setOnClickListener(this);
            mNoneText.setOnTouchListener(this);
            m480Text.setOnClickListener(this);
            m480Text.setOnTouchListener(this);
            m720Text.setOnClickListener(this);
            m720Text.setOnTouchListener(this);
            m768Text.setOnClickListener(this);
            m768Text.setOnTouchListener(this);
            m1080Text.setOnClickListener(this);
            m1080Text.setOnTouchListener(this);
            m1440Text.setOnClickListener(this);
            m1440Text.setOnTouchListener(this);
            // This tier is reached when the RESIZE_NEXUS7 pair does not fit, so the 1200 option is
            // hidden while 1440 (the smaller RESIZE_NEXUS6P pair) stays.
            m1200Div.setVisibility(View.GONE);
            m1600Div.setVisibility(View.GONE);
            m1200Text.setVisibility(View.GONE);
            m1600Text.setVisibility(View.GONE);
        } else if ((width > RESIZE_NEXUS5_X * mPixelsPerInch) && (height > RESIZE_NEXUS5_Y * mPixelsPerInch)) {
            // remove 3 views
            mNoneText.setOnClickListener(this);
            mNoneText.setOnTouchListener(this);
            m480Text.setOnClickListener(this);
            m480Text.setOnTouchListener(this);
            m720Text.setOnClickListener(this);
            m720Text.setOnTouchListener(this);
            m768Text.setOnClickListener(this);
            m768Text.setOnTouchListener(this);
            m1080Text.setOnClickListener(this);
            m1080Text.setOnTouchListener(this);
            m1200Div.setVisibility(View.GONE);
            m1440Div.setVisibility(View.GONE);
            m1600Div.setVisibility(View.GONE);
            m1200Text.setVisibility(View.GONE);
            m1440Text.setVisibility(View.GONE);
            m1600Text.setVisibility(View.GONE);
        } else if ((width > RESIZE_NEXUS4_X * mPixelsPerInch) && (height > RESIZE_NEXUS4_Y * mPixelsPerInch)) {
            // remove 4 views
            mNoneText.setOnClickListener(this);
            mNoneText.setOnTouchListener(this);
            m480Text.setOnClickListener(this);
            m480Text.setOnTouchListener(this);
            m720Text.setOnClickListener(this);
            m720Text.setOnTouchListener(this);
            m768Text.setOnClickListener(this);
            m768Text.setOnTouchListener(this);
            m1080Div.setVisibility(View.GONE);
            m1200Div.setVisibility(View.GONE);
            m1440Div.setVisibility(View.GONE);
            m1600Div.setVisibility(View.GONE);
            m1080Text.setVisibility(View.GONE);
            m1200Text.setVisibility(View.GONE);
            m1440Text.setVisibility(View.GONE);
            m1600Text.setVisibility(View.GONE);
        } else if ((width > RESIZE_S3_X * mPixelsPerInch) && (height > RESIZE_S3_Y * mPixelsPerInch)) {
            // remove 5 views
            mNoneText.setOnClickListener(this);
            mNoneText.setOnTouchListener(this);
            m480Text.setOnClickListener(this);
            m480Text.setOnTouchListener(this);
            m720Text.setOnClickListener(this);
            m720Text.setOnTouchListener(this);
            m768Div.setVisibility(View.GONE);
            m1080Div.setVisibility(View.GONE);
            m1200Div.setVisibility(View.GONE);
            m1440Div.setVisibility(View.GONE);
            m1600Div.setVisibility(View.GONE);
            m768Text.setVisibility(View.GONE);
            m1080Text.setVisibility(View.GONE);
            m1200Text.setVisibility(View.GONE);
            m1440Text.setVisibility(View.GONE);
            m1600Text.setVisibility(View.GONE);
        } else if (width > RESIZE_OPTIMUS_L70_X * mPixelsPerInch && height > RESIZE_OPTIMUS_L70_Y * mPixelsPerInch) {
            // remove 6 views
            mNoneText.setOnClickListener(this);
            mNoneText.setOnTouchListener(this);
            m480Text.setOnClickListener(this);
            m480Text.setOnTouchListener(this);
            m720Div.setVisibility(View.GONE);
            m768Div.setVisibility(View.GONE);
            m1080Div.setVisibility(View.GONE);
            m1200Div.setVisibility(View.GONE);
            m1440Div.setVisibility(View.GONE);
            m1600Div.setVisibility(View.GONE);
            m720Text.setVisibility(View.GONE);
            m768Text.setVisibility(View.GONE);
            m1080Text.setVisibility(View.GONE);
            m1200Text.setVisibility(View.GONE);
            m1440Text.setVisibility(View.GONE);
            m1600Text.setVisibility(View.GONE);
        } else {
            // remove 7 views (but still set onClickListeners)
            mNoneText.setOnClickListener(this);
            mNoneText.setOnTouchListener(this);
            m480Div.setVisibility(View.GONE);
            m720Div.setVisibility(View.GONE);
            m768Div.setVisibility(View.GONE);
            m1080Div.setVisibility(View.GONE);
            m1200Div.setVisibility(View.GONE);
            m1440Div.setVisibility(View.GONE);
            m1600Div.setVisibility(View.GONE);
            m480Text.setVisibility(View.GONE);
            m720Text.setVisibility(View.GONE);
            m768Text.setVisibility(View.GONE);
            m1080Text.setVisibility(View.GONE);
            m1200Text.setVisibility(View.GONE);
            m1440Text.setVisibility(View.GONE);
            m1600Text.setVisibility(View.GONE);
        }
    }

    /**
     * Color the text red for the selected item
     *
     * @param selected The selected item
     */
    private void colorSelected(float selected) {
        // Exact float equality works here because onClick stores the same X constant that is
        // compared against. Only the X half of each pair is checked.
        if (selected == RESIZE_NONE) {
            mNoneText.setTextColor(Color.RED);
        } else {
            // Colouring a label that setVisibleViews has hidden has no visible effect, so a stored
            // option too large for this screen simply shows no red label.
            if (selected == RESIZE_OPTIMUS_L70_X) {
                m480Text.setTextColor(Color.RED);
            } else if (selected == RESIZE_S3_X) {
                m720Text.setTextColor(Color.RED);
            } else if (selected == RESIZE_NEXUS4_X) {
                m768Text.setTextColor(Color.RED);
            } else if (selected == RESIZE_NEXUS5_X) {
                m1080Text.setTextColor(Color.RED);
            } else if (selected == RESIZE_NEXUS7_X) {
                m1200Text.setTextColor(Color.RED);
            } else if (selected == RESIZE_NEXUS6P_X) {
                m1440Text.setTextColor(Color.RED);
            } else if (selected == RESIZE_NEXUS10_X) {
                m1600Text.setTextColor(Color.RED);
            }
        }
    }

    public void setCallback(ResizeCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onClick(View view) {
        // Each case first saves the option's X constant, then passes pixel sizes to the callback.
        // The int casts truncate, so at xdpi 320 the 720 option gives 2.35*320 = 752 by 4.18*320 =
        // 1337.6, which becomes 1337.
        switch (view.getId()) {
            case R.id.tvResizeNone:
                Preferences.getInstance().setFloat(Preferences.Keys.SELECTED_RESIZE, RESIZE_NONE);
                // A size of 0 by 0 is what this dialog sends for no resize.
                mCallback.resizeTo(0, 0, true);
                break;
            case R.id.tvResize480:
                Preferences.getInstance().setFloat(Preferences.Keys.SELECTED_RESIZE, RESIZE_OPTIMUS_L70_X);
                mCallback.resizeTo((int) (RESIZE_OPTIMUS_L70_X * mPixelsPerInch), (int) (RESIZE_OPTIMUS_L70_Y * mPixelsPerInch), true);
                break;
            case R.id.tvResize720:
                Preferences.getInstance().setFloat(Preferences.Keys.SELECTED_RESIZE, RESIZE_S3_X);
                mCallback.resizeTo((int) (RESIZE_S3_X * mPixelsPerInch), (int) (RESIZE_S3_Y * mPixelsPerInch), true);
                break;
            case R.id.tvResize768:
                Preferences.getInstance().setFloat(Preferences.Keys.SELECTED_RESIZE, RESIZE_NEXUS4_X);
                mCallback.resizeTo((int) (RESIZE_NEXUS4_X * mPixelsPerInch), (int) (RESIZE_NEXUS4_Y * mPixelsPerInch), true);
                break;
            case R.id.tvResize1080:
                Preferences.getInstance().setFloat(Preferences.Keys.SELECTED_RESIZE, RESIZE_NEXUS5_X);
                mCallback.resizeTo((int) (RESIZE_NEXUS5_X * mPixelsPerInch), (int) (RESIZE_NEXUS5_Y * mPixelsPerInch), true);
                break;
            case R.id.tvResize1200:
                Preferences.getInstance().setFloat(Preferences.Keys.SELECTED_RESIZE, RESIZE_NEXUS7_X);
                mCallback.resizeTo((int) (RESIZE_NEXUS7_X * mPixelsPerInch), (int) (RESIZE_NEXUS7_Y * mPixelsPerInch), true);
                break;
            case R.id.tvResize1440:
                Preferences.getInstance().setFloat(Preferences.Keys.SELECTED_RESIZE, RESIZE_NEXUS6P_X);
                mCallback.resizeTo((int) (RESIZE_NEXUS6P_X * mPixelsPerInch), (int) (RESIZE_NEXUS6P_Y * mPixelsPerInch), true);
                break;
            case R.id.tvResize1600:
                Preferences.getInstance().setFloat(Preferences.Keys.SELECTED_RESIZE, RESIZE_NEXUS10_X);
                mCallback.resizeTo((int) (RESIZE_NEXUS10_X * mPixelsPerInch), (int) (RESIZE_NEXUS10_Y * mPixelsPerInch), true);
                break;
            default:
                break;
        }
        // Dismisses after every click, including ids that match no case.
        this.dismiss();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ViewUtils.animateImageViewClick(view, event);
        // Returning false leaves the event unconsumed, so the view's click listener still fires
        // after the click animation.
        return false;
    }

    interface ResizeCallback {

        /**
         * resizeWidth and resizeHeight are in pixels, and every call in this class passes
         * fromDialog as true.
         */
        void resizeTo(int resizeWidth, int resizeHeight, boolean fromDialog);

    }

}
