package com.evroren.mischiefphoto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The start: MainActivity in Robolectric, its host, with the ad server stand-in serving its sample
 * folder; writes a screenshot of the first screen to target/start-screen.png.
 */
public class Start extends AppTestBase {

	/**
	 * Each regular file under the sample folder is served at its path relative to that folder; the
	 * path is relative to the working directory.
	 */
	@Test
	public void firstScreen() throws Exception {
		Path sample = Paths.get("stubs/adserver/sample");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(file)) {
					serveBytes(sample.relativize(file).toString(), Files.readAllBytes(file));
				}
			}
		}
		final MainActivity activity = start();
		// Both requests must have been made before drawing, so the shot shows the screen once the
		// update and ads were asked for.
		waitFor(() -> requested("/update") && requested("/ads"));
		View screen = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		// PNG is lossless, so the quality of 100 has no effect.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		for (String line : requests()) {
			System.out.println("ad server: " + line);
		}
	}
}
