/*
 * Synchronizes save files between the local saves directory and Steam Cloud through Steamworks
 * remote storage. It also offers single-file read, write, delete and query calls. init() must run
 * first because it creates the storage object; until then every call reports the cloud as disabled
 * and returns false, -1, 0 or an empty array. The sync runs once inside init: a download pass over
 * cloud .sav files, then an upload pass over local saves, each deciding per file by size and
 * modification time.
 */
package eu.valvavia.officemanagement101.desktop.integrations;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.StreamUtils;
import com.codedisaster.steamworks.SteamAPICall;
import com.codedisaster.steamworks.SteamPublishedFileID;
import com.codedisaster.steamworks.SteamRemoteStorage;
import com.codedisaster.steamworks.SteamRemoteStorageCallback;
import com.codedisaster.steamworks.SteamResult;
import com.codedisaster.steamworks.SteamUGCHandle;

import eu.valvavia.officemanagement101.integration.CloudIntegration;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.saving.SaveLoad;
import eu.valvavia.officemanagement101.settings.Settings;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class SteamCloudIntegration implements CloudIntegration {

	private SteamRemoteStorage remoteStorage;

	public void init() {
		Log.debug("Initializing Steam Cloud");
		// Every callback is empty, so the results of async writes and other storage events are not
		// acted on.
		remoteStorage = new SteamRemoteStorage(new SteamRemoteStorageCallback() {

			public void onFileShareResult(SteamUGCHandle hFile, String pchFileName, SteamResult result) {
			};

			public void onFileWriteAsyncComplete(SteamResult result) {
			};

			public void onFileReadAsyncComplete(SteamAPICall hReadCall, SteamResult result, int offset, int read) {
			};

			public void onDownloadUGCResult(SteamUGCHandle hFile, SteamResult result) {
			};

			public void onPublishFileResult(SteamPublishedFileID publishedFileId, boolean needsToAcceptWLA,
					SteamResult result) {
			};

			public void onUpdatePublishedFileResult(SteamPublishedFileID publishedFileId, boolean needsToAcceptWLA,
					SteamResult result) {
			};

			public void onPublishedFileSubscribed(SteamPublishedFileID publishedFileId, int appID) {
			};

			public void onPublishedFileUnsubscribed(SteamPublishedFileID publishedFileId, int appID) {
			};

			public void onPublishedFileDeleted(SteamPublishedFileID publishedFileId, int appID) {
			};
		});

		// isCloudEnabled needs both the account switch and the app switch on.
		if (isCloudEnabled()) {
			String[] cloudFiles = getFilesOnCloud();

			for (String cloudFileName : cloudFiles) {
				// Only .sav names are synced; other cloud files are ignored.
				if (cloudFileName.endsWith(".sav")) {
					if (!Settings.getSavesDir().child(cloudFileName).exists()) {
						if (readFileFromCloud(Settings.getSavesDir().child(cloudFileName))) {
							Log.debug("Downloaded " + cloudFileName + " from Steam cloud");
						}
					} else {
						try {
							if (getFileSizeOnCloud(cloudFileName) != Settings.getSavesDir().child(cloudFileName)
									.length()) {
								// Cloud timestamps are seconds and lastModified is milliseconds,
								// hence the * 1000. The local copy is replaced only if the sizes
								// differ and the cloud copy is newer, e.g. cloud 2000 s becomes
								// 2,000,000 ms, which beats a local 1,500,000 ms. Equal sizes skip
								// the file whatever its contents.
								if (getFileTimestampOnCloud(cloudFileName) * 1000L > Settings.getSavesDir()
										.child(cloudFileName).lastModified()) {
									if (readFileFromCloud(Settings.getSavesDir().child(cloudFileName))) {
										Log.debug("Downloaded " + cloudFileName + " from Steam cloud");
									}
								}
							}
						} catch (Exception e) {
							Log.error("Could not download " + cloudFileName + " to Steam cloud!");
						}
					}
				}
			}
			// This runs after the download pass, so a file just fetched matches the cloud size and
			// is not sent back.
			String[] saveGames = SaveLoad.getSaveNames(true);
			for (String saveGame : saveGames) {
				String saveFileName = saveGame + ".sav";

				if (!fileExistsOnCloud(saveFileName)) {
					FileHandle file = Settings.getSavesDir().child(saveFileName);
					try {
						// A save missing on the cloud is uploaded asynchronously, and its
						// completion result goes only to the empty callback.
						remoteStorage.fileWriteAsync(saveFileName, map(file));
					} catch (Exception e) {
						Log.error("Could not upload" + saveFileName + " to Steam cloud!");
					}
				} else {
					FileHandle file;
					try {
						file = Settings.getSavesDir().child(saveFileName);
						if (getFileSizeOnCloud(saveFileName) != file.length()) {
							// Mirror of the download rule: upload only when the sizes differ and
							// the local file is newer.
							if (getFileTimestampOnCloud(saveFileName) * 1000L < file.lastModified()) {
								remoteStorage.fileWriteAsync(saveFileName, map(file));
							}
						}
					} catch (Exception e) {
						Log.error("Could not upload" + saveFileName + " to Steam cloud!");
					}
				}
			}
		} else {
			Log.debug("Cloud disabled");
		}
	}

	private MappedByteBuffer map(FileHandle file) {
		return map(file, FileChannel.MapMode.READ_ONLY);
	}

	/**
	 * Maps the whole file, from byte 0 to its length. Classpath files are rejected because there
	 * is no file on disk to open.
	 */
	private MappedByteBuffer map(FileHandle file, FileChannel.MapMode mode) {
		if (file.type() == Files.FileType.Classpath)
			throw new GdxRuntimeException("Cannot map a classpath file: " + this);
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file.file(), mode == FileChannel.MapMode.READ_ONLY ? "r" : "rw");
			FileChannel fileChannel = raf.getChannel();
			MappedByteBuffer map = fileChannel.map(mode, 0, file.length());
			map.order(ByteOrder.nativeOrder());
			return map;
		} catch (Exception ex) {
			throw new GdxRuntimeException("Error memory mapping file: " + file + " (" + file.type() + ")", ex);
		} finally {
			// Closing the file after mapping is fine: in Java a mapped buffer stays usable after
			// its channel is closed.
			StreamUtils.closeQuietly(raf);
		}
	}

	public void update() {
	}

	/**
	 * Synchronous upload under the file's bare name without its directory, the same form of name
	 * the sync pass uses.
	 */
	public boolean writeFileToCloud(FileHandle file) {
		if (isCloudEnabled()) {
			try {
				return remoteStorage.fileWrite(file.name(), map(file));
			} catch (Exception e) {
				Log.error("Could not upload " + file.name() + " to Steam cloud!");
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean readFileFromCloud(FileHandle file) {
		if (isCloudEnabled()) {
			if (fileExistsOnCloud(file.name())) {
				try {
					// The buffer is sized to the cloud file's size. A short read counts as
					// failure, so a partial file is never written locally.
					ByteBuffer buff = ByteBuffer.allocateDirect(getFileSizeOnCloud(file.name()));
					int read = remoteStorage.fileRead(file.name(), buff);
					if (read != buff.capacity()) {
						Log.error("Failed downloading " + file.name() + " from Steam cloud!");
						return false;
					}
					// Resets the position to 0 so the get below copies from the buffer's start;
					// writeBytes with false overwrites the local file.
					buff.clear();
					byte[] b = new byte[buff.capacity()];
					buff.get(b, 0, b.length);
					file.writeBytes(b, false);
					return true;
				} catch (Exception e) {
					Log.error("Failed downloading " + file.name() + " from Steam cloud!");
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public boolean deleteFileFromCloud(String file) {
		if (isCloudEnabled()) {
			return remoteStorage.fileDelete(file);
		} else {
			return false;
		}
	}

	public boolean fileExistsOnCloud(String file) {
		if (isCloudEnabled()) {
			return remoteStorage.fileExists(file);
		} else {
			return false;
		}
	}

	/**
	 * Returns -1 when the cloud is disabled or init has not run.
	 */
	public int getFileSizeOnCloud(String file) {
		if (isCloudEnabled()) {
			return remoteStorage.getFileSize(file);
		} else {
			return -1;
		}
	}

	public long getFileTimestampOnCloud(String file) {
		if (isCloudEnabled()) {
			return remoteStorage.getFileTimestamp(file);
		} else {
			return -1L;
		}
	}

	public int getFileCountOnCloud() {
		if (isCloudEnabled()) {
			return remoteStorage.getFileCount();
		} else {
			return 0;
		}
	}

	/**
	 * Walks storage indexes 0 to count-1 and discards the size written into the one-element array.
	 * Returns an empty array when the cloud is disabled.
	 */
	public String[] getFilesOnCloud() {
		Array<String> files = new Array<String>(String.class);
		if (isCloudEnabled()) {
			int count = remoteStorage.getFileCount();
			for (int i = 0; i < count; i++) {
				int[] sizes = new int[1];
				files.add(remoteStorage.getFileNameAndSize(i, sizes));
			}
		}
		return files.toArray();
	}

	public boolean isCloudEnabled() {
		if (remoteStorage != null) {
			return remoteStorage.isCloudEnabledForAccount() && remoteStorage.isCloudEnabledForApp();
		} else {
			return false;
		}
	}

	/**
	 * Only the app-level switch changes. isCloudEnabled stays false while the account switch is
	 * off, and that account switch is what isCloudSettingChangeEnabled reports.
	 */
	public void enableCloud() {
		if (remoteStorage != null) {
			remoteStorage.setCloudEnabledForApp(true);
		}
	}

	public void disableCloud() {
		if (remoteStorage != null) {
			remoteStorage.setCloudEnabledForApp(false);
		}
	}

	public boolean isCloudSettingChangeEnabled() {
		if (remoteStorage != null) {
			return remoteStorage.isCloudEnabledForAccount();
		} else {
			return false;
		}
	}

	public void dispose() {
		if (remoteStorage != null) {
			remoteStorage.dispose();
		}
	}

}
