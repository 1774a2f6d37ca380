package de.selvolin.android.baumkontrolle.ui.media;

import static de.selvolin.android.baumkontrolle.testutil.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.selvolin.android.Constants;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.provider.DataProvider;
import de.selvolin.android.baumkontrolle.testutil.Screens;
import de.selvolin.android.baumkontrolle.testutil.ZoneHost;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.measure.MeasureActivity;
import de.selvolin.android.baumkontrolle.ui.task.TaskMeasureListActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeDetailActivity;
import de.selvolin.android.baumkontrolle.ui.tree.TreeListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

// the tree detail's spinners get the shadow TreeDetailJobsTest uses: Robolectric keeps the shadow it found for a class
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

	/** ZoneHost starts each test as a new process; this one leaves none of its app's folders behind. */
	@After
	public void tearDown() throws Exception {
		// Closes the database before the process reset, so no handle on this test's database
		// carries into the next test.
		DataProvider.closeDatabase();
		Screens.newProcess();
	}

	/** A photo and a picked picture on the media tab of tree 1, a photo from the editor of its measure. */
	@Test
	public void takeOrPickPhotoForTree() throws Exception {
		TreeDetailActivity tree = openTree(0);
		ListView media = tree.findViewById(R.id.tree_detail_media_list);
		answerWithPicture(tree, R.id.tree_detail_toolbar_media_action_camera);
		assertEquals(1, media.getCount());
		// the viewer opens on the new image
		Intent viewer = shadowOf(tree).getNextStartedActivityForResult().intent;
		// At this point tree 1 has only the one attachment, so this query finds the file name the
		// viewer was opened with.
		assertEquals(value(tree, "Name", "InventoryItemGuid = 'tr1'"), viewer.getStringExtra(MediaViewerActivity.EXTRA_KEY_FILENAME));
		answerWithPicture(tree, R.id.tree_detail_toolbar_media_action_gallery);
		assertEquals(2, media.getCount());

		// the measures of tree 1 in work order A-2024-01, as its tree list opens them
		TaskMeasureListActivity measures = Robolectric.buildActivity(TaskMeasureListActivity.class, new Intent(tree, TaskMeasureListActivity.class)
				.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_NUMBER_STR", "A-2024-01").putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_TASK_ID_STR", "wo1")
				.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_ID", "tr1").putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_PLAKETTENCODE_STR", "1001")
				.putExtra("EXTRA_KEY_TASK_MEASURE_LIST_DATA_TREE_LAUFNUMMER", "1")).setup().get();
		// row 0 is the header of the open measures
		waitFor(() -> measures.getListView().getCount() > 1);
		measures.getListView().performItemClick(null, 1, 1);
		MeasureActivity measure = Screens.open(measures, MeasureActivity.class);
		// The camera button on the measure editor is answered like the one on the tree detail: the
		// photo is written into the file the app asked for.
		answerWithPicture(measure, R.id.generic_toolbar_action_camera);
		// Here the gallery button opens the media viewer, not a picker.
		measure.findViewById(R.id.generic_toolbar_action_gallery).performClick();
		ViewPager pager = Screens.open(measure, MediaViewerActivity.class).findViewById(R.id.media_view_pager);
		// Three pages: the two pictures from the tree's media tab and the photo from the measure.
		waitFor(() -> pager.getAdapter().getCount() == 3);
		// three pictures, each in a file of its own
		assertEquals("3", value(tree, "count(DISTINCT Name)", "InventoryItemGuid = 'tr1' AND Data IS NOT NULL AND Thumbnail IS NOT NULL"));
	}

	/** Viewer with thumbnails and full screen, image edited and saved back, comment saved, image deleted. */
	@Test
	public void viewEditCommentAndDeleteMedia() throws Exception {
		TreeDetailActivity tree = openTree(1);
		ListView media = tree.findViewById(R.id.tree_detail_media_list);
		// the thumbnail of the 4x3 picture replaces the placeholder
		waitFor(() -> ((BitmapDrawable) ((ImageView) media.getChildAt(1).findViewById(R.id.tree_detail_media_list_item_image)).getDrawable()).getBitmap().getWidth() == 4);
		media.performItemClick(null, 0, 0);
		IntentForResult toViewer = shadowOf(tree).getNextStartedActivityForResult();
		MediaViewerActivity viewer = Robolectric.buildActivity(MediaViewerActivity.class, toViewer.intent).setup().get();
		ViewPager pager = viewer.findViewById(R.id.media_view_pager);
		// Waits until both pages are laid out, so getChildAt(0) below finds a view.
		waitFor(() -> pager.getChildCount() == 2);
		TextView name = viewer.findViewById(R.id.activity_media_viewer_filenametext);
		assertEquals("Stamm.png", name.getText().toString());
		assertEquals(1, pager.getCurrentItem());
		// A tap on a page opens the full-screen dialog, which is dismissed again.
		pager.getChildAt(0).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// a note typed before editing the picture is saved with it
		((EditText) viewer.findViewById(R.id.activity_media_viewer_noticetext)).setText("Riss gewachsen");
		((ViewGroup) name.getParent()).getChildAt(1).performClick();
		// The second child beside the file name text is the edit button, found by position because
		// it is looked up by no id.
		EditImageActivity editor = Screens.open(viewer, EditImageActivity.class);
		// Lets the editor build its views before they are searched.
		ShadowLooper.idleMainLooper();
		ArrayList<View> save = new ArrayList<>();
		// The save button is found by its label "Speichern".
		editor.getWindow().getDecorView().findViewsWithText(save, "Speichern", View.FIND_VIEWS_WITH_TEXT);
		save.get(0).performClick();
		waitFor(editor::isFinishing);
		// FFD8FF is the JPEG start marker. The edited image is stored as JPEG even though the
		// attachment is named Stamm.png.
		assertEquals("FFD8FF", value(tree, "hex(substr(Data, 1, 3))", "Guid = 'at1'"));
		// the saved image is the 4x3 picture, not the editor's view around it
		try (Cursor c = query(tree, "Data", "Guid = 'at1'")) {
			c.moveToFirst();
			Bitmap saved = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
			assertEquals("4x3", saved.getWidth() + "x" + saved.getHeight());
		}
		Screens.returnResult(viewer, editor);
		// Saving an edit replaces the picture, so the viewer still has two pages.
		assertEquals(2, pager.getAdapter().getCount());

		((Toolbar) viewer.findViewById(R.id.activity_media_viewer_bottom_toolbar)).getMenu().performIdentifierAction(R.id.common_dialog_save, 0);
		// The note typed before the edit is stored by the viewer's save action, not by the editor.
		assertEquals("Riss gewachsen", value(tree, "Comments", "Guid = 'at1'"));
		Screens.returnResult(tree, viewer);
		waitFor(() -> "Riss gewachsen".equals(((TextView) media.getChildAt(0).findViewById(R.id.tree_detail_media_list_item_description)).getText().toString()));

		// An empty file in the picture folder. Deleting the checked attachment must remove it from
		// disk as well as its row.
		File kept = new File(GeneralUtils.getPictureSaveFolder(tree, true, false), "Krone.png");
		assertTrue(kept.createNewFile());
		// Only row 1 is checked, so the other attachment must stay.
		media.getChildAt(1).findViewById(R.id.tree_detail_media_list_item_checkbox_button).performClick();
		tree.findViewById(R.id.tree_detail_toolbar_media_action_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirm button before the list and the table are checked.
		ShadowLooper.idleMainLooper();
		assertEquals(1, media.getCount());
		assertEquals(0, count(tree, "Guid = 'at2'"));
		assertFalse(kept.exists());
	}

	/**
	 * A cancelled camera stores nothing; a photo taken while the database keeps its media on disk drops
	 * the attachments kept there and switches the database to media stored in its rows.
	 */
	@Test
	public void photoResultWithCancelAndWithMediaOnDisk() throws Exception {
		TreeDetailActivity tree = openTree(0);
		tree.findViewById(R.id.tree_detail_toolbar_media_action_camera).performClick();
		// A cancelled camera returns no data intent.
		shadowOf(tree).receiveResult(shadowOf(tree).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, count(tree, "InventoryItemGuid = 'tr1'"));

		ContentValues onDisk = new ContentValues();
		onDisk.put("Guid", "ext");
		onDisk.put("InventoryItemGuid", "tr2");
		onDisk.put("DiskStorageFileName", "Scan.jpg");
		// An attachment kept on disk under the other tree, tr2. It is dropped as well, so the
		// switch touches every tree.
		tree.getContentResolver().insert(table("D_Attachment"), onDisk);
		onDisk.clear();
		onDisk.put("Value", "1");
		// Value 1 marks the database as keeping its media on disk.
		tree.getContentResolver().update(table("I_DatabaseSettings"), onDisk, "[Key] = 'MultimediaStorageType'", null);
		answerWithPicture(tree, R.id.tree_detail_toolbar_media_action_camera);
		assertEquals(0, count(tree, "Guid = 'ext'"));
		assertEquals(1, ((ListView) tree.findViewById(R.id.tree_detail_media_list)).getCount());
		try (Cursor c = tree.getContentResolver().query(table("I_DatabaseSettings"), new String[] { "Value" }, "[Key] = 'MultimediaStorageType'", null, null)) {
			assertEquals(1, c.getCount());
			// Exactly one settings row remains, and it is set back to 0.
			assertTrue(c.moveToFirst() && "0".equals(c.getString(0)));
		}
	}

	/** The tree detail of row 'row' of the zone Parkweg, opened by a tap on the tree list, on its media tab. */
	private static TreeDetailActivity openTree(int row) throws Exception {
		TreeListActivity list = Robolectric.buildActivity(TreeListActivity.class, ZoneHost.treeListIntent()).setup().get();
		waitFor(() -> list.getListView().getCount() > row);
		list.getListView().performItemClick(null, row, 0);
		TreeDetailActivity tree = Screens.open(list, TreeDetailActivity.class);
		((TabLayout) tree.findViewById(R.id.tab_layout)).getTabAt(4).select();
		waitFor(() -> ((ListView) tree.findViewById(R.id.tree_detail_media_list)).getAdapter() != null);
		return tree;
	}

	/**
	 * Taps the camera or gallery button and answers as that app: the camera writes a photo into the
	 * file the app asked for, the picker returns the URI of a picture.
	 */
	private static void answerWithPicture(Activity screen, int button) throws Exception {
		screen.findViewById(button).performClick();
		IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		// Only the camera request carries EXTRA_OUTPUT; the picker request has none, which selects
		// the branch below.
		Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File picked = new File(screen.getCacheDir(), "picked.jpg");
		// the stream of the file provider's descriptor can't be closed without java.io opened to Robolectric
		try (OutputStream out = output == null ? new FileOutputStream(picked)
				: new FileOutputStream(screen.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor())) {
			// A 400x300 JPEG written at quality 90.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera reports only success, since the photo is already in its file. The picker
		// returns the file URI as data.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, output == null ? new Intent().setData(Uri.fromFile(picked)) : null);
		ShadowLooper.idleMainLooper();
	}

	private static Uri table(String name) {
		// Tables are reached through the content provider's /table/<name> path.
		return Uri.withAppendedPath(Constants.SPATIALCONTENTURI, "/table/" + name);
	}

	private static Cursor query(Context ctx, String column, String where) {
		return ctx.getContentResolver().query(table("D_Attachment"), new String[] { column }, where, null, null);
	}

	private static int count(Context ctx, String where) {
		try (Cursor c = query(ctx, "Guid", where)) {
			return c.getCount();
		}
	}

	private static String value(Context ctx, String column, String where) {
		try (Cursor c = query(ctx, column, where)) {
			// Null when no row matches.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
