/*
 * Shows the slideshow settings as a scrolling list of checkboxes whose changes are written
 * straight to the "slideshow" preferences, except the start-mode choice, which goes to the
 * "config" preferences. onCreate builds the list at once when storage reading is allowed.
 * Otherwise it shows a placeholder and asks for READ_EXTERNAL_STORAGE, and
 * onRequestPermissionsResult builds the list once that is granted. buildSettingsView reads the
 * image store for local album folders and probes an online album provider. Both groups of
 * checkboxes edit one shared "folders" string set, holding folder paths for local albums and
 * "picasa_" plus an id for online ones.
 */
package de.prinomex.ultimateDayDream.config;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Configuation activity for the slidshow module
 */
public class SlideshowConfig extends Activity {

	/**
	 * Builds a fresh view on each call, rereading preferences and the media store; all listeners
	 * share one Editor and save with apply() on every change.
	 */
	private View buildSettingsView() {
		ScrollView sv = new ScrollView(this);
		LinearLayout main = new LinearLayout(SlideshowConfig.this);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setPadding(10, 10, 10, 10);
		final SharedPreferences prefs =
				getSharedPreferences("slideshow", Context.MODE_PRIVATE);
		final Editor editor = prefs.edit();

		CheckBox zoom = new CheckBox(SlideshowConfig.this);
		zoom.setText(R.string.zoom_in_to_fill_the_whole_screen);
		// The listener is attached before setChecked, so a true stored or default value fires it
		// and writes true back once; a false start writes nothing.
		zoom.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				editor.putBoolean("zoom", isChecked).apply();
			}
		});
		zoom.setChecked(prefs.getBoolean("zoom", true));
		main.addView(zoom);

		CheckBox random = new CheckBox(SlideshowConfig.this);
		random.setText(R.string.random_image_ordering);
		random.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				editor.putBoolean("random", isChecked).apply();
			}
		});
		random.setChecked(prefs.getBoolean("random", false));
		main.addView(random);

		// Shown only below API level 27 (O_MR1); unchecked stores "clock", which is also the
		// default.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
			CheckBox mode = new CheckBox(SlideshowConfig.this);
			mode.setText(R.string.start_daydream_in_slideshow_mode);
			mode.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					final SharedPreferences config = getSharedPreferences("config",
							Context.MODE_PRIVATE);
					config.edit().putString("startMode", isChecked ? "slideshow" : "clock").apply();
				}
			});
			mode.setChecked(getSharedPreferences("config", Context.MODE_PRIVATE)
					.getString("startMode", "clock").equals("slideshow"));
			main.addView(mode);
		}

		CheckBox clock = new CheckBox(SlideshowConfig.this);
		clock.setText(R.string.show_clock_overlay);
		clock.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				editor.putBoolean("clock", isChecked).apply();
			}
		});
		clock.setChecked(prefs.getBoolean("clock", false));
		main.addView(clock);

		TextView title = new TextView(SlideshowConfig.this, null,
				android.R.attr.listSeparatorTextViewStyle);
		title.setPadding(0, 10, 0, 0);
		title.setText(R.string.local_albums);
		main.addView(title);
		// copy, as the set returned by getStringSet must not be modified
		final Set<String> folders =
				new HashSet<>(prefs.getStringSet("folders", new HashSet<String>()));
		// Column 0 is the file path and column 1 the bucket name; sorting by bucket name keeps
		// rows of one album next to each other.
		final String[] INTERNAL_IMAGE_BUCKET_PROJECTION =
				new String[]{MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
		Cursor cur =
				getContentResolver().query(
						Media.EXTERNAL_CONTENT_URI, INTERNAL_IMAGE_BUCKET_PROJECTION, null, null,
						Media.BUCKET_DISPLAY_NAME);

		// Holds the last name that got a checkbox; at the end it also tells whether any album was
		// listed at all.
		String album = null;
		if (cur != null && cur.moveToFirst()) {
			do {
				String bucketName = cur.getString(1);
				// Only the first row of each run of equal bucket names makes a checkbox; rows with
				// no name are skipped.
				if (bucketName != null && !bucketName.equals(album)) {
					try {
						// The folder is the path up to its last slash, e.g.
						// "/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera". A path with no
						// slash makes substring throw, and the catch skips that row without
						// setting album, so the next row of the same bucket is tried.
						final String folder =
								cur.getString(0).substring(0, cur.getString(0).lastIndexOf("/"));
						CheckBox cb = new CheckBox(SlideshowConfig.this);
						cb.setText(bucketName);
						cb.setTextSize(16);
						cb.setPadding(10, 10, 0, 10);
						// Here setChecked runs before the listener is attached, so restoring the
						// state writes nothing.
						cb.setChecked(folders.contains(folder));
						cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked)
									folders.add(folder);
								else
									folders.remove(folder);
								// The whole copy is saved each time, so the stored set matches the
								// checkboxes of both sections.
								editor.putStringSet("folders", folders).apply();
							}
						});
						main.addView(cb);
						album = bucketName;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} while (cur.moveToNext());
		}
		if (cur != null) cur.close();

		// pre-check for picasa albums
		// this is not an error when it fail, we simply don't add any picasa albums to the settings
		// then
		Uri.Builder albumBuilder =
				new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
						.authority("com.google.android.gallery3d.GooglePhotoProvider")
						.appendPath("albums");
		Cursor albums = null;
		// A missing provider or a failing query leaves albums null, which skips the online
		// section.
		try {
			albums =
					getContentResolver().query(
							albumBuilder.build(),
							new String[]{"_id", "title", "album_type"}, null, null, null);
		} catch (Exception e) {
		}
		if (albums != null && albums.moveToFirst()) {
			TextView tv = new TextView(SlideshowConfig.this, null,
					android.R.attr.listSeparatorTextViewStyle);
			tv.setPadding(0, 10, 0, 0);
			tv.setText(R.string.google_picasa_albums);
			main.addView(tv);
			TextView warning = new TextView(SlideshowConfig.this);
			warning.setText(R.string.image_download_warning);
			main.addView(warning);
			// Online titles are compared only with the previous online title, so repeated
			// adjacent titles are skipped.
			String onlineAlbum = null;
			do {
				String albumTitle = albums.getString(1);
				if (albumTitle != null && !albumTitle.equals(onlineAlbum)) {
					final long id = albums.getLong(0);
					CheckBox cb = new CheckBox(SlideshowConfig.this);
					cb.setText(albumTitle);
					cb.setTextSize(16);
					cb.setPadding(10, 10, 0, 10);
					cb.setChecked(folders.contains("picasa_" + id));
					cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked)
								folders.add("picasa_" + id);
							else
								folders.remove("picasa_" + id);
							editor.putStringSet("folders", folders).apply();
						}
					});
					main.addView(cb);
					// Setting album too keeps the no-images note hidden when only online albums
					// exist.
					album = onlineAlbum = albumTitle;
				}
			} while (albums.moveToNext());
		}
		if (albums != null) albums.close();

		// Shown only when neither section added an album checkbox.
		if (album == null) {
			TextView noImages = new TextView(SlideshowConfig.this);
			noImages.setPadding(20, 20, 20, 20);
			noImages.setText(R.string.no_images_found);
			main.addView(noImages);
		}

		sv.addView(main);
		return sv;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
			    ContextCompat.checkSelfPermission(this,
				        Manifest.permission.READ_EXTERNAL_STORAGE) !=
			               PackageManager.PERMISSION_GRANTED) {
			TextView info = new TextView(SlideshowConfig.this);
			info.setText("Permission required");
			setContentView(info);
			// Request code 0 is the one matched in onRequestPermissionsResult.
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
		} else {
			setContentView(buildSettingsView());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// Only a grant for request 0 replaces the placeholder; a denial leaves "Permission
		// required" on screen.
		if (requestCode == 0 && grantResults.length > 0
		    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setContentView(buildSettingsView());
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
