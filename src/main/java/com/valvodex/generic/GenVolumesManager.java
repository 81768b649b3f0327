/*
 * Keeps the game's catalogue of volumes and puzzles in the app's files directory and in a
 * soft-reference memory cache, all behind one shared manager. Family lists the volume ids and
 * builds filtered, sorted views of them. Each Volume holds its puzzle ids and per-puzzle metadata,
 * and each Puzzle reads its CAF and save strings lazily. Model setters write changed values back
 * through addObjectAtPath, which also refreshes the cache, and custom writeObject/readObject pairs
 * store each object as a string-keyed map. Model code reaches the manager through the static
 * sharedManager, so getSharedManager must have run first. A FileObserver on the playing puzzle's
 * save folder refreshes puzzle and volume progress whenever the save file is rewritten.
 */
package com.valvodex.generic;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.acra.ACRA;
import org.acra.util.IOUtils;
import org.w3c.dom.Document;

/**
 * Volumes Manager singleton.
 * <p>
 * <i><b>Persistence</b></i><br/>
 * Objects registered by Volumes Manager are automatically persisted in the app private storage data folder.<br/>
 * <i><b>Caching</b></i><br/>
 * Objects registered are automatically cached. Soft references are used to access cached object at later time.<br/>
 *
 */
public final class GenVolumesManager {
	//Sorting keys
	public static final String SORT_PURCHASE_KEY = "purchaseDate";
	/**
	 * Each value is a key understood by getSortDescriptorFromKey; the library and shop keys are
	 * also stored in library.dat.
	 */
	public static final String SORT_PRICE_KEY = "priceValue";
	public static final String SORT_PUBLISH_KEY = "order";
	public static final String SORT_CHANGE_KEY = "lastUpdateDate";
	public static final String SORT_DIFFICULTY_KEY = "difficulty";
	public static final String SORT_SIZE_KEY = "size";
	public static final String SORT_NAME_KEY = "name";

	//Device masks
	public static final int PHONE_MASK = 0x0001;
	/**
	 * Bit flags. A puzzle shows on a device when its mask ANDed with the device mask is non-zero,
	 * so mask 3 shows on both kinds of device, and a mask without the phone bit is recorded as
	 * Tablet only.
	 */
	public static final int TABLET_MASK = 0x0002;
	
	//Filtering keys
	public static final String FILTER_PRICE_CATEGORY = "Price";
	/**
	 * Category keys of the filter maps built by the all-filters methods and read by
	 * getFilteredVolumes.
	 */
	public static final String FILTER_SIZE_CATEGORY = "Size";
	public static final String FILTER_DIFFICULTY_CATEGORY = "Difficulty";
	public static final String FILTER_VARIANT_CATEGORY = "Variant";
	
	//Volumes datasource constants
	public static final int VOLUMES_DATASOURCE_LIBRARY = 1;
	public static final int VOLUMES_DATASOURCE_SHOP = 2;
	public static final int VOLUMES_DATASOURCE_ARCHIVE = 3;
	public static final int VOLUMES_DATASOURCE_WISHLIST = 4;
	
	//Time constants
	public static final long MILIS_PER_DAY = 1000L * 60L * 60L * 24L;
	/**
	 * MILIS_PER_DAY is 86,400,000 ms; both constants feed the newness checks in Volume.getIsNew
	 * and Family.isNew.
	 */
	public static final long MILIS_PER_WEEK = MILIS_PER_DAY * 7L;
	
    //Id keys
	private static final String FAMILY_ID = "com.valvodex.generic.family";
	/**
	 * Volume ids ending in this suffix are always stored in volume folder 0 by
	 * calculateObjectRootPath.
	 */
	private static final String WEEKLY_BONUS_SUFFIX_ID = "WeeklyBonus";

	//Persistance file types
	private enum ObjectType {
		/**
		 * Each type maps to one file name in calculateObjectPath, for example SAVE to save.xml and
		 * SMALL to small.png.
		 */
		FAMILY, VOLUME, SMALL, LARGE, PUZZLE, CAF, SAVE, GUI, QUEUE
	}
	
	//Puzzle data keys
	private static final String PUZ_DATA_DIFFICULTY = "Difficulty";
	/**
	 * Keys of the per-puzzle string maps in Volume.puzzlesData; every value is a string, including
	 * Tablet only as true or false.
	 */
	private static final String PUZ_DATA_SIZE = "Size";
	private static final String PUZ_DATA_VARIANT = "Variant";
	private static final String PUZ_DATA_MODEL = "Model";
	private static final String PUZ_DATA_TABLET_ONLY = "Tablet only";
	/**
	 * Epoch zero serves as the no-date value, so date comparisons and date sorts do not meet null.
	 */
	private static final Date DISTANT_PAST = new Date(0);

	//Members
	private Family family;
	/**
	 * The current ids start as the playing ids and then change only through their setters, which
	 * do not persist them.
	 */
	private String currentVolumeId;
	private String currentPuzzleId;
	/**
	 * Stored in SharedPreferences under CurrentVolumeId and CurrentPuzzleId; the save folder of
	 * the playing puzzle is the one being watched.
	 */
	private String playingVolumeId;
	private String playingPuzzleId;
	/**
	 * Keyed by path relative to the files directory and guarded by cachedObjectsLock.
	 */
	private HashMap<String, SoftReference<Object>> cachedObjects;
	private Handler saveHandler;
	private SaveFileObserver saveObserver;
	private IPuzzleProgressCalculator puzzleProgressCalculator;
	/**
	 * Static, so one lock guards cache access even across the instance swap in dropSharedManager.
	 */
	private static final Object cachedObjectsLock = new Object();
	/**
	 * Loaded once at class initialization and indexed by difficulty code in getPuzzlesInfo and
	 * Puzzle.getDifficulty.
	 */
	private static final TypedArray PuzzleDifficulty = GenericApplication.getAppResources()
			.obtainTypedArray(R.array.difficulties);
	/**
	 * One shared instance serves the price, name and volume-id sorts and is returned by its own
	 * readResolve.
	 */
	private static final Comparator<String> PADDED_STRING_COMPARATOR = new PaddedStringComparator();
	// SINGLETON
	private static volatile GenVolumesManager sharedManager;

	/**
	 * Creates the singleton under the class lock. sharedManager is assigned before init runs
	 * because init, and the Family and Volume constructors it reaches, call back through
	 * sharedManager.
	 */
	public static GenVolumesManager getSharedManager() {
		synchronized (GenVolumesManager.class) {
			if (sharedManager == null) {
				GenVolumesManager.sharedManager = new GenVolumesManager();
				GenVolumesManager.sharedManager.init();
			}
			return GenVolumesManager.sharedManager;
		}
	}

	// Drops the manager and its cache, so the next getSharedManager reads the stored data again (restore);
	// the new manager keeps the progress calculator that the application handed the old one.
	static synchronized void dropSharedManager() {
		// Both this method and getSharedManager lock the class object, so the nested calls
		// re-enter the same lock. If no manager existed yet, the first call builds one just to
		// read its calculator.
		IPuzzleProgressCalculator calculator = getSharedManager().getPuzzleProgressCalculator();
		sharedManager = null;
		getSharedManager().setPuzzleProgressCalculator(calculator);
	}

	/**
	 * Left empty so that nothing touches sharedManager before getSharedManager has stored the
	 * instance; all setup happens in init.
	 */
	private GenVolumesManager() {
		//do not make any calls!
	}
	
	/**
	 * Restores the playing ids from SharedPreferences, copies them into the current ids, then
	 * loads library.dat or creates a new Family. With a stored family and no saved ids, the first
	 * volume of getVolumes (highest order first) and its first puzzle id become current.
	 * Monitoring then starts for the playing puzzle; with a null puzzle id monitorSave only clears
	 * the observer.
	 */
	private void init() {
		Log.i("GenVolumesManager::init BEGIN");
		this.setPuzzleProgressCalculator(null);
		final SharedPreferences defaults = GenericApplication.getUserDefaults();
		this.playingVolumeId = defaults.getString("CurrentVolumeId", null);
		this.playingPuzzleId = defaults.getString("CurrentPuzzleId", null);
		this.currentVolumeId = this.playingVolumeId;
		this.currentPuzzleId = this.playingPuzzleId;
		this.cachedObjects = new HashMap<String, SoftReference<Object>>();
		// FileObserver callbacks arrive on their own thread; posting through this main-looper
		// handler moves the refresh work onto the UI thread.
		this.saveHandler = new Handler(Looper.getMainLooper());
        String familyPath = sharedManager
				.calculateObjectPath(FAMILY_ID, ObjectType.FAMILY);
		// getObjectAtPath returns null both for a missing file and for a failed deserialization,
		// so either case falls through to a fresh Family.
		this.family = (Family) sharedManager.getObjectAtPath(familyPath);
		if (this.family == null) {
			final String packageName = GenericApplication.getAppContext().getPackageName();
			// The Family constructor writes library.dat and loads or creates the weekly bonus
			// volume.
			this.family = sharedManager.new Family(packageName);
		} else {
			final List<Volume> volumes = family.getVolumes();
			if (this.currentVolumeId == null && volumes.size() > 0) {
				this.currentVolumeId = volumes.get(0).getVolumeId();
			}
			if (this.currentPuzzleId == null && volumes.size() > 0) {
				// A first volume with no puzzle ids leaves currentPuzzleId null.
				if (volumes.get(0).puzzleIds.size() != 0)
					this.currentPuzzleId = volumes.get(0).puzzleIds.get(0);
			}
		}
		this.monitorSave(this.playingPuzzleId, this.playingVolumeId);
		Log.i("GenVolumesManager::init END");
	}

	/**
	 * The soft reference lets the collector drop the object under memory pressure; the path then
	 * stays in the map with a cleared reference.
	 */
	private void addCachedObject(Object object, String objectPath) {
		synchronized (GenVolumesManager.cachedObjectsLock) {
			this.cachedObjects.put(objectPath, new SoftReference<Object>(
					object));
		}
	}

	private void removeCachedObject(String objectPath) {
		synchronized (GenVolumesManager.cachedObjectsLock) {
			this.cachedObjects.remove(objectPath);
		}
	}

	/**
	 * Returns null both for an unknown path and for a reference the collector has cleared, so
	 * callers read the file again.
	 */
	private Object getCachedObject(String objectPath) {
		synchronized (GenVolumesManager.cachedObjectsLock) {
			return (this.cachedObjects.get(objectPath) != null) ? this.cachedObjects
					.get(objectPath).get()
					: null;
		}
	}

	/**
	 * Builds a path relative to the files directory from the root folder plus a file named after
	 * the type. For example, volume id a.b.1234 gives <family>/volumes/12/1234/volume.dat, and
	 * SMALL or LARGE give small.png or large.png there. Puzzle id 123456 gives
	 * <family>/puzzles/1234/123456/puzzle.dat, with caf.xml, save.xml, gui.xml and queue.xml
	 * beside it. FAMILY gives <family>/library.dat.
	 */
	private String calculateObjectPath(String objectId, ObjectType objectType) {
		String result = this
				.calculateObjectRootPath(objectId, objectType);
		// The extension chosen here later picks the decoder in getObjectAtPath: png for bitmaps,
		// xml for strings, and anything else for Java deserialization.
		String fileType = "dat";
		switch (objectType) {
		case FAMILY:
			result = String.format("%s/library.dat", result);
			break;
		case VOLUME:
		case SMALL:
		case LARGE:
			if (objectType != ObjectType.VOLUME) {
				fileType = "png";
			}
			result = String.format("%s/%s.%s",
					result, objectType.name().toLowerCase(Locale.ROOT),
					fileType);
			break;
		case PUZZLE:
		case CAF:
		case SAVE:
		case GUI:
		case QUEUE:
			fileType = "xml";
			if (objectType == ObjectType.PUZZLE) {
				fileType = "dat";
			}
			result = String.format("%s/%s.%s",
					result, objectType.name().toLowerCase(Locale.ROOT),
					fileType);
			break;
		}

		return result;
	}
	
	/**
	 * Absolute folder holding all files of one puzzle, for example
	 * <filesDir>/<family>/puzzles/1234/123456 for id 123456.
	 */
	public String getPuzzlePersistPath(String puzzleId) {
		return String.format("%s/%s",
				GenericApplication.getAppContext().getFilesDir().getAbsolutePath(),
				sharedManager.calculateObjectRootPath(puzzleId, ObjectType.PUZZLE));
	}

	/**
	 * For volumes, keeps the text after the last dot and groups it under a folder named by that
	 * text minus its last two characters. Ids ending in the weekly bonus suffix, and short ids
	 * under three characters, go to folder 0. Puzzle ids are grouped the same way without the dot
	 * split, so a puzzle id needs at least two characters or substring throws. FAMILY has no case
	 * and yields just the family folder.
	 */
	private String calculateObjectRootPath(String objectId,
			ObjectType objectType) {
		String result = GenAppUtils.getFamilyName();
		String volumeFolder;
		switch (objectType) {
		case VOLUME:
		case SMALL:
		case LARGE:
			// Examples: a.b.1234 gives shortId 1234 in folder 12, a.b.WeeklyBonus gives
			// WeeklyBonus in folder 0, and a.b.12 also lands in folder 0.
			String shortId = objectId.substring((objectId.lastIndexOf(".") + 1));
			if (objectId.endsWith(WEEKLY_BONUS_SUFFIX_ID) || shortId.length() < 3) {
				volumeFolder = "0";
			} else {
				volumeFolder = shortId.substring(0, shortId.length() - 2);
			}
			result = String.format("%s/volumes/%s/%s", result, volumeFolder,
					shortId);
			break;
		case PUZZLE:
		case CAF:
		case SAVE:
		case GUI:
		case QUEUE:
			// Example: 123456 gives folder 1234, so the 100 ids from 123400 to 123499 share one
			// parent folder.
			volumeFolder = objectId.substring(0,
					objectId.length() - 2);
			result = String.format("%s/puzzles/%s/%s", result, volumeFolder, objectId);
			break;
		}
		
		return result;
	}

	/**
	 * Writes raw bytes without touching the memory cache, creating parent folders first. A failure
	 * is logged and reported to ACRA but not rethrown, so callers cannot detect it.
	 */
	private void addDataAtPath(byte[] data, String path) {
		FileOutputStream stream = null;
		try {
			File objectFile = new File(
					GenericApplication.getAppContext().getFilesDir()
							.getAbsolutePath(), path);
			objectFile.getParentFile().mkdirs();
			stream = new FileOutputStream(objectFile);
			stream.write(data);
			
		} catch (Exception e) {
			Log.ex(e);
			ACRA.getErrorReporter().putCustomData("Custom Action", "Save data file failed");
			ACRA.getErrorReporter().putCustomData("Path", path == null ? "null" : path);
			ACRA.getErrorReporter().handleException(e, false);
		} finally {
			IOUtils.safeClose(stream);
		}
	}
	
