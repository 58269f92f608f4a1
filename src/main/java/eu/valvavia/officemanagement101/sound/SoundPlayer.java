package eu.valvavia.officemanagement101.sound;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;

import eu.valvavia.officemanagement101.OfficeManagement101;
import eu.valvavia.officemanagement101.file.FileManager;
import eu.valvavia.officemanagement101.log.Log;
import eu.valvavia.officemanagement101.settings.Settings;

/**
 * Handles ingame sounds
 *
 */
public final class SoundPlayer {
    private static ObjectMap<String, Sound> sounds;
	private static JsonValue json;
    
    private static boolean muted;
    
    public static float environmentVolume;
    public static float interfaceVolume;
    public static float ambientVolume;
    
    private static Array<PositionalSound> positionalSounds;
    private static Array<String> ambientSounds;
    
    private static boolean ambientPaused;
    private static float ambientPitch;

    
    /**
     * Fields are static, so constructing a new instance resets the shared state. The sound map and
     * the json preset are only created when audio is enabled.
     */
    public SoundPlayer() {
    	muted = false;
    	positionalSounds = new Array<PositionalSound>(PositionalSound.class);
    	ambientSounds = new Array<String>(String.class);
    	ambientPaused = false;
    	ambientPitch = 1f;
    	if (OfficeManagement101.isAudioEnabled()) {
			environmentVolume = MathUtils.clamp(Settings.soundVolume * Settings.globalVolume, 0f, 1f);
			interfaceVolume = MathUtils.clamp(Settings.interfaceSoundVolume * Settings.globalVolume, 0f, 1f);
			ambientVolume = MathUtils.clamp(Settings.ambientSoundVolume * Settings.globalVolume, 0f, 1f);
			sounds = new ObjectMap<String, Sound>();
			json = new JsonReader().parse(FileManager.getFileHandle("data/presets/sound.json"));
		} else {
			environmentVolume = 0f;
			interfaceVolume = 0f;
			ambientVolume = 0f;
        }
    }
    

    /**
     * Load sound by key name
     * @param key
     * @return Returns true if successfully loaded sound by key
     */
    public static boolean load(String key) {
		// Nothing is loaded while all three channels are at or below zero. Together with the
		// disposal in the volume setters, this keeps the cache empty while sound is fully off.
		if (!OfficeManagement101.isAudioEnabled() ||
				(environmentVolume <= 0 && interfaceVolume <= 0 && ambientVolume <= 0)) {
			return false;
		}

    	// Keys come from data/presets/sound.json, where each value is a file name under
    	// data/sound/. A non-string entry counts as unregistered.
    	if (sounds.containsKey(key)) {
    		return true;
    	}else{
			if(json.has(key) && json.get(key).isString()){
				boolean success = add(key, "data/sound/" + json.getString(key));
				if (!success) {
					Log.error("Loading of " + key + " sound failed!");
				}
				return success;
			}
			Log.error("Loading of " + key + " sound failed! Sound not registered.");
			return false;
    	}
    }
    
    /**
     * Adds new sound
     * @param key
     * @param fileName
     * @return Returns true if successfully loaded sound file
     */
    public static boolean add(String key, String fileName) {
		if (!OfficeManagement101.isAudioEnabled() ||
				(environmentVolume <= 0 && interfaceVolume <= 0 && ambientVolume <= 0)) {
			return false;
		}

    	// An existing key returns true without reloading, even when fileName differs from the file
    	// it was loaded with.
    	if (sounds.containsKey(key)) {
    		return true;
    	}else{
    		if (!FileManager.getFileHandle(fileName).exists()) {
				return false;
			}
			
    		Sound sound = null;
    		try {
    			sound = Gdx.audio.newSound(FileManager.getFileHandle(fileName));
			} catch (Exception e) {
				Log.error("Sound loading error! " + e.getMessage());
				for (StackTraceElement stack : e.getStackTrace())
				Log.debug(stack.toString());
				return false;
			}
    		sounds.put(key, sound);
    	}
    	
    	return true;
    }
    
