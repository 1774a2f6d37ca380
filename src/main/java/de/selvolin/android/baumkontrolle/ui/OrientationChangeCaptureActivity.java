/*
 * Adds a title strip over the barcode scanner's capture screen. The title is filled from the tree
 * number and plaque code passed in the starting intent, and it is hidden when neither is present.
 */
package de.selvolin.android.baumkontrolle.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import de.selvolin.android.baumkontrolle.R;

public class OrientationChangeCaptureActivity extends CaptureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing the content frame as root attaches the inflated layout to it and returns the
        // root, so the lookup below searches the whole content.
        final ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        final View view = View.inflate(this,R.layout.isitag_capture_title,root);
        final TextView treetitle = (TextView) view.findViewById(R.id.isitag_capture_title);
        if (treetitle != null) {
            // A value of -1 means the extra is missing, so the number part becomes empty text.
            final long tree_id = getIntent().getLongExtra("EXTRA_KEY_ISITAG_TREE_NUMBER_LONG",-1);
            final String plakettencode = getIntent().getStringExtra("EXTRA_KEY_ISITAG_ARBO_STR");

            // For example, tree_id 42 becomes "42".
            String baumnummer = (tree_id == -1) ? "" : "" + tree_id;
            String plaketteneindeutig = (plakettencode != null) ? plakettencode : "";
            // The title is shown when either part is non-empty. The missing part is formatted as
            // an empty string.
            if (baumnummer.length() == 0  && plaketteneindeutig.length() == 0) {
                treetitle.setVisibility(View.GONE);
            }
            else
                treetitle.setText(getResources().getString(R.string.treelist_listitem_title, baumnummer, plaketteneindeutig));
        }
    }
}