	/**
	 * Reads the whole file into an array sized from File.length, bypassing the cache. Any failure
	 * returns null; a missing file is expected and not logged, while an error on an existing file
	 * logs a warning.
	 */
	private byte[] getDataAtPath(String path) {
		FileInputStream stream = null;
		byte[] data = null;
		File objectFile = null;
		try {
			objectFile = new File(
					GenericApplication.getAppContext().getFilesDir()
							.getAbsolutePath(), path);
			stream = new FileInputStream(objectFile);
			data = new byte[(int) objectFile.length()];
	        stream.read(data, 0, data.length);
	        
		} catch (Exception e) {
			data = null;
			if (objectFile != null && objectFile.exists()) 
				Log.w("Volumes Manager: Restore data at %s failed with error: %s", objectFile.getAbsolutePath(), e.getMessage());
		} finally {
			IOUtils.safeClose(stream);
		}
		
		return data;
	}

	/**
	 * Writes the object and caches it; see the three-argument form.
	 */
	private void addObjectAtPath(Object object, String path) {
		addObjectAtPath(object, path, true);
	}
	
	/**
	 * Serializes by runtime type: a bitmap as PNG at quality 100, a DOM document through a default
	 * Transformer, a string as bytes, and anything else with ObjectOutputStream, which invokes the
	 * custom writeObject of Volume, Puzzle and Family. Parent folders are created first. I/O
	 * failures are logged and sent to ACRA rather than thrown.
	 */
	private void addObjectAtPath(Object object, String path, boolean keepCache) {
		FileOutputStream stream = null;
		try {
			File objectFile = new File(
					GenericApplication.getAppContext().getFilesDir()
							.getAbsolutePath(), path);
			objectFile.getParentFile().mkdirs();
			stream = new FileOutputStream(objectFile);
			if (object instanceof Bitmap) {
				((Bitmap) object).compress(Bitmap.CompressFormat.PNG,
						100, stream);
			} else if (object instanceof Document) {
				final Transformer domTransformer = TransformerFactory
						.newInstance().newTransformer();
				domTransformer.transform(new DOMSource((Document) object),
						new StreamResult(stream));
			} else if (object instanceof String) {
				// getBytes uses the platform default charset, while getObjectAtPath decodes xml
				// files as UTF-8.
				stream.write(((String) object).getBytes());
			} else {
				// A NotSerializableException is only logged here, so the outer catch and its ACRA
				// report are not reached for it.
				try (ObjectOutputStream oos = new ObjectOutputStream(stream)) {
					oos.writeObject(object);
				} catch (NotSerializableException e) {
					// log and continue
					Log.ex(e);
				}
			}

			//Backup strategy: instruct backup manager to save new file
			if (path.contains("volume.dat") || path.contains("library.dat")) {
				BackupManager bm = new BackupManager(GenericApplication.getAppContext());
			    bm.dataChanged();
			}
		} catch (Exception e) {
			Log.ex(e);
			ACRA.getErrorReporter().putCustomData("Custom Action", "Save object file failed");
			ACRA.getErrorReporter().putCustomData("Path", path == null ? "null" : path);
			ACRA.getErrorReporter().handleException(e, false);
		} finally {
			IOUtils.safeClose(stream);
		}

		//Update cached object in memory
		if (keepCache) {
			this.addCachedObject(object, path);
		} else {
			this.removeCachedObject(path);
		}
	}

