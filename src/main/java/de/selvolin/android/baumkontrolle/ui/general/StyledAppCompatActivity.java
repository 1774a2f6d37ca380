package de.selvolin.android.baumkontrolle.ui.general;

import androidx.appcompat.app.AppCompatActivity;

/**
 * AppCompat base of the app's screens; their theme comes from the manifest.
 */
public class StyledAppCompatActivity extends AppCompatActivity {
}
