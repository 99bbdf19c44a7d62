/*
 * Shows remote images in ImageViews and caches each download as a file in a per-type folder, named
 * after the URL's hash code. DisplayImage first tries the cached file on the calling thread. On a
 * miss it shows a placeholder and pushes a request onto a shared stack. A single background thread
 * drains that stack newest-first: it downloads, decodes and then posts a BitmapDisplayer to the UI
 * thread. The view's tag holds the latest URL asked for that view, so a result for a view that has
 * since been given another URL is dropped.
 */
package com.elbenor.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elbenor.R;
import com.elbenor.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Stack;

// Helper class for loading images from the Internet
public class ImageLoader {

	private Context _context;
	private BackEnd.ImageType imageType;
	final int stub_league = R.drawable.league_placeholder;
	final int stub_club = R.drawable.club_placeholder;
	final int stub_user = R.drawable.icon_no_user;

	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();

	private File cacheDir;
	private File userDir;
	private File clubDir;
	private File leagueDir;
	private File otherDir;

	// ---------------------------------------------------------------
	public ImageLoader(Context context, BackEnd.ImageType type) {
		// Runs slightly below normal priority. The cache folders are created here because every
		// later lookup builds its paths from them.
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		imageType = type;
		_context = context;
		makeDirs();
	}