	/**
	 * Checks the cache first, then the disk, with the file extension choosing the decoder. A
	 * missing or unreadable file yields null, with a warning only when the file exists, and only
	 * non-null results are cached. Deserializing a Volume, Puzzle or Family runs its readObject,
	 * which itself loads further objects through this method.
	 */
	private Object getObjectAtPath(String path) {
		if (path == null) {
			return null;
		}

		//Return cached object from memory
		final Object cachedObject = this.getCachedObject(path);
		if (cachedObject != null) {
			return cachedObject;
		}

		//Read object from disk
		Object result = null;
		File objectFile = new File(
				GenericApplication.getAppContext().getFilesDir()
						.getAbsolutePath(), path);
		try (FileInputStream stream = new FileInputStream(objectFile)) {
			final String extension = path.substring((path.lastIndexOf(".") + 1));
			if (extension.equals("png")) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				result = BitmapFactory.decodeStream(stream, null,
						options);
			} else if (extension.equals("xml")) {
				// readLine drops line terminators, so a multi-line xml file comes back as one
				// joined line.
				try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
					final BufferedReader streamReader = new BufferedReader(
							reader);
					final StringBuilder responseStrBuilder = new StringBuilder();
					String inputStr;
					while ((inputStr = streamReader.readLine()) != null)
						responseStrBuilder.append(inputStr);
					result = responseStrBuilder.toString();
				}
			} else {
				try (ObjectInputStream ois = new ObjectInputStream(stream)) {
					result = ois.readObject();
				}
			}
		} catch (Exception e) {
			if (objectFile.exists())
				Log.w("Volumes Manager: Restore object at %s failed with error: %s", objectFile.getAbsolutePath(), e.getMessage());
		} 
		
		//Add cached object from disk
		if (result != null) {
			this.addCachedObject(result, path);
		}
		
		return result;
	}

	/**
	 * Deletes the file and its cache entry; for a missing file File.delete just returns false.
	 */
	private void removeObjectAtPath(String path) {
		File objectFile = new File(
				GenericApplication.getAppContext().getFilesDir()
						.getAbsolutePath(), path);
		objectFile.delete();

		//Remove cached object from memory
		this.removeCachedObject(path);
	}

	/**
	 * Checks the file only, not the cache.
	 */
	private boolean hasObjectAtPath(String path) {
		File objectFile = new File(
				GenericApplication.getAppContext().getFilesDir()
						.getAbsolutePath(), path);
		return objectFile.exists();
	}

	/**
	 * The custom readObject methods never call defaultReadObject, and the field initializers of a
	 * serializable class do not run on deserialization, so a final lock field would stay null.
	 * Reflection puts a fresh lock object into the named field. It must run before anything
	 * synchronizes on that lock.
	 */
	private static void readResolveLockObject(Object object, String fieldName)
			throws NoSuchFieldException, IllegalAccessException {
		final Field field = object.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(object, new Object());
	}

	/**
	 * Points the save watcher at the given puzzle's save folder, and a null puzzle id stops the
	 * current watcher and leaves none. A watcher on the same folder is reused. Otherwise a new one
	 * starts and the old one is stopped a second later on the main handler, so the two overlap
	 * briefly. The puzzle and volume ids are captured by the new watcher's callback.
	 */
	private void monitorSave(String puzzleId, String volumeId) {
		final SaveFileObserver previousObserver = this.saveObserver;
		this.saveObserver = null;
		if (puzzleId == null) {
			//Stop monitoring any save directory
			if (previousObserver != null) {
				previousObserver.stopWatching();
			}
			return;
		}

		final Puzzle pz = (Puzzle) this.getObjectAtPath(this
				.calculateObjectPath(puzzleId, ObjectType.PUZZLE));
		// A one-element array lets the callback flip the flag. A puzzle already solved, or one
		// that cannot be loaded, starts as true, so only a change from unsolved to solved while
		// watched fires the rating event, at most once per watcher.
		final boolean[] isAlreadySolved = { (pz != null) ? pz.getIsSolved() : true };
		// The path of the folder made here is what the next call compares to decide whether to
		// reuse this watcher.
		final String savePath = GenAppUtils.makeDataDir(this
				.calculateObjectRootPath(puzzleId, ObjectType.SAVE)).getAbsolutePath();
		final boolean useLocal = (previousObserver != null)
				&& previousObserver.getPath().equals(savePath);
		final SaveFileObserver observer = useLocal ? previousObserver
				: new SaveFileObserver(savePath) {
					@Override
					public void onEvent(int event, String path) {
						if (event == FileObserver.CLOSE_WRITE) {
							// Only save.xml closing after a write counts; gui.xml and queue.xml in
							// the same folder are ignored.
							if (path != null && path.equalsIgnoreCase("save.xml")) {
								new BackupManager(GenericApplication.getAppContext().getApplicationContext()).dataChanged();
								
								// On the main looper, updateSave drops the cached save string so
								// it is reparsed, and the volume recomputes progress and may
								// persist. systemVolumesUpdated is then posted with the runnable
								// as sender.
								GenVolumesManager.this.saveHandler.post(new Runnable() {
									@Override
									public void run() {
										// get puzzle, refresh save and notify
										final String puzzlePath = GenVolumesManager.this
												.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
										final Puzzle puzzle = (Puzzle)GenVolumesManager.this.getObjectAtPath(puzzlePath);
										if (puzzle != null) {
											puzzle.updateSave();
										}
										// get volume, refresh save and notify
										final String volumePath = GenVolumesManager.this
												.calculateObjectPath(volumeId, ObjectType.VOLUME);
										final Volume volume = (Volume)GenVolumesManager.this.getObjectAtPath(volumePath);
										if (volume != null) {
											volume.calculateProgress();
										}
										if (puzzle != null) {
											if (puzzle.getIsSolved() && !isAlreadySolved[0]) {
												//Rating strategy
												Appirater.userDidSignificantEvent(false);
												GenericApplication.setCanPromptForRating(true);										
												isAlreadySolved[0] = true;
											}
										}
										GenNotificationCenter.getSharedCenter()
												.postNotification(
														"systemVolumesUpdated",
														this, null);
									}
								});
							}
						}
					}
				};
		this.saveObserver = observer;
		this.saveObserver.startWatching();
		if (previousObserver != null && !useLocal) {
			this.saveHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					previousObserver.stopWatching();
				}
			}, 1000);
		}
		
	}

	//Public methods
	public Volume newVolume(String volumeId) {
		// The Volume constructor writes volume.dat at once, so this creates the file even if the
		// volume is never added to the Family.
		return new Volume(volumeId);
	}

	public Puzzle newPuzzle(String caf, GenPuzzleInfo puzzleInfo) {
		// Writes puzzle.dat and caf.xml without caching them; no volume lists the puzzle until
		// setPuzzles or setVolumeWithPuzzlesId includes its id.
		return new Puzzle(caf, puzzleInfo);
	}
	
	public Puzzle newBonusPuzzle(String caf, GenPuzzleInfo puzzleInfo, Date publishStartDate, Date publishStopDate) {
		// puzzle.dat is written twice, first by the Puzzle constructor and then, cached, with the
		// publish dates.
		return new BonusPuzzle(caf, puzzleInfo, publishStartDate, publishStopDate);
	}
	
	/**
	 * Persists with apply, which writes asynchronously, then re-targets the save watcher while
	 * keeping the playing puzzle id.
	 */
	public void setPlayingVolumeId(String playingVolumeId) {
		this.playingVolumeId = playingVolumeId;
		final SharedPreferences.Editor defaults = GenericApplication
				.getUserDefaults().edit();
		defaults.putString("CurrentVolumeId", playingVolumeId);
		defaults.apply();
		this.monitorSave(playingPuzzleId, playingVolumeId);
	}

	/**
	 * Persists with commit, which writes synchronously, then moves the save watcher to the new
	 * puzzle's folder; null stops watching.
	 */
	public void setPlayingPuzzleId(String playingPuzzleId) {
		this.playingPuzzleId = playingPuzzleId;
		final SharedPreferences.Editor defaults = GenericApplication
				.getUserDefaults().edit();
		defaults.putString("CurrentPuzzleId", playingPuzzleId);
		defaults.commit();
		this.monitorSave(playingPuzzleId, playingVolumeId);
	}
	
	/**
	 * Gives the index among the puzzles visible on this device, or -1 when there is no current
	 * volume or the puzzle is absent.
	 */
	public int getCurrentPuzzleIndex() {
		final Volume volume = this.getCurrentVolume();
		return (volume != null) ? volume.getPuzzleIndexWithId(this.currentPuzzleId) : -1;
	}

	public int getPlayingPuzzleIndex() {
		final Volume volume = this.getPlayingVolume();
		return (volume != null) ? volume.getPuzzleIndexWithId(this.playingPuzzleId) : -1;
	}

	public Volume getCurrentVolume() {
		if (this.family == null || this.currentVolumeId == null) {
			return null;
		}
		final String volumePath = 
			sharedManager.calculateObjectPath(this.currentVolumeId, ObjectType.VOLUME);
		return (Volume) sharedManager.getObjectAtPath(volumePath);
	}

	/**
	 * Returns null unless the puzzle loads and is listed, and visible for this device, in the
	 * current volume, so a puzzle id left over from another volume yields null.
	 */
	public Puzzle getCurrentPuzzle() {
		final Volume volume = this.getCurrentVolume();
		if (volume == null || this.currentPuzzleId == null) {
			return null;
		}
		final String puzzlePath = 
			sharedManager.calculateObjectPath(this.currentPuzzleId, ObjectType.PUZZLE);
		final Puzzle puzzle = (Puzzle) sharedManager.getObjectAtPath(puzzlePath);
		if (puzzle == null || volume.getPuzzleIndexWithId(puzzle.getPuzzleId()) < 0) {
			return null;
		}
		return puzzle;
	}

	public Volume getPlayingVolume() {
		if (this.family == null || this.playingVolumeId == null) {
			return null;
		}
		final String volumePath = 
			sharedManager.calculateObjectPath(this.playingVolumeId, ObjectType.VOLUME);
		return (Volume) sharedManager.getObjectAtPath(volumePath);
	}

	/**
	 * Applies the same checks as getCurrentPuzzle, against the playing ids.
	 */
	public Puzzle getPlayingPuzzle() {
		final Volume volume = this.getPlayingVolume();
		if (volume == null || this.playingPuzzleId == null) {
			return null;
		}
		final String puzzlePath = 
			sharedManager.calculateObjectPath(this.playingPuzzleId, ObjectType.PUZZLE);
		final Puzzle puzzle = (Puzzle) sharedManager.getObjectAtPath(puzzlePath);
		if (puzzle == null || volume.getPuzzleIndexWithId(puzzle.getPuzzleId()) < 0) {
			return null;
		}
		return puzzle;
	}

	/**
	 * Checks only that an id is set; the volume file may still be missing, whereas
	 * hasPlayingPuzzle actually loads it.
	 */
	public Boolean hasPlayingVolume() {
		return this.family != null && this.playingVolumeId != null;
	}

	public Boolean hasPlayingPuzzle() {
		return (this.getPlayingPuzzle() != null);
	}

	public String getCurrentPuzzleId() {
		return this.currentPuzzleId;
	}

	public String getCurrentVolumeId() {
		return this.currentVolumeId;
	}

	public Family getFamily() {
		return this.family;
	}

	public String getPlayingPuzzleId() {
		return this.playingPuzzleId;
	}

	public String getPlayingVolumeId() {
		return this.playingVolumeId;
	}

	public IPuzzleProgressCalculator getPuzzleProgressCalculator() {
		return this.puzzleProgressCalculator;
	}

	/**
	 * Not persisted, and save monitoring is unaffected; only the playing ids are stored in
	 * SharedPreferences.
	 */
	public void setCurrentPuzzleId(String currentPuzzleId) {
		this.currentPuzzleId = currentPuzzleId;
	}

	public void setCurrentVolumeId(String currentVolumeId) {
		this.currentVolumeId = currentVolumeId;
	}

	public void setPuzzleProgressCalculator(
			IPuzzleProgressCalculator puzzleProgressCalculator) {
		this.puzzleProgressCalculator = puzzleProgressCalculator;
	}
	
	//Helper classes
	private static class PaddedStringComparator implements Comparator<String>, Serializable {
		private static final long serialVersionUID = 2258718396080386488L;
		/**
		 * Matches each maximal run of ASCII digits.
		 */
		Pattern   pattern = Pattern.compile("([0-9]+)");
	    /**
	     * Replaces every digit run with its value zero-padded to eight digits, so a plain string
	     * comparison orders embedded numbers by value. Example: Volume 9 becomes Volume 00000009
	     * and Volume 10 becomes Volume 00000010, so 9 sorts first. A run beyond int range makes
	     * parseInt throw.
	     */
	    String pad(String s) {
	        Matcher matcher = pattern.matcher(s);
	        StringBuffer result = new StringBuffer(s.length());

	        while (matcher.find()) {
	            String number = matcher.group(1);
	            matcher.appendReplacement(result,
	                    Matcher.quoteReplacement(String.format(Locale.ROOT, "%08d", Integer.parseInt(Objects.requireNonNull(number)))));
	        }
	        matcher.appendTail(result);
	        return result.toString();
	    }
	    @Override
		public int compare(String s1, String s2) {
	        String  paddedS1 = pad(s1);
	        String  paddedS2 = pad(s2);
	        return paddedS1.compareTo(paddedS2);
	    }
	    
	    /**
	     * Deserialization yields the shared static instance instead of a new copy.
	     */
	    private Object readResolve() {
	    	return PADDED_STRING_COMPARATOR;
	    }
	}
	
	/**
	 * Watches one folder for CLOSE_WRITE events only; the stored path lets monitorSave tell
	 * whether a requested folder differs from the watched one.
	 */
	private abstract static class SaveFileObserver extends FileObserver {
		String path;

		public SaveFileObserver(String path) {
			super(path, FileObserver.CLOSE_WRITE);
			this.path = path;
		}
		
		public String getPath() {
			return this.path;
		}
	}

	/**
	 * Describes one run of consecutive puzzles in a volume sharing difficulty, size and variant,
	 * together with the run length. It is built by buildMetaInfo, matched by the Family filters,
	 * and stored as a map of four keys.
	 */
	static class MetaDataItem implements Serializable {
		private static final long serialVersionUID = -8044311813979562921L;
		private String size;
		private String variant;
		private String difficulty;
		private Integer count;

		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			final HashMap<String, Object> dataMap = (HashMap<String, Object>) in.readObject();

			this.size = (String) dataMap.get("size");
			this.variant = (String) dataMap.get("variant");
			this.difficulty = (String) dataMap.get("difficulty");
			this.count = (Integer) dataMap.get("count");
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			final HashMap<String, Object> dataMap = new HashMap<String, Object>();

			dataMap.put("size", this.size);
			dataMap.put("variant", this.variant);
			dataMap.put("difficulty", this.difficulty);
			dataMap.put("count", this.count);

			out.writeObject(dataMap);
		}
		
		public Integer getCount() {
			return this.count;
		}

		public String getDifficulty() {
			return this.difficulty;
		}

		public String getSize() {
			return this.size;
		}

		public String getVariant() {
			return this.variant;
		}
		
	}

	//Volume class definition
	public class Volume implements Serializable {
		/**
		 * Represents a volume of puzzles with shop, purchase and progress state, where setters
		 * that change a value rewrite volume.dat through the manager. puzzleIdsLock guards the
		 * puzzle ids. puzzlesData holds one string map per puzzle, from which buildMetaInfo
		 * derives puzzlesMetaData, size and difficulty.
		 */
		private static final long serialVersionUID = 1L;
		private String volumeId;
		private String name;
		private String info;
		private String price;
		private float priceValue;
		/**
		 * Final, so readObject restores it by reflection before anything synchronizes on it.
		 */
		private final Object puzzleIdsLock = new Object();
		private volatile List<String> puzzleIds;
		private float progress;
		private int completed;
		/**
		 * Number of listed puzzles whose mask matches this device; getPuzzles, setPuzzles and
		 * setVolumeWithPuzzlesId recount it.
		 */
		private int availablePuzzlesCount;
		/**
		 * Count supplied from outside, for example 4 for the weekly bonus volume;
		 * getInfoPuzzlesCount falls back on puzzlesData when it is not positive.
		 */
		private int infoPuzzlesCount;
		private String puzzlesInfo;
		private boolean tabletOnly;
		private boolean isPending;
		private boolean isPurchased;
		private boolean isFree;
		private boolean isStarted;
		private boolean isArchived;
		private boolean isWish;

		/**
		 * One map per puzzle with the keys Difficulty, Size, Variant, Model and Tablet only, all
		 * holding strings.
		 */
		private List<Map<String, String>> puzzlesData;
		private List<MetaDataItem> puzzlesMetaData;
		/**
		 * Averages set by buildMetaInfo. With no counted puzzle they are Float.MAX_VALUE, so such
		 * volumes sort last in ascending size or difficulty order.
		 */
		float size;
		float difficulty;

		private Date date;
		private Date lastUpdateDate;
		private Date nextUpdateDate;
		private Date catalogDate;
		private Date previewDate;
		private Date archiveDate;
		private Date purchaseDate;

		private String volumePath;
		private String smallPath;
		private String largePath;

		private String volumeUrl;
		private String infoUrl;
		private String smallUrl;
		private String largeUrl;

		/**
		 * TABLET_MASK or PHONE_MASK for the running device. It is not stored and is recomputed on
		 * every load.
		 */
		private int puzzlesMask;
		private int order;
		/**
		 * Loaded lazily from small.png and large.png; these fields are not part of the stored map.
		 */
		private Bitmap smallThumbnail;
		private Bitmap largeThumbnail;

		/**
		 * Used only by deserialization, which fills the fields in readObject.
		 */
		private Volume() {
			//do not call other methods!
		}
		
		/**
		 * Rebuilds the volume from the stored map. Missing dates become DISTANT_PAST, a missing
		 * priceValue becomes -1 (which Family treats as having no numeric price), and the device
		 * mask and file paths are recomputed. The stored state must equal the digest of the device
		 * id, volume id, flags and all puzzle ids, otherwise InvalidObjectException is thrown and
		 * getObjectAtPath returns null. A file written under another device id therefore fails to
		 * load.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
			final HashMap<String, Object> dataMap = (HashMap<String, Object>) in.readObject();

			this.name = (String) dataMap.get("name");
			this.info = (String) dataMap.get("info");
			this.volumeId = (String) dataMap.get("volumeId");
			this.puzzleIds = (List<String>) dataMap.get("puzzles");
			if (this.puzzleIds == null) {
				this.puzzleIds = Collections.emptyList();
			}
			this.price = (String) dataMap.get("price");
			this.priceValue = dataMap.get("priceValue") != null? (float) dataMap.get("priceValue") : -1.0f;
			this.puzzlesMask = GenAppUtils.isDeviceTablet() ? TABLET_MASK : PHONE_MASK;
			this.puzzlesInfo = Strings.nullToEmpty((String) dataMap.get("puzzlesInfo"));
			this.date = (Date) dataMap.get("date");
			if (this.date == null) this.date = DISTANT_PAST;
			this.previewDate = (Date) dataMap.get("previewDate");
			if (this.previewDate == null) this.previewDate = DISTANT_PAST;
			this.lastUpdateDate = (Date) dataMap.get("lastUpdateDate");
			if (this.lastUpdateDate == null) this.lastUpdateDate = DISTANT_PAST;
			this.nextUpdateDate = (Date) dataMap.get("nextUpdateDate");
			if (this.nextUpdateDate == null) this.nextUpdateDate = DISTANT_PAST;
			this.catalogDate = (Date) dataMap.get("catalogDate");
			if (this.catalogDate == null) this.catalogDate = DISTANT_PAST;
			this.archiveDate = (Date) dataMap.get("archiveDate");
			if (this.archiveDate == null) this.archiveDate = DISTANT_PAST;
			this.purchaseDate = (Date) dataMap.get("purchaseDate");
			if (this.purchaseDate == null) this.purchaseDate = DISTANT_PAST;
			// The stored key isHidden holds isArchived.
			this.isArchived = dataMap.get("isHidden") != null? (boolean) dataMap.get("isHidden") : false;
			this.isWish = dataMap.get("isWish") != null? (boolean) dataMap.get("isWish") : false;
			this.volumePath = sharedManager.calculateObjectPath(this.volumeId, ObjectType.VOLUME);
			this.smallPath = sharedManager.calculateObjectPath(this.volumeId, ObjectType.SMALL);
			this.largePath = sharedManager.calculateObjectPath(this.volumeId, ObjectType.LARGE);
			this.volumeUrl = (String) dataMap.get("volumeUrl");
			this.infoUrl = (String) dataMap.get("infoUrl");
			this.smallUrl = (String) dataMap.get("smallUrl");
			this.largeUrl = (String) dataMap.get("largeUrl");
			// Must come before the getPuzzles call below, which synchronizes on this lock.
			readResolveLockObject(this, "puzzleIdsLock");
			// The order field is stored under the key index.
			this.order = dataMap.containsKey("index") ? (int) dataMap.get("index") : 0;
			boolean integrity = true;
			// A missing key throws here through the casts or unboxing, which also counts as failed
			// integrity.
			try {
				this.progress = (float) dataMap.get("progress");
				this.completed = (int) dataMap.get("completed");
				this.availablePuzzlesCount = (int) dataMap.get("availablePuzzlesCount");
				this.infoPuzzlesCount = (int) dataMap.get("infoPuzzlesCount");
				this.tabletOnly = (boolean) dataMap.get("flag1");
				this.isPurchased = (boolean) dataMap.get("flag2");
				this.isFree = (boolean) dataMap.get("flag3");
				this.isStarted = (boolean) dataMap.get("flag4");
				// flag5 joins the digest only when present, so maps without it still verify
				// against a digest of the first four flags.
				final boolean hasFlag5 = dataMap.containsKey("flag5");
				this.isPending = hasFlag5 ? (boolean) dataMap.get("flag5") : false;
				final String deviceId = GenAppSecurity.getDeviceId();
				final String state = (String) dataMap.get("state");
				final StringBuilder info = new StringBuilder();
				info.append(deviceId).append(this.volumeId)
					.append(this.tabletOnly).append(this.isPurchased)
					.append(this.isFree).append(this.isStarted);
				if (hasFlag5) {
					info.append(this.isPending);
				}
				for (String puzzleId : this.puzzleIds) {
					info.append(puzzleId);
				}
				integrity = state.equals(GenAppSecurity.MD5(info.toString()));
			} catch (Exception e) {
				integrity = false;
			}
			if (!integrity) {
				Log.e("Volume %s loaded from disk has invalid state. Volume not created.", this.volumeId);
				throw new InvalidObjectException(String.format("Volume %s data integrity failed to verify", this.volumeId));
			}

			List<Map<String, String>> data = (List<Map<String, String>>)dataMap.get("puzzlesData");
			this.puzzlesData = Collections3.emptyListIfNull(data);
			// Rebuilds per-puzzle data from the puzzle files when none was stored. getPuzzles
			// includes only puzzles visible on this device and may rewrite volume.dat during the
			// load.
			if (this.puzzlesData.isEmpty() && !this.puzzleIds.isEmpty()) {
				List<Map<String, String>> newPuzzlesData = new ArrayList<>();
				List<Puzzle> puzzles = getPuzzles();
				for (Puzzle puzzle : puzzles) {
					Map<String, String> map = new HashMap<>();
					map.put(PUZ_DATA_DIFFICULTY, String.valueOf(puzzle.getDifficultyCode()));
					map.put(PUZ_DATA_SIZE, puzzle.getSize());
					map.put(PUZ_DATA_VARIANT, puzzle.getVariant());
					map.put(PUZ_DATA_MODEL, puzzle.getModel());
					// Tablet only is true when the mask lacks the phone bit, for example mask 2.
					map.put(PUZ_DATA_TABLET_ONLY, String.valueOf((puzzle.getMask() & PHONE_MASK) == 0));
					newPuzzlesData.add(map);
				}
				this.puzzlesData = newPuzzlesData;
			}
			// Size, difficulty and meta data are never stored; every load derives them from
			// puzzlesData.
			this.buildMetaInfo();
			//Drop the puzzle list if any puzzle is missing on disk
			for (int i = 0; i < this.puzzleIds.size(); i++) {
				final String puzzlePath = 
					sharedManager.calculateObjectPath(puzzleIds.get(i), ObjectType.PUZZLE);
				// The replacement list is empty and modifiable, so a later setPuzzles can fill it,
				// and meanwhile getIsMissing reports a free or purchased volume as missing.
				if (!sharedManager.hasObjectAtPath(puzzlePath)) {
					this.puzzleIds = new ArrayList<String>();
				}
			}
		}

		/**
		 * Creates a free, unpurchased volume with empty text and dates at DISTANT_PAST, except
		 * previewDate, which is now, so getIsNew treats the volume as new for a week. Writing
		 * volume.dat and caching is the last step, after every field is set, so the stored map is
		 * complete.
		 */
		private Volume(String volumeId) {
			this.volumeId = volumeId;
			//initialize strings
			this.name = "";
			this.info = "";
			this.price = "";
			this.priceValue = 0f;
			this.puzzleIds = new ArrayList<>();
			this.progress = 0;
			this.completed = 0;
			this.availablePuzzlesCount = 0;
			this.infoPuzzlesCount = 0;
			this.puzzlesInfo = "";
			//initialize dates
			this.date = DISTANT_PAST;
			this.lastUpdateDate = DISTANT_PAST;
			this.nextUpdateDate = DISTANT_PAST;
			this.catalogDate = DISTANT_PAST;
			this.previewDate = new Date();
			this.archiveDate = DISTANT_PAST; 
			this.purchaseDate = DISTANT_PAST;
			//initialize resources
			this.puzzlesMask = GenAppUtils.isDeviceTablet() ? TABLET_MASK : PHONE_MASK;
			this.order = 0;
			this.volumePath = 
				sharedManager.calculateObjectPath(this.volumeId, ObjectType.VOLUME);
			this.smallPath = 
				sharedManager.calculateObjectPath(this.volumeId, ObjectType.SMALL);
			this.largePath = 
				sharedManager.calculateObjectPath(this.volumeId, ObjectType.LARGE);
			//initialize booleans
			this.tabletOnly = false;
			this.isPending = false;
			this.isPurchased = false;
			this.isFree = true;
			this.isStarted = false;
			this.isArchived = false;
			this.isWish = false;
			this.puzzlesData = Collections.emptyList();
			this.puzzlesMetaData = Collections.emptyList();

			this.size = Float.MAX_VALUE;
			this.difficulty = Float.MAX_VALUE;
			
			sharedManager.addObjectAtPath(this, this.volumePath);
		}
		
		/**
		 * Takes the puzzle-id lock so the ids written and the ids fed into the state digest are
		 * the same list. Empty puzzlesInfo and empty puzzlesData are left out; readObject turns
		 * their absence into an empty string and into data rebuilt from the puzzle files. If the
		 * digest fails, the map goes out without state and the next load fails integrity.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			final HashMap<String, Object> dataMap = new HashMap<String, Object>();
			synchronized (this.puzzleIdsLock) {
				dataMap.put("name", this.name);
				dataMap.put("info", this.info);
				dataMap.put("volumeId", this.volumeId);

				dataMap.put("price", this.price);
				dataMap.put("priceValue", this.priceValue);

				dataMap.put("puzzles", this.puzzleIds);
				dataMap.put("progress", this.progress);
				dataMap.put("completed", this.completed);
				dataMap.put("availablePuzzlesCount", this.availablePuzzlesCount);
				dataMap.put("infoPuzzlesCount", this.infoPuzzlesCount);

				if (this.puzzlesInfo.length() > 0) {
					dataMap.put("puzzlesInfo", this.puzzlesInfo);
				}

				dataMap.put("date", this.date);
				dataMap.put("previewDate", this.previewDate);
				dataMap.put("lastUpdateDate", this.lastUpdateDate);
				dataMap.put("nextUpdateDate", this.nextUpdateDate);
				dataMap.put("index", this.order);
				dataMap.put("catalogDate", this.catalogDate);
				dataMap.put("archiveDate", this.archiveDate);
				dataMap.put("purchaseDate", this.purchaseDate);

				dataMap.put("volumeUrl", this.volumeUrl);
				dataMap.put("infoUrl", this.infoUrl);
				dataMap.put("smallUrl", this.smallUrl);
				dataMap.put("largeUrl", this.largeUrl);
				
				if (this.puzzlesData.size() > 0) {
					dataMap.put("puzzlesData", this.puzzlesData);
				}

				dataMap.put("isHidden", this.isArchived);
				dataMap.put("isWish", this.isWish);
				dataMap.put("flag1", this.tabletOnly);
				dataMap.put("flag2", this.isPurchased);
				dataMap.put("flag3", this.isFree);
				dataMap.put("flag4", this.isStarted);
				dataMap.put("flag5", this.isPending);
				try {
					final String deviceId = GenAppSecurity.getDeviceId();
					final StringBuilder info = new StringBuilder();
					info.append(deviceId).append(this.volumeId)
						.append(this.tabletOnly).append(this.isPurchased)
						.append(this.isFree).append(this.isStarted)
						.append(this.isPending);
					for (String puzzleId : this.puzzleIds) {
						info.append(puzzleId);
					}
					String state = GenAppSecurity.MD5(info.toString());
					
					dataMap.put("state", state);
				} catch (Exception e) {
					Log.e("Volume %s failed to save to disk", this.volumeId);
					ACRA.getErrorReporter().putCustomData("Custom Action", "Archive volume state");
					ACRA.getErrorReporter().putCustomData("Volume Id", this.volumeId);
					ACRA.getErrorReporter().handleException(e, false);
				}
			}
			out.writeObject(dataMap);
		}

		/**
		 * Like the setters below, compares, assigns and rewrites volume.dat only on change, which
		 * also refreshes the cache and signals the backup manager.
		 */
		public void setName(String name) {
			if (!this.name.equals(name)) {
				this.name = name;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setInfo(String info) {
			if (!this.info.equals(info)) {
				this.info = info;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * Without puzzlesData, returns the stored text. Otherwise builds one numbered line per
		 * puzzle holding the size, a difficulty label and an optional tablet-bonus note, such as
		 * 1.  10x10 followed by the label for difficulty 2 and a newline. A built result clears
		 * the stored puzzlesInfo in memory only, and it is dropped from disk at the volume's next
		 * write.
		 */
		public String getPuzzlesInfo() {
			//Build puzzle info based on puzzles data
			if (this.puzzlesData.isEmpty()) {
				return this.puzzlesInfo;
			}

			final StringBuilder infoOut = new StringBuilder();
			final Context context = GenericApplication.getAppContext();

			int index = 1;
			for (Map<String, String> data : this.puzzlesData) {
				String diffId = Strings.nullToEmpty(data.get(PUZ_DATA_DIFFICULTY));
				// An empty Difficulty entry uses index 0 of the difficulties array; other codes
				// must be valid indexes into it.
				final int diff = (diffId.length() > 0) ? Integer.parseInt(diffId) : 0;
				// A tablet-only puzzle inside a volume that is not itself tablet-only is labelled
				// as a tablet bonus.
				boolean tabletBonus = Boolean.parseBoolean(data.get(PUZ_DATA_TABLET_ONLY)) && !this.tabletOnly;
				String diffName = PuzzleDifficulty.getString(diff);
				String size;
				if (GenericApplication.isMultiSudoku()) {
					size = context.getString(R.string.SudPuzzleInfoSizeShortFmt,
							data.get(PUZ_DATA_SIZE));
				} else if (GenericApplication.isDotAPix()) {
					size = context.getString(R.string.DapPuzzleInfoSizeFmtShort,
							data.get(PUZ_DATA_SIZE));
					// Multi-line when the variant or any dot-separated model part equals 3,
					// otherwise single-line.
					boolean multiline = "3".equals(data.get(PUZ_DATA_VARIANT));
					if (!multiline) {
						String models = Strings.nullToEmpty(data.get(PUZ_DATA_MODEL));
						for (String model : models.split("\\.")) {
							if ("3".equals(model)) {
								multiline = true;
								break;
							}
						}
					}
					diffName = context.getString(multiline ? R.string.DapPuzzleMultiLine
							: R.string.DapPuzzleSingleLine);
				} else {
					size = data.get(PUZ_DATA_SIZE);
				}

				String tab = tabletBonus ? GenericApplication.getAppContext().getString(
						R.string.GenVolumeInfoPuzzleEntryTabletBonus) : "";
				String line = String.format(Locale.ROOT, "%d.  %s %s %s\n",
						index++,
						size != null ? size : "",
						diffName, 
						tab);
				infoOut.append(line);
			}
			//Clear old puzzle info data
			this.puzzlesInfo = "";
			return infoOut.toString();
		}

		public void setPuzzlesInfo(String puzzlesInfo) {
			if (!this.puzzlesInfo.equals(puzzlesInfo)) {
				this.puzzlesInfo = puzzlesInfo;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * An empty price also marks the volume free, and a non-empty one clears isFree. price must
		 * not be null, since isEmpty is called on it.
		 */
		public void setPrice(String price) {
			if (!this.price.equals(price)) {
				this.price = price;
				this.isFree = price.isEmpty();
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setPriceValue(float priceValue) {
			if (this.priceValue != priceValue) {
				this.priceValue = priceValue;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * A live cache entry answers at once. Otherwise the file is read and decoded with
		 * inJustDecodeBounds, which parses only the header without allocating pixels.
		 * BitmapFactory sets outWidth to -1 when decoding fails, so a missing or corrupt file
		 * returns false.
		 */
		public boolean hasSmallThumbnail() {
			if (GenVolumesManager.sharedManager.getCachedObject(this.smallPath) != null) {
				return true;
			}
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			final byte[] data = sharedManager.getDataAtPath(this.smallPath);
			if (data == null) {
				return false;
			}
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			return options.outWidth >= 0;
		}

		/**
		 * Loads once and keeps a strong reference in this field, so the bitmap outlives the soft
		 * cache entry.
		 */
		public Bitmap getSmallThumbnail() {
			if (this.smallThumbnail == null) {
				this.smallThumbnail = (Bitmap) sharedManager.getObjectAtPath(this.smallPath);
			}
			return this.smallThumbnail;
		}

		/**
		 * A bitmap is written as PNG and cached, while null deletes small.png and its cache entry.
		 */
		public void setSmallThumbnail(Bitmap smallThumbnail) {
			if (smallThumbnail != null) {
				sharedManager.addObjectAtPath(smallThumbnail, this.smallPath);
			} else {
				// this means we don't have a saved thumbnail
				sharedManager.removeObjectAtPath(this.smallPath);
			}
			this.smallThumbnail = smallThumbnail;
		}

		/**
		 * Writes the bytes as given, without decoding them. Clearing the field makes the next
		 * getSmallThumbnail go through getObjectAtPath.
		 */
		public void setSmallThumbnail(byte[] data) {
			if (data != null) {
				sharedManager.addDataAtPath(data, this.smallPath);
			} else {
				// this means we don't have a saved thumbnail
				sharedManager.removeObjectAtPath(this.smallPath);
			}
			this.smallThumbnail = null;
		}

		/**
		 * Applies the same checks as hasSmallThumbnail, for large.png.
		 */
		public boolean hasLargeThumbnail() {
			if (GenVolumesManager.sharedManager.getCachedObject(this.largePath) != null) {
				return true;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			final byte[] data = sharedManager.getDataAtPath(this.largePath);
			if (data == null) {
				return false;
			}
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			return options.outWidth >= 0;
		}

		public Bitmap getLargeThumbnail() {
			if (this.largeThumbnail == null) {
				this.largeThumbnail = (Bitmap) sharedManager.getObjectAtPath(this.largePath);
			}
			return this.largeThumbnail;
		}

		public void setLargeThumbnail(Bitmap largeThumbnail) {
			if (largeThumbnail != null) {
				sharedManager.addObjectAtPath(largeThumbnail, this.largePath);
			} else {
				// this means we don't have a saved thumbnail
				sharedManager.removeObjectAtPath(this.largePath);
			}
			this.largeThumbnail = largeThumbnail;
		}

		public void setLargeThumbnail(byte[] data) {
			if (data != null) {
				sharedManager.addDataAtPath(data, this.largePath);
			} else {
				// this means we don't have a saved thumbnail
				sharedManager.removeObjectAtPath(this.largePath);
			}
			this.largeThumbnail = null;
		}

		public void setTabletOnly(boolean tabletOnly) {
			if (this.tabletOnly != tabletOnly) {
				this.tabletOnly = tabletOnly;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setIsPending(boolean isPending) {
			if (this.isPending != isPending) {
				this.isPending = isPending;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setIsPurchased(boolean isPurchased) {
			if (this.isPurchased != isPurchased) {
				this.isPurchased = isPurchased;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}
		
		/**
		 * A positive stored count wins. Otherwise, with puzzlesData present, counts all entries on
		 * a tablet and only the non-tablet-only ones elsewhere. Example: five entries with one
		 * tablet-only give 5 on a tablet and 4 on a phone. With no puzzlesData the stored value,
		 * possibly 0, is returned.
		 */
		public int getInfoPuzzlesCount() {
			if (!this.puzzlesData.isEmpty() && this.infoPuzzlesCount <= 0) {
				int count = 0;
				if (GenAppUtils.isDeviceTablet()) {
					count = this.puzzlesData.size();
				} else {
					for (Map<String, String> data : this.puzzlesData) {
						if (!Boolean.parseBoolean(data.get(PUZ_DATA_TABLET_ONLY))) {
							count++;
						}
					}
				}
				return count;
			}
			return this.infoPuzzlesCount;
		}

		public void setInfoPuzzlesCount(int infoCount) {
			if (this.infoPuzzlesCount != infoCount) {
				this.infoPuzzlesCount = infoCount;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setDate(Date date) {
			if (this.date == null || !this.date.equals(date)) {
				this.date = date;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setLastUpdateDate(Date lastUpdateDate) {
			if (this.lastUpdateDate == null || !this.lastUpdateDate.equals(lastUpdateDate)) {
				this.lastUpdateDate = lastUpdateDate;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * A change also stamps lastUpdateDate with the current time, which moves the volume in the
		 * change-date sort.
		 */
		public void setNextUpdateDate(Date nextDate) {
			if (this.nextUpdateDate == null || !this.nextUpdateDate.equals(nextDate)) {
				this.nextUpdateDate = nextDate;
				this.lastUpdateDate = new Date();
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setCatalogDate(Date catalogDate) {
			if (this.catalogDate == null || !this.catalogDate.equals(catalogDate)) {
				this.catalogDate = catalogDate;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * purchaseDate must not be null, because the second check calls before with it. A purchase
		 * later than lastUpdateDate raises lastUpdateDate to it, which can write volume.dat twice.
		 */
		public void setPurchaseDate(Date purchaseDate) {
			if (this.purchaseDate == null || !this.purchaseDate.equals(purchaseDate)) {
				this.purchaseDate = purchaseDate;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
			if (this.lastUpdateDate.before(purchaseDate)) {
				this.lastUpdateDate = purchaseDate; 
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setVolumeUrl(String url) {
			if (this.volumeUrl == null || !this.volumeUrl.equals(url)) {
				this.volumeUrl = url;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setInfoUrl(String url) {
			if (this.infoUrl == null || !this.infoUrl.equals(url)) {
				this.infoUrl = url;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setSmallUrl(String url) {
			if (this.smallUrl == null || !this.smallUrl.equals(url)) {
				this.smallUrl = url;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setLargeUrl(String url) {
			if (this.largeUrl == null || !this.largeUrl.equals(url)) {
				this.largeUrl = url;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * Package-private, like the archive and wish getters that the Family list predicates use.
		 */
		void setArchived(boolean isArchived) {
			if (this.isArchived != isArchived) {
				this.isArchived = isArchived;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		void setWish(boolean isWish) {
			if (this.isWish != isWish) {
				this.isWish = isWish;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * Stores a copy of each map, so the caller's later changes do not reach the volume, and
		 * rebuilds meta data and averages before persisting. The argument must not be null.
		 */
		public void setPuzzlesData(List<Map<String, String>> puzzlesData) {
			if (!this.puzzlesData.equals(puzzlesData)) {
				this.puzzlesData = new ArrayList<>(puzzlesData.size());
				for (Map<String, String> data : puzzlesData) {
					// HashMap is not immutable.
					this.puzzlesData.add(new HashMap<>(data));
				}
				buildMetaInfo();
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		public void setOrder(int order) {
			if (this.order != order) {
				this.order = order;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * Falls back to the informational count when there are no puzzle ids or none is visible on
		 * this device; otherwise returns the visible count.
		 */
		public int getPuzzlesCount() {
			synchronized (this.puzzleIdsLock) {
				if (this.puzzleIds.size() == 0 || this.getAvailablePuzzlesCount() == 0) {
					//no puzzles present
					return this.getInfoPuzzlesCount();
				}
				return this.getAvailablePuzzlesCount();
			}
		}

		public List<String> getPuzzleIds() {
			synchronized (this.puzzleIdsLock) {
				return ImmutableList.copyOf(this.puzzleIds);
			}
		}

		/**
		 * A zero count with ids present calls getPuzzles only for its side effect of recounting,
		 * and persisting, availablePuzzlesCount.
		 */
		public int getAvailablePuzzlesCount() {
			if (this.availablePuzzlesCount == 0 && this.puzzleIds.size() > 0) {
				@SuppressWarnings("unused")
				final List<Puzzle> availablePuzzles = this.getPuzzles();
			}
			return this.availablePuzzlesCount;
		}

		/**
		 * True when the volume is free or purchased but lists no puzzle ids; a paid, unpurchased
		 * volume is never missing.
		 */
		boolean getIsMissing() {
			synchronized (this.puzzleIdsLock) {
				return (this.isFree || this.isPurchased) ? this.puzzleIds.size() == 0
						: false;
			}
		}

		/**
		 * Purchased, pending or missing volumes are never new. A volume previewed at least a day
		 * after the family's init date is new for a week after its preview. One previewed earlier
		 * is new only while the family is under a day old. Example: init at hour 0 and preview at
		 * hour 30 keep the volume new until hour 198.
		 */
		boolean getIsNew() {
			if (this.isPurchased || this.isPending || this.getIsMissing()) {
				return false;
			}
			if (!(
					(this.previewDate.getTime() - GenVolumesManager.sharedManager.getFamily().getInitDate().getTime())
									< GenVolumesManager.MILIS_PER_DAY)) {
				// check date
				return (((new Date().getTime()) - this.previewDate.getTime()) < GenVolumesManager.MILIS_PER_WEEK);
			}
			return GenVolumesManager.getSharedManager().getFamily().isNew();
		}

		/**
		 * Groups consecutive puzzlesData entries with equal difficulty, size and variant into
		 * runs, and averages size and difficulty over the counted puzzles, skipping tablet-only
		 * entries on phones. Example: entries (2, 10x10), (2, 10x10), (3, 15x15) give runs of 2
		 * and 1, a size of (100+100+225)/3 ≈ 141.7 and a difficulty of 7/3 ≈ 2.33. With no counted
		 * entry both averages become Float.MAX_VALUE.
		 */
		private void buildMetaInfo() {
			this.puzzlesMetaData = new ArrayList<>();
			this.size = 0;
			this.difficulty = 0;

			MetaDataItem previous = null;
			int counter = 0;
			for (Map<String, String> data : this.puzzlesData) {
				if (Boolean.parseBoolean(data.get(PUZ_DATA_TABLET_ONLY)) && !GenAppUtils.isDeviceTablet())
							continue;

				String diff = Strings.nullToEmpty(data.get(PUZ_DATA_DIFFICULTY));
				String size = Strings.nullToEmpty(data.get(PUZ_DATA_SIZE));
				String variant = Strings.nullToEmpty(data.get(PUZ_DATA_VARIANT));
				if (GenericApplication.isMultiSudoku()) {
					String model = Strings.nullToEmpty(data.get(PUZ_DATA_MODEL));
					// When isMultiSudoku is true, grouping and size use the first dot-separated
					// model part instead of the Size entry.
					size = model.split("\\.")[0];
				}
				// Only adjacent equal entries merge; the same combination appearing again after a
				// different one starts a new run.
				if (previous != null && Objects.equals(diff, previous.difficulty)
						&& Objects.equals(size, previous.size)
						&& Objects.equals(variant, previous.variant)) {
					previous.count = previous.count + 1;
				} else {
					//store previous item if any
					if (previous != null && previous.count > 0) {
						this.puzzlesMetaData.add(previous);
					}
					//initialize new item
					previous = new MetaDataItem();
					previous.difficulty = diff;
					previous.size = size;
					previous.variant = variant;
					previous.count = 1;
				}

				if (GenericApplication.isMultiSudoku()) {
					// Each counted puzzle adds its numeric size times 81 here, the plain integer
					// size in the isDotAPix branch, and width times height otherwise.
					this.size += Integer.parseInt(size) * 81;
				} else if (GenericApplication.isDotAPix()) {
					this.size += Integer.parseInt(size);
				} else {
					String[] s = size.split("x");
					// Sizes in this branch must be WxH with integer parts; for example 10x15 adds
					// 150.
					this.size += Integer.parseInt(s[0]) * Integer.parseInt(s[1]);
				}
				// An empty difficulty adds nothing but still counts toward the divisor.
				if (diff.length() > 0) {
					this.difficulty += Integer.parseInt(diff);
				}
				counter++;
			}
			if (this.difficulty < 0) {
				this.difficulty = 0;
			}
			//store last bit
			if (previous != null && previous.count > 0) {
				this.puzzlesMetaData.add(previous);
			}
			//calculate averages
			if (counter > 0) {
				this.size /= counter;
				this.difficulty /= counter;
			} else {
				this.size = Float.MAX_VALUE;
				this.difficulty = Float.MAX_VALUE;
			}
		}

		/**
		 * A puzzle counts as completed when its progress rounds to 100 percent, and the volume is
		 * started when any puzzle is solved or saved. Example: 3 of 4 visible puzzles complete
		 * gives 0.75. volume.dat is rewritten when progress, completed or started changes, and
		 * again when the newest save date is later than lastUpdateDate, which is then raised to
		 * it.
		 */
		public void calculateProgress() {
			final List<Puzzle> puzzles = this.getPuzzles();
			boolean started = false;
			int completed = 0;
			Date last = DISTANT_PAST;
			for (Puzzle puzzle : puzzles) {
				// Rounding progress times 100 counts 0.995 and above as complete.
				if (Math.round(puzzle.getProgress() * 100) == 100) {
					completed += 1;
				}
				if (puzzle.getIsSolved() || puzzle.getIsSaved()) {
					started = true;
				}
				final Date puzzleDate = puzzle.getLastSaveDate();
				if (puzzleDate != null && last.before(puzzleDate)) {
					last = puzzle.getLastSaveDate();
				}
			}
			float progress = puzzles.isEmpty() ? 0 : ((float) completed / (float) puzzles.size());
			if (this.progress != progress || this.completed != completed
					|| this.isStarted != started) {
				this.progress = progress;
				this.completed = completed;
				this.isStarted = started;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
			if (this.lastUpdateDate.before(last)) {
				this.lastUpdateDate = last;
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}

		/**
		 * Replaces the id list in the given order, recounts visible puzzles and deletes the files
		 * of each puzzle dropped from the list, rewriting volume.dat only if the ids changed.
		 * puzzlesData is then rebuilt from all the given puzzles, visible or not, and rewritten
		 * only if it differs.
		 */
		public void setPuzzles(List<Puzzle> puzzles) {
			synchronized (this.puzzleIdsLock) {
				List<String> previousPuzzleIds = ImmutableList.copyOf(this.puzzleIds);
				// Clears the list in place, so the list must be modifiable.
				this.puzzleIds.clear();
				this.availablePuzzlesCount = 0;
				for (final Puzzle puzzle : puzzles) {
					this.puzzleIds.add(puzzle.getPuzzleId());
					if ((puzzle.getMask() & this.puzzlesMask) != 0) {
						this.availablePuzzlesCount++;
					}
				}
				if (!this.puzzleIds.equals(previousPuzzleIds)) {
					for (String puzzleId : previousPuzzleIds) {
						// Deletion goes through the cached or stored puzzle; an id whose file is
						// already gone is skipped.
						if (!this.puzzleIds.contains(puzzleId)) {
							final String puzzlePath = sharedManager
									.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
							final Puzzle puzzle = (Puzzle) sharedManager
									.getObjectAtPath(puzzlePath);
							if (puzzle != null) {
								puzzle.delete();
							}
						}
					}
					sharedManager.addObjectAtPath(this, volumePath);
				}
			
				List<Map<String, String>> newPuzzlesData = new ArrayList<>();
				for (Puzzle puzzle : puzzles) {
					Map<String, String> map = new HashMap<>();
					map.put(PUZ_DATA_DIFFICULTY, String.valueOf(puzzle.getDifficultyCode()));
					map.put(PUZ_DATA_SIZE, puzzle.getSize());
					map.put(PUZ_DATA_VARIANT, puzzle.getVariant());
					map.put(PUZ_DATA_MODEL, puzzle.getModel());
					map.put(PUZ_DATA_TABLET_ONLY, String.valueOf((puzzle.getMask() & PHONE_MASK) == 0));
					newPuzzlesData.add(map);
				}
				if (!newPuzzlesData.equals(this.puzzlesData)) {
					this.puzzlesData = newPuzzlesData;
					buildMetaInfo();
					sharedManager.addObjectAtPath(this, volumePath);
				}
			}
		}

		/**
		 * Works like setPuzzles, but takes ids with a parallel list of masks that must be at least
		 * as long. Dropped puzzles are deleted. puzzlesData is then rebuilt from getPuzzles, so
		 * only puzzles that load and are visible here are described. setPuzzlesData persists on
		 * change, and the volume is written again regardless.
		 */
		public void setVolumeWithPuzzlesId(List<String> ids, List<Integer> masks) {
			synchronized (this.puzzleIdsLock) {
				int previousCount = this.puzzleIds.size();
				List<String> previousPuzzleIds = ImmutableList.copyOf(this.puzzleIds);
				this.puzzleIds.clear();
				this.availablePuzzlesCount = 0;
				for (int i = 0; i < ids.size(); i++) {
					this.puzzleIds.add(ids.get(i));
					if ((masks.get(i) & this.puzzlesMask) != 0) {
						this.availablePuzzlesCount++;
					}
				}
				if (previousCount > 0) {
					for (String puzzleId : previousPuzzleIds) {
						if (!this.puzzleIds.contains(puzzleId)) {
							final String puzzlePath = 
									sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
							final Puzzle puzzle = (Puzzle) sharedManager
									.getObjectAtPath(puzzlePath);
							Log.d("PARSER short remove puzzle %s", puzzlePath);
							if (puzzle != null) {
								puzzle.delete();
							}
						}
					}
				}
				List<Map<String, String>> newPuzzlesData = new ArrayList<>();
				// getPuzzles re-enters puzzleIdsLock, which Java allows for the same thread, and
				// resets availablePuzzlesCount to the number actually loaded.
				List<Puzzle> puzzles = getPuzzles();
				for (Puzzle puzzle : puzzles) {
					Map<String, String> map = new HashMap<>();
					map.put(PUZ_DATA_DIFFICULTY, String.valueOf(puzzle.getDifficultyCode()));
					map.put(PUZ_DATA_SIZE, puzzle.getSize());
					map.put(PUZ_DATA_VARIANT, puzzle.getVariant());
					map.put(PUZ_DATA_MODEL, puzzle.getModel());
					map.put(PUZ_DATA_TABLET_ONLY, String.valueOf((puzzle.getMask() & PHONE_MASK) == 0));
					newPuzzlesData.add(map);
				}
				this.setPuzzlesData(newPuzzlesData);
				sharedManager.addObjectAtPath(this, this.volumePath);
			}
		}
		

		/**
		 * Loads each listed puzzle through the cache and keeps those whose mask matches this
		 * device. If the result size differs from availablePuzzlesCount, the count is corrected
		 * and volume.dat rewritten. The returned list is immutable.
		 */
		public List<Puzzle> getPuzzles() {
			synchronized (this.puzzleIdsLock) {
				final List<Puzzle> loadedPuzzles = new ArrayList<Puzzle>(this.puzzleIds.size());
				for (String puzzleId : puzzleIds) {
					final String puzzlePath = 
							sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
					final Puzzle puzzle = (Puzzle) sharedManager
							.getObjectAtPath(puzzlePath);
					if (puzzle != null && (puzzle.getMask() & this.puzzlesMask) != 0) {
						loadedPuzzles.add(puzzle);
					}
				}
				if (loadedPuzzles.size() != this.availablePuzzlesCount) {
					this.availablePuzzlesCount = loadedPuzzles.size();
					sharedManager.addObjectAtPath(this, this.volumePath);
				}
				return ImmutableList.copyOf(loadedPuzzles);
			}
		}

		/**
		 * The index counts only puzzles that load and are visible on this device. The bound check
		 * uses the full id list, so an index between the visible count and the id count passes it
		 * and falls through the loop to null.
		 */
		public Puzzle getPuzzleAtIndex(int index) {
			synchronized (this.puzzleIdsLock) {
				if (!(index >= 0 && index < this.puzzleIds.size())) {
					return null;
				}
				int counter = 0;
				for (String puzzleId : this.puzzleIds) {
					final String puzzlePath = 
							sharedManager.calculateObjectPath(puzzleId, ObjectType.PUZZLE);
					final Puzzle puzzle = (Puzzle) sharedManager
							.getObjectAtPath(puzzlePath);
					if (puzzle == null || (puzzle.getMask() & this.puzzlesMask) == 0) {
						continue;
					}
					if (counter++ == index) {
						return puzzle;
					}
				}
				return null;
			}
		}

		/**
		 * Gives the position among visible, loadable puzzles, matching getPuzzleAtIndex, or -1 for
		 * a null, absent or hidden id.
		 */
		public int getPuzzleIndexWithId(String puzzleId) {
			if (puzzleId == null) {
				return -1;
			}
			synchronized (this.puzzleIdsLock) {
				int counter = 0;
				for (String pId : this.puzzleIds) {
					final String puzzlePath = 
							sharedManager.calculateObjectPath(pId, ObjectType.PUZZLE);
					final Puzzle puzzle = (Puzzle) sharedManager
							.getObjectAtPath(puzzlePath);
					if (puzzle == null || (puzzle.getMask() & this.puzzlesMask) == 0) {
						continue;
					}
					if (puzzle.getPuzzleId().equals(puzzleId)) {
						return counter;
					}
					counter++;
				}
			}
			return -1;
		}

		public Date getArchiveDate() {
			return this.archiveDate;
		}

		public Date getCatalogDate() {
			return this.catalogDate;
		}

		public int getCompleted() {
			return this.completed;
		}

		public Date getDate() {
			return this.date;
		}

		public float getDifficulty() {
			return this.difficulty;
		}

		public String getInfo() {
			return this.info;
		}

		public String getInfoUrl() {
			return this.infoUrl;
		}

		boolean getIsArchived() {
			return this.isArchived;
		}

		public boolean getIsFree() {
			return this.isFree;
		}

		public boolean getIsPending() {
			return this.isPending;
		}

		public boolean getIsPurchased() {
			return this.isPurchased;
		}

		public boolean getIsStarted() {
			return this.isStarted;
		}

		boolean getIsWish() {
			return this.isWish;
		}

		public String getLargeUrl() {
			return this.largeUrl;
		}

		public Date getLastUpdateDate() {
			return this.lastUpdateDate;
		}

		public String getName() {
			return this.name;
		}

		public Date getNextUpdateDate() {
			return this.nextUpdateDate;
		}

		public int getOrder() {
			return this.order;
		}

		public Date getPreviewDate() {
			return this.previewDate;
		}

		public String getPrice() {
			return this.price;
		}

		public float getPriceValue() {
			return this.priceValue;
		}

		public float getProgress() {
			return this.progress;
		}

		public Date getPurchaseDate() {
			return this.purchaseDate;
		}

		public List<Map<String, String>> getPuzzlesData() {
			return this.puzzlesData;
		}

		public int getPuzzlesMask() {
			return this.puzzlesMask;
		}

		public List<MetaDataItem> getPuzzlesMetaData() {
			return this.puzzlesMetaData;
		}

		public float getSize() {
			return this.size;
		}

		public String getSmallUrl() {
			return this.smallUrl;
		}

		public boolean getTabletOnly() {
			return this.tabletOnly;
		}

		public String getVolumeId() {
			return this.volumeId;
		}

		public String getVolumeUrl() {
			return this.volumeUrl;
		}
	}// end of Volume class

	//Puzzle class definition
	public class Puzzle implements Serializable {
		/**
		 * Represents one puzzle. puzzle.dat stores only its id and mask, and size, variant, model,
		 * name, difficulty and dots come from parsing caf.xml on load. Save-derived values
		 * (solved, saved, time, progress, last save date, thumbnails) are computed lazily, with
		 * null meaning not yet computed, and resetSave returns them all to null.
		 */
		private static final long serialVersionUID = 1L;
		private String puzzleId;
		private String size;
		private int mask;
		private String variant;
		private String model;
		private String name;
		private int difficulty;
		private int dots;
		private Boolean solvedValue;
		private Boolean savedValue;
		private Integer timeValue;
		private Float progressValue;
		private Date lastSaveDate;
		private Bitmap smallThumbnail;
		private Bitmap largeThumbnail;
		/**
		 * Protected so BonusPuzzle can rewrite the same file.
		 */
		protected String puzzlePath;
		private String cafPath;
		private String savePath;
		private String guiPath;
		private String queuePath;

		private Puzzle() {
			//do not call other methods
		}

		/**
		 * Empty difficulty or dots strings become 0, while other non-numeric values throw from
		 * parseInt before anything is written.
		 */
		private Puzzle(String caf, GenPuzzleInfo puzzleInfo) {
			this.puzzleId = puzzleInfo.puzzleId;
			this.size = puzzleInfo.puzzleSize;
			this.mask = puzzleInfo.mask;
			this.variant = puzzleInfo.puzzleIdVariant;
			this.model = puzzleInfo.puzzleModel;
			this.name = puzzleInfo.puzzleName;
			this.difficulty = 0;
			if (puzzleInfo.puzzleDifficulty.length() > 0) {
				this.difficulty = Integer.parseInt(puzzleInfo.puzzleDifficulty);
			}
			this.dots = 0;
			if (puzzleInfo.puzzleDots.length() > 0) {
				this.dots = Integer.parseInt(puzzleInfo.puzzleDots);
			}
			this.solvedValue = null;
			this.savedValue = null;
			this.timeValue = null;
			this.progressValue = null;
			this.lastSaveDate = null;
			this.smallThumbnail = null;
			this.largeThumbnail = null;

			this.puzzlePath = sharedManager
					.calculateObjectPath(this.puzzleId, ObjectType.PUZZLE);
			this.cafPath = sharedManager.calculateObjectPath(
					this.puzzleId, ObjectType.CAF);
			this.savePath = sharedManager.calculateObjectPath(
					this.puzzleId, ObjectType.SAVE);
			this.guiPath = sharedManager.calculateObjectPath(
					this.puzzleId, ObjectType.GUI);
			this.queuePath = sharedManager
					.calculateObjectPath(this.puzzleId, ObjectType.QUEUE);

			// Both files are written without caching, so the first getObjectAtPath reads them back
			// from disk; for the puzzle that runs readObject and reparses the CAF.
			sharedManager.addObjectAtPath(this, this.puzzlePath, false);
			sharedManager.addObjectAtPath(caf, this.cafPath, false);
		}

		/**
		 * Restores id and mask, clears the lazy save values, recomputes all paths and reparses
		 * caf.xml for the other fields. A missing or unparsable CAF only logs a warning and leaves
		 * those fields at null or zero, and the puzzle still loads.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			final HashMap<String, Object> dataMap = (HashMap<String, Object>) in
					.readObject();
			
			this.puzzleId = (String) dataMap.get("puzzleId");
			// A missing mask unboxes null and throws, so the load fails in getObjectAtPath.
			this.mask = (Integer) dataMap.get("mask");
			this.solvedValue = null;
			this.savedValue = null;
			this.timeValue = null;
			this.progressValue = null;
			this.largeThumbnail = null;
			this.smallThumbnail = null;
			this.lastSaveDate = null;

			this.puzzlePath = sharedManager
					.calculateObjectPath(this.puzzleId, ObjectType.PUZZLE);
			this.cafPath = sharedManager.calculateObjectPath(
					this.puzzleId, ObjectType.CAF);
			this.savePath = sharedManager.calculateObjectPath(
					this.puzzleId, ObjectType.SAVE);
			this.guiPath = sharedManager.calculateObjectPath(
					this.puzzleId, ObjectType.GUI);
			this.queuePath = sharedManager
					.calculateObjectPath(this.puzzleId, ObjectType.QUEUE);
			
			String caf = (String) sharedManager.getObjectAtPath(this.cafPath);
			try (InputStream stream = new ByteArrayInputStream(Objects.requireNonNull(caf).getBytes(StandardCharsets.UTF_8))) {
				final GenXmlParser.PuzzleInfoData data = GenXmlParser.getSharedParser().puzzleInfoParser(stream);
				
				this.size = data.getPuzzleSize();
				this.variant = data.getPuzzleVariant();
				this.model = data.getPuzzleModel();
				this.name  = data.getPuzzleName();
				
				this.difficulty = 0;
				if (data.getPuzzleDifficulty().length() > 0) {
					this.difficulty = Integer.parseInt(data.getPuzzleDifficulty());
	            }
				this.dots = 0;
				if (data.getPuzzleDots().length() > 0) {
					this.dots = Integer.parseInt(data.getPuzzleDots());
	            }
			} catch (Exception e) {
				Log.w("Cannot parse CAF for puzzle %s", this.puzzleId);
			}
		}
		
		/**
		 * Writes only id and mask; everything else comes back from the CAF.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			final HashMap<String, Object> dataMap = new HashMap<String, Object>();

			dataMap.put("puzzleId", this.puzzleId);
			dataMap.put("mask", this.mask);

			out.writeObject(dataMap);
		}

		/**
		 * Parses the save string into time, solved flag, saved flag and last save date. With no
		 * save file the puzzle is unsolved and unsaved with time 0, and a real last save date
		 * moves to now. A null date stays null, so getLastSaveDate retries on each call. On a
		 * parse error the same reset applies, and a null date becomes DISTANT_PAST.
		 */
		private void calculateSaveInfo() {
			this.savePath = sharedManager
					.calculateObjectPath(this.puzzleId, ObjectType.SAVE);
			// chances are the save info was changed
			final String save = this.getSave();
			if (save == null) {
				// there is no saved puzzle
				this.solvedValue = false;
				this.savedValue = false;
				this.timeValue = 0;
				if (this.lastSaveDate != null && !Objects.equals(this.lastSaveDate, DISTANT_PAST)) {
					this.lastSaveDate = new Date();
				}
				return;
			}
			try {
				// parse save info
				ArrayList<String> infoArray = GenInAppPurchaseManager.saveInfoParser(save);

				// Positions 0 to 3 hold time, solved flag, saved marker and save date; any marker
				// other than N counts as saved.
				this.timeValue = Integer.parseInt(infoArray.get(0));
				this.solvedValue = Boolean.parseBoolean(infoArray.get(1));
				this.savedValue = !infoArray.get(2).equalsIgnoreCase("N");

				this.lastSaveDate = GenAppUtils.getDefaultDateFormatter().parse(infoArray.get(3));
			} catch (Exception e) {
				// reset all values
				this.solvedValue = false;
				this.savedValue = false;
				this.timeValue = 0;
				if (this.lastSaveDate == null) {
					this.lastSaveDate = DISTANT_PAST;
				}
				Log.w("Puzzle save info parse error %s. *** All save properties are reset.", e.getMessage());
			}
		}

		/**
		 * Removes puzzle.dat and its cache entry, then calls GenAppUtils.removeDataDir on the
		 * puzzle folder with force. While each call returns true, it repeats on the parent folder
		 * without force. Example: <family>/puzzles/1234/123456, then <family>/puzzles/1234, and so
		 * on upward.
		 */
		public void delete() {
			sharedManager.removeObjectAtPath(this.puzzlePath);
			boolean force = true;
			String dataDir = sharedManager.calculateObjectRootPath(this.puzzleId, ObjectType.PUZZLE);
			
			// Remove the puzzle folder, then walk up its parent folders while removal succeeds
			while (GenAppUtils.removeDataDir(dataDir, force)) {
				dataDir = dataDir.substring(0, dataDir.lastIndexOf(File.separator)); 
				force = false;
			}
		}
		
		/**
		 * Deletes the save, gui and queue files with their cache entries and resets the lazy
		 * values, so the next query reports an unsaved puzzle; puzzle.dat and caf.xml stay.
		 */
		public void clear() {
			sharedManager.removeObjectAtPath(this.savePath);
			sharedManager.removeObjectAtPath(this.guiPath);
			sharedManager.removeObjectAtPath(this.queuePath);
			this.resetSave();
		}

		/**
		 * A solved puzzle gives 1 and an unsaved one gives 0; otherwise the installed calculator
		 * computes progress from the CAF and save strings. Without a calculator, or on any
		 * exception, progress is 0.
		 */
		private void calculateProgress() {
			try {
				if (this.hasSolvedFlag()) {
					this.progressValue = 1f;
					return;
				}
				if (!this.getIsSaved()) {
					this.progressValue = 0f;
					return;
				}

				if (GenVolumesManager.sharedManager.getPuzzleProgressCalculator() != null) {
					String caf = this.getCaf();
					String save = this.getSave();
					this.progressValue = GenVolumesManager.sharedManager
						.getPuzzleProgressCalculator().calculatePuzzleProgress(
								caf, save);
				} else {
					this.progressValue = 0f;
				}
			} catch (Exception e) {
				Log.w("Volumes Manager: calculateProgress for puzzle %s failed with error: %s", this.getPuzzleId(), e.getMessage());
				this.progressValue = 0f;
			}
		}

		/**
		 * Needs both CAF and save strings, a solved or saved state and a calculator; images[0]
		 * becomes the small bitmap and images[1] the large. Every other path clears both, so the
		 * getters retry generation on each call.
		 */
		private void generateThumbnails() {
			try {
				final String caf = this.getCaf();
				final String save = this.getSave();
				if (caf != null && save != null) {
					if (this.hasSolvedFlag() || this.getIsSaved()) {
						if (GenVolumesManager.sharedManager
								.getPuzzleProgressCalculator() != null) {
							final Bitmap[] images = GenVolumesManager.sharedManager
								.getPuzzleProgressCalculator()
								.generatePuzzleThumbnails(caf, save);
							this.smallThumbnail = images[0];
							this.largeThumbnail = images[1];
						} else {
							Log.w("Volumes Manager: generateThumbnails for puzzle %s failed with error: ProgressCalculator=null", this.getPuzzleId());
							this.largeThumbnail = null;
							this.smallThumbnail = null;
						}
					} else {
						this.largeThumbnail = null;
						this.smallThumbnail = null;
					}
				} else {
					this.largeThumbnail = null;
					this.smallThumbnail = null;
				}
			} catch (Exception e) {
				final StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace, true));
				final String logMessage = String.format("Puzzle preview for %s failed\nException %s\n%s\n%s", 
						this.getPuzzleId(), e.getClass().getName(), e.getMessage(), stackTrace);
				Log.w("Volumes Manager: generateThumbnails for puzzle %s failed with error: %s", this.getPuzzleId(), logMessage);
				this.largeThumbnail = null;
				this.smallThumbnail = null;
			}
		}

		/**
		 * Read through the cache; returns null when caf.xml is missing.
		 */
		public String getCaf() {
			return (String) sharedManager.getObjectAtPath(this.cafPath);
		}

		public String getSave() {
			return (String) sharedManager
					.getObjectAtPath(this.savePath);
		}

		/**
		 * generateSize returns the field itself, so a size the CAF did not supply stays null.
		 */
		public String getSize() {
			if (this.size == null) {
				this.size = this.generateSize();
			}
			return this.size;
		}

		/**
		 * Codes at or below 0 give an empty string; other codes index the difficulties array.
		 */
		public String getDifficulty() {
			if (this.difficulty <= 0) {
				return "";
			}
			return PuzzleDifficulty.getString(this.difficulty);
		}

		/**
		 * Unboxing is sound after calculateProgress, which assigns a value on every path,
		 * including errors.
		 */
		public float getProgress() {
			if (this.progressValue == null) {
				this.calculateProgress();
			}
			return this.progressValue;
		}

		public int getTime() {
			if (this.timeValue == null) {
				this.calculateSaveInfo();
			}
			return this.timeValue;
		}

		public Date getLastSaveDate() {
			if (this.lastSaveDate == null) {
				this.calculateSaveInfo();
			}
			return this.lastSaveDate;
		}

		public Boolean getIsSaved() {
			if (this.savedValue == null) {
				this.calculateSaveInfo();
			}
			return this.savedValue;
		}

		/**
		 * Also pins progress to 1 when solved, so getProgress skips the calculator.
		 */
		public Boolean getIsSolved() {
			final boolean flag = this.hasSolvedFlag();
			if (flag) {
				this.progressValue = 1f;
			}
			return flag;
		}
		
		private boolean hasSolvedFlag() {
			if (this.solvedValue == null) {
				this.calculateSaveInfo();
			}
			return this.solvedValue;
		}

		/**
		 * Called from the save watcher. Clears the lazy values and the cached save string, then
		 * reparses, so later reads see the file just written.
		 */
		void updateSave() {
			this.resetSave();
			GenVolumesManager.sharedManager.removeCachedObject(this.savePath);
			this.calculateSaveInfo();
		}

		public Bitmap getSmallThumbnail() {
			if (this.smallThumbnail == null) {
				this.generateThumbnails();
			}
			return this.smallThumbnail;
		}

		public Bitmap getLargeThumbnail() {
			if (this.largeThumbnail == null) {
				this.generateThumbnails();
			}
			return this.largeThumbnail;
		}

		private String generateSize() {
			return this.size;
		}

		private void resetSave() {
			this.solvedValue = null;
			this.savedValue = null;
			this.timeValue = null;
			this.progressValue = null;
			this.smallThumbnail = null;
			this.largeThumbnail = null;
			this.lastSaveDate = null;
		}

		public int getDifficultyCode() {
			return difficulty;
		}

		public int getDots() {
			return dots;
		}

		public int getMask() {
			return mask;
		}

		public String getModel() {
			return model;
		}

		public String getName() {
			return name;
		}

		public String getPuzzleId() {
			return puzzleId;
		}

		public String getVariant() {
			return variant;
		}

		
	}// end of Puzzle class

	//Bonus puzzle class definition
	public class BonusPuzzle extends Puzzle {
		/**
		 * A puzzle with a publishing window. Java serialization runs Puzzle's readObject and
		 * writeObject first for the id and mask map, then these methods for a second map holding
		 * the two dates.
		 */
		private static final long serialVersionUID = 1L;
		private Date publishStartDate;
		private Date publishStopDate;

		/**
		 * Used only when deserializing.
		 */
		@SuppressWarnings("unused")
		private BonusPuzzle() {
			//do not call other methods!
		}

		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			final HashMap<String, Object> dataMap = (HashMap<String, Object>) in
					.readObject();

			this.publishStartDate = (Date) dataMap.get("publishStartDate");
			this.publishStopDate = (Date) dataMap.get("publishStopDate");
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			final HashMap<String, Object> dataMap = new HashMap<String, Object>();

			dataMap.put("publishStartDate", this.publishStartDate);
			dataMap.put("publishStopDate", this.publishStopDate);

			out.writeObject(dataMap);
		}

		private BonusPuzzle(String caf, GenPuzzleInfo puzzleInfo,
				Date publishStartDate, Date publishStopDate) {
			super(caf, puzzleInfo);
			this.publishStartDate = publishStartDate;
			this.publishStopDate = publishStopDate;
			
			// The Puzzle constructor wrote puzzle.dat before the dates were set; this second write
			// stores them and caches the puzzle.
			sharedManager.addObjectAtPath(this, this.puzzlePath);
		}

		/**
		 * Returns the elapsed share of the window, floored at 0 but not capped at 1. Example: a
		 * 7200-second window with 3600 seconds elapsed gives 0.5, and a time before the start
		 * gives a negative ratio that becomes 0.
		 */
		public float getPublishCurrentPercentage() {
			return Math.max(
					0,
					(float) this.getPublishCurrentSeconds()
							/ (float) this.getPublishTotalSeconds());
		}

		/**
		 * Subtracts the start and the server time offset from the current time in milliseconds;
		 * integer division to whole seconds truncates toward zero.
		 */
		public long getPublishCurrentSeconds() {
			final GenServerInfoManager serverInfoManager = GenServerInfoManager
					.getSharedManager();
			final long currentOffset = serverInfoManager.getTimeOffset();
			final long timeInterval = (new Date()).getTime()
					- this.publishStartDate.getTime() - currentOffset;
			return timeInterval / 1000L;
		}

		/**
		 * Window length in whole seconds; both dates must be set.
		 */
		public long getPublishTotalSeconds() {
			return (this.publishStopDate.getTime() - this.publishStartDate
					.getTime()) / 1000L;
		}

		public Date getPublishStartDate() {
			return this.publishStartDate;
		}

		public Date getPublishStopDate() {
			return this.publishStopDate;
		}

		
	}// end of Bonus puzzle class

	// Family class definition
	public class Family implements Serializable {
		/**
		 * The root object stored in library.dat, holding the volume ids, the more-volumes counts,
		 * the library and shop sort keys, the active filters and the install date. volumesDb
		 * caches loaded Volume objects alongside the ids. The weekly bonus volume stays outside
		 * the id set and is loaded or created on each construction and load.
		 */
		private static final long serialVersionUID = 1L;
		private String name;
		/**
		 * Guarded by volumeIdsLock; volumesDb is rebuilt from it whenever the two sizes differ.
		 */
		private volatile Set<String> volumeIds;
		private volatile Set<Volume> volumesDb;
		private int moreVolumesCommonCount;
		private int moreVolumesTabletOnlyCount;
		private Date initDate;
		private final Object volumeIdsLock = new Object();
		private final Object libraryActiveFiltersLock = new Object();
		private final Object shopActiveFiltersLock = new Object();
		Volume bonusVolume;
		private String familyPath;
		/**
		 * transient changes nothing with this hand-built map: writeObject still stores the library
		 * and shop keys, while the archived and wishlist keys reset to publish order on every
		 * load.
		 */
		private transient String librarySortKey;
		private transient String shopSortKey;
		private transient String archivedSortKey;
		private transient String wishlistSortKey;
		private Map<String, Set<String>> libraryActiveFilters;
		private Map<String, Set<String>> shopActiveFilters;
		private Map<String, Set<String>> libraryAllFilters;
		private Map<String, Set<String>> shopAllFilters;
		/**
		 * Holds SORT_PRICE_KEY for numeric price sorting, or the literal price for sorting the
		 * price strings; see getSortDescriptorFromKey.
		 */
		private transient String sortPriceKey;
		
		/**
		 * Used only when deserializing.
		 */
		@SuppressWarnings("unused")
		private Family() {
			//do not call other methods!
		}
		
		/**
		 * Accepts the volume ids stored as either a list or a set. The common count falls back to
		 * the key moreVolumesCount and must exist under one of the two keys. Missing sort keys
		 * default to change date for the library and publish order for the shop, and a missing
		 * install date becomes now. Locks are restored before anything synchronizes on them, then
		 * the bonus volume is loaded or created and marked purchased.
		 */
		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
			HashMap<String, Object> dataMap = (HashMap<String, Object>) in
					.readObject();

			this.name = (String) dataMap.get("name");
			Object set = dataMap.get("volumes");
			this.volumeIds = (set instanceof ArrayList<?>) ? new HashSet<>(
					(List<String>) set) : Collections3.emptySetIfNull((Set<String>) set);
			this.volumesDb = new HashSet<>();
			this.moreVolumesCommonCount = dataMap.containsKey(
					"moreVolumesCommonCount") ? (int) dataMap
					.get("moreVolumesCommonCount") : (int) dataMap
					.get("moreVolumesCount");
			this.moreVolumesTabletOnlyCount = dataMap.containsKey(
					"moreVolumesTabletOnlyCount") ? (int) dataMap
					.get("moreVolumesTabletOnlyCount") : 0;
			this.librarySortKey = dataMap.containsKey("librarySortKey") ?
					(String) dataMap.get("librarySortKey") : SORT_CHANGE_KEY;
			this.shopSortKey = dataMap.containsKey("shopSortKey") ? (String) dataMap
					.get("shopSortKey") : SORT_PUBLISH_KEY;
			this.archivedSortKey = SORT_PUBLISH_KEY;
			this.wishlistSortKey = SORT_PUBLISH_KEY;
			this.initDate = (Date) dataMap.get("installDate");
			if (this.initDate == null) {
				this.initDate = new Date();
			}
			this.familyPath = sharedManager.calculateObjectPath(
					FAMILY_ID, ObjectType.FAMILY);
			readResolveLockObject(this, "volumeIdsLock");
			readResolveLockObject(this, "libraryActiveFiltersLock");
			readResolveLockObject(this, "shopActiveFiltersLock");
			final String bonusVolumeIdentifier = this.getBonusVolumeId();
			final String bonusVolumePath = sharedManager.calculateObjectPath(
					bonusVolumeIdentifier, ObjectType.VOLUME);
			Volume bonusVolume = (Volume) sharedManager
					.getObjectAtPath(bonusVolumePath);
			if (bonusVolume == null) {
				bonusVolume = new Volume(bonusVolumeIdentifier);
				bonusVolume.setName("Weekly Bonus");
				bonusVolume.setInfoPuzzlesCount(4);
			} else if (!bonusVolume.getIsPurchased()) {
				bonusVolume.setIsPurchased(true);
			}
			this.bonusVolume = bonusVolume;
			this.libraryActiveFilters = (Map<String, Set<String>>) dataMap
					.get("libraryActiveFilters");
			if (this.libraryActiveFilters == null) {
				this.libraryActiveFilters = Collections.emptyMap();
			}
			this.shopActiveFilters = (Map<String, Set<String>>) dataMap
					.get("shopActiveFilters");
			if (this.shopActiveFilters == null) {
				this.shopActiveFilters = Collections.emptyMap();
			}
			this.sortPriceKey = (String) dataMap.get("sortPriceKey");
			// Unless numeric price sorting was stored, rechecks the volumes: any volume whose
			// priceValue is below 0, which readObject gives to volumes stored without one,
			// switches sorting to the price strings.
			if (!Objects.equals(this.sortPriceKey, GenVolumesManager.SORT_PRICE_KEY)) {
				List<Volume> volumes = this.getVolumesDatabase();
				Predicate<Volume> withoutPriceValue = v -> v.getPriceValue() < 0;
				this.sortPriceKey = !volumes.isEmpty() && volumes.stream().anyMatch(withoutPriceValue) ?
						"price" : GenVolumesManager.SORT_PRICE_KEY;
			}
		}
		
		/**
		 * Stores the ids under volumes and the init date under installDate; the archived and
		 * wishlist sort keys are not written.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			final HashMap<String, Object> dataMap = new HashMap<String, Object>();
			synchronized (this.volumeIdsLock) {
				dataMap.put("name", this.name);
				dataMap.put("volumes", this.volumeIds);
				dataMap.put("moreVolumesCommonCount",
						this.moreVolumesCommonCount);
				dataMap.put("moreVolumesTabletOnlyCount",
						this.moreVolumesTabletOnlyCount);
				dataMap.put("installDate", this.initDate);
				dataMap.put("librarySortKey", this.librarySortKey);
				dataMap.put("shopSortKey", this.shopSortKey);
				dataMap.put("libraryActiveFilters", this.libraryActiveFilters);
				dataMap.put("shopActiveFilters", this.shopActiveFilters);
				dataMap.put("sortPriceKey", this.sortPriceKey);
			}
			out.writeObject(dataMap);
		}

		/**
		 * Writes library.dat before bonusVolume is assigned, a field the stored map does not
		 * include anyway. The bonus volume comes from the cache or its file, or is created with
		 * its name and an info count of 4.
		 */
		public Family(String name) {
			this.name = name;
			this.volumeIds = new HashSet<String>();
			this.volumesDb = new HashSet<>();
			this.moreVolumesCommonCount = 0;
			this.moreVolumesTabletOnlyCount = 0;
			this.librarySortKey = SORT_CHANGE_KEY;
			this.shopSortKey = SORT_PUBLISH_KEY;
			this.archivedSortKey = SORT_PUBLISH_KEY;
			this.wishlistSortKey = SORT_PUBLISH_KEY;
			this.libraryActiveFilters = Collections.emptyMap();
			this.shopActiveFilters = Collections.emptyMap();
			this.libraryAllFilters = Collections.emptyMap();
			this.shopAllFilters = Collections.emptyMap();
			this.sortPriceKey = SORT_PRICE_KEY;
			this.familyPath = sharedManager.calculateObjectPath(
					FAMILY_ID, ObjectType.FAMILY);
			this.initDate = new Date();
			final String bonusVolumeIdentifier = this.getBonusVolumeId();
			final String bonusVolumePath = sharedManager.calculateObjectPath(
					bonusVolumeIdentifier, ObjectType.VOLUME);
			Volume bonusVolume = (Volume) sharedManager
					.getObjectAtPath(bonusVolumePath);
			if (bonusVolume == null) {
				bonusVolume = new Volume(bonusVolumeIdentifier);
				bonusVolume.setName("Weekly Bonus");
				bonusVolume.setInfoPuzzlesCount(4);
			} else if (!bonusVolume.getIsPurchased()) {
				bonusVolume.setIsPurchased(true);
			}
			sharedManager.addObjectAtPath(this, this.familyPath);
			this.bonusVolume = bonusVolume;
		}

		/**
		 * Includes tablet-only volumes except on a phone where the tablet-volumes setting is off.
		 */
		public int getMoreVolumesCount() {
			final int count = this.moreVolumesCommonCount + this.moreVolumesTabletOnlyCount;
			return !GenAppUtils.isDevicePhone() || GenSettingsActivity.getShowTabletVolumes() ? count : this.moreVolumesCommonCount;
		}

		/**
		 * Besides updating the counts, re-derives the price sort mode from the current volumes
		 * when it is not numeric, and then rewrites library.dat even if nothing else changed.
		 */
		public void setMoreVolumesCount(int commonCount, int tabletOnlyCount) {
			if (this.moreVolumesCommonCount != commonCount || this.moreVolumesTabletOnlyCount != tabletOnlyCount) {
				this.moreVolumesCommonCount = commonCount;
				this.moreVolumesTabletOnlyCount = tabletOnlyCount;
				sharedManager.addObjectAtPath(this, this.familyPath);
			}
			if (!Objects.equals(this.sortPriceKey, GenVolumesManager.SORT_PRICE_KEY)) {
				List<Volume> volumes = this.getVolumesDatabase();
				Predicate<Volume> withoutPriceValue = v -> v.getPriceValue() < 0;
				this.sortPriceKey = volumes.stream().anyMatch(withoutPriceValue) ? "price" : SORT_PRICE_KEY;
				sharedManager.addObjectAtPath(this, this.familyPath);
			}
		}

		public void setLibrarySortKey(String sortKey) {
			if (!Objects.equals(this.librarySortKey, sortKey)) {
				this.librarySortKey = sortKey;
				sharedManager.addObjectAtPath(this, this.familyPath);
			}
		}

		public void setShopSortKey(String sortKey) {
			if (!Objects.equals(this.shopSortKey, sortKey)) {
				this.shopSortKey = sortKey;
				sharedManager.addObjectAtPath(this, this.familyPath);
			}
		}

		/**
		 * Collects every size, difficulty and variant from the meta data of visible purchased,
		 * unarchived volumes, ignoring active filters; the result always has the three category
		 * keys, each possibly empty.
		 */
		public Map<String, Set<String>> getLibraryAllFilters() {
			List<Volume> list = this.getLibraryVolumesWithFilters(null);
			Set<String> sizes = new HashSet<>();
			Set<String> difficulties = new HashSet<>();
			Set<String> variants = new HashSet<>();
			
			list.stream()
					.flatMap(o -> o.getPuzzlesMetaData().stream())
					.forEach(d -> {
						sizes.add(d.getSize());
						difficulties.add(d.getDifficulty());
						variants.add(d.getVariant());
					});
			Map<String, Set<String>> filter = new HashMap<>();
			filter.put(FILTER_SIZE_CATEGORY, sizes);
			filter.put(FILTER_DIFFICULTY_CATEGORY, difficulties);
			filter.put(FILTER_VARIANT_CATEGORY, variants);
			return filter;
			
		}
		
		/**
		 * Works as the library version does, adding the price strings of unpurchased volumes under
		 * the Price key.
		 */
		public Map<String, Set<String>> getShopAllFilters() {
			List<Volume> list = this.getShopVolumesWithFilters(null);
			Set<String> sizes = new HashSet<>();
			Set<String> difficulties = new HashSet<>();
			Set<String> variants = new HashSet<>();
			Set<String> prices = new HashSet<>();
			
			list.stream()
					.flatMap(o -> o.getPuzzlesMetaData().stream())
					.forEach(d -> {
						sizes.add(d.getSize());
						difficulties.add(d.getDifficulty());
						variants.add(d.getVariant());
					});
			prices.addAll(list.stream().map(Volume::getPrice).collect(Collectors.toSet()));
			Map<String, Set<String>> filter = new HashMap<>();
			filter.put(FILTER_SIZE_CATEGORY, sizes);
			filter.put(FILTER_DIFFICULTY_CATEGORY, difficulties);
			filter.put(FILTER_VARIANT_CATEGORY, variants);
			filter.put(FILTER_PRICE_CATEGORY, prices);
			return filter;
		}

		/**
		 * Returns the stored map itself, not a copy; the lock guards only the reference read.
		 */
		public Map<String, Set<String>> getLibraryActiveFilters() {
			synchronized (this.libraryActiveFiltersLock) {
				return this.libraryActiveFilters;
			}
		}

		/**
		 * Copies the map and each set, so later changes by the caller are not seen, then writes
		 * library.dat under the lock.
		 */
		public void setLibraryActiveFilters(
				Map<String, Set<String>> libraryActiveFilters) {
			HashMap<String, Set<String>> copy = new HashMap<>();
			for (Map.Entry<String, Set<String>> e : libraryActiveFilters
					.entrySet()) {
				copy.put(e.getKey(), new HashSet<>(e.getValue()));
			}
			synchronized (this.libraryActiveFiltersLock) {
				this.libraryActiveFilters = copy;
				sharedManager.addObjectAtPath(this, this.familyPath);
			}
		}

		public Map<String, Set<String>> getShopActiveFilters() {
			synchronized (this.shopActiveFiltersLock) {
				return this.shopActiveFilters;
			}
		}

		public void setShopActiveFilters(Map<String, Set<String>> filters) {
			HashMap<String, Set<String>> copy = new HashMap<>();
			for (Map.Entry<String, Set<String>> e : filters.entrySet()) {
				copy.put(e.getKey(), new HashSet<>(e.getValue()));
			}
			synchronized (this.shopActiveFiltersLock) {
				this.shopActiveFilters = copy;
				sharedManager.addObjectAtPath(this, this.familyPath);
			}
		}
		
		/**
		 * Rebuilds the instance set from the ids whenever the counts differ, skipping ids whose
		 * volume cannot be loaded; in that case the sizes stay unequal and the rebuild repeats on
		 * the next call. Returns a new list each time.
		 */
		public List<Volume> getVolumesDatabase() {
			synchronized (this.volumeIdsLock) {
				if (this.volumesDb.size() != this.volumeIds.size()) {
					this.volumesDb = this.volumeIds.stream()
							.map(this::getVolumeWithId)
							.filter(Objects::nonNull)
							.collect(Collectors.toSet());
				}
			}
			return new ArrayList<>(this.volumesDb);
		}
		
		/**
		 * Returns every registered volume visible on this device, unfiltered, highest order first.
		 */
		public List<Volume> getVolumes() {
			Predicate<Volume> predicate = p -> true;
			Comparator<Volume> comparator = this.getSortDescriptorFromKey(SORT_PUBLISH_KEY);
			return this.getFilteredVolumes(predicate, null, comparator);
		}

		/**
		 * Narrows a predicate on a supertype to Predicate<T>, so method references can start an
		 * and-chain; the cast is unchecked, and Predicate only consumes its argument.
		 */
		private static <T> Predicate<T> predicate(Predicate<? super T> predicate) {
		    Objects.requireNonNull(predicate);
		    @SuppressWarnings("unchecked")
			final Predicate<T> result = (Predicate<T>) predicate;
		    return result;
		}

		/**
		 * Applies the same narrowing to the negated predicate.
		 */
		private static <T> Predicate<T> notPredicate(Predicate<? super T> predicate) {
		    Objects.requireNonNull(predicate);
		    @SuppressWarnings("unchecked")
			final Predicate<T> result = (Predicate<T>) predicate.negate();
		    return result;
		}

		/**
		 * Selects purchased, unarchived volumes, sorted by the library key and filtered by the
		 * active library filters.
		 */
		public List<Volume> getLibraryVolumes() {
			Predicate<Volume> predicate = predicate(Volume::getIsPurchased).and(notPredicate(Volume::getIsArchived));
			Comparator<Volume> comparator = this.getSortDescriptorFromKey(this.librarySortKey);
			Map<String, Set<String>> filter = this.getLibraryActiveFilters();
			return this.getFilteredVolumes(predicate, filter, comparator);
		}
		
		/**
		 * Makes the same selection without sorting; a null filter map applies no filter.
		 */
		public List<Volume> getLibraryVolumesWithFilters(Map<String, Set<String>> filters) {
			Predicate<Volume> predicate = predicate(Volume::getIsPurchased).and(notPredicate(Volume::getIsArchived));
			Comparator<Volume> comparator = null;
			return this.getFilteredVolumes(predicate, filters, comparator);
		}

		/**
		 * Selects every unpurchased volume, archived or not.
		 */
		public List<Volume> getShopVolumes() {
			Predicate<Volume> predicate = notPredicate(Volume::getIsPurchased);
			Comparator<Volume> comparator = this.getSortDescriptorFromKey(shopSortKey);
			Map<String, Set<String>> filter = this.getShopActiveFilters();
			return this.getFilteredVolumes(predicate, filter, comparator);
		}

		public List<Volume> getShopVolumesWithFilters(Map<String, Set<String>> filters) {
			Predicate<Volume> predicate = notPredicate(Volume::getIsPurchased);
			Comparator<Volume> comparator = null;
			return this.getFilteredVolumes(predicate, filters, comparator);
		}

		public List<Volume> getArchivedVolumes() {
			Predicate<Volume> predicate = predicate(Volume::getIsPurchased).and(Volume::getIsArchived);
			Comparator<Volume> comparator = this.getSortDescriptorFromKey(this.archivedSortKey);
			return this.getFilteredVolumes(predicate, null, comparator);
		}

		public List<Volume> getWishlistVolumes() {
			Predicate<Volume> predicate = notPredicate(Volume::getIsPurchased).and(Volume::getIsWish);
			Comparator<Volume> comparator = this.getSortDescriptorFromKey(this.wishlistSortKey);
			return this.getFilteredVolumes(predicate, null, comparator);
		}

		/**
		 * Maps a sort key to a comparator: difficulty, size and numeric price ascending; change
		 * date, publish order and purchase date highest first; name in padded string order; any
		 * other key by volume id in descending padded order. A null key throws in the switch.
		 */
		private Comparator<Volume> getSortDescriptorFromKey(String key) {
			Comparator<Volume> descriptor = null;
			switch (key) {
			case GenVolumesManager.SORT_DIFFICULTY_KEY:
				descriptor = Comparator.comparingDouble(Volume::getDifficulty);
				break;
			case GenVolumesManager.SORT_CHANGE_KEY:
				descriptor = Comparator.comparing(Volume::getLastUpdateDate).reversed();
				break;
			case GenVolumesManager.SORT_PUBLISH_KEY:
				descriptor = Comparator.comparingInt(Volume::getOrder).reversed();
				break;
			case GenVolumesManager.SORT_PRICE_KEY:
				// Uses numeric priceValue when every volume had one; otherwise compares price
				// strings with digit runs padded, so 2 sorts before 10.
				descriptor = Objects
						.equals(this.sortPriceKey, GenVolumesManager.SORT_PRICE_KEY) ? 
								Comparator.comparingDouble(Volume::getPriceValue) :
								Comparator.comparing(Volume::getPrice, PADDED_STRING_COMPARATOR);
				break;
			case GenVolumesManager.SORT_PURCHASE_KEY:
				descriptor = Comparator.comparing(Volume::getPurchaseDate).reversed();
				break;
			case GenVolumesManager.SORT_SIZE_KEY:
				descriptor = Comparator.comparingDouble(Volume::getSize);
				break;
			case GenVolumesManager.SORT_NAME_KEY:
				descriptor = Comparator.comparing(Volume::getName, PADDED_STRING_COMPARATOR);
				break;
			default:
				descriptor = Comparator.comparing(Volume::getVolumeId, PADDED_STRING_COMPARATOR).reversed();
				break;
			}
			return descriptor;
		}

		/**
		 * Applies the base selection under volumeIdsLock, hiding tablet-only volumes on phones
		 * unless the tablet-volumes setting is on, then hands the list to the public overload.
		 */
		private List<Volume> getFilteredVolumes(Predicate<Volume> predicate,
				Map<String, Set<String>> filters, Comparator<Volume> comparator) {

			List<Volume> list;
			synchronized (this.volumeIdsLock) {
				List<Volume> volumes = this.getVolumesDatabase();
				Predicate<Volume> combined = predicate;
				if (GenAppUtils.isDevicePhone() && !GenSettingsActivity.getShowTabletVolumes()) {
					combined = combined.and(notPredicate(Volume::getTabletOnly));
				}
				list = volumes.stream().filter(combined).collect(Collectors.toList());
			}
			return this.getFilteredVolumes(list, filters, comparator);
		}
		
		/**
		 * Drops nulls, filters and sorts. A volume passes when its price is in a non-empty Price
		 * set, and when at least one meta data item matches each non-empty size, difficulty and
		 * variant set; empty or missing categories do not restrict. Example: sizes {10x10} with
		 * difficulties {3} keep a volume only if one of its runs is both. Ties fall back to
		 * publish order.
		 */
		public List<Volume> getFilteredVolumes(List<Volume> list,
				Map<String, Set<String>> filters, Comparator<Volume> comparator) {
			synchronized (this.volumeIdsLock) {
				Stream<Volume> stream = list.stream()
						.filter(Objects::nonNull);
				if (filters != null && filters.size() > 0) {
					Set<String> prices = Collections3.emptySetIfNull(filters.get(FILTER_PRICE_CATEGORY));
					Set<String> sizes = Collections3.emptySetIfNull(filters.get(FILTER_SIZE_CATEGORY));
					Set<String> difficulties = Collections3.emptySetIfNull(filters.get(FILTER_DIFFICULTY_CATEGORY));
					Set<String> variants = Collections3.emptySetIfNull(filters.get(FILTER_VARIANT_CATEGORY));
					Predicate<Volume> price = p -> prices.contains(p.getPrice());
					Predicate<Volume> predicate = p -> true;
					if (prices.size() > 0) {
						predicate = predicate.and(price);
					}
					Predicate<Volume> meta = p -> {
						for (MetaDataItem item : p.puzzlesMetaData) {
							if (sizes.size() > 0 && !sizes.contains(item.getSize()))
								continue;
							if (difficulties.size() > 0 && 
									!difficulties.contains(item.getDifficulty()))
								continue;
							if (variants.size() > 0 && 
									!variants.contains(item.getVariant()))
								continue;
							return true;
						}
						return false;
					};
					predicate = sizes.size() > 0 || difficulties.size() > 0 || variants.size() > 0 ? predicate.and(meta) : predicate;

					stream = stream.filter(predicate);
				}
				// apply sort descriptor
				if (comparator != null) {
					Comparator<Volume> defaultSort = this.getSortDescriptorFromKey(SORT_PUBLISH_KEY);
					// Skips the tie-breaker only when the comparator equals the freshly built
					// publish comparator.
					if (comparator.equals(defaultSort)) {
						stream = stream.sorted(comparator);
					} else {
						stream = stream.sorted(comparator.thenComparing(defaultSort));
					}
				}
				return stream.collect(Collectors.toList());
			}
		}

		/**
		 * Counts ids, including those whose volume cannot be loaded; the bonus volume is never
		 * among them.
		 */
		public int getVolumesCount() {
			synchronized (this.volumeIdsLock) {
				return this.volumeIds.size();
			}
		}

		/**
		 * True within 24 hours after initDate.
		 */
		public Boolean isNew() {
			final Date checkTime = new Date((new Date()).getTime()
					- MILIS_PER_DAY);
			return (this.initDate.compareTo(checkTime) > 0);
		}

		/**
		 * Takes the package name with hyphens removed and appends .WeeklyBonus, so a.b-c gives
		 * a.bc.WeeklyBonus, whose files go to volumes/0/WeeklyBonus.
		 */
		public String getBonusVolumeId() {
			return String.format("%s.%s",
					GenericApplication.getAppContext().getPackageName()
							.replace("-", ""),
					WEEKLY_BONUS_SUFFIX_ID);
		}

		public Volume getBonusVolume() {
			final String volumePath = sharedManager
					.calculateObjectPath(this.getBonusVolumeId(),
							ObjectType.VOLUME);
			return (Volume) sharedManager.getObjectAtPath(volumePath);
		}

		/**
		 * The bonus volume is never added to the id set. A new id is added with its instance and
		 * library.dat is rewritten, while a known id changes nothing; the passed instance is
		 * returned either way. A volume added while no current volume is set becomes current.
		 */
		public Volume addVolume(Volume volume) {
			if (volume.getVolumeId().equals(this.getBonusVolumeId())) {
				return volume;
			}
			synchronized (this.volumeIdsLock) {
				//UPDATE FAMILY ONLY IF NEW VOLUME
				if (!this.volumeIds.contains(volume.getVolumeId())) {
					this.volumeIds.add(volume.getVolumeId());
					this.volumesDb.add(volume);
					sharedManager.addObjectAtPath(this, this.familyPath);
				}
			}
			//If no current volume set current volume
			if (sharedManager.getCurrentVolumeId() == null) {
				sharedManager.setCurrentVolumeId(volume.getVolumeId());
			}
			return volume;
		}

		/**
		 * Deletes volume.dat and its cache entry before touching the id set, and returns the
		 * volume as loaded just before, possibly null.
		 */
		public Volume removeVolume(String volumeId) {
			final String volumePath = sharedManager
					.calculateObjectPath(volumeId, ObjectType.VOLUME);
			final Volume volume = (Volume) sharedManager
					.getObjectAtPath(volumePath);
			sharedManager.removeObjectAtPath(volumePath);
			synchronized (this.volumeIdsLock) {
				//UPDATE FAMILY ONLY IF VOLUME EXISTED
				if (this.volumeIds.contains(volumeId)) {
					this.volumeIds.remove(volumeId);
					this.volumesDb.remove(volume);
					sharedManager.addObjectAtPath(this, this.familyPath);
				}
				return volume;
			}
		}

		/**
		 * Null and unregistered ids return null, and the bonus id bypasses the id set. A loaded
		 * volume is also added to volumesDb.
		 */
		public Volume getVolumeWithId(String volumeId) {
			if (volumeId == null) {
				return null;
			}
			if (volumeId.equals(this.getBonusVolumeId())) {
				return this.getBonusVolume();
			}
			synchronized (this.volumeIdsLock) {
				if (!this.volumeIds.contains(volumeId)) {
					return null;
				}
			}
			final String volumePath = sharedManager
					.calculateObjectPath(volumeId, ObjectType.VOLUME);
			final Volume volume = (Volume) sharedManager
					.getObjectAtPath(volumePath);
			if (volume != null) {
				this.volumesDb.add(volume);
			}
			return volume;
		}

		/**
		 * Only registers the volume when new; field changes are already persisted by the Volume
		 * setters.
		 */
		public void updateVolume(Volume volume) {
			this.addVolume(volume);
		}

		/**
		 * True for an unknown or unloadable volume, as well as one that getIsMissing reports.
		 */
		public Boolean isVolumeMissing(String volumeId) {
			final Volume volume = this.getVolumeWithId(volumeId);
			return volume == null || volume.getIsMissing();
		}
		
		/**
		 * Counts missing small.png and large.png files across registered volumes and stops once
		 * more than one is missing; it only checks existence and changes nothing. Example: a first
		 * volume lacking both files returns 2 at once.
		 */
		public Integer setSkipBackupForAllImages() {
			int errors = 0;
			String appVolumesFolder = GenericApplication.getAppContext().getFilesDir().getAbsolutePath() + "/";
			synchronized (this.volumeIdsLock) {
				for (String volumeId : volumeIds) {
					String volumePath = sharedManager.calculateObjectPath(volumeId,
						ObjectType.VOLUME);
					// volumePath ends in volume.dat, so this keeps the folder with its trailing
					// slash.
					String volumeFolder = volumePath.substring(0, volumePath.indexOf("volume.dat"));
					
					String smallIcon = appVolumesFolder + volumeFolder + "small.png";
					File smallFile = new File(smallIcon);
					if (!smallFile.exists()) {
						errors++;
					}
					String largeIcon = appVolumesFolder + volumeFolder + "large.png";
					File largeFile = new File(largeIcon);
					if (!largeFile.exists()) {
						errors++;
					}
					//Break on first fail detection
					if (errors > 1) {
						break;
					}
				}
			}
			return errors;
		}
		
		public String getArchivedSortKey() {
			return this.archivedSortKey;
		}

		/**
		 * Package-private; Volume.getIsNew compares preview dates against it.
		 */
		Date getInitDate() {
			return this.initDate;
		}
		
		public String getLibrarySortKey() {
			return this.librarySortKey;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getShopSortKey() {
			return this.shopSortKey;
		}
		
		public String getWishlistSortKey() {
			return this.wishlistSortKey;
		}
	}// end of Family class
}
