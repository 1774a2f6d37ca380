package de.selvolin.android.baumkontrolle.ui.media;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.selvolin.android.baumkontrolle.adapter.media.BitmapWorkerTask;
import de.selvolin.android.baumkontrolle.dao.media.MediaDao;
import de.selvolin.android.baumkontrolle.ui.helper.CameraActivity;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.ui.GUISupport;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.util.Map;

/**
 * Draws and writes on the attachment image EXTRA_IMAGE_ID (D_Attachment Guid) and saves the result
 * back into its row; RESULT_OK once saved.
 */
public class EditImageActivity extends AppCompatActivity {

    private static final int MENU_DRAW = 1;
    private static final int MENU_TEXT = 2;
    private static final int MENU_ERASER = 3;
    private static final int MENU_UNDO = 4;
    private static final int MENU_SAVE = 5;
    private static final int EDIT_COLOR = Color.RED;

    private PhotoEditor mEditor;
    private String mImageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Bild bearbeiten");
        mImageId = getIntent().getStringExtra("EXTRA_IMAGE_ID");
        PhotoEditorView editorView = new PhotoEditorView(this);
        // wraps the picture, so that the saved bitmap is the picture without bands around it
        FrameLayout root = new FrameLayout(this);
        root.addView(editorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        editorView.getSource().setImageBitmap(BitmapWorkerTask.decodeSampledBitmapFromID(this, mImageId, "Guid", 2500, 2500, true));
        mEditor = new PhotoEditor.Builder(this, editorView).setPinchTextScalable(true).setClipSourceImage(true).build();
        mEditor.setBrushColor(EDIT_COLOR);
        mEditor.setBrushDrawingMode(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Speichern").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, MENU_DRAW, Menu.NONE, "Zeichnen");
        menu.add(Menu.NONE, MENU_TEXT, Menu.NONE, "Text");
        menu.add(Menu.NONE, MENU_ERASER, Menu.NONE, "Radierer");
        menu.add(Menu.NONE, MENU_UNDO, Menu.NONE, "Rückgängig");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DRAW:
                mEditor.setBrushDrawingMode(true);
                return true;
            case MENU_TEXT:
                askText();
                return true;
            case MENU_ERASER:
                mEditor.brushEraser();
                return true;
            case MENU_UNDO:
                mEditor.undo();
                return true;
            case MENU_SAVE:
                mEditor.saveAsBitmap(bitmap -> {
                    Map<String, Object> values = CameraActivity.getImageValues(bitmap);
                    if (new LocalFeatureProvider().updateFeature(this, MediaDao.MEDIA_TABLE, mImageId, values, true)) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        GUISupport.notifyError(this, "Das Bild konnte nicht gespeichert werden.");
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void askText() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Text")
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (!TextUtils.isEmpty(input.getText())) {
                        mEditor.addText(input.getText().toString(), EDIT_COLOR);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
