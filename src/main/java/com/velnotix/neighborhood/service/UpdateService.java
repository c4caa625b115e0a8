/*
 * Checks a server for a newer build of the app, downloads the package file and hands it to the
 * system installer. Each step is a command to this service: checkUpdate fetches the version info
 * on a worker thread and records the expected checksum and download URL in fields, and an
 * ACTION_UPDATE or ACTION_UPDATE_SILENT start launches a FileDownloadThread. That thread reports
 * through UpdateHandler, which runs on the main thread. The handler verifies the finished file off
 * the main thread, then either starts the installer or moves the download to another storage
 * location. Progress, results and failures reach the UI through local broadcasts, or through
 * notifications whose taps start the service again.
 */
package com.velnotix.neighborhood.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.android.volley.Request;
import com.velnotix.neighborhood.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ApiRequest;
import unnamed.BaseRequestBuilder;
import unnamed.FileDownloadThread;
import unnamed.Md5Utils;
import unnamed.UserPrefs;
import com.google.gson.JsonObject;

public class UpdateService extends Service {

	public static final String ACTION_CHECK_UPDATE = "com.velnotix.neighborhood.CHECK_UPDATE";
	public static final String ACTION_CHECK_UPDATE_SILENT = "com.velnotix.neighborhood.CHECK_UPDATE_SILENT";
	/**
	 * Listeners get a boolean "result" extra, plus "content" when a newer build exists; progress
	 * broadcasts carry "progress" and "total_size" in bytes.
	 */
	public static final String BROADCAST_CHECK_UPDATE_COMPLETED = "com.velnotix.neighborhood.UPDATE_CHECK_COMPLETED";
	public static final String BROADCAST_UPDATE_PROGRESS = "com.velnotix.neighborhood.UPDATE_PROGRESS";
	public static final String BROADCAST_UPDATE_FAILED = "com.velnotix.neighborhood.UPDATE_FAILED";

	public static final String ACTION_UPDATE = "com.velnotix.neighborhood.UPDATE";
	public static final String ACTION_UPDATE_SILENT = "com.velnotix.neighborhood.UPDATE_SILENT";

	public static final String ACTION_CANCEL_UPDATE = "com.velnotix.neighborhood.CANCEL_UPDATE";
	public static final String ACTION_PAUSE_UPDATE = "com.velnotix.neighborhood.PAUSE_UPDATE";
	public static final String ACTION_RESUME_UPDATE = "com.velnotix.neighborhood.RESUME_UPDATE";

	/**
	 * NOTIFICATION_OPERATION is used only as the PendingIntent request code; the other three are
	 * notification ids.
	 */
	private static final int NOTIFICATION_OPERATION = 7;
	private static final int NOTIFICATION_DOWNLOAD_PROGRESS = 2;
	private static final int NOTIFICATION_PAUSED = 3;
	private static final int NOTIFICATION_DOWNLOAD_FAILED = 4;

	/**
	 * Both are filled in by checkUpdate. md5Code is read later by isApkIntact and by the handler's
	 * post-download check.
	 */
	private String downloadUrl;
	private String md5Code;

	private LocalBroadcastManager localBroadcastManager;
	private FileDownloadThread downloadTask;
	private ExecutorService executor;
	private Handler handler;

