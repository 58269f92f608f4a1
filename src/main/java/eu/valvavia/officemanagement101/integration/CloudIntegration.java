/*
 * Contract for a cloud file store. It covers start, per-frame and dispose calls, writing, reading
 * and deleting files, queries by file name for existence, size and timestamp, listing the stored
 * files, and switches for whether cloud use is on and whether the player may change that.
 */
package eu.valvavia.officemanagement101.integration;

import com.badlogic.gdx.files.FileHandle;

public interface CloudIntegration {

	public void init();
	public void update();

	public boolean writeFileToCloud(FileHandle file);
	public boolean readFileFromCloud(FileHandle file);
	public boolean deleteFileFromCloud(String fileName);
	public boolean fileExistsOnCloud(String fileName);
	public int getFileSizeOnCloud(String fileName);
	public long getFileTimestampOnCloud(String fileName);
	public int getFileCountOnCloud();
	public String[] getFilesOnCloud();

	public boolean isCloudEnabled();
	public void enableCloud();
	public void disableCloud();
	public boolean isCloudSettingChangeEnabled();

	public void dispose();

}
