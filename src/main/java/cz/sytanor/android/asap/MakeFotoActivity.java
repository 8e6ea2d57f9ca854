/*
 * Takes documentation photos for one action and one photo type, saves each as a Picture row
 * through the bound CommService's data source, and queues the unsent ones for upload when the crew
 * is done. The camera writes straight into a file under the service's app path through a
 * FileProvider URI. onActivityResult records the photo at once if the service is bound; otherwise
 * the photo waits in takenPhoto until onServiceConnected records it. showPictures rebuilds the
 * thumbnail strip and decides whether done may be pressed. Service broadcasts and result extras
 * set the flags endApp, canceled, switched and move, and finish() turns the first one set, in that
 * order, into the result extras for the calling screen.
 */
package cz.sytanor.android.asap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import cz.sytanor.android.asap.db.ActionData;
import cz.sytanor.android.asap.db.Picture;
import cz.sytanor.android.asap.service.CommService;
import cz.sytanor.android.asap.service.LocalBinder;

/**
 * Documentation photos of an intervention: taken with the device camera, kept as Pictures,
 * sent with send_documentation when the crew is done.
 */
public class MakeFotoActivity extends Activity {

	/**
	 * Request code of the camera intent. The preview is started with code 0, so only camera
	 * results record a photo, but a result under either code can carry the canceled or absoluteEnd
	 * extras.
	 */
	private static final int REQUEST_CAMERA = 1;

	private Intent commIntent;
	private CommService commService;
	private long actionExtId;
	private long carExtId;
	private int fototype;
	/**
	 * Target file of the camera intent in flight. It is saved in onSaveInstanceState and restored
	 * in onCreate, so onActivityResult still finds it after the screen is recreated.
	 */
	private File photoFile;
	/** A photo the camera took while the service was not bound (the screen made anew meanwhile). */
	private File takenPhoto;
	/**
	 * Why the screen closes. finish() checks endApp first, then canceled, then switched, and only
	 * otherwise reports fototype, move and back.
	 */
	private boolean canceled, endApp, switched, move, back;
	private int actionType;

