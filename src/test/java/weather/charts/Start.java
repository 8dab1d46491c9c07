package weather.charts;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs Main on Robolectric, the device here, as a launcher would, prints the URL that its
 * WebView was given and writes a picture of the window to target/main.png. Not a test: it asserts
 * nothing, and surefire's default pattern leaves it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).create().start().resume().visible().get();
		WebView body = (WebView) main.findViewById(R.id.webViewBody);
		System.out.println(shadowOf(body).getLastLoadedUrl());

		View window = main.getWindow().getDecorView();
		// NATIVE graphics mode is needed for draw to give real pixels here.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// This throws FileNotFoundException when target/ does not exist.
		try (OutputStream out = new FileOutputStream("target/main.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("target/main.png");
	}
}
