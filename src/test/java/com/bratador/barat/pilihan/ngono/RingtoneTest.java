/*
 * Checks that the ringtone, notification and alarm items of a track's context menu copy the track
 * into the matching public folder, register it in a media provider and make it the system default
 * of that type. Each test gets a fresh ServiceHost, an emptied provider, mounted storage and a
 * launched screen, then sets the two permissions before it chooses an item and runs the services.
 * The tests cover both permissions granted, the write-settings screen being asked for and resumed,
 * the storage request being denied and then granted, and refusals that show a toast and send no
 * broadcast.
 */
package com.bratador.barat.pilihan.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/** The device's media store, as far as the service uses it: rows by id, their types. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so every provider instance and the test share one list; the row at index i has
		 * id i + 1.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The new row's id is the list size, so the third insert returns the given uri with
			// "/3" appended.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public String getType(Uri uri) {
			// Maps an id back to its row, for example id 3 to index 2; a non-numeric last segment
			// throws NumberFormatException.
			return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] arguments) {
			return 0;
		}
	}

	private ServiceHost host;
	private Audio617540 activity;
	/**
	 * Each recorded broadcast, as the last word of its action plus any status.
	 */
	private List<String> seen;

	@Before
	public void setUp() {
		host = new ServiceHost();
		// The list is static and outlives each test, so ids would otherwise carry on from the test
		// before.
		MediaProvider.rows.clear();
		// The last test unmounts storage to check the refusal; every other path needs it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaStore uris use the "media" authority, so the service's inserts and the settings
		// lookups reach this provider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		activity = host.launch(null).get();
		// Recording starts after launch, so only the broadcasts from the chosen actions are
		// counted.
		seen = host.record("com.bratador.barat.pilihan.ngono.SetRingtoneService.RINGTONE_SET",
				"com.bratador.barat.pilihan.ngono.SetRingtoneService.ERROR");
	}

	private void allowWriteSettings(boolean allowed) {
		// Sets the write-settings app op for this uid and package; MODE_ERRORED is how a test
		// withholds it.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The file that the default sound of this type names, or null. */
	private String defaultSound(int type) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		// The uri's last segment is the provider row id, and that row's DATA column holds the path
		// the service stored.
		return uri == null ? null
				: MediaProvider.rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.DATA);
	}

	private static String copied(String folder) {
		// The expected copy of row 0's track, tone_a.wav, inside the public folder for one sound
		// type.
		return new File(Environment.getExternalStoragePublicDirectory(folder), "tone_a.wav").getPath();
	}

	/** The system's answer to the permission request, which ends it. */
	private void answer(int requestCode, int result) {
		// Calling onRequestPermissionsResult directly skips the framework's dispatch, which would
		// clear this flag; if it stayed set, the second request in the storage test would not go
		// out.
		ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
		activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{result});
	}

	private void choose(String title) {
		TrackInfoTest.choose(activity, 0, title);
		// Lets the services handle the intent that the choice started.
		host.run();
	}

	@Test
	public void withBothPermissionsTheTrackBecomesTheDefaultSound() {
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose("Set as ringtone");
		choose("Set as notification sound");
		choose("Set as alarm sound");

		assertEquals(copied(Environment.DIRECTORY_RINGTONES), defaultSound(RingtoneManager.TYPE_RINGTONE));
		assertEquals(copied(Environment.DIRECTORY_NOTIFICATIONS), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(copied(Environment.DIRECTORY_ALARMS), defaultSound(RingtoneManager.TYPE_ALARM));
		// More than 1000 bytes shows that the track's content was copied, not just an empty file
		// created.
		assertTrue(new File(copied(Environment.DIRECTORY_ALARMS)).length() > 1000);
		// One broadcast per successful choice, and no error broadcasts among them.
		assertEquals(3, seen.size());
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenIsAskedForAndTheActionResumes() {
		allowWriteSettings(false);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose("Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.run();
		// -1 means that no request is waiting for an answer.
		assertEquals(-1, (int) ReflectionHelpers.getField(activity, "pendingPermissionRequest"));
		choose("Set as ringtone");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();

		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(true);
		// Result code 0 is what the settings screen returns, so the action resumes only because
		// the permission is checked again.
		shadowOf(activity).receiveResult(settings, 0, null);
		host.run();
		assertEquals(copied(Environment.DIRECTORY_RINGTONES), defaultSound(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void withoutStoragePermissionItIsRequestedAndAGrantResumes() {
		allowWriteSettings(true);
		TrackInfoTest.choose(activity, 0, "Set as alarm sound");
		// The request carries code 3, and answer must pass that same code back.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		answer(3, PackageManager.PERMISSION_DENIED);
		host.run();
		// A denial sets nothing, so no default alarm sound exists.
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

		TrackInfoTest.choose(activity, 0, "Set as alarm sound");
		answer(3, PackageManager.PERMISSION_GRANTED);
		host.run();
		assertEquals(copied(Environment.DIRECTORY_ALARMS), defaultSound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void streamsDevicesWithoutTelephonyAndMissingStorageAreRefusedWithAToast() {
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TrackInfoTest.choose(activity, 4, "Set as ringtone");
		// Row 4 is a live stream, which is refused before any permission or storage check.
		assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());

		shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		try {
			choose("Set as ringtone");
			// Not caught below, so the test fails if the menu still offers the item.
			throw new IllegalStateException("The ringtone item shows");
		}
		catch (AssertionError expected) {
			// No telephony, no ringtone item.
		}
		// The menu hides the item, so the method is called directly for row 0 to reach its own
		// telephony check.
		ReflectionHelpers.callInstanceMethod(activity, "setSystemSound", ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, RingtoneManager.TYPE_RINGTONE));
		assertEquals("This device has no telephony: unable to set the ringtone", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose("Set as notification sound");
		assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
		// None of the refusals sent a broadcast.
		assertTrue(seen.isEmpty());
	}
}