	/**
	 * Registered only between onResume and onPause, so events that arrive while the camera or the
	 * preview is in front are not seen here. Those cases come back through onActivityResult
	 * instead.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("absoluteEnd", false)) {
				endApp = true;
				finish();
			}
			if (intent.hasExtra("switch_operation")) {
				actionType = intent.getIntExtra("actionType", -1);
				switched = true;
				finish();
			}
			if (intent.hasExtra("carCanceledByServer") || intent.hasExtra("canceledByTimeout") || intent.hasExtra("actionCanceled")) {
				canceled = true;
				finish();
			}
			// The service sends "speed" once the vehicle has moved farther than the configured
			// distance. The screen then closes as if done, except for extra photos.
			if (intent.hasExtra("speed") && fototype != Picture.PICTURE_TYPE_EXTRA) {
				move = true;
				done();
			}
		}
	};

	private final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			commService = (CommService) ((LocalBinder) binder).getService();
			commService.setActivityClass(MakeFotoActivity.class);
			commService.updateNotification(MakeFotoActivity.class, getString(R.string.app_name) + " " + getString(R.string.app_in_action));
			// The pending photo is recorded before showPictures runs, so its thumbnail appears and
			// counts toward enabling done.
			recordTakenPhoto();
			showPictures();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Rebinds with flags 0, so the connection returns once the service runs again.
			getApplicationContext().bindService(commIntent, mConnection, 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.make_foto);
		actionExtId = getIntent().getLongExtra("actionExtId", -1);
		carExtId = getIntent().getLongExtra("extId", -1);
		// Defaults to incident photos when the caller passes no type.
		fototype = getIntent().getIntExtra("fototype", Picture.PICTURE_TYPE_INCIDENT);
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
			photoFile = new File(savedInstanceState.getString("photoFile"));
		}
		((TextView) findViewById(R.id.fotoTitle)).setText(fototype == Picture.PICTURE_TYPE_SERVICE ? R.string.photos_service
				: fototype == Picture.PICTURE_TYPE_EXTRA ? R.string.photos_extra : R.string.photos_incident);
		findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePhoto();
			}
		});
		findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done();
			}
		});
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back = true;
				finish();
			}
		});
		commIntent = new Intent(getApplicationContext(), CommService.class);
		// Flags 0 means this bind does not create the service. commService stays null until
		// onServiceConnected, which is why onResume and recordTakenPhoto check it.
		getApplicationContext().bindService(commIntent, mConnection, 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString("photoFile", photoFile.getAbsolutePath());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The filter action is the same string as CommService.BROADCAST_ACTION. Because the
		// receiver is not exported, only broadcasts from this app arrive.
		ContextCompat.registerReceiver(this, broadcastReceiver, new IntentFilter("cz.sytanor.android.asap"), ContextCompat.RECEIVER_NOT_EXPORTED);
		// On the first resume the service may not be bound yet; onServiceConnected then shows the
		// pictures instead.
		if (commService != null) {
			commService.setActivityClass(MakeFotoActivity.class);
			showPictures();
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(broadcastReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(mConnection);
		super.onDestroy();
	}

	private void takePhoto() {
		File dir = new File(commService.getAppPath(), "pictures");
		dir.mkdirs();
		// The name combines action, type and capture time. For example, action 42, type 1 and time
		// 5000 give asap_42_1_5000.jpg.
		photoFile = new File(dir, "asap_" + actionExtId + "_" + fototype + "_" + CommService.getTime() + ".jpg");
		Uri uri = FileProvider.getUriForFile(this, "cz.sytanor.android.asap.fileprovider", photoFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// Lets the camera app write the photo into this app's file through the content URI.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a non-empty file counts. A canceled camera leaves no photo, and photoFile is
		// cleared below in every case.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && photoFile != null && photoFile.length() > 0) {
			takenPhoto = photoFile;
			recordTakenPhoto();
		}
		photoFile = null;
		// the preview closed on a cancel or the app's end: this screen hands it on
		if (data != null) {
			canceled = data.getBooleanExtra("canceled", false);
			endApp = data.getBooleanExtra("absoluteEnd", false);
			if (canceled || endApp) {
				finish();
			}
		}
	}

	private void recordTakenPhoto() {
		if (commService != null && takenPhoto != null) {
			int line = commService.ds.getPictures(actionExtId, fototype).size();
			commService.ds.createPicture(actionExtId, fototype, line, 0, takenPhoto.getAbsolutePath(), takenPhoto.getAbsolutePath());
			// Cleared so that a later onServiceConnected does not record the same photo again.
			takenPhoto = null;
		}
	}

	/** Thumbnails of the photos taken; a tap opens the preview, where a photo can be deleted. */
	private void showPictures() {
		LinearLayout pictures = (LinearLayout) findViewById(R.id.pictures);
		pictures.removeAllViews();
		List<Picture> list = commService.ds.getPictures(actionExtId, fototype);
		for (final Picture picture : list) {
			ImageView thumbnail = new ImageView(this);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of the width and height. A 4000x3000 photo becomes 500x375
			// before it is shown at 160x160 pixels.
			options.inSampleSize = 8;
			Bitmap bitmap = BitmapFactory.decodeFile(picture.getFileName(), options);
			// A file that cannot be decoded leaves an empty view, but tapping it still opens the
			// preview.
			if (bitmap != null) {
				thumbnail.setImageBitmap(bitmap);
			}
			thumbnail.setLayoutParams(new LinearLayout.LayoutParams(160, 160));
			thumbnail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(MakeFotoActivity.this, ImagePreviewActivity.class);
					i.putExtra("actionExtId", actionExtId);
					i.putExtra("line", picture.getLine());
					i.putExtra("linePosition", picture.getLinePosition());
					i.putExtra("type", fototype);
					i.putExtra("extra", fototype == Picture.PICTURE_TYPE_EXTRA);
					// The preview's result returns to onActivityResult under code 0, where only
					// its canceled and absoluteEnd extras matter.
					startActivityForResult(i, 0);
				}
			});
			pictures.addView(thumbnail);
		}
		Button done = (Button) findViewById(R.id.done);
		// Done is enabled when at least one picture exists or when this photo type is not
		// required.
		boolean enabled = !list.isEmpty() || !required();
		done.setEnabled(enabled);
		done.setBackgroundResource(enabled ? R.drawable.button_zeleny : R.drawable.button_sedy);
	}

	private boolean required() {
		ActionData ad = commService.getActionDataExtId(actionExtId);
		// Without action data nothing is required, so done stays enabled.
		if (ad == null) {
			return false;
		}
		// Incident photos follow the target-pictures flag and service photos the service-pictures
		// flag. Extra photos are never required.
		return fototype == Picture.PICTURE_TYPE_INCIDENT ? ad.getTargetPicturesRequired()
				: fototype == Picture.PICTURE_TYPE_SERVICE && ad.getServicePicturesRequired();
	}

	/** The photos not yet sent are stored as pending data and go to the server. */
	private void done() {
		if (commService != null) {
			for (Picture picture : commService.ds.getPictures(actionExtId, fototype)) {
				// Only unsent pictures are queued. The row stores the photo type in its state
				// field, the file time, the path and the file name.
				if (!picture.getSent()) {
					File file = new File(picture.getFileName());
					commService.ds.createStoredData(0, carExtId, actionExtId, file.lastModified(), fototype, 0, 0, 0, 0,
							file.getAbsolutePath(), file.getName(), 0, 1);
				}
			}
			// Sending uses the network, so it runs off the main thread. The synchronized send
			// method keeps this thread and the service's own sender thread from overlapping.
			new Thread() {
				public void run() {
					commService.sendStoredDataNotThreaded();
				}
			}.start();
		}
		// The screen closes even without a bound service, but then nothing is queued.
		finish();
	}

	@Override
	public void onBackPressed() {
		back = true;
		finish();
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putExtra("actionExtId", actionExtId);
		intent.putExtra("type", fototype);
		if (endApp) {
			intent.putExtra("absoluteEnd", true);
		} else if (canceled) {
			intent.putExtra("canceled", true);
		} else if (switched) {
			intent.putExtra("actionType", actionType);
			intent.putExtra("switched", true);
		} else {
			intent.putExtra("fototype", fototype);
			intent.putExtra("move", move);
			if (back) {
				// The back key depends on the type: back1 for incident photos, back2 for service
				// photos and back for extra photos.
				intent.putExtra(fototype == Picture.PICTURE_TYPE_INCIDENT ? "back1" : fototype == Picture.PICTURE_TYPE_SERVICE ? "back2" : "back", true);
			}
		}
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
