/*
 * Keeps all game audio in static arrays that share one sample index: each slot has a SoundPool id
 * and SoundInstance objects for effects, a GLMusic wrapper around a MediaPlayer for music, and a
 * recorded type and duration. A separate installer set does the same job from raw resources with
 * its own pool. init sizes everything once from native counts and opens a pool session. suspend
 * releases players and the pool and records what was loaded, and resume rebuilds the pool and
 * reloads those slots. Play calls load on demand and mute whenever the ringer is silent or
 * vibrate, and movies are handed to a separate activity by intent.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.io.File;

class GLMediaPlayer {
	/**
	 * Number of SoundInstance slots per sample, set by init; it is the modulus in getSoundReady,
	 * so calling that before init divides by zero.
	 */
	public static int mInstanceMAX;

	// ------------------------------------------------------------------------------------
	// SOUND and MUSIC CONTROL
	// ------------------------------------------------------------------------------------
	public static final int SOUND_TYPE_UNKNOW = -1;
	/**
	 * Values kept in mSoundType: init sets every slot to SOUND_TYPE_UNKNOW, and loadMusic or
	 * loadSound retags it, which decides whether suspend and resume treat the slot as music or as
	 * an effect.
	 */
	public static final int SOUND_TYPE_MUSIC = 0;
	public static final int SOUND_TYPE_SFX = 1;

	// Steam Properity
	public static final int SP_MAX_STEAMS = 5;
	/**
	 * Passed as the quality argument to both SoundPool constructors, while SP_MAX_STEAMS caps how
	 * many streams each pool mixes at once.
	 */
	public static final int SP_SOUND_QUALITY = 0;
	public static final float SP_SOUND_RATE = 1;

	// Properity
	public static final float SP_LEFT_VOLUME = 1.0f;
	public static final float SP_RIGHT_VOLUME = 1.0f;
	public static final int SP_LOAD_INDEX = 0;
	public static final int SP_PLAY_INDEX = 1;
	public static final int SP_PROPERTIES = 2;
	public static final int SP_STEAM_TYPE = 3;

	// ------------------------------------------------------------------------------------
	// MUSIC
	// ------------------------------------------------------------------------------------
	public static final String SRC_FILE_EXTENSION = ".glsnd";
	/**
	 * Every playback path ends in this extension, and the rename helpers swap it with
	 * SRC_FILE_EXTENSION.
	 */
	public static final String DST_FILE_EXTENSION = ".ogg";
	/**
	 * Mirrors the MediaPlayer lifecycle in GLMusic.miState, which the code tracks itself and
	 * checks before each player call instead of asking the player.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_END = 1;
	public static final int STATE_ERROR = 2;
	public static final int STATE_PREPARING = 3;
	public static final int STATE_INITIALIZED = 4;
	public static final int STATE_PREPARED = 5;
	public static final int STATE_STARTED = 6;
	public static final int STATE_STOPPED = 7;
	public static final int STATE_PAUSED = 8;
	public static final int STATE_PLAYBACK_COMPLETED = 9;

	public static String mMovieName = null;

	/**
	 * Length of every per-sample array allocated in init.
	 */
	public static int mSourceMAX;
	public static SoundPool mSoundPool;

	/**
	 * Base path per sample without an extension; only the first registration for an index is kept.
	 */
	public static String[] mSoundFile;
	public static AudioManager m_audioManager;
	/**
	 * True only between initSoundPoolArray and destroySoundPool, while mSoundPool exists; effect
	 * calls do nothing while it is false.
	 */
	static boolean m_bAudioSession = false;

	/**
	 * Index of the last music player that finished preparing; installer and game music both write
	 * it.
	 */
	static int currentIndex = 0;

	/**
	 * Duration in milliseconds measured by a throwaway MediaPlayer, or -1 while not yet measured.
	 */
	public static int mSoundDuration[];
	static int mSoundType[];
	static int mSoundSource[];
	/**
	 * Indexed [sample][instance]; playSound only ever drives instance 0.
	 */
	static SoundInstance[][] mSoundInstance;
	/**
	 * Round-robin counter per sample, advanced by getSoundReady and reset to 0 by suspend.
	 */
	static int[] mSoundInstanceReady;
	public static GLMusic[] mMusic;
	static boolean[] mIsSuspendMusic;
	static int[] mSuspendMusicPosition;
	static boolean[] mSuspendMusicLoop;
	static float[] mSuspendMusicVolume;
	/**
	 * Pool id held by an effect slot at suspend time; resume reloads slots above -1 and then sets
	 * them back to -1.
	 */
	static int[] mSuspendLoadSound;

	/**
	 * Makes init run its setup only once.
	 */
	static boolean m_bInit = false;

	public static boolean VideoLogoPlaying = false;
	public static boolean endVideo = false;
	/**
	 * Reset to 0 each time loadMovie starts a new video.
	 */
	public static int m_CurrentPosition = 0;

	/**
	 * Full path of the last video started by loadMovie, which ResumeMovie reopens.
	 */
	public static String str_LastVideo;

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// INSTALLER MEDIAPLAYER
	// //////////////////////////////////////////////////////////////////////////////////////////////
	public static SoundPool mInstallerSoundPool;
	/**
	 * Sized by initInstallerMediaPlayer, which has to run before any other installer method
	 * indexes these arrays.
	 */
	public static GLMusic mInstallerMusic[];
	static int mInstallerSoundSource[];
	static int installerMaxNumberOfSound;
	static InstallerSoundInstance mInstallerSoundInstance[];

	private static native void nativeInit();

	/**
	 * Supplies the sample count that the no-argument init uses as mSourceMAX.
	 */
	private static native int nativeGetTotalSounds();

	/**
	 * Supplies the per-sample instance count that the no-argument init uses as mInstanceMAX.
	 */
	private static native int nativeGetTotalSoundsOfSameInstance();
	
	private static native void nativeSetStopOnMusic(int i);

	// //////////////////////////////////////////////////////////////////////////////////////////////
	// INSTALLER MEDIAPLAYER
	// //////////////////////////////////////////////////////////////////////////////////////////////

	public static final String installer_sounds_name[] = { "installer_000.ogg",
			"installer_001.ogg", "installer_002.ogg", };

	/**
	 * Allocates the installer arrays and a dedicated SoundPool; a source of -1 marks an effect
	 * that has not been loaded yet.
	 */
	public static void initInstallerMediaPlayer(int _maxNumberOfSound) {
		installerMaxNumberOfSound = _maxNumberOfSound;
		mInstallerMusic = new GLMusic[installerMaxNumberOfSound];
		mInstallerSoundSource = new int[installerMaxNumberOfSound];
		mInstallerSoundPool = new SoundPool(SP_MAX_STEAMS, AudioManager.STREAM_MUSIC, SP_SOUND_QUALITY);
		int i;

		for (i = 0; i < installerMaxNumberOfSound; i++) {
			mInstallerMusic[i] = new GLMusic();
			mInstallerSoundSource[i] = -1;
		}

		mInstallerSoundInstance = new InstallerSoundInstance[installerMaxNumberOfSound];

		for (i = 0; i < installerMaxNumberOfSound; i++) {
			mInstallerSoundInstance[i] = new InstallerSoundInstance(i);
		}
	}

	/**
	 * The resource id is the first installer resource id plus index, so index 2 asks for the id
	 * two past installer_000. MediaPlayer.create returns an already prepared player or null, and a
	 * stopped player is re-prepared instead of being created again.
	 */
	public static void loadInstallerMusic(int index, Context context) {
		try {
			if (mInstallerMusic[index].mPlayer == null) {
				mInstallerMusic[index].mPlayer = MediaPlayer.create(context,
						R.raw.installer_000 + index);

				if (mInstallerMusic[index].mPlayer != null) {
					currentIndex = index;
					// A final copy is needed so the completion listener can capture the slot
					// index.
					final int musicIndex = index;
					mInstallerMusic[index].mPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mInstallerMusic[musicIndex].miState = STATE_PLAYBACK_COMPLETED;
								}
							});
					// Set directly to PREPARED because create has already prepared the player.
					mInstallerMusic[index].miState = STATE_PREPARED;
				}
			} else if (mInstallerMusic[index].miState == STATE_STOPPED) {
				mInstallerMusic[index].mPlayer.prepare();
				mInstallerMusic[index].miState = STATE_PREPARED;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Starts a pool load only when the slot has no id yet, at priority 1; a failure is printed and
	 * leaves the slot at -1.
	 */
	public static void loadInstallerSound(int index, Context context) {
		try {
			if (mInstallerSoundSource[index] < 0) {
				mInstallerSoundSource[index] = mInstallerSoundPool.load(
						context, R.raw.installer_000 + index, 1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * For an unloaded index the first call only starts the load and plays nothing; later calls
	 * stop the index's InstallerSoundInstance and start it again at vol.
	 */
	public static void playInstallerSound(int index, int soundInstance,
			float vol, Context context) {
		try {
			if (mInstallerSoundSource[index] < 0) {
				loadInstallerSound(index, context);
			} else {
				mInstallerSoundInstance[index].stop();
				mInstallerSoundInstance[index].play(vol);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void playInstallerMusic(int index, float vol, int loop,
			Context context) {
		try {
			// Reads m_audioManager, which only init sets; before init the call throws inside the
			// try and nothing plays.
			if (m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
					|| m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				vol = 0;

			// A missing or stopped player has to be created or re-prepared before start is legal.
			if ((mInstallerMusic[index].mPlayer == null)
					|| (mInstallerMusic[index].miState == STATE_STOPPED)) {
				loadInstallerMusic(index, context);
			}

			// These are the tracked states from which MediaPlayer.start is allowed, so a failed
			// load that leaves another state skips playback.
			if ((mInstallerMusic[index].miState == STATE_PREPARED)
					|| (mInstallerMusic[index].miState == STATE_STARTED)
					|| (mInstallerMusic[index].miState == STATE_PAUSED)
					|| (mInstallerMusic[index].miState == STATE_PLAYBACK_COMPLETED)) {
				mInstallerMusic[index].mPlayer.setVolume(vol, vol);
				mInstallerMusic[index].mPlayer.setLooping(loop > 0);
				mInstallerMusic[index].mPlayer.start();
				mInstallerMusic[index].miState = STATE_STARTED;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopAllInstallerSounds() {
		stopAllInstallerSFX();
		stopAllInstallerMusic();
	}

	private static void stopAllInstallerSFX() {
		for (int i = 0; i < installerMaxNumberOfSound; i++)
			mInstallerSoundInstance[i].stop();
	}

	private static void stopAllInstallerMusic() {

		for (int i = 0; i < installerMaxNumberOfSound; i++) {
			// Idle or stopped slots are skipped, and stop is only called from states where
			// MediaPlayer allows it.
			if ((mInstallerMusic[i].miState != STATE_IDLE)
					&& (mInstallerMusic[i].miState != STATE_STOPPED)
					&& (mInstallerMusic[i].mPlayer != null)) {
				if ((mInstallerMusic[i].miState == STATE_PREPARED)
						|| (mInstallerMusic[i].miState == STATE_STARTED)
						|| (mInstallerMusic[i].miState == STATE_PAUSED)
						|| (mInstallerMusic[i].miState == STATE_PLAYBACK_COMPLETED)) {
					mInstallerMusic[i].mPlayer.stop();
					mInstallerMusic[i].miState = STATE_STOPPED;
				}
			}
		}
	}

	// END INSTALLER USING ANDROID MEDIAPLAYER

	// ------------------------------------------------------------------------------------
	// INIT and DESTROY
	// ------------------------------------------------------------------------------------
	static void init() {
		init(nativeGetTotalSounds(), nativeGetTotalSoundsOfSameInstance());
	}

	/**
	 * Runs once: starts the native side, sizes every per-sample array, then calls
	 * destroySoundPool, which only acts if a session is already open, before initSoundPoolArray
	 * creates a fresh pool. GameRenderer.mContext must already be set, since the audio service is
	 * fetched from it.
	 */
	public static void init(int maxNumberSamples,
			int maxNumberInstanceForSameSamples) {
		if (!m_bInit) {
			nativeInit();

			mSourceMAX = maxNumberSamples;
			mInstanceMAX = maxNumberInstanceForSameSamples;

			mSoundFile = new String[mSourceMAX];
			mSoundDuration = new int[mSourceMAX];
			mSoundType = new int[mSourceMAX];
			mSoundSource = new int[mSourceMAX];
			mSoundInstance = new SoundInstance[mSourceMAX][mInstanceMAX];
			mSoundInstanceReady = new int[mSourceMAX];

			int i, j;
			for (i = 0; i < mSourceMAX; i++) {
				mSoundType[i] = SOUND_TYPE_UNKNOW;
				for (j = 0; j < mInstanceMAX; j++) {
					mSoundInstance[i][j] = new SoundInstance(i);
				}
				mSoundInstanceReady[i] = 0;
				// The -1 here tells loadSound and playSoundAsync to measure the duration on first
				// use.
				mSoundDuration[i] = -1;
			}

			mMusic = new GLMusic[mSourceMAX];
			for (i = 0; i < mSourceMAX; i++) {
				mMusic[i] = new GLMusic();
			}
			mIsSuspendMusic = new boolean[mSourceMAX];
			mSuspendMusicPosition = new int[mSourceMAX];
			mSuspendMusicLoop = new boolean[mSourceMAX];
			mSuspendMusicVolume = new float[mSourceMAX];
			mSuspendLoadSound = new int[mSourceMAX];

			destroySoundPool();
			initSoundPoolArray();

			m_audioManager = (AudioManager) GameRenderer.mContext
					.getSystemService(Context.AUDIO_SERVICE);

			m_bInit = true;
		}
	}

	public static void destroy() {
	}

	/**
	 * Unloads every sample before releasing the pool, then clears the session flag even when no
	 * pool existed.
	 */
	public static void destroySoundPool() {
		GLDebug.WARN("GLMediaPlayer", "destroySoundPool: " + m_bAudioSession);
		if (m_bAudioSession) {
			if (mSoundPool != null) {
				releaseSoundPool();
				mSoundPool.release();
				mSoundPool = null;
			}
			m_bAudioSession = false;
		}
	}

	/**
	 * unloadSound sets a slot to -1 once it succeeds, so the second pass only retries slots whose
	 * first unload threw, after all their instances have been stopped.
	 */
	static void releaseSoundPool() {
		int i, j;
		for (i = 0; i < mSourceMAX; i++) {
			if (mSoundSource[i] > -1)
				unloadSound(i, 0);
		}

		for (i = 0; i < mSourceMAX; i++) {
			for (j = 0; j < mInstanceMAX; j++) {
				mSoundInstance[i][j].stop();
			}
			if (mSoundSource[i] > -1)
				unloadSound(i, 0);
		}
	}

	/**
	 * Only music that is actually playing is stopped and released here; paused players are kept as
	 * they are. Effect slots record their pool id, then all effects and the async player stop and
	 * the pool is destroyed.
	 */
	static void suspend() {
		if (m_bAudioSession) {
			for (int i = 0; i < mSourceMAX; i++) {
				mSoundInstanceReady[i] = 0;
				if (mSoundType[i] == SOUND_TYPE_MUSIC) {
					if (mMusic[i].mPlayer != null) {
						if (mMusic[i].mPlayer.isPlaying()) {
							mMusic[i].mbIsLooping = mMusic[i].mPlayer
									.isLooping();
							stopMusic(i);
							// PAUSED marks the slot so resume rebuilds its player; it no longer
							// matches any live player.
							mMusic[i].miState = STATE_PAUSED;
							// The stopped player is released before the reference is cleared.
							mMusic[i].mPlayer.release();
							mMusic[i].mPlayer = null;
						}
					}
				} else if (mSoundType[i] == SOUND_TYPE_SFX)
					mSuspendLoadSound[i] = mSoundSource[i];
			}
			stopAllSFX();
			mAsyncPlayer.stop();
			// Ids are reset by the next initSoundPoolArray, not here, so mSuspendLoadSound must be
			// captured before this point.
			destroySoundPool();
		}
	}

	/**
	 * A new pool is opened first, because every old pool id became invalid when suspend destroyed
	 * the pool.
	 */
	static void resume() {
		GLDebug.WARN("GLMediaPlayer", "resuming sound engine");
		initSoundPoolArray();

		for (int i = 0; i < mSourceMAX; i++) {
			if (mSoundType[i] == SOUND_TYPE_MUSIC
					&& mMusic[i].miState == STATE_PAUSED) {
				System.out.println("i=" + i);
				// menu music (ids 751 to 761) is only remembered here and restarted in resumeMusic
				if(((i>=751) && (i<762)))
				{
					// The loop runs upward, so when several menu slots are paused the highest
					// index wins. Its player stays null until resumeMusic calls playMusic, which
					// loads it.
					menuSoundId = i;
					menuSoundResumed = false;
				}
				else
				{
					// A kept player, with state PAUSED and non-null, is left as it is, since
					// loadMusic only acts on a null or STOPPED player. A released one is rebuilt
					// and put back to PAUSED so resumeMusic will start it.
					loadMusic(i);
					mMusic[i].miState = STATE_PAUSED;
				}
			} else if (mSoundType[i] == SOUND_TYPE_SFX
					&& mSuspendLoadSound[i] > -1) {
				System.out.println("loadSound i=" + i);
				loadSound(i);
			}
			mSuspendLoadSound[i] = -1;
			mIsSuspendMusic[i] = false;
		}
		GLGame.bIsInterrupted = false;
	}

	/**
	 * Does nothing while a session is open; otherwise it creates the pool and sets all ids to -1,
	 * because ids from an earlier pool mean nothing in the new one.
	 */
	static void initSoundPoolArray() {
		if (!m_bAudioSession) {
			GLDebug.WARN("GLMediaPlayer", "initSoundPoolArray: "
					+ m_bAudioSession);
			mSoundPool = new SoundPool(SP_MAX_STEAMS, AudioManager.STREAM_MUSIC,
					SP_SOUND_QUALITY);
			for (int i = 0; i < mSourceMAX; i++)
				mSoundSource[i] = -1;
			m_bAudioSession = true;
		}
	}

	// ------------------------------------------------------------------------------------
	// UPDATE
	// ------------------------------------------------------------------------------------
	public static void update() {
	}

	// ------------------------------------------------------------------------------------
	// SOUND and MUSIC CONTROL
	// ------------------------------------------------------------------------------------
	private static int isSoundLoaded(int index, int inst) {
		// Returns 0 only when a session is open and the slot has a pool id; inst is not consulted.
		return m_bAudioSession ? mSoundSource[index] >= 0 ? 0 : -1 : -1;
	}

	/**
	 * Returns 0 for a non-null player in PREPARING, PREPARED, STARTED, PAUSED or
	 * PLAYBACK_COMPLETED, and -1 otherwise.
	 */
	private static int isMusicLoaded(int soundIndex) {
		boolean anwser = (mMusic[soundIndex].mPlayer != null)
				&& (mMusic[soundIndex].miState != STATE_IDLE)
				&& (mMusic[soundIndex].miState != STATE_END)
				&& (mMusic[soundIndex].miState != STATE_INITIALIZED)
				&& (mMusic[soundIndex].miState != STATE_STOPPED)
				&& (mMusic[soundIndex].miState != STATE_ERROR);

		return anwser ? 0 : -1;
	}

	private static void registerSoundFile(int soundIndex, String fileURL) {
		if (mSoundFile[soundIndex] == null) {
			mSoundFile[soundIndex] = "/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/"
					+ fileURL;
		}
	}

	/**
	 * Renames the stored .glsnd file to .ogg; the boolean result of renameTo is ignored, so a
	 * failed rename is silent.
	 */
	private static void prepareSoundFile(int soundIndex) {
		GLDebug.WARN("GLMediaPlayer", "Renaming file perfomance warning");
		String src = mSoundFile[soundIndex] + SRC_FILE_EXTENSION;
		String dst = mSoundFile[soundIndex] + DST_FILE_EXTENSION;

		File srcEtcFile = new File(src);
		File dstEtcFile = new File(dst);
		srcEtcFile.renameTo(dstEtcFile);
	}

	private static void restoreSoundFile(int soundIndex) {
		String src = mSoundFile[soundIndex] + DST_FILE_EXTENSION;
		String dst = mSoundFile[soundIndex] + SRC_FILE_EXTENSION;

		File srcEtcFile = new File(src);
		File dstEtcFile = new File(dst);

		srcEtcFile.renameTo(dstEtcFile);
		GLDebug.WARN("GLMediaPlayer", "END Renaming file perfomance warning");
	}

	/**
	 * Loads only while a session is open and the slot has no id. On first use it measures the
	 * duration with a synchronously prepared throwaway MediaPlayer, then queues the file in the
	 * pool.
	 */
	public static void loadSound(int index) {
		MediaPlayer mSoundSFXInfo = null;
		try {
			if (m_bAudioSession) {
				if (mSoundSource[index] < 0) {
					if (mSoundDuration[index] == -1) {
						GLDebug.WARN("GLMediaPlayer",
								"loadSound perfomance warning");
						mSoundSFXInfo = new MediaPlayer();
						// The zero padding gives four digits: index 7 becomes sound_0007.ogg, 42
						// becomes sound_0042.ogg and 305 becomes sound_0305.ogg, while 1000 or
						// more matches no branch.
						if (index < 10) {
							mSoundSFXInfo
									.setDataSource(
											GameRenderer.mContext,
											Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_000"
													+ index
													+ DST_FILE_EXTENSION));
						} else if (index < 100) {
							mSoundSFXInfo
									.setDataSource(
											GameRenderer.mContext,
											Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_00"
													+ index
													+ DST_FILE_EXTENSION));
						} else if (index < 1000) {
							mSoundSFXInfo
									.setDataSource(
											GameRenderer.mContext,
											Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_0"
													+ index
													+ DST_FILE_EXTENSION));
						}
						mSoundSFXInfo.prepare();
						mSoundDuration[index] = mSoundSFXInfo.getDuration();
						mSoundSFXInfo.release();
						GLDebug.WARN("GLMediaPlayer",
								"end loadSound perfomance warning");
					}
					// SoundPool.load returns an id right away but decodes in the background, so
					// the sample may not be ready the moment the id is stored.
					if (index < 10) {
						mSoundSource[index] = mSoundPool
								.load("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_000"
										+ index + DST_FILE_EXTENSION, 1);
					} else if (index < 100) {
						mSoundSource[index] = mSoundPool
								.load("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_00"
										+ index + DST_FILE_EXTENSION, 1);
					} else if (index < 1000) {
						mSoundSource[index] = mSoundPool
								.load("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_0"
										+ index + DST_FILE_EXTENSION, 1);
					}
					// The SFX tag is what makes suspend record this slot's pool id for reloading.
					mSoundType[index] = SOUND_TYPE_SFX;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// If the probe or the load threw, the slot keeps id -1, so the next playSound tries to
			// load it again.
			if (mSoundSFXInfo != null)
				mSoundSFXInfo.release();
		}
	}

	/**
	 * Builds a player from the padded sound path and prepares it synchronously. If setDataSource
	 * or prepare throws, the slot keeps the new player in IDLE or INITIALIZED, and playMusic does
	 * not start it.
	 */
	public static void loadMusic(int index) {
		final int musicIndex = index;
		try {
			if (mMusic[index].mPlayer == null) {
				mMusic[index].mPlayer = new MediaPlayer();
				mMusic[index].miState = STATE_IDLE;

				GLDebug.DBG("GLMediaPlayer", "LoadMusic index: " + index
						+ " - file: " + mSoundFile[index]);
				if (index < 10) {

					mMusic[index].mPlayer
							.setDataSource(
									GameRenderer.mContext,
									Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_000"
											+ index + DST_FILE_EXTENSION));
				} else if (index < 100) {
					mMusic[index].mPlayer
							.setDataSource(
									GameRenderer.mContext,
									Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_00"
											+ index + DST_FILE_EXTENSION));
				} else if (index < 1000) {
					mMusic[index].mPlayer
							.setDataSource(
									GameRenderer.mContext,
									Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_0"
											+ index + DST_FILE_EXTENSION));
				}

				mMusic[index].miState = STATE_INITIALIZED;
				mMusic[index].mPlayer.prepare();

				if (mMusic[index].mPlayer != null) {
					currentIndex = index;
					mMusic[index].mPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									mMusic[musicIndex].miState = STATE_PLAYBACK_COMPLETED;
								}
							});
					mMusic[index].miState = STATE_PREPARED;
				}
				mSoundType[index] = SOUND_TYPE_MUSIC;
			} else if (mMusic[index].miState == STATE_STOPPED) {
				try
				{
					mMusic[index].mPlayer.prepare();
					mMusic[index].miState = STATE_PREPARED;
					mSoundType[index] = SOUND_TYPE_MUSIC;
				}
				catch (Exception ex)
				{
					// preparing the stopped player failed, so it is released and a new player is created
					mMusic[index].mPlayer.release();
					mMusic[index].mPlayer = null;
					// Rebuilds the slot exactly as the first branch does, including the completion
					// listener.
					mMusic[index].mPlayer = new MediaPlayer();
					mMusic[index].miState = STATE_IDLE;

					GLDebug.DBG("GLMediaPlayer", "LoadMusic index: " + index
							+ " - file: " + mSoundFile[index]);
					if (index < 10) {

						mMusic[index].mPlayer
								.setDataSource(
										GameRenderer.mContext,
										Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_000"
												+ index + DST_FILE_EXTENSION));
					} else if (index < 100) {
						mMusic[index].mPlayer
								.setDataSource(
										GameRenderer.mContext,
										Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_00"
												+ index + DST_FILE_EXTENSION));
					} else if (index < 1000) {
						mMusic[index].mPlayer
								.setDataSource(
										GameRenderer.mContext,
										Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_0"
												+ index + DST_FILE_EXTENSION));
					}

					mMusic[index].miState = STATE_INITIALIZED;
					mMusic[index].mPlayer.prepare();

					if (mMusic[index].mPlayer != null) {
						currentIndex = index;
						mMusic[index].mPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										mMusic[musicIndex].miState = STATE_PLAYBACK_COMPLETED;
									}
								});
						mMusic[index].miState = STATE_PREPARED;
					}
					mSoundType[index] = SOUND_TYPE_MUSIC;
				}
				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rotates through the instances: with mInstanceMAX 3, a counter of 2 becomes (2 + 1) % 3 = 0.
	 */
	public static int getSoundReady(int index) {
		mSoundInstanceReady[index] = (mSoundInstanceReady[index] + 1)
				% mInstanceMAX;
		return mSoundInstanceReady[index];
	}

	/**
	 * Plays through the GLAsyncPlayer instead of the pool, so it needs no session; silent or
	 * vibrate ringer modes turn vol into 0 first.
	 */
	public static void playSoundAsync(int index, float vol) {
		if (m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			vol = 0;

		if (index < 10) {
			mAsyncPlayer
					.play(GameRenderer.mContext,
							Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_000"
									+ index + DST_FILE_EXTENSION), false,
							AudioManager.STREAM_MUSIC, vol);
		} else if (index < 100) {
			mAsyncPlayer
					.play(GameRenderer.mContext,
							Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_00"
									+ index + DST_FILE_EXTENSION), false,
							AudioManager.STREAM_MUSIC, vol);
		} else if (index < 1000) {
			mAsyncPlayer
					.play(GameRenderer.mContext,
							Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_0"
									+ index + DST_FILE_EXTENSION), false,
							AudioManager.STREAM_MUSIC, vol);
		}

		// Only the duration is probed here; the async player does the actual playback, and a
		// failed probe only releases its player, so duration stays -1.
		if (mSoundDuration[index] == -1) {
			MediaPlayer mSoundSFXInfo = new MediaPlayer();
			try {
				if (index < 10) {
					mSoundSFXInfo
							.setDataSource(
									GameRenderer.mContext,
									Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_000"
											+ index + DST_FILE_EXTENSION));
				} else if (index < 100) {
					mSoundSFXInfo
							.setDataSource(
									GameRenderer.mContext,
									Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_00"
											+ index + DST_FILE_EXTENSION));
				} else if (index < 1000) {
					mSoundSFXInfo
							.setDataSource(
									GameRenderer.mContext,
									Uri.parse("/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/sound_0"
											+ index + DST_FILE_EXTENSION));
				}

				mSoundSFXInfo.prepare();
				mSoundDuration[index] = mSoundSFXInfo.getDuration();
				mSoundSFXInfo.release();
			} catch (Exception e) {
				mSoundSFXInfo.release();
			}
		}
	}

	/**
	 * resume sets these and resumeMusic reads them; the starting id 0 lies outside 751 to 761, so
	 * nothing is replayed until resume records a menu slot.
	 */
	public static boolean menuSoundResumed = false;
	public static int menuSoundId = 0;
	
	/**
	 * Loads the sample on demand, then stops instance 0, plays it at vol and sets its pitch to
	 * rate. Each call restarts the same slot instead of layering copies.
	 */
	public static void playSound(int index, float vol, float rate) {
		System.out.println("-----PlaySound Volume: " + vol);
		if (m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			vol = 0;

		// Without a session there is no pool to play from, so the call returns after only
		// printing.
		if (!m_bAudioSession) {
			System.out.println("-----PlaySound-1-");
			return;
		}

		int soundInstance = 0;
		if (mSoundSource[index] < 0) {
			System.out.println("-----PlaySound-2-");
			loadSound(index);
		}

		try {
			System.out.println("-----PlaySound-3-");
			mSoundInstance[index][soundInstance].stop();
			mSoundInstance[index][soundInstance].play(vol);
			mSoundInstance[index][soundInstance].setPitch(rate);
			System.out.println("-----PlaySound Index: " + index);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loads or re-prepares the slot when needed, then starts it from any state where start is
	 * legal. It also records the loop flag and the volume that the resume paths reuse.
	 */
	public static void playMusic(int index, float vol, int loop) {
		System.out.println("-----PlayMusic Volume: " + vol);
		
		try {
			
			if (m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
					|| m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				vol = 0;

			if ((mMusic[index].mPlayer == null)
					|| (mMusic[index].miState == STATE_STOPPED)) {
				System.out.println("MUST_LOAD_MUSIC index" + index);
				loadMusic(index);
			}

			if ((mMusic[index].miState == STATE_PREPARED)
					|| (mMusic[index].miState == STATE_STARTED)
					|| (mMusic[index].miState == STATE_PAUSED)
					|| (mMusic[index].miState == STATE_PLAYBACK_COMPLETED)) {
				System.out.println("IS_MUSIC_READY index"  + index);
				mMusic[index].mPlayer.setVolume(vol, vol);
				mMusic[index].mPlayer.setLooping(loop > 0);
				mMusic[index].mPlayer.start();
				mMusic[index].miState = STATE_STARTED;
				// Saved so resumeMusic and resumeAllMusic restart with the same looping setting.
				mMusic[index].mbIsLooping = loop > 0;
				mSuspendMusicVolume[index] = vol;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pauses every instance from the highest down; if one throws, the remaining instances are left
	 * as they were.
	 */
	private static void pauseSound(int index) {
		int i;
		if (m_bAudioSession) {
			try {
				for (i = mInstanceMAX - 1; i >= 0; --i)
					mSoundInstance[index][i].pause();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void pauseMusic(int index) {
		try {
			if ((mMusic[index].mPlayer != null)
					&& (mMusic[index].miState == STATE_STARTED)
					|| (mMusic[index].miState == STATE_PAUSED)) {
				mMusic[index].mPlayer.pause();
				mMusic[index].miState = STATE_PAUSED;
				// The looping flag is read from the player at pause time for the later resume.
				mMusic[index].mbIsLooping = mMusic[index].mPlayer.isLooping();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void resumeSound(int index) {
		int i;
		if (m_bAudioSession) {
			try {
				for (i = mInstanceMAX - 1; i >= 0; --i)
					mSoundInstance[index][i].resume();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Restarts a paused slot with its saved loop flag, then starts the menu slot remembered by
	 * resume once, using menuSoundResumed so later calls skip it.
	 */
	private static void resumeMusic(int index, float vol) {
		try {
			if (m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
					|| m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				vol = 0;

			if ((mMusic[index].mPlayer != null)
					&& (mMusic[index].miState == STATE_PAUSED)) {
				playMusic(index, vol, mMusic[index].mbIsLooping ? 1 : 0);
			}
			// menu music (ids 751 to 761) remembered by resume() is restarted once
			if (!menuSoundResumed && ((menuSoundId >= 751) && (menuSoundId < 762)))
			{
				int loop = mMusic[menuSoundId].mbIsLooping ? 1 : 0;
				playMusic(menuSoundId, vol, loop);
				menuSoundResumed = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Goes through playMusic for paused and for started slots, so started ones get the new volume
	 * and keep playing.
	 */
	private static void resumeAllMusic(float vol) {
		System.out.println("resumeAllMusic");
		try {
			if (m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
					|| m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				vol = 0;

			for (int i = mSourceMAX - 1; i >= 0; --i) {
				if ((mMusic[i].mPlayer != null)
						&& ((mMusic[i].miState == STATE_PAUSED) || (mMusic[i].miState == STATE_STARTED))) {
					playMusic(i, vol, mMusic[i].mbIsLooping ? 1 : 0);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Also pauses slots that have completed playback, which MediaPlayer allows, and stores each
	 * one's looping flag.
	 */
	private static void pauseAllMusic() {
		try {
			for (int i = mSourceMAX - 1; i >= 0; --i) {
				if ((mMusic[i].mPlayer != null)
						&& ((mMusic[i].miState == STATE_STARTED)
								|| (mMusic[i].miState == STATE_PAUSED) || (mMusic[i].miState == STATE_PLAYBACK_COMPLETED))) {
					mMusic[i].mPlayer.pause();
					mMusic[i].miState = STATE_PAUSED;
					mMusic[i].mbIsLooping = mMusic[i].mPlayer.isLooping();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void stopSound(int index) {
		int i;
		if (m_bAudioSession) {
			try {
				for (i = mInstanceMAX - 1; i >= 0; --i)
					mSoundInstance[index][i].stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stops only from states where MediaPlayer.stop is allowed; the STOPPED state makes the next
	 * playMusic re-prepare through loadMusic.
	 */
	private static void stopMusic(int index) {
		try {
			if ((mMusic[index].mPlayer != null)
					&& ((mMusic[index].miState == STATE_PREPARED)
					|| (mMusic[index].miState == STATE_STARTED)
					|| (mMusic[index].miState == STATE_PAUSED)
					|| (mMusic[index].miState == STATE_PLAYBACK_COMPLETED))) {
				mMusic[index].mPlayer.stop();
				mMusic[index].miState = STATE_STOPPED;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Frees the pool id and resets it to -1, so the next playSound loads the file again.
	 */
	private static void unloadSound(int index, int inst) {
		if (m_bAudioSession && (mSoundSource[index] >= 0)) {
			try {
				mSoundPool.unload(mSoundSource[index]);
				mSoundSource[index] = -1;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Releases the player and marks the slot END; a null player makes the next playMusic build a
	 * fresh one.
	 */
	private static void unloadMusic(int index) {
		try {
			if (mMusic[index].mPlayer != null) {
				mMusic[index].mPlayer.release();
				mMusic[index].mPlayer = null;
			}
			mMusic[index].miState = STATE_END;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Applies one volume to every instance of every sample while a session is open.
	 */
	private static void setVolume(float vol) {
		GLDebug.WARN("GLMediaPlayer",
				"Setting volume to sound fx, is really required?");
		if (m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
				|| m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			vol = 0;

		if (m_bAudioSession) {
			try {
				for (int i = mSourceMAX - 1; i >= 0; --i)
					for (int j = mInstanceMAX - 1; j >= 0; --j)
						mSoundInstance[i][j].setVolume(vol);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Sets the volume on every existing music player, whatever its tracked state.
	 */
	private static void setVolumeMusic(float vol) {
		GLDebug.WARN("GLMediaPlayer",
				"Setting volume to music, is really required?");
		try {
			if (m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
					|| m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				vol = 0;

			for (int i = mSourceMAX - 1; i >= 0; --i)
				if (mMusic[i].mPlayer != null)
					mMusic[i].mPlayer.setVolume(vol, vol);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rewinds the music player of the slot to 0 ms, but only from states where seeking is allowed.
	 */
	private static void resetSound(int index) {
		if (mMusic[index].mPlayer != null) {
			try {
				if ((mMusic[index].miState == STATE_PREPARED)
						|| (mMusic[index].miState == STATE_STARTED)
						|| (mMusic[index].miState == STATE_PAUSED)
						|| (mMusic[index].miState == STATE_PLAYBACK_COMPLETED))
					mMusic[index].mPlayer.seekTo(0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static void setPitch(int index, int inst, float rate) {
		try {
			if (m_bAudioSession) {
				mSoundInstance[index][inst].setPitch(rate);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void stopAllSounds() {
		stopAllSFX();
		stopAllMusic();
	}

	private static void stopAllSFX() {
		if (m_bAudioSession) {
			for (int i = 0; i < mSourceMAX; i++)
				for (int j = mInstanceMAX - 1; j >= 0; --j)
					mSoundInstance[i][j].stop();
		}
	}

	/**
	 * mMusic is null before init, so this does nothing then; idle and stopped slots are skipped.
	 */
	private static void stopAllMusic() {
		if (mMusic != null) {
			for (int i = 0; i < mSourceMAX; i++) {
				if (mMusic[i].miState != STATE_IDLE
						&& mMusic[i].miState != STATE_STOPPED) {
					stopMusic(i);
				}
			}
		}
	}

	/**
	 * Builds the full path, remembers it and resets the position, then asks GLGame.mThis to start
	 * MyVideoView with the path as the video_name extra.
	 */
	private static void loadMovie(String movieName) {
		try {
			String uri = "/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/"
					+ movieName;

			System.out.println("loadMovie movieName " + movieName);

			// Playback runs in a separate activity; the path is kept so ResumeMovie can reopen the
			// same video, while a newly loaded one starts from its beginning.
			Intent tostart = new Intent(GLGame.mThis, MyVideoView.class);
			str_LastVideo = uri;
			m_CurrentPosition = 0;
			tostart.putExtra("video_name", uri);
			GLGame.mThis.startActivity(tostart);
						
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reopens str_LastVideo in a new MyVideoView; any exception is dropped without printing, and
	 * with no earlier loadMovie the extra is null.
	 */
	public static void ResumeMovie()
	{
		try
		{
			System.out.println("ResumeMovie movieName " + str_LastVideo);

			Intent tostart = new Intent(GLGame.mThis, MyVideoView.class);
			tostart.putExtra("video_name", str_LastVideo);
			GLGame.mThis.startActivity(tostart);
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Asks the player only when one exists and the slot is not in ERROR; otherwise it reports
	 * false.
	 */
	private static boolean isMediaPlaying(int soundIndex) {
		return ((mMusic[soundIndex].mPlayer != null) && (mMusic[soundIndex].miState != STATE_ERROR)) ? mMusic[soundIndex].mPlayer
				.isPlaying() : false;
	}

	/**
	 * Milliseconds, or -1 when the sample has not been measured yet.
	 */
	private static int getVoiceDuration(int index) {
		return mSoundDuration[index];
	}

	/**
	 * Checks only instance 0: the sample has to be loaded, the instance STARTED, and the clock not
	 * past its mEndTime.
	 */
	private static boolean isSoundPlaying(int soundIndex) {
		SoundInstance inst = mSoundInstance[soundIndex][0];
		if (isSoundLoaded(soundIndex, 0) >= 0
				&& inst.mState == SoundInstance.STATE_STARTED
				&& System.currentTimeMillis() <= inst.mEndTime)
			return true;
		else
			return false;
	}

	// ------------------------------------------------------------------------------------
	// PLAYING VOICE
	// ------------------------------------------------------------------------------------
	static GLAsyncPlayer mAsyncPlayer = new GLAsyncPlayer(
			"GLMediaPlayerAsync");

	private static void stopVoice() {
		// Stops whatever playSoundAsync last started on the shared async player.
		mAsyncPlayer.stop();
	}

	public static void setfxMusicRes(int resid, int intro_offset, int loop_offset) {

	}
}
