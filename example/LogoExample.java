/*
 * Example: draws the barcode picker's default and tracking logos over a viewfinder rectangle and
 * writes the result to a PNG. Run: mvn -q -Pexample test
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.belritra.barcodepicker.internal.gui.view.BelritraDefaultLogo;
import com.belritra.barcodepicker.internal.gui.view.BelritraTrackingLogo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoExample
{
	@Test
	public void drawLogos() throws Exception
	{
		android.content.Context context = RuntimeEnvironment.getApplication();
		int width = 320, height = 480;
		Rect viewFinder = new Rect(40, 60, 280, 300);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.DKGRAY);
		Paint frame = new Paint();
		frame.setStyle(Paint.Style.STROKE);
		frame.setColor(Color.WHITE);
		canvas.drawRect(viewFinder, frame);

		new BelritraDefaultLogo(context, false).draw(context, canvas, width, height, viewFinder, false);
		new BelritraTrackingLogo(context).draw(context, canvas, width, height, viewFinder, false);

		File png = new File("target/logos.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Logos drawn to " + png);
	}
}
