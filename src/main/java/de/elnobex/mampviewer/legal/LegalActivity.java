/*
 * Shows the legal screen by filling three text views from string resources and one with a fixed
 * version label. On finish, the previous screen enters from the left while this one exits to the
 * right.
 */
package de.elnobex.mampviewer.legal;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.elnobex.mampviewer.R;

public class LegalActivity extends AppCompatActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.legal_activity);

		final TextView tvLegalText1 = this.findViewById(R.id.tvLegalText1);
		final TextView tvLegalText2 = this.findViewById(R.id.tvLegalText2);
		final TextView tvLegalText3 = this.findViewById(R.id.tvLegalText3);

		tvLegalText1.setText(R.string.legal_notice_text1);
		tvLegalText2.setText(R.string.legal_notice_text2);
		tvLegalText3.setText(R.string.legal_notice_text3);

		final TextView tvLegalVersion = this.findViewById(R.id.tvLegalVersion);
		tvLegalVersion.setText("Version name: 1.1.1 (21)");
	}

	@Override
	public void finish() {
		super.finish();
		// The transition is set right after super.finish so it replaces the default closing
		// animation.
		this.overridePendingTransition(R.anim.enter_from_left_fragment, R.anim.exit_to_right_fragment);
	}
}
