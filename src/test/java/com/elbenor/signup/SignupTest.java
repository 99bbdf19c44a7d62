/*
 * Walks the e-mail sign-up from ActSignup1 into the ActSignup2 form and checks registration,
 * validation and the profile photo. form() fills every required field and keeps the activity
 * controller, so a test can recreate the form while the camera is open. A photo comes from the
 * camera, as a file written at the intent's output path, or from the gallery, served by the
 * Gallery provider. Either way it goes through the CropImage screen, and cropAndRegister checks
 * the square that is shown and the avatar that is uploaded.
 */
package com.elbenor.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.elbenor.AppTest;
import com.elbenor.R;
import com.elbenor.activities.ActSignup1;
import com.elbenor.activities.ActSignup2;
import com.elbenor.activities.ActSignup3;
import com.elbenor.helpers.BackEnd;
import com.elbenor.models.User;

import cytaro.util.cropimage.CropImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** E-mail sign-up from ActSignup1 through ActSignup2, with the country picker and the photo crop. */
public class SignupTest extends AppTest {

	/**
	 * Set by form() and kept for the test, so the camera test can recreate the same activity.
	 */
	private ActivityController<ActSignup2> controller;

	/** The form as a user fills it; the country comes through the picker. */
	private ActSignup2 form(String email) {
		ActSignup1 start = Robolectric.buildActivity(ActSignup1.class).setup().get();
		start.findViewById(R.id.manually).performClick();
		// ActSignup2 is built from the intent ActSignup1 started, so any extras it set arrive in
		// the form.
		controller = Robolectric.buildActivity(ActSignup2.class, shadowOf(start).getNextStartedActivity());
		ActSignup2 a = controller.setup().get();
		((EditText) a.findViewById(R.id.firstname)).setText("Femke");
		((EditText) a.findViewById(R.id.lastname)).setText("Bakker");
		((EditText) a.findViewById(R.id.email)).setText(email);
		((EditText) a.findViewById(R.id.password)).setText("secret9");
		// A single tap on gender is what makes the saved gender "male".
		a.findViewById(R.id.gender).performClick();
		pickCountry(a, "Netherlands");
		// Drops the intents started while filling in, such as any from the country picker, so
		// later checks see only what the test itself causes.
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	private void next(ActSignup2 a) {
		a.findViewById(R.id.next).performClick();
	}

	@Test
	public void filledFormRegistersLogsInAndGoesToStep3() {
		ActSignup2 a = form("femke@example.com");
		((EditText) a.findViewById(R.id.phone)).setText("0687654321");
		a.findViewById(R.id.birthday).performClick();
		DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 4 is May in DatePicker's zero-based months, so the stored birthday reads
		// 1990-05-17.
		birthday.updateDate(1990, 4, 17);
		birthday.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Waits for the date dialog to close before tapping next.
		waitFor(() -> !birthday.isShowing());
		next(a);
		waitFor(a::isFinishing);
		assertEquals(ActSignup3.class.getName(), nextStarted(a));
		assertEquals(BackEnd.getToken(), PreferenceManager.getDefaultSharedPreferences(a).getString("userTOKEN", null));
		User u = BackEnd.getUser(a);
		assertEquals("femke@example.com", u.email);
		assertEquals("NL", u.country);
		assertEquals("male", u.gender);
		assertEquals("1990-05-17", u.birthday);
		assertEquals("0687654321", u.phone);
	}

	@Test
	public void emptyFieldShowsFieldcheckAndRegistersNothing() {
		ActSignup2 a = form("femke@example.com");
		((EditText) a.findViewById(R.id.lastname)).setText("");
		next(a);
		// The field check fires before anything is sent to the backend.
		assertTrue(ShadowToast.showedToast(a.getString(R.string.fieldcheck)));
		// isEmailValid still gives 1 for the address, which this test reads as no account having
		// been made.
		assertEquals(1, BackEnd.isEmailValid("femke@example.com"));
	}

	@Test
	public void usedEmailRegistersNothing() {
		ActSignup2 a = form("anna@example.com");
		next(a);
		// Registration shows a dialog, and the failure toast is checked only after that dialog
		// closes.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowToast.showedToast("Failed!"));
		assertFalse(a.isFinishing());
		assertNull(nextStarted(a));
		// The existing account keeps its password: signing in with the form's password gets no
		// token.
		assertNull(BackEnd.getToken(a, "anna@example.com", "secret9"));
	}

	@Test
	public void cameraPhotoIsCroppedShownAndUploaded() throws Exception {
		ActSignup2 a = form("femke@example.com");
		a.findViewById(R.id.photoframe).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 60 by 40 picture is written where the camera intent said the photo should go.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		// the system ends the form while the camera is open, and makes it anew for the photo
		a = controller.recreate().get();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		// the new form has lost the gender and country, which the user gives again
		a.findViewById(R.id.gender).performClick();
		pickCountry(a, "Netherlands");
		cropAndRegister(a, crop);
	}

	@Test
	public void galleryPhotoIsCroppedShownAndUploaded() throws Exception {
		ActSignup2 a = form("femke@example.com");
		// The provider serves this path for every query, so it must be set before the form asks
		// for the picked image.
		Gallery.path = new File(a.getCacheDir(), "holiday.png").getPath();
		ImageIO.write(new BufferedImage(40, 90, BufferedImage.TYPE_INT_RGB), "png", new File(Gallery.path));
		// Registers Gallery under the authority used in the URI below, so resolving that content
		// URI reaches it.
		Robolectric.setupContentProvider(Gallery.class, "gallery.test");
		a.findViewById(R.id.photoframe).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The id 7 is never read: any URI under the authority gives the same file.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/7")));
		cropAndRegister(a, shadowOf(a).getNextStartedActivityForResult());
		assertEquals(90, ImageIO.read(new File(Gallery.path)).getHeight()); // the gallery keeps its photo
	}

	/** Saves the crop screen, checks the square shows, registers and reads the uploaded avatar back. */
	private void cropAndRegister(ActSignup2 a, IntentForResult crop) throws Exception {
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		Activity c = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		c.findViewById(R.id.save).performClick();
		// Passes on the crop screen's own result code, so the form gets whatever result the crop
		// screen set.
		shadowOf(a).receiveResult(crop.intent, shadowOf(c).getResultCode(), null);
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.userimage)).getDrawable()).getBitmap();
		// Both the 60 by 40 camera picture and the 40 by 90 gallery picture crop to 40 by 40, a
		// square on the shorter side.
		assertEquals(40, shown.getWidth());
		assertEquals(40, shown.getHeight());
		next(a);
		// Next registers in the background, so the stored user is read only after the form
		// finishes.
		waitFor(a::isFinishing);
		assertNull(BackEnd.getUser(a).phone); // the form leaves the phone empty
		// The avatar field holds a URL that the test downloads and decodes.
		BufferedImage uploaded = ImageIO.read(new URL(BackEnd.getUser(a).avatar));
		assertEquals(40, uploaded.getWidth());
		assertEquals(40, uploaded.getHeight());
	}

	/** The phone's gallery: a content URI whose DATA column is the picture's file. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			// The cursor takes the caller's columns but gets only one value per row, so a query
			// must project exactly one column, which receives the file path.
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as PNG, matching the picture the gallery test writes.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert gives no URI, and delete and update touch no rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
