/*
 * A dialog with no title that asks for a user name and cannot be cancelled. It pre-fills the field
 * from the default shared preferences and stores the entered name back under the same key. When
 * created, it also makes sure two working folders exist in external storage. The OK button closes
 * the dialog only after a non-empty name has been saved.
 */
package de.selvolin.android.baumkontrolle.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.selvolin.android.baumkontrolle.R;

import java.io.File;

public class UserNameInputDialog extends Dialog implements
        View.OnClickListener {

    public Activity c;
    public Dialog d;
    public Button yes;
    EditText m_username;
    private static final String TAG = UserNameInputDialog.class.getSimpleName();

    /**
     * The activity is kept so that preferences can be read through it in onCreate and save.
     */
    public UserNameInputDialog(Activity a) {
        super(a);
        this.c = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.usernameinput);
        // Back and outside touches cannot close the dialog, so the OK button is the only way out.
        setCancelable(false);
        yes = (Button) findViewById(R.id.btn_yes);
        m_username = (EditText) findViewById(R.id.usernameinputname);
        yes.setOnClickListener(this);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // The field shows the stored name, or stays empty if none has been saved yet.
        m_username.setText(sharedPref.getString("de.selvolin.pref.conn.usr_name",""));
        /* check if folder exists, create it otherwise */
        try
        {
            // Both folders sit directly under the external storage root. Each is created only when
            // it does not already exist.
            File selvolinFolder  = new File(Environment.getExternalStorageDirectory().getPath() +  File.separatorChar + "isiDroid");
            if (!selvolinFolder.exists())
            {
                selvolinFolder.mkdirs();
            }
            File backupFolder = new File(Environment.getExternalStorageDirectory().getPath() +  File.separatorChar + "isiDroid_Backup");
            if (!backupFolder.exists())
            {
                backupFolder.mkdirs();
            }
        }
        catch (Exception ex)
        {
            // A failure is only logged, and the dialog still opens.
            Log.d(TAG,"Error creating isiDroid folder");
        }
    }

    @Override
    public void onClick(View v) {
        // Only btn_yes is given this listener. Any other id falls through to dismiss.
        switch (v.getId()) {
            case R.id.btn_yes:
                // When saving is refused, the method returns early and the dialog stays open.
                if (!save())
                    return;
                break;
            default:
                break;
        }
        dismiss();
    }

    private boolean save() {
        // A null or zero-length name is rejected. A name made only of spaces passes.
        if(TextUtils.isEmpty(m_username.getText())){
            Toast.makeText(getContext(), getContext().getString(R.string.error_username_is_required), Toast.LENGTH_LONG).show();
            return false;
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("de.selvolin.pref.conn.usr_name",m_username.getText().toString());
        // commit writes synchronously, so the name is stored before onClick dismisses the dialog.
        editor.commit();

        return true;
    }
}
