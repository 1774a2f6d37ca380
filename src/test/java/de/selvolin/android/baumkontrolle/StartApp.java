/*
 * Starts MainActivity through AppHost under Robolectric with native graphics. print lists the
 * visible texts of its window and of a showing dialog. draw renders the screen into a bitmap, then
 * draws the dialog centred over that bitmap, and the result is saved as PNG.
 */
package de.selvolin.android.baumkontrolle;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.testutil.AppHost;
import de.selvolin.android.baumkontrolle.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host: MainActivity under Robolectric, with nothing else supplied. Prints the
 * texts of the screen it shows and writes a picture of it to target/start-screen.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity main = AppHost.startMain();
		View screen = main.getWindow().getDecorView();
		print(screen);
		Bitmap picture = draw(screen, null);
		// The latest dialog may already be dismissed, so only a showing one is printed and drawn.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			print(dialog.getWindow().getDecorView());
			picture = draw(dialog.getWindow().getDecorView(), picture);
		}
		// A relative path, so it resolves against the working directory, and target must already
		// exist there.
		try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Bild: target/start-screen.png");
	}

	private static void print(View view) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

	/** Draws the view at phone size; a dialog over a dimmed screen, centred. */
	private static Bitmap draw(View view, Bitmap under) {
		int width = 720, height = 1280;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The screen is measured at exactly 720 by 1280. A dialog is exactly 648 wide (720 * 9 /
		// 10) and at most 1280 high, so it wraps its content.
		int w = View.MeasureSpec.makeMeasureSpec(under == null ? width : width * 9 / 10, View.MeasureSpec.EXACTLY);
		int h = View.MeasureSpec.makeMeasureSpec(height, under == null ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
		view.measure(w, h);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		if (under != null) {
			canvas.drawBitmap(under, 0, 0, null);
			// Half-transparent black, alpha 128 of 255, dims the screen below the dialog.
			canvas.drawARGB(128, 0, 0, 0);
			// Centres the dialog: a 648 by 400 view is shifted by 36 and 440.
			canvas.translate((width - view.getMeasuredWidth()) / 2f, (height - view.getMeasuredHeight()) / 2f);
		}
		view.draw(canvas);
		return bitmap;
	}
}
