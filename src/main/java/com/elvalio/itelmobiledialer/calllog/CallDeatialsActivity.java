/*
 * Shows one call-log entry, found by the row ID passed in the launching intent, and plays its
 * recording when a usable file exists. onCreate reads the row through DataHelper, fills the
 * labels, and shows the player only when the recording file exists and is non-empty. Playback
 * state is shared by mp, the isPaused flag and mUpdateTimeTask, which the Handler reposts every
 * 100 ms while playing to refresh the time labels and seek bar. Seek-bar drags stop that task,
 * seek, and start it again. onClick dispatches on the clicked view's ID; both delete paths ask for
 * confirmation, then remove the recording file and the log row and close the screen.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.mobiledialer.fanytel.fanytel.R;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallDeatialsActivity extends Activity implements
		MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Intent extra key for the row ID read in onCreate; if the extra is absent, ID stays 0.
	 */
	public static final String CALL_DETAILS_ID = "call_details_id";
	public static final String AUDIO_FILE_PATH = "audio_file_path";

	private ImageView contactImage;
	private TextView contactName;
	private TextView contactNumber;
	private TextView dateView;
	private TextView callType;
	private TextView callTime;
	private TextView callDuration;
	private TextView sizeView;

	private LinearLayout playerContainer;
	
	private ImageButton play; // the play button

	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;
	/**
	 * Created in onCreate and released in onDestroy; playSong resets it and gives it filePath on
	 * each fresh start.
	 */
	private MediaPlayer mp;

	private SeekBar songProgressBar;

	private Utilities utils;
	private Handler mHandler = new Handler();
	/**
	 * True only from a pause on the play button until the next resume or completion, so onClick
	 * can tell a paused player (resume with start) from a stopped one (reload through playSong).
	 */
	private boolean isPaused = false;
	
	/**
	 * Taken from the row's rfilepath column; an empty path hides the player.
	 */
	private String filePath = "";
	/**
	 * Row ID from the intent, used for the lookup in onCreate and by the options and delete
	 * actions.
	 */
	private long ID = 0;

	/**
	 * Periodically updates the player labels and progress bar
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		// Duration and position come from mp in milliseconds and are turned into labels and a bar
		// percentage by Utilities. The task reposts itself only while mp is playing, so the loop
		// ends by itself after a pause or completion; resuming calls updateProgressBar to start it
		// again.
		public void run() {
			if(mp != null) {
				long totalDuration = mp.getDuration();
				long currentDuration = mp.getCurrentPosition();

				// Displaying Total Duration time
				songTotalDurationLabel.setText("" + utils.milliSecondsToTimer(totalDuration));
				
				// Displaying time completed playing
				songCurrentDurationLabel.setText("" + utils.milliSecondsToTimer(currentDuration));

				// Updating progress bar
				int progress = utils.getProgressPercentage(currentDuration, totalDuration);
				// The bar's range is 0 to 100, set in playSong, so this is a percentage rather
				// than a position in milliseconds.
				songProgressBar.setProgress(progress);

				// Running this task again after 100 milliseconds while playing
				if(mp.isPlaying())
					mHandler.postDelayed(this, 100);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = this.getWindow();

		// Drawing the system bar backgrounds with translucency cleared lets the status bar take
		// the app color below; setStatusBarColor exists only from Lollipop, hence the version
		// check.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}
		
		setContentView(R.layout.call_details_layout);

		// All player buttons
		songProgressBar = (SeekBar)findViewById(R.id.songProgressBar);
		songCurrentDurationLabel = (TextView)findViewById(R.id.currentDuration);
		songTotalDurationLabel = (TextView)findViewById(R.id.totalDuration);
		play = (ImageButton)findViewById(R.id.play);
		// No data source is set here; playSong sets it on the first play.
		mp = new MediaPlayer();
		utils = new Utilities();

		// Listeners
		songProgressBar.setOnSeekBarChangeListener(this); // Important
		// The completion callback resets isPaused and the play icon, so the next click starts from
		// the beginning through playSong.
		mp.setOnCompletionListener(this); // Important

		contactImage = (ImageView) findViewById(R.id.contact_image);

		contactName = (TextView) findViewById(R.id.contact_name);
		contactNumber = (TextView) findViewById(R.id.contact_number);
		dateView = (TextView) findViewById(R.id.date);
		callDuration = (TextView) findViewById(R.id.callDuration);
		callType = (TextView) findViewById(R.id.callType);
		callTime = (TextView) findViewById(R.id.time);
		sizeView = (TextView) findViewById(R.id.fileSize);
		
		playerContainer = (LinearLayout) findViewById(R.id.player_container);

		Intent intent = getIntent();
		if (intent != null) {
			if(intent.hasExtra(CALL_DETAILS_ID)) {
				// The default 0 is used if the extra holds no long value.
				ID = intent.getLongExtra(CALL_DETAILS_ID, 0);
			}
		}

		DataHelper dataHelper = DataHelper.getInstance(CallDeatialsActivity.this);
		Cursor cursor = dataHelper.getCallLogsByID(ID);

		if (cursor == null) {
			Toast.makeText(this, "Call Details not found", Toast.LENGTH_LONG)
					.show();
			finish();
		}
		// Any exception while reading columns or parsing is caught at the end and only printed, so
		// views after the failing step keep their layout defaults.
		try {
			cursor.moveToFirst();
			String number = cursor.getString(cursor
					.getColumnIndex("number"));
			String duration = cursor.getString(cursor
					.getColumnIndex("duration"));
			int type = cursor.getInt(cursor
					.getColumnIndex("type"));
			filePath = cursor.getString(cursor
					.getColumnIndex("rfilepath"));
			
			File r_file = new File(filePath);
			
			// The player shows only when a path is stored and the file exists with a nonzero
			// length; an empty path, a missing file or an empty file all hide it.
			if (filePath.length() < 1) {
				playerContainer.setVisibility(View.GONE);
			} else if (r_file.exists() && r_file.length() > 0) {
				playerContainer.setVisibility(View.VISIBLE);
			} else {
				playerContainer.setVisibility(View.GONE);
			}
			
			// The date column holds epoch milliseconds, passed to new Date; the pattern prints
			// full weekday and month names in the default locale.
			SimpleDateFormat formatter = new SimpleDateFormat("EEEE MMMM dd, yyyy");
			String date = formatter.format(new Date(cursor.getLong(cursor.getColumnIndex("date"))));

			contactNumber.setText(number);
			dateView.setText(date);

			// Type codes: 1 is answered, 0 dialed, 2 missed; any other value leaves the label
			// empty.
			if (type == 1) {
				callType.setText("Answered");
			} else if (type == 0) {
				callType.setText("Dialed");
			} else if (type == 2) {
				callType.setText("Missed");
			} else {
				callType.setText("");
			}

			String name = ContactEngine.getContactNamefromNumber(this, number);

			// A null or empty contact name shows the unknown-string resource instead.
			if (name == null || name.equals("")) {
				contactName.setText(getString(R.string.unknown));
			} else {
				contactName.setText(name);
			}

			// Without a contact photo, a placeholder drawable is shown.
			Bitmap bitmap = ContactEngine.loadContactPhoto(this, number);
			if (bitmap == null) {
				contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
			} else {
				contactImage.setImageBitmap(bitmap);
			}
			
			long longTime = cursor.getLong(cursor.getColumnIndex("date"));
			Date resultdate = new Date(longTime);
			// The same date column again, shown as a short time in the default locale.
			callTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(resultdate));

			// The value is read as milliseconds and shown as minutes and seconds; e.g. 75000 shows
			// 01:15.
			long ms = Long.parseLong(duration);
			// A null or non-numeric duration throws in parseLong; the outer catch takes it, so the
			// size label below stays unset.
			callDuration.setText(String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60));

			String size = "";
			// Integer division truncates. For example, 512000 bytes gives 500 in the first test
			// and shows "500 KB", while 3145728 bytes gives 3072 KB, so the second branch shows
			// 3145728/1048576 = "3 MB".
			if((r_file.length()/1024) < 1024) {
				size = String.valueOf(r_file.length()/1024) + " KB";
			} else if((r_file.length()/1024) > 1024) {
				size = String.valueOf(r_file.length()/(1024*1024)) + " MB";
			} else {
				size = String.valueOf(r_file.length()) + " Bytes";
			}

			sizeView.setText("(Size - " + size + ")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the recorded file from the beginning
	 * */
	public void playSong() {
		// Play song
		try {
			// reset returns the player to its idle state so setDataSource is allowed again after
			// an earlier play or completion; prepare is synchronous and blocks until the file is
			// ready.
			mp.reset();
			mp.setDataSource(filePath);
			mp.prepare();
			mp.start();

			// set Progress bar values
			songProgressBar.setProgress(0);
			// The 0 to 100 range matches the percentage from getProgressPercentage and the input
			// that progressToTimer converts back in onStopTrackingTouch.
			songProgressBar.setMax(100);

			// Updating progress bar
			updateProgressBar();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}   
	}

	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar() {
		// The first refresh runs after 100 ms; the task then reposts itself while mp is playing.
		mHandler.postDelayed(mUpdateTimeTask, 100);        
	}  

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

	}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * When user stops moving the progress hanlder
	 * Sets the media player to that duration which is marked by user on seekbar
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Updates stop during the seek so the task can't overwrite the dragged value;
		// progressToTimer turns the 0 to 100 bar value into a millisecond position within
		// totalDuration.
		mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = mp.getDuration();
		int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

		// forward or backward to certain seconds
		mp.seekTo(currentPosition);

		// update timer progress again
		updateProgressBar();
	}

	/**
	 * On playback completed, resets the play button
	 * */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		// Clearing the flag makes the next play click take the fresh-start branch in onClick.
		isPaused = false;
		play.setImageResource(R.drawable.player_play_up);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// The posted update task is removed too, so no refresh runs after the screen is destroyed.
		mp.release();
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	public void onClick(View v) {
		// The play button has three states. If the player is not playing and not paused, playback
		// starts fresh. If paused, start resumes from the paused position. If playing, it is
		// paused and the flag is set.
		switch (v.getId()) {
			case R.id.play:
				// check for already playing
				if(mp != null && !mp.isPlaying() && !isPaused){ 
					playSong();
					play.setImageResource(R.drawable.player_play_pause);
					isPaused = false;
				}else {
					if (isPaused && mp != null) {
						mp.start();
						play.setImageResource(R.drawable.player_play_pause);
						isPaused = false;
						updateProgressBar();
					} else if (!isPaused && mp != null) {
						isPaused = true;
						mp.pause();
						play.setImageResource(R.drawable.player_play_up);
						// After a pause this gives one last refresh of the labels; the task does
						// not repost because mp is no longer playing.
						updateProgressBar();
					}
				}
				break;
			case R.id.cd_options_button:
				optionsDialog(ID);
				break;
			case R.id.back_button:
				finish();
				break;
			case R.id.delete_call_log:
				deleteRecordedFile(ID);
				break;

			case R.id.contactHolder:
				// The shown number goes in the "startcall" extra of a local broadcast, so only
				// receivers registered with LocalBroadcastManager in this process get it.
				Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
				intent.putExtra("startcall", contactNumber.getText().toString());
				LocalBroadcastManager.getInstance(CallDeatialsActivity.this).sendBroadcast(intent);
				break;
		}
	}

	/**
	 * Builds the options dialog; id is passed through to the delete action, while send and share
	 * use filePath.
	 */
	private void optionsDialog(final long id) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.call_details_option_dialog);
		// A transparent window background lets only the custom layout's own shapes show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		ImageButton deleteButton = (ImageButton) dialog.findViewById(R.id.cd_delete_button);
		ImageButton sendButton = (ImageButton) dialog.findViewById(R.id.cd_send_button);
		ImageButton whatsAppButton = (ImageButton) dialog.findViewById(R.id.cd_whats_app_button);
		ImageButton cancelButton = (ImageButton) dialog.findViewById(R.id.cd_cancel_button);

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				deleteRecordedFile(id);
				dialog.dismiss();
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts(
						"mailto", "recipient@example.com", null));
				sendIntent.setType("plain/text");
				sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
				startActivity(sendIntent);
				dialog.dismiss();
			}
		});

		whatsAppButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The package lookup succeeds only if the target app is installed; otherwise the
				// NameNotFoundException branch shows a toast and leaves the dialog open.
				final String packageName = "com.whatsapp";
				PackageManager pkManager = getPackageManager();
				try {
					// throws NameNotFoundException when WhatsApp is not installed
					pkManager.getPackageInfo(
							packageName,
							PackageManager.GET_META_DATA);

					Intent shareFileIntent = new Intent();
					shareFileIntent.setAction(Intent.ACTION_SEND);
					shareFileIntent.setType("text/plain");
					shareFileIntent.putExtra(
							android.content.Intent.EXTRA_STREAM,
							Uri.parse("file://" + filePath));
					// setPackage limits delivery to that one app; if it has no matching activity,
					// startActivity throws ActivityNotFoundException, which is caught below.
					shareFileIntent.setPackage("com.whatsapp");
					startActivity(shareFileIntent);
					dialog.dismiss();
				} catch (PackageManager.NameNotFoundException e) {
					Toast.makeText(
							getApplicationContext(),
							"WhatsApp not Installed in this device",
							Toast.LENGTH_SHORT).show();
				} catch (ActivityNotFoundException e) {

					Toast.makeText(getApplicationContext(),
							"Application not installed.", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void deleteRecordedFile(final long id) {
		// The "yes" label is on the negative button and "no" on the positive one, so the delete
		// runs from the negative button; "no" has a null listener and only closes the dialog.
		new AlertDialog.Builder(CallDeatialsActivity.this)
				.setMessage(
						"Do you really want to delete the History")
				.setNegativeButton(R.string.yes_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
								int which) {
								// The file goes first because deleteFilesUsingID fetches its path
								// through DataHelper by this same ID.
								deleteFilesUsingID(id);

								// The single ID is passed as a delimited-list string, the form
								// deleteCallLogByDelimitedIDs takes.
								DataHelper.getInstance(CallDeatialsActivity.this)
										.deleteCallLogByDelimitedIDs(String.valueOf(id));
								finish();
							}
						})
				.setPositiveButton(R.string.no_button, null).create().show();
	}

	public void deleteFilesUsingID(long id) {
		// The path comes from DataHelper rather than filePath, so this works for any ID passed in.
		// File.delete reports a missing file by returning false; the catch only logs exceptions
		// such as one from a null path.
		String selectedpath = DataHelper.getInstance(CallDeatialsActivity.this)
				.getFilePath(id);

		try {
			File myFile = new File(selectedpath);
			myFile.delete();
		} catch (Exception e) {
				Log.v("CallDetailsLog", "File Delete Error: " + e.getMessage());
		}
	}

}
