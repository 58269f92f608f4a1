/*
 * Plays background music from a named set in a JSON preset, either shuffling between tracks or
 * looping one. The constructor loads the track names and derives the effective volume as music
 * volume times global volume, clamped to 0..1. Each play call stops and disposes the previous
 * Music before loading the next file. A volume of zero stops and frees playback, and raising it
 * later starts a random track. Muting keeps the computed volume but sends zero to the playing
 * track. With audio disabled, tracks stays null and every method except mute, unmute and isMuted
 * returns at once.
 */
package eu.valvavia.officemanagement101.sound;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.settings.Settings;

public class MusicPlayer {
	
	public static final String MUSIC_EXTENSION = ".mp3";
	
	public Music music;
	/**
	 * -1 before the first pick, so any random index differs from it.
	 */
	public int trackId;
	/**
	 * Effective volume in 0..1, kept unchanged while muted.
	 */
	public float musicVolume;
	public boolean muted = false;
	public Array<String> tracks;
	
	public MusicPlayer(String musicSet) {
		if (OfficeManagement101.isAudioEnabled()) {
			tracks = new Array<String>();
			JsonValue json = new JsonReader().parse(FileManager.getFileHandle("data/presets/music.json"));
			// The set name must exist in the file: get yields null otherwise and the iterator call
			// below fails.
			JsonValue musicSetJson = json.get(musicSet);
			for (JsonValue.JsonIterator iter = musicSetJson.iterator(); iter.hasNext();) {
				tracks.add(iter.next().asString());
			}
			
			trackId = -1;
			// For example, music 0.8 and global 0.5 give 0.4; products above 1 are capped at 1.
			musicVolume = MathUtils.clamp((Settings.musicVolume*Settings.globalVolume), 0.0f, 1.0f);
		} else {
			musicVolume = 0.0f;
		}
	}
	
	public void playRandom() {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}
		
		if (musicVolume > 0.0f) {
			// The loop that rerolls until the index changes would never end with a single track,
			// so it runs only with two or more.
			if (tracks.size > 1) {
				// pick a track different from the current one
				int newTrackId = trackId;
				while (newTrackId == trackId) {
					newTrackId = MathUtils.random(0, tracks.size-1);
				}
				trackId = newTrackId;
			} else {
				trackId = MathUtils.random(0, tracks.size-1);
			}
			
			if (music != null) {
				music.stop();
				music.dispose();
			}
			// Cleared before loading so that a failed load leaves no disposed instance referenced.
			music = null;
			try {
				music = Gdx.audio.newMusic(FileManager.getFileHandle("data/music/" + tracks.get(trackId) + MUSIC_EXTENSION));
			} catch (Exception ex) {
				music = null;
				Log.error("Music loading error! " + ex.getMessage());
				for (StackTraceElement element : ex.getStackTrace()) {
					Log.debug(element.toString());
				}
			}
			if (music != null) {
				music.setVolume(muted ? 0.0f : musicVolume);
				music.play();
				// Each finished track starts another random pick.
				music.setOnCompletionListener(new Music.OnCompletionListener() {
					@Override
					public void onCompletion(Music music) {
						playRandom();
					}
				});
			}
		} else {
			if (music != null) {
				music.stop();
				music.dispose();
				music = null;
			}
		}
	}
	
	public void playRepeat(int trackId) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}
		
		// An out-of-range id or zero volume stops and frees the current track instead.
		if (trackId >= 0 && trackId < tracks.size && musicVolume > 0.0f) {
			this.trackId = trackId;
			
			if (music != null) {
				music.stop();
				music.dispose();
			}
			music = null;
			try {
				music = Gdx.audio.newMusic(FileManager.getFileHandle("data/music/" + tracks.get(this.trackId) + MUSIC_EXTENSION));
			} catch (Exception ex) {
				music = null;
				Log.error("Music loading error! " + ex.getMessage());
				for (StackTraceElement element : ex.getStackTrace()) {
					Log.debug(element.toString());
				}
			}
			if (music != null) {
				music.setVolume(muted ? 0.0f : musicVolume);
				music.play();
				// Looping replaces the completion listener, so this one track keeps playing with
				// no shuffle.
				music.setLooping(true);
			}
		} else {
			if (music != null) {
				music.stop();
				music.dispose();
				music = null;
			}
		}
	}
	
	/**
	 * Re-reads Settings. At zero it frees the track; going from silence to audible starts a random
	 * track, not a previously repeated one.
	 */
	public void updateVolume() {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}
		
		if (music != null) {
			musicVolume = MathUtils.clamp((Settings.musicVolume*Settings.globalVolume), 0.0f, 1.0f);
			if (MathUtils.clamp((Settings.musicVolume*Settings.globalVolume), 0.0f, 1.0f) == 0.0f) {
				music.stop();
				music.dispose();
				music = null;
			} else {
				music.setVolume(muted ? 0.0f : musicVolume);
			}
		} else {
			if (MathUtils.clamp((Settings.musicVolume*Settings.globalVolume), 0.0f, 1.0f) > 0.0f) {
				musicVolume = MathUtils.clamp((Settings.musicVolume*Settings.globalVolume), 0.0f, 1.0f);
				playRandom();
			}
		}
	}
	
	/**
	 * Works like updateVolume but takes the given volumes instead of Settings and does not store
	 * them there. When nothing is playing and the product is zero, musicVolume keeps its old
	 * value.
	 */
	public void setVolume(float volume, float globalVolume) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}
		
		if (music != null) {
			volume = MathUtils.clamp((volume*globalVolume), 0.0f, 1.0f);
			this.musicVolume = volume;
			if (volume == 0.0f) {
				music.stop();
				music.dispose();
				music = null;
			} else {
				music.setVolume(muted ? 0.0f : musicVolume);
			}
		} else {
			volume = MathUtils.clamp((volume*globalVolume), 0.0f, 1.0f);
			if (volume > 0.0f) {
				this.musicVolume = volume;
				playRandom();
			}
		}
	}
	
	/**
	 * Always reapplies the volume; unmute does so only when the state actually changes.
	 */
	public void mute() {
		muted = true;
		updateVolume();
	}
	
	public void unmute() {
		if (muted) {
			muted = false;
			updateVolume();
		}
	}
	
	public boolean isMuted() {
		return muted;
	}
	
	public void dispose() {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}
		
		if (music != null) {
			music.stop();
			music.dispose();
		}
	}
	
}
