/*
 * Contract for an indexed, Parcelable list of IImage entries that can be looked up by position or
 * Uri, removed with a boolean result, mapped back to an index, checked for thumbnails, and opened
 * against a ContentResolver before being closed or deactivated.
 */
package cytaro.util.cropimage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    public int                         getCount ();
    public IImage                      getImageAt (int i);
    public IImage                      getImageForUri (Uri uri);
    public HashMap<String, String>     getBucketIds ();
    public boolean                     removeImageAt (int i);
    public boolean                     removeImage (IImage image);
    public void                        checkThumbnail(int index) throws IOException;
    public void                        open (ContentResolver cr);
    public void                        close ();
    public int                         getImageIndex(IImage i);
    public void                        deactivate();
	public boolean isEmpty();
}