	/**
	 * Uses a corner radius of 4 and no width limit.
	 */
	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, 4);
	}

	/**
	 * A width of -1 means no width limit; only positive widths cause scaling.
	 */
	public void DisplayImage(String url, ImageView imageView, int cornerRadius) {
		DisplayImage(url, imageView, cornerRadius, -1);
	}

	/**
	 * Tags the view with the URL first, so the loader thread can later tell whether this view
	 * still wants this URL.
	 */
	public void DisplayImage(String url, ImageView imageView, int cornerRadius, int width) {
		// Store reference to target imageview and url at this moment in time
		imageView.setTag(url);
		boolean imageFound = false;

		File cachedImage = null;
		// The same URL always maps to the same file name within a type folder.
		String hashedUrl = String.valueOf(url.hashCode());

		// Types other than competition, club and user share the other folder.
		if (imageType == BackEnd.ImageType.COMPETITION)
			cachedImage = new File(leagueDir, hashedUrl);
		else if (imageType == BackEnd.ImageType.CLUB)
			cachedImage = new File(clubDir, hashedUrl);
		else if (imageType == BackEnd.ImageType.USER)
			cachedImage = new File(userDir, hashedUrl);
		else
			cachedImage = new File(otherDir, hashedUrl);

		if (cachedImage.exists()) {
			Bitmap bmp = decodeFile(cachedImage);
			if (bmp != null) {
				// On this path rounding comes before width capping, the reverse of
				// BitmapDisplayer's order.
				if (cornerRadius > 0)
					bmp = ImageHelper.getRoundedCornerBitmap(bmp, cornerRadius);
				ViewGroup.LayoutParams params = imageView.getLayoutParams();
				if (bmp != null) {
					if (width > 0) {
						int height = bmp.getHeight();
						int sourceWidth = bmp.getWidth();
						// Only shrinks, and keeps the aspect ratio: a 300x200 bitmap with width
						// 150 gets scale 0.5 and becomes 150x100.
						if (sourceWidth > width) {
							float  scale = (float) width / sourceWidth;
							Matrix matrix = new Matrix();
							matrix.postScale(scale, scale);
							bmp = Bitmap.createBitmap(bmp, 0, 0, sourceWidth, height, matrix, true);
						}
					}

					imageView.setImageBitmap(bmp);
					imageView.setLayoutParams(params);

					imageFound = true;
				}
			}
		}

		if (!imageFound) {
			queuePhoto(url, imageView, cornerRadius, width);
			// Other types get no placeholder, so the view keeps its previous image until the
			// download ends.
			if (imageType == BackEnd.ImageType.COMPETITION)
				imageView.setImageResource(stub_league);
			else if (imageType == BackEnd.ImageType.CLUB)
				imageView.setImageResource(stub_club);
			else if (imageType == BackEnd.ImageType.USER)
				imageView.setImageResource(stub_user);
		}
	}

	private void queuePhoto(String url, ImageView imageView, int cornerRadius, int width) {
		// Drops older pending requests for this view, so only the latest URL per view stays
		// queued.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView, cornerRadius, width);
		synchronized (photosQueue.photosToLoad) {
			// Because this is a stack, the most recent request loads first; notifyAll wakes the
			// loader if it is waiting on an empty stack.
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// Started on the first miss. Once stopThread has ended the thread its state is no longer
		// NEW, so it is not started again.
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	private Bitmap getBitmap(String url) {
		File f = null;
		String hashedUrl = String.valueOf(url.hashCode());
		if (imageType == BackEnd.ImageType.COMPETITION)
			f = new File(leagueDir, hashedUrl);
		else if (imageType == BackEnd.ImageType.CLUB)
			f = new File(clubDir, hashedUrl);
		else if (imageType == BackEnd.ImageType.USER)
			f = new File(userDir, hashedUrl);
		else
			f = new File(otherDir, hashedUrl);

		// From web
		Bitmap bitmap = null;
		// Always downloads and overwrites the cache file; DisplayImage queues only on a cache miss
		// or a failed decode.
		try (InputStream is = new URL(url).openStream(); OutputStream os = new FileOutputStream(f)) {
			Utils.CopyStream(is, os);
			// Closed before decoding so that all bytes are in the file that decodeFile reads back.
			os.close();
			bitmap = decodeFile(f);
		} catch (Exception ex) {
		} catch (Throwable ex) {
		}
		// Any failure, in the network or in decoding, yields null, which BitmapDisplayer shows as
		// the placeholder.
		return bitmap;
	}

	// Decodes image and scales to reduce memory consumption
	private Bitmap decodeFile(File f) {
		Bitmap bitmap = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This first pass reads only the dimensions and allocates no pixels.
			o.inJustDecodeBounds = true;
			try (InputStream in = new FileInputStream(f)) {
				BitmapFactory.decodeStream(in, null, o);
			}

			// The new size we want to scale to
			final int REQUIRED_SIZE = 150;

			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				// Halves while both halved sides stay at least 150: a 1000x600 image gives scale 4
				// and decodes at about 250x150.
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// The power of two found above; each side shrinks by that factor.
			o2.inSampleSize = scale;
			try (InputStream in = new FileInputStream(f)) {
				bitmap = BitmapFactory.decodeStream(in, null, o2);
			}
			return bitmap;
		} catch (FileNotFoundException e) {
		} catch (Throwable e) {
			// Any error, including running out of memory, leaves the result null.
			bitmap = null;
		}

		return bitmap;
	}

	// Task for queued image
	class PhotosQueue {
		/**
		 * Shared by the UI thread, which pushes, and the loader thread, which pops; its monitor is
		 * also the wait/notify lock.
		 */
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		public void Clean(ImageView image) {
			// Matches entries by view identity. j advances only when an entry is kept, because a
			// removal shifts later entries down.
			for (int j = 0; j < photosToLoad.size();) {
				try{
					PhotoToLoad p = photosToLoad.get(j);
					if(p != null)
						if (p.imageView == image)
							photosToLoad.remove(j);
						else
							++j;
				}
				catch(Exception ex){
				}
			}
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					synchronized (photosQueue.photosToLoad) {
						// Blocks until queuePhoto pushes and notifies; stopThread's interrupt ends
						// the wait with InterruptedException, which ends the thread.
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						// The download runs outside the lock, so the UI thread can keep queueing
						// meanwhile.
						Bitmap bmp = getBitmap(photoToLoad.url);
						Object tag = photoToLoad.imageView.getTag();
						// Skips the result if the view was re-tagged with another URL during the
						// download.
						if (tag != null && ((String) tag).equals(photoToLoad.url)) {
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView, photoToLoad.cornerRadius, photoToLoad.width);
							// The view's context must be an Activity, since the view may only be
							// changed on the UI thread.
							Activity a = (Activity) photoToLoad.imageView.getContext();
							a.runOnUiThread(bd);
						}
					}
					// Checked after each item, so an interrupt that arrives during a download
					// stops the thread once that download finishes.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;
		int cornerRadius;
		int width;

		public BitmapDisplayer(Bitmap b, ImageView i, int r, int w) {
			bitmap = b;
			imageView = i;
			cornerRadius = r;
			width = w;
		}

		public void run() {
			if (bitmap != null) {
				ViewGroup.LayoutParams params = imageView.getLayoutParams();

				// Here width capping comes first and rounding second.
				if (width > 0) {
					int height = bitmap.getHeight();
					int sourceWidth = bitmap.getWidth();
					if (sourceWidth > width) {
						float scale = (float) width / sourceWidth;
						Matrix matrix = new Matrix();
						matrix.postScale(scale, scale);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, sourceWidth, height, matrix, true);
					}
				}

				if (cornerRadius > 0)
					bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, cornerRadius);
				
				imageView.setImageBitmap(bitmap);
				imageView.setLayoutParams(params);
			} else {
				// -1 marks types without a placeholder; their view is left as it is.
				int id = -1;
				if (imageType == BackEnd.ImageType.COMPETITION)
					id = stub_league;
				else if (imageType == BackEnd.ImageType.CLUB)
					id = stub_club;
				else if (imageType == BackEnd.ImageType.USER)
					id = stub_user;
				
				if(id != -1)
				{
					if(cornerRadius > 0)
					{
						// The placeholder is decoded to a bitmap only when it needs rounding.
						Bitmap b = BitmapFactory.decodeResource(_context.getResources(), id);
						imageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(b, cornerRadius));
					}
					else
						imageView.setImageResource(id);
				}
			}
		}
	}

	public void stopThread() {
		// Ends the loader's wait, or stops it after the current download.
		photoLoaderThread.interrupt();
	}

	/**
	 * One queued request: the URL and the view, plus the display options passed to DisplayImage.
	 */
	private class PhotoToLoad {
		public String url;
		public ImageView imageView;
		public int cornerRadius;
		public int width;

		public PhotoToLoad(String u, ImageView i, int r, int w) {
			url = u;
			imageView = i;
			cornerRadius = r;
			width = w;
		}
	}

	private void makeDirs()
	{
		// Uses a folder on external storage when it is mounted, else the app's internal cache
		// folder.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			cacheDir = new File(
					Environment.getExternalStorageDirectory(),
					"ElbeNor");
		else
			cacheDir = _context.getCacheDir();
		
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		
		// One subfolder per image type keeps each type's cache files apart.
		userDir = new File(cacheDir, "avatars");
		clubDir = new File(cacheDir, "teams");
		leagueDir = new File(cacheDir, "leagues");
		otherDir = new File(cacheDir, "other");
		
		if (!userDir.exists())
			userDir.mkdirs();
		if (!clubDir.exists())
			clubDir.mkdirs();
		if (!leagueDir.exists())
			leagueDir.mkdirs();
		if (!otherDir.exists())
			otherDir.mkdirs();
	}
	
	public void clearCache() {
		// Deletes the files in cacheDir and in its subfolders (one per type); the folders stay.
		File[] files = cacheDir.listFiles();
		for (File f:files)
			if (f.isDirectory())
				for (File image : f.listFiles())
					image.delete();
			else
				f.delete();
	}
}
