package cytaro.util.cropimage;

import android.app.Activity;

public class CropImage extends Activity {
}
