package de.elnobex.mampviewer.mainviewer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.elnobex.mampviewer.R;

/**
 * Lists the three options of the info button. The tapped one is handed to the host activity's
 * OptionsCallback, and the list closes.
 */
public class OptionsChooserDialogFragment extends DialogFragment {

    public static OptionsChooserDialogFragment newInstance() {
        return new OptionsChooserDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setItems(R.array.options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host activity must implement OptionsCallback, or this cast throws.
                        OptionsCallback callback = (OptionsCallback) getActivity();
                        switch (which) {
                            case 0:
                                callback.openRateMAMP();
                                break;
                            case 1:
                                callback.openOther();
                                break;
                            case 2:
                                callback.openLegal();
                                break;
                        }
                    }
                }).create();
    }

    interface OptionsCallback {
        void openRateMAMP();

        void openOther();

        void openLegal();
    }
}
