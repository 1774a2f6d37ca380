/*
 * Builds a scrollable, selectable text view in code and fills it with the asset file named by the
 * EXTRA_KEY_FILENAME extra, read as UTF-8; if opening or reading fails, an error line with the
 * file name is shown instead.
 */
package de.selvolin.android.ui;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows a licence text file from the app's assets.
 */
public class LicenseInfoActivity extends AppCompatActivity {

	/** Name of the asset file to show. */
	public static final String EXTRA_KEY_FILENAME = "EXTRA_KEY_FILENAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns 12 dp into pixels: a density of 2.0 gives 24 px of padding on each side.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		TextView text = new TextView(this);
		text.setPadding(padding, padding, padding, padding);
		text.setTextIsSelectable(true);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(text);
		setContentView(scroll);

		String fileName = getIntent().getStringExtra(EXTRA_KEY_FILENAME);
		setTitle("Lizenzinformationen");
		try (InputStream in = getAssets().open(fileName)) {
			text.setText(IOUtils.toString(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Any IOException lands here, not only a missing file.
			text.setText("Datei nicht gefunden: " + fileName);
		}
	}
}