	/**
	 * Index into the external download directories that getApkPath picks from; it goes down by one
	 * on each failed download, and below zero the internal files directory is used.
	 */
	private int retryCount;
	/**
	 * The last action started, kept so a failed download can be restarted.
	 */
	private String action;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Runs checksum hashing and response parsing so none of it blocks the main thread.
		executor = Executors.newCachedThreadPool();
		// onCreate runs on the main thread, so the handler binds to the main looper and every
		// message below is handled there.
		handler = new UpdateHandler(this);
	}

	/**
	 * Holds the service only weakly, so pending messages do not keep a destroyed service alive;
	 * each message is dropped once the service is gone.
	 */
	private static class UpdateHandler extends Handler {
		private WeakReference<UpdateService> serviceRef;
		private NotificationCompat.Builder notificationBuilder;

		public UpdateHandler(UpdateService service) {
			this.serviceRef = new WeakReference<>(service);

			// Tapping the progress notification sends ACTION_PAUSE_UPDATE to the service.
			PendingIntent pendingIntent = PendingIntent.getService(
					service,
					0,
					new Intent(service, UpdateService.class)
							.setAction(ACTION_PAUSE_UPDATE),
					PendingIntent.FLAG_UPDATE_CURRENT);
			this.notificationBuilder = new NotificationCompat.Builder(service);
			// One builder is reused for every progress update, so only the bar and text change
			// between notifications; ongoing stops the user from swiping it away.
			notificationBuilder.setOngoing(true);
			notificationBuilder.setAutoCancel(true);
			notificationBuilder.setSmallIcon(R.drawable.ic_notification);
			notificationBuilder.setContentTitle(service.getString(R.string.update_download_progress_notification_title));
			notificationBuilder.setContentText(service.getString(R.string.update_download_progress_notification_content,
					0f, 0f, 0));
			notificationBuilder.setContentIntent(pendingIntent);
		}

		@Override
		public void handleMessage(Message msg) {
			final UpdateService service = serviceRef.get();
			if (service == null) {
				return;
			}

			// Codes 1 and 3 are posted by this class. Codes 0 and 2 are posted by nothing here,
			// but the handler is handed to each FileDownloadThread.
			switch (msg.what) {
				// download progress
				case 0:
					service.localBroadcastManager.sendBroadcast(
							new Intent(BROADCAST_UPDATE_PROGRESS)
									.putExtra("progress", msg.arg1)
									.putExtra("total_size", msg.arg2));

					// arg1 is bytes received and arg2 the total. For example, 5242880 of 10485760
					// shows 5.0 of 10.0 MB at 50%. Once arg1 reaches arg2, the download counts as
					// finished and obj carries the file path.
					if (msg.arg1 < msg.arg2) {
						notificationBuilder.setProgress(msg.arg2, msg.arg1, false);
						notificationBuilder.setContentText(
								service.getString(R.string.update_download_progress_notification_content,
										(float) msg.arg1 / 1024 / 1024,
										(float) msg.arg2 / 1024 / 1024,
										(int) ((float) msg.arg1 / msg.arg2 * 100)));
						NotificationManagerCompat.from(service).notify(NOTIFICATION_DOWNLOAD_PROGRESS,
								notificationBuilder.build());
					} else {
						NotificationManagerCompat.from(service).cancel(NOTIFICATION_DOWNLOAD_PROGRESS);

						// download finished: verify the checksum off the main thread
						final String filePath = (String) msg.obj;
						// Hashing a whole package is slow, so it runs on the executor, and the
						// result comes back to this handler as code 3 (install) or code 1 (fail).
						service.executor.execute(new Runnable() {
							@Override
							public void run() {
								UpdateService service = serviceRef.get();
								try {
									FileInputStream fis = new FileInputStream(filePath);
									if (service != null && service.md5Code != null
											&& service.md5Code.equalsIgnoreCase(
											Md5Utils.getMd5(fis))) {
										Message msg = Message.obtain();
										msg.what = 3;
										msg.obj = filePath;
										sendMessage(msg);
									} else {
										sendEmptyMessage(1);
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									sendEmptyMessage(1);
								}
							}
						});
					}
					break;
				// download failed: retry with the next storage location
				case 2:
					// Example with one external directory: the first download uses files[0] with
					// retryCount 0. A failure drops it to -1 and restarts the service, and
					// getApkPath then returns the internal path. A second failure finds -1 and
					// ends in code 1.
					if (service.retryCount >= 0) {
						--service.retryCount;
						if (!TextUtils.isEmpty(service.action)) {
							service.action = ACTION_UPDATE;
						}
						service.startService(new Intent(service, UpdateService.class)
								.setAction(service.action));
					} else {
						sendEmptyMessage(1);
					}
					break;
				// update failed
				case 1: {
					NotificationManagerCompat.from(service).cancel(NOTIFICATION_DOWNLOAD_PROGRESS);
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service);
					notificationBuilder.setAutoCancel(true);
					notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
					// Tapping the failure notification starts a full ACTION_UPDATE again.
					notificationBuilder.setContentIntent(PendingIntent.getService(service, NOTIFICATION_OPERATION,
							new Intent(service, UpdateService.class)
									.setAction(ACTION_UPDATE),
							PendingIntent.FLAG_UPDATE_CURRENT));
					notificationBuilder.setSmallIcon(R.drawable.ic_notification);
					notificationBuilder.setContentTitle(service.getString(R.string.update_failed_notification_title));
					notificationBuilder.setContentText(service.getString(R.string.update_failed_notification_content));
					NotificationManagerCompat.from(service).notify(NOTIFICATION_DOWNLOAD_FAILED,
							notificationBuilder.build());

					service.localBroadcastManager.sendBroadcast(new Intent(BROADCAST_UPDATE_FAILED));
					break;
				}
				// update verified: start the installer
				case 3:
					// From Android N, file URIs cannot be passed to other apps, so a content URI
					// with a read grant is used. The authority must match the FileProvider
					// declared for this package.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setDataAndType(
										FileProvider.getUriForFile(
												service,
												service.getPackageName() + ".fileprovider",
												new File((String) msg.obj)),
										"application/vnd.android.package-archive")
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						service.startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW)
								.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.setDataAndType(
										Uri.fromFile(new File((String) msg.obj)),
										"application/vnd.android.package-archive");
						service.startActivity(intent);
					}
					break;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action is stored before dispatch so a later retry in the handler can reuse it.
		action = intent.getAction();
		switch (action) {
			case ACTION_CHECK_UPDATE:
				checkUpdate(false);
				break;
			case ACTION_CHECK_UPDATE_SILENT:
				checkUpdate(true);
				break;
			case ACTION_UPDATE:
				// Only one download thread runs at a time; a repeated request while one is alive
				// just makes a silent download visible.
				if (downloadTask == null || !downloadTask.isAlive()) {
					final String path = getApkPath();
					final File file = new File(path);
					if (file.exists()) {
						// an existing package is installed only if its checksum matches
						executor.execute(new Runnable() {
							@Override
							public void run() {
								if (isApkIntact(path)) {
									// Reporting the file length as both progress and total tells
									// listeners the download is already complete before the
									// installer opens.
									localBroadcastManager.sendBroadcast(new Intent(BROADCAST_UPDATE_PROGRESS)
											.putExtra("progress", (int) file.length())
											.putExtra("total_size", (int) file.length()));
									Message msg = Message.obtain();
									msg.what = 3;
									msg.obj = path;
									handler.sendMessage(msg);
								} else if (file.delete()) {
									startService(new Intent(UpdateService.this, UpdateService.class)
											.setAction(ACTION_UPDATE));
								} else {
									handler.sendEmptyMessage(1);
								}
							}
						});
					} else {
						downloadTask = new FileDownloadThread(downloadUrl, path, handler);
						downloadTask.start();
					}
				} else if (downloadTask.isSilent()) {
					downloadTask.setSilent(false);
				}
				break;
			case ACTION_UPDATE_SILENT:
				if (downloadTask == null || !downloadTask.isAlive()) {
					// A silent download skips the existing-file check and writes straight to the
					// current path.
					downloadTask = new FileDownloadThread(downloadUrl, getApkPath(), handler, true);
					downloadTask.start();
				}
				break;
			// Interrupting is the only cancel signal given to the thread; the progress
			// notification is removed even if no thread was running.
			case ACTION_CANCEL_UPDATE:
				if (downloadTask != null && downloadTask.isAlive()) {
					downloadTask.interrupt();
				}
				NotificationManagerCompat.from(this).cancel(NOTIFICATION_DOWNLOAD_PROGRESS);
				break;
			case ACTION_PAUSE_UPDATE:
				if (downloadTask == null) {
					break;
				}
				// The paused notification appears only while the thread is alive. Swiping it away
				// cancels the download, and tapping it resumes.
				downloadTask.setPaused(true);
				if (downloadTask.isAlive()) {
					NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
					notificationBuilder.setAutoCancel(true);
					notificationBuilder.setSmallIcon(R.drawable.ic_notification);
					notificationBuilder.setContentTitle(getString(R.string.update_paused_notification_title));
					notificationBuilder.setContentText(getString(R.string.update_paused_notification_content));
					notificationBuilder.setDeleteIntent(PendingIntent.getService(this,
							NOTIFICATION_OPERATION,
							new Intent(this, UpdateService.class)
									.setAction(ACTION_CANCEL_UPDATE),
							PendingIntent.FLAG_UPDATE_CURRENT));
					notificationBuilder.setContentIntent(PendingIntent.getService(this,
							NOTIFICATION_OPERATION,
							new Intent(this, UpdateService.class)
									.setAction(ACTION_RESUME_UPDATE),
							PendingIntent.FLAG_UPDATE_CURRENT));
					notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
					NotificationManagerCompat.from(this).notify(NOTIFICATION_PAUSED,
							notificationBuilder.build());
				}
				break;
			case ACTION_RESUME_UPDATE:
				if (downloadTask != null && downloadTask.isAlive()) {
					downloadTask.setPaused(false);
				} else {
					// With no live thread to resume, the request becomes a fresh ACTION_UPDATE,
					// which reuses a verified file if one exists.
					intent.setAction(ACTION_UPDATE);
					return onStartCommand(intent, flags, startId);
				}
				break;
		}
		// Each command is handled once; the service is not restarted with a null intent after
		// being killed.
		return START_NOT_STICKY;
	}

	/**
	 * When silent is false, the result goes to broadcast listeners, with a notification only as
	 * fallback. When silent is true, the notification is shown and the download starts without
	 * asking.
	 */
	private void checkUpdate(final boolean silent) {
		new ApiRequest(this)
				.setRedirectToLogin(false)
				.setShowErrorToast(false)
				.setListener(new BaseRequestBuilder.SimpleRequestListener<JsonObject>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(final JsonObject json) {
						// Parsing the package archive and hashing it are slow, so the response is
						// handled on the executor rather than on the main thread.
						executor.execute(new Runnable() {
							@Override
							public void run() {
								final JsonObject value = json.getAsJsonObject("data");
								String apkFilePath = getApkPath();
								PackageInfo apkInfo = getPackageManager().getPackageArchiveInfo(apkFilePath, 0);
								FileInputStream fis = null;
								try {
									// Stored before anything else, so later integrity checks use
									// the server's checksum even if this run returns early.
									md5Code = value.getAsJsonPrimitive("md5_code").getAsString();
									PackageInfo myInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
									String md5Calculated = null;
									if (apkInfo != null) {
										try {
											fis = new FileInputStream(apkFilePath);
											md5Calculated = Md5Utils.getMd5(fis);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
										// an already downloaded, newer and intact package can be installed directly
										if (apkInfo.versionCode > myInfo.versionCode
												&& md5Calculated != null
												&& md5Calculated.equalsIgnoreCase(md5Code)) {
											// sendBroadcast returns false when no receiver is
											// registered, so the user is told by notification
											// instead.
											if (!silent) {
												Intent intent = new Intent(BROADCAST_CHECK_UPDATE_COMPLETED)
														.putExtra("result", true)
														.putExtra("content", value.get("upgrade").getAsString());
												if (!localBroadcastManager.sendBroadcast(intent)) {
													showUpdateNotification();
												}
											} else {
												showUpdateNotification();
											}
											return;
										}
									}
									// Reached when no usable newer package is present, so any
									// stale or partial file is removed before a new download.
									new File(apkFilePath).delete();
									if (myInfo.versionCode < value.getAsJsonPrimitive("latest_version").getAsInt()) {
										downloadUrl = value.getAsJsonPrimitive("download_url").getAsString();
										// Joins the query parameter with the right separator:
										// "a.apk" becomes "a.apk?telephone=…" and "a.apk?v=2"
										// becomes "a.apk?v=2&telephone=…".
										if (!downloadUrl.contains("?")) {
											downloadUrl += "?";
										} else if (!downloadUrl.endsWith("&")) {
											downloadUrl += "&";
										}
										downloadUrl += "telephone=" + new UserPrefs(UpdateService.this).user().get();

										if (!silent) {
											Intent intent = new Intent(BROADCAST_CHECK_UPDATE_COMPLETED)
													.putExtra("result", true)
													.putExtra("content", value.get("upgrade").getAsString());
											if (!localBroadcastManager.sendBroadcast(intent)) {
												showUpdateNotification();
											}
										} else {
											showUpdateNotification();
											// The silent path announces the update and starts
											// downloading at once, without waiting for a tap.
											startService(new Intent(UpdateService.this, UpdateService.class)
													.setAction(ACTION_UPDATE_SILENT));
										}
									} else {
										// Sent whether or not the check was silent, telling
										// listeners no newer version exists.
										localBroadcastManager.sendBroadcast(
												new Intent(BROADCAST_CHECK_UPDATE_COMPLETED)
														.putExtra("result", false));
									}
								} catch (PackageManager.NameNotFoundException | RuntimeException e) {
									// Missing JSON fields and an unknown package both end here; no
									// result broadcast is sent in that case.
									e.printStackTrace();
								} finally {
									if (fis != null) {
										try {
											fis.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}
							}
						});
					}

					private void showUpdateNotification() {
						// No update notification appears while a download is already running; a
						// new one replaces any earlier failure notice.
						if (downloadTask != null && downloadTask.isAlive()) {
							return;
						}
						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(UpdateService.this);
						notificationBuilder.setSmallIcon(R.drawable.ic_notification);
						notificationBuilder.setAutoCancel(true);
						notificationBuilder.setContentIntent(PendingIntent.getService(UpdateService.this,
								NOTIFICATION_OPERATION,
								new Intent(UpdateService.this, UpdateService.class)
										.setAction(ACTION_UPDATE),
								PendingIntent.FLAG_UPDATE_CURRENT));
						notificationBuilder.setContentTitle(getString(R.string.update_notification_title,
								getString(R.string.app_name)));
						notificationBuilder.setContentText(getString(R.string.update_notification_content));
						notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

						NotificationManagerCompat.from(UpdateService.this).cancel(NOTIFICATION_DOWNLOAD_FAILED);
						NotificationManagerCompat.from(UpdateService.this).notify(
								1, notificationBuilder.build());
					}
				})
				.request(Request.Method.GET, String.format(Locale.US, "%s/%s/%s",
						"appversion/latest", "halou", "100"));
	}

	private boolean isApkIntact(String path) {
		// Without a checksum from a successful check, no file counts as intact, so an existing
		// file is deleted and downloaded again.
		if (md5Code == null) {
			return false;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(path);
			return md5Code.equalsIgnoreCase(Md5Utils.getMd5(fis));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String getApkPath() {
		// Entries for storage that is not available can be null, which is why the loop skips them.
		File[] files = ContextCompat.getExternalFilesDirs(this, Environment.DIRECTORY_DOWNLOADS);
		if (files != null) {
			// Clamps the index into the array; with retryCount 0 and any non-empty array, the
			// first directory is tried first.
			if (retryCount == Integer.MIN_VALUE || retryCount > files.length - 1) {
				retryCount = files.length - 1;
			}
			// the position reached is kept so that a retry starts from the next location
			while (retryCount >= 0) {
				if (files[retryCount] != null) {
					return files[retryCount].getAbsolutePath() + File.separator + "Neighborhood.apk";
				}
				--retryCount;
			}
		}
		// Reached when every external directory is null or the index has gone below zero.
		return getFilesDir().getAbsolutePath() + File.separator + "Neighborhood.apk";
	}
}