    /**
     * Plays loaded sound effect
     * @param key
     */
    public static boolean play(String key) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return false;
		}

    	return play(key, 0);
    }
    
    /**
     * Plays loaded sound effect
     * @param key
     * @param pan
     */
    public static boolean play(String key, float pan) {
        return play(key, pan, false);
    }
    
    /**
     * Plays loaded sound effect
     * @param key
     * @param pan
     * @param loop
     */
    public static boolean play(String key, float pan, boolean loop) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return false;
		}

    	if (interfaceVolume <= 0) {
    		return false;
		}else if(!sounds.containsKey(key)) {
    		if (!load(key)) {
				return false;
			}
		}
    	
    	// The mute check comes after loading, so the sound is still cached while muted.
    	if (muted) {
			return false;
		}
    	
    	// Volume is taken from the interface channel and pitch is fixed at 1. Looping is set
    	// afterwards on the returned instance id.
    	long id = sounds.get(key).play(interfaceVolume, 1, pan);
    	if(loop) {
            sounds.get(key).setLooping(id, loop);
        }
    	
    	return true;
    }
    
    
    /**
     * Plays sound effect from environment
     * @param key
     * @param pan
     * @param loop
     * @return
     */
    public static boolean playEnvironment(String key, float pan, boolean loop) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return false;
		}

		if (environmentVolume <= 0) {
			return false;
		}else if(!sounds.containsKey(key)){
			if (!load(key)) {
				return false;
			}
		}
    	
    	if (muted) {
			return false;
		}
    	    	
    	long id = sounds.get(key).play(environmentVolume, 1, pan);
    	if(loop) {
            sounds.get(key).setLooping(id, loop);
        }
    	
    	return true;
    }
    
    /**
     * Plays ambient sound effect only once
     * @param key
     * @return
     */
    public static boolean playAmbientOnce(String key) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return false;
		}

		if (ambientVolume <= 0) {
			return false;
		}else if(!sounds.containsKey(key)){
			if (!load(key)) {
				return false;
			}
		}
    	
    	if (muted) {
			return false;
		}
    	
    	long id = sounds.get(key).play(ambientVolume, ambientPitch, 0);
    	sounds.get(key).setLooping(id, false);
    	
    	return true;
    }
    
    /**
     * Plays ambient sound effect at looping
     * @param key
     * @return true if sound was added to the ambient sounds
     */
    public static boolean playAmbient(String key) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return false;
		}

		if (ambientVolume <= 0) {
			return false;
		}else if(!sounds.containsKey(key)){
			if (!load(key)) {
				return false;
			}
		}
    	
    	// A key already in the ambient list returns false. This means a second caller cannot start
    	// a duplicate loop.
    	if (ambientSounds.contains(key, false)) {
			return false;
		}
    	
    	// When paused or muted, the key is still recorded so that resume or unmute starts it
    	// later.
    	if (!ambientPaused && !muted) {
    		long id = sounds.get(key).play(ambientVolume, ambientPitch, 0);
        	sounds.get(key).setLooping(id, true);
		}
    	
    	ambientSounds.add(key);
    	
    	return true;
    }
    
    /**
     * Pause ambient sound play
     */
    public static void pauseAmbient() {
    	// Sound.stop stops every instance of that sound, including one-shot plays of the same key.
    	// The list is kept for resuming.
    	if (!ambientPaused) {
    		ambientPaused = true;
    		for (String key : ambientSounds) {
				stop(key);
			}
		}
    }
    
    /**
     * Resume ambient sound play
     */
    public static void resumeAmbient() {
    	resumeAmbient(ambientPitch);
    }
    
    /**
     * Resume ambient sound play with pitch
     * @param pitch
     */
    public static void resumeAmbient(float pitch) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}

		if (ambientVolume <= 0) {
			return;
		}
		
		// Restarts only when paused or when the pitch changes. Each loop is stopped first so a key
		// never plays twice.
		if (ambientPaused || ambientPitch != pitch) {
			ambientPaused = false;
			ambientPitch = pitch;
			
			for (String key : ambientSounds) {
				stop(key);
				
				if (!muted) {
					long id = sounds.get(key).play(ambientVolume, ambientPitch, 0);
					sounds.get(key).setLooping(id, true);
				}
			}
		}
    }
    
    /**
     * Change ambient play pitch
     * @param pitch
     */
    public static void setAmbientPitch(float pitch) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}

		if (ambientVolume <= 0) {
			return;
		}
		
		// While paused the pitch is only stored, and it takes effect on the next resume.
		if (ambientPitch != pitch && !ambientPaused) {
			ambientPitch = pitch;
			
			for (String key : ambientSounds) {
				stop(key);
				
				if (!muted) {
					long id = sounds.get(key).play(ambientVolume, ambientPitch, 0);
					sounds.get(key).setLooping(id, true);
				}
			}
		} else {
			ambientPitch = pitch;
		}
	}
    
    /**
     * Stop looping ambient sound and remove from list
     */
    public static void removeAmbient(String key) {
    	if (ambientSounds.contains(key, false)) {
    		stop(key);
    		ambientSounds.removeValue(key, false);
		}
    }
    
    /**
     * Stop current play of sound effect
     */
    public static boolean stop(String key){
		if (!OfficeManagement101.isAudioEnabled()) {
			return false;
		}

    	if (environmentVolume <= 0 && interfaceVolume <= 0 && ambientVolume <= 0) {
			return false;
		}
    	
    	// An unloaded key is loaded before stopping. Returns false if it cannot be loaded.
    	if(!sounds.containsKey(key)) {
    		if (!load(key)) {
				return false;
			}
		}
    	
    	sounds.get(key).stop();
    	
    	return true;
    }
    
    /**
     * Queues sound effect at position, played on next render if visible on screen
     * @param key
     * @param x
     * @param y
     */
    public static void playAtPosition(String key, float x, float y){
		if (OfficeManagement101.isAudioEnabled()) {
			positionalSounds.add(new PositionalSound(key, x, y));
		}
    }
    
    /**
     * Sets environment, interface and ambient sound volume from settings, clamped between zero and one.
     * Disposes sounds when all volumes are zero.
     */
    public static void updateVolume() {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}

		environmentVolume = MathUtils.clamp(Settings.soundVolume * Settings.globalVolume, 0f, 1f);
    	interfaceVolume = MathUtils.clamp(Settings.interfaceSoundVolume * Settings.globalVolume, 0f, 1f);
    	ambientVolume = MathUtils.clamp(Settings.ambientSoundVolume * Settings.globalVolume, 0f, 1f);
    	
    	// When all channels reach zero, loaded sounds and the ambient list are released. They
    	// reload on demand once a volume rises above zero.
    	if (environmentVolume == 0 && interfaceVolume == 0 && ambientVolume == 0) {
			dispose();
		}
    }
    
    /**
     * Sets environment sound volume to given volume times global volume, clamped between zero and one.
     * @param volume
     * @param globalVolume
     */
    public static void setEnvironmentVolume(float volume, float globalVolume) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}

		volume = MathUtils.clamp(volume * globalVolume, 0f, 1f);
    	environmentVolume = volume;
    	
    	if (environmentVolume == 0 && interfaceVolume == 0 && ambientVolume == 0) {
			dispose();
		}
    }
    
    /**
     * Sets interface sound volume to given volume times global volume, clamped between zero and one.
     * @param volume
     * @param globalVolume
     */
    public static void setInterfaceVolume(float volume, float globalVolume) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}

		volume = MathUtils.clamp(volume * globalVolume, 0f, 1f);
    	interfaceVolume = volume;
    	
    	if (environmentVolume == 0 && interfaceVolume == 0 && ambientVolume == 0) {
			dispose();
		}
    }
    
    /**
     * Sets ambient sound volume to given volume times global volume, clamped between zero and one.
     * @param volume
     * @param globalVolume
     */
    public static void setAmbientVolume(float volume, float globalVolume) {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}

		volume = MathUtils.clamp(volume * globalVolume, 0f, 1f);
    	ambientVolume = volume;
    	
    	if (environmentVolume == 0 && interfaceVolume == 0 && ambientVolume == 0) {
			dispose();
		}
    }

    /**
     * Handles sound effect processing
     * @param cameraX
     * @param cameraY
     * @param viewportWidth
     * @param viewportHeight
     */
    public static void render(float cameraX, float cameraY, float viewportWidth, float viewportHeight){
        if (positionalSounds == null) {
			return;
		}
        
        if (!muted) {
        	for (PositionalSound positionalSound : positionalSounds) {
    			// Isometric projection. Example: x=4, y=2 gives isoX = 2 + 1 = 3 and isoY = 0.5 -
    			// 1 = -0.5.
    			float isoX = positionalSound.getX() / 2f + positionalSound.getY() / 2f;
    			float isoY = positionalSound.getY() / 4f - positionalSound.getX() / 4f;

    			// The visible test allows 1 unit of extra width and 2 of extra height past the
    			// left and bottom edges.
    			if (((isoX + 1f) >= cameraX && isoX <= (cameraX + viewportWidth)) &&
    					((isoY + 2f) >= cameraY && isoY <= (cameraY + viewportHeight))) {
    				// Maps the left edge to -1, the center to 0 and the right edge to 1. Example:
    				// cameraX 0, width 20, isoX 15 gives 15*2/20 - 1 = 0.5.
    				float pan = MathUtils.clamp(((isoX - cameraX) * 2 / viewportWidth) - 1f, -1f, 1f);
    				playEnvironment(positionalSound.getKey(), pan, false);
    			}
    		}
		}
        
        // The queue is cleared every frame, even when muted or off screen. Queued sounds are
        // dropped, not delayed.
        positionalSounds.clear();
    }

    /**
     * Mutes all sounds
     */
    public static void mute() {
    	// Ambient keys stay listed so unmute can restart them.
    	if (sounds != null) {
    		for (Sound sound : sounds.values()) {
				sound.stop();
			}
		}
    	muted = true;
    }

    /**
     * Unmutes sounds
     */
    public static void unmute() {
		if (muted) {
			// The flag is cleared before the audio checks, so it resets even when audio is
			// disabled.
			muted = false;

			if (!OfficeManagement101.isAudioEnabled()) {
				return;
			}

			if (environmentVolume <= 0 && interfaceVolume <= 0 && ambientVolume <= 0) {
				return;
			}
			
			if (!ambientPaused) {
				for (String key : ambientSounds) {
					stop(key);
					
					if (!muted) {
						long id = sounds.get(key).play(ambientVolume, ambientPitch, 0);
						sounds.get(key).setLooping(id, true);
					}
				}
			}
		}
    }
    
    /**
     * @return True if sounds are muted
     */
    public static boolean isMuted() {
    	return muted;
    }
    
    /**
     * Clears schedulled actions and looping sounds
     */
    public static void clear() {
    	if (positionalSounds != null) {
    		positionalSounds.clear();
		}
    	if (ambientSounds != null) {
    		for (String key : ambientSounds) {
        		stop(key);
			}
    		ambientSounds.clear();
		}
    	// Sounds are only stopped here; they stay loaded.
    	if (sounds != null) {
    		for (Sound sound : sounds.values()) {
    			sound.stop();
    		}
		}
    }

    /**
     * Stops and disposes all loaded sounds
     */
    public static void dispose() {
		if (!OfficeManagement101.isAudioEnabled()) {
			return;
		}

		clear();
		if (sounds!=null) {
			for(Sound sound : sounds.values()){
				sound.stop();
				sound.dispose();
			}
			// Emptying the map lets load create the sounds again later.
			sounds.clear();
		}
    }
}
