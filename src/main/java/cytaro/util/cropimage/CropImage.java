/*
 * Reads the path and the aspect ratio (default 1:1) from the intent, decodes the file and shows
 * the crop. The crop is kept in a field for the save button. An undecodable file ends the screen
 * at once with RESULT_CANCELED.
 */
package cytaro.util.cropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.elbenor.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picture at extra "image-path" to its largest centred part with the aspectX:aspectY
 * ratio. Save writes the crop back to that path as JPEG and returns RESULT_OK; discard returns
 * RESULT_CANCELED.
 */
public class CropImage extends Activity {

	private String path;
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);

		path = getIntent().getStringExtra("image-path");
		int aspectX = getIntent().getIntExtra("aspectX", 1);
		int aspectY = getIntent().getIntExtra("aspectY", 1);

		Bitmap bm = BitmapFactory.decodeFile(path);
		if (bm == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The comparison multiplies in long so large sizes times the aspect values can't overflow
		// int; the division that follows is int and rounds down.
		int w = bm.getWidth();
		int h = bm.getHeight();
		// The wider side is cut down to the ratio; the other side is kept whole.
		if ((long) w * aspectY > (long) h * aspectX)
			w = h * aspectX / aspectY;
		else
			h = w * aspectY / aspectX;
		// For 800x600 at 1:1, 800 > 600, so w becomes 600 and h stays 600; the crop starts at
		// x=(800-600)/2=100, y=0.
		cropped = Bitmap.createBitmap(bm, (bm.getWidth() - w) / 2, (bm.getHeight() - h) / 2, w, h);
		((ImageView) findViewById(R.id.image)).setImageBitmap(cropped);

		findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Overwrites the source file with JPEG at quality 90; an IOException gives
					// RESULT_CANCELED, and the screen finishes either way.
					FileOutputStream out = new FileOutputStream(path);
					cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.close();
					setResult(RESULT_OK);
				} catch (IOException e) {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});
		findViewById(R.id.discard).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
