/*
 * Persists objects and strings in the app's private files directory with Java serialization and
 * reads them back. When a file is missing, empty, unreadable or of the wrong type, the read falls
 * back to a freshly constructed instance. Storage files carry a "1" suffix and sit either directly
 * in the files directory or, when readyForPublish is set, in a subfolder named by the SDK
 * application key. The synchronized methods share the class lock, so saves, loads and deletes run
 * one at a time within the process. loadDataStorage builds on loadStorage and may replace the
 * stored level with one read from the raw bytes of the b1 file.
 */
package com.eltenix.core.utils;

import android.content.Context;
import android.util.Log;

import com.eltenix.core.logic.DataStorage;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

public class IOUtils {
	
	public static final String TAG = "IOUtils";
	
	/**
	 * Checks only the flat path filesDir/<fileName>1, never the application-key subfolder, and
	 * takes no class lock.
	 */
	public static boolean isStorageExist(Context context, String fileName) {
		fileName += "1";
		File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + fileName);
		return file.exists();
	}

	public static synchronized boolean saveStorage(Context context, Object object, String fileName, boolean readyForPublish) {
		CoreLog.d("ElteNix", "Start save "+fileName);

		if (object == null) {
			CoreLog.d("ElteNix", fileName+": nothing to save");
			return false;
		}

		// With readyForPublish true and key K, a name N resolves to filesDir/K/N1; otherwise it
		// resolves to filesDir/N1.
		File newFile = new File(context.getFilesDir().getAbsolutePath() + File.separator +
		(readyForPublish ? SDKClient.getInstance().getApplicationKey() + File.separator : "") + fileName + "1");
		
		File folder = new File(context.getFilesDir().getAbsolutePath() + File.separator + (readyForPublish ? SDKClient.getInstance().getApplicationKey() + File.separator : ""));

		// Creates the key subfolder if needed so the stream below can open; if opening still
		// fails, the stream stays null and the method returns false.
		folder.mkdirs();

		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(newFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (fileOutputStream != null) {

			ObjectOutputStream objectOutputStream = null;
			try {
				objectOutputStream = new ObjectOutputStream(fileOutputStream);
				objectOutputStream.writeObject(object);
				objectOutputStream.reset();
				// The finally block still closes both streams before this true is returned; an
				// IOException while writing returns false instead.
				return true;
			} catch (IOException e) {
				CoreLog.e("ElteNix", e.getMessage());
				return false;
			} finally {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (objectOutputStream != null) {
					try {
						objectOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return false;
	}

	public static synchronized <T> T loadStorage(Context context, Class<T> clazz, String fileName, boolean readyForPublish) {
		Log.e("ElteNix", "Start load "+fileName);
		ObjectInputStream objectInputStream = null;
		FileInputStream fis = null;
		try {
			// The flat path is tried first whatever readyForPublish is, so a file there is read in
			// preference to one in the key subfolder.
			File newFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + fileName + "1");
			if (newFile.exists()) {
				fis = new FileInputStream(newFile);
			} else {
				File folder = new File(context.getFilesDir().getAbsolutePath() + File.separator + (readyForPublish ? SDKClient.getInstance().getApplicationKey() + File.separator : ""));
				folder.mkdirs();
				newFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + (readyForPublish ? SDKClient.getInstance().getApplicationKey() + File.separator : "") + fileName + "1");
				if (!newFile.exists()) {
					Log.e("ElteNix", "createNewFile ");
					// An empty file is created so later loads find it; because it has zero
					// available bytes, those loads also end with a fresh instance.
					newFile.createNewFile();
					return createInstance(clazz);
				}
				fis = new FileInputStream(newFile);
			}
		} catch (FileNotFoundException e) {
			Log.e("ElteNix", "File not found " + e.getMessage(), e);
			return createInstance(clazz);
		} catch (Exception e) {
			Log.e("ElteNix", "Exception while read file " + e.getMessage(), e);
			return createInstance(clazz);
		}

		Object object = null;

		try {
			// An empty file skips deserialization and leaves object null.
			if (fis.available() > 0) {
				objectInputStream = new ObjectInputStream(fis);
				object = objectInputStream.readObject();
			}
		} catch (Exception e) {
			// Read and class errors are only logged; object stays null and a new instance is built
			// below.
			Log.e("ElteNix", "Exception while readObject " + e.getMessage(), e);
		} finally {
			try {
				if (objectInputStream != null)
					objectInputStream.close();
				fis.close();
			} catch (IOException e) {
				Log.e("ElteNix", "IOException on finally " + e.getMessage(), e);
			}
		}

		try {
			Log.e("ElteNix", "object " + object);
			if (object == null) {
				object = createInstance(clazz);
			}
			// A stored object of another class fails the cast and is replaced by a fresh instance,
			// so the result is either a clazz instance or whatever createInstance returns.
			return clazz.cast(object);
		} catch (ClassCastException e) {
			Log.e("ElteNix", "IOException on finally " + e.getMessage(), e);
			return createInstance(clazz);
		}
	}
	
	/**
	 * Uses the public no-argument constructor; if it is missing, inaccessible or throws, the error
	 * is logged and null is returned, which loadStorage passes on to its caller.
	 */
	private static <T> T createInstance (Class<T> clazz) {
		Log.e("ElteNix", "Create new "+clazz.getName());
		Constructor<T> constructor;
		T newInstance = null;
		try {
			constructor = clazz.getConstructor();
			newInstance = constructor.newInstance();
		} catch (InstantiationException e) {
			CoreLog.e("ElteNix", "", e);
		} catch (IllegalAccessException e) {
			CoreLog.e("ElteNix", "", e);
		} catch (NoSuchMethodException e) {
			CoreLog.e("ElteNix", "", e);
		} catch (InvocationTargetException e) {
			CoreLog.e("ElteNix", "", e);
		}
		return newInstance;
	}

	public static synchronized void saveString(Context context, String fileName, String stringForSave){

		OutputStream outputStream = null;
		ObjectOutputStream objectOutputStream = null;
		try {
			// Writes to filesDir/<fileName> with no "1" suffix and no key subfolder; MODE_PRIVATE
			// replaces any earlier content rather than appending.
			outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			objectOutputStream = new ObjectOutputStream(outputStream);
			objectOutputStream.writeObject(stringForSave);

		} catch (FileNotFoundException e) {
			CoreLog.e("ElteNix", "Couldn't open " + fileName + "1" + " for writing");
			e.printStackTrace();
		} catch (IOException e) {
			CoreLog.e("ElteNix", "Couldn't open " + fileName + "1" + " for writing");
			e.printStackTrace();
		} finally {
			try {
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				CoreLog.e("ElteNix", "IOException while cleaning up");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the deserialized String, or null when the file is missing, unreadable or holds a
	 * non-String object.
	 */
	public static synchronized String loadString(File file){
		InputStream inputStream = null;
		ObjectInputStream objectInputStream = null;
		try {
			inputStream = new FileInputStream(file);
			objectInputStream = new ObjectInputStream(inputStream);
			Object obj = objectInputStream.readObject();
			if (obj instanceof String) {
				return (String) obj;
			}
		} catch (FileNotFoundException e) {
			CoreLog.e("ElteNix", "Couldn't open "+ file.getName());
		} catch (StreamCorruptedException e) {
			CoreLog.e("ElteNix", "StreamCorruptedException");
		} catch (IOException e) {
			CoreLog.e("ElteNix", "IOException while reading");
		} catch (ClassNotFoundException e) {
			CoreLog.e("ElteNix", "ClassNotFoundException");
		} finally {
			try {
				if (objectInputStream != null) {
					objectInputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				CoreLog.e("ElteNix", "IOException while cleaning up", e);
			}
		}
		return null;
	}

	public static synchronized boolean deleteStorage(Context context, String fileName) {
		String prefix = context.getFilesDir().getAbsolutePath();
		String appKey = SDKClient.getInstance().getApplicationKey();
		// Looks first at the flat path, then in the key subfolder; returns true only when the
		// chosen file existed and delete succeeded.
		File oldFile = new File(prefix+File.separator+fileName+"1");
		if (!oldFile.exists()) {
			CoreLog.d("ElteNix", "Old storage not found, try delete new...");
			oldFile = new File(prefix+File.separator+appKey+File.separator+fileName+"1");
		}
		return oldFile.exists() && oldFile.delete();
	}

	public static synchronized DataStorage loadDataStorage(Context context){
		DataStorage dataStorage = loadStorage(context, DataStorage.class, DataStorage.NAME, false);

		// Only a stored level of exactly 1 triggers re-reading the level from the b1 file.
		if (dataStorage.getLevel() == 1) {
			String byteString;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(context.getFilesDir().getAbsolutePath() + File.separator + "b1"));
				// The buffer is sized from available(), so one read normally takes the whole file;
				// each pass parses the same buffer, and the loop stops after a read returns -1.
				byte[] buffer = new byte[fis.available()];
				int len = 0;
				while (len != -1) {
					len = fis.read(buffer);
					byteString = bytesToHex(buffer);
					// Takes the 8 hex characters after the first "7870" that starts on a byte, which
					// are the next 4 bytes, as an int; for example "0000000a" gives level 10. Without
					// such a marker the level is left.
					int index = byteString.indexOf("7870");
					while (index % 2 == 1) {
						index = byteString.indexOf("7870", index + 1);
					}
					if (index < 0) {
						break;
					}
					int level = parseHex(byteString.substring(index + 4, index + 12));
					dataStorage.setLevel(level);
				}

			} catch (Exception e) {
				// Any failure, such as a missing file or a marker too near the end for substring,
				// leaves the level that loadStorage returned.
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

		return dataStorage;
	}

	private static int parseHex(String str) {
		// Parses base 16; more than 8 digits, or 8 digits above 7fffffff, overflow int and throw
		// NumberFormatException.
		return Integer.parseInt(str.toUpperCase(Locale.getDefault()),16);
	}

	private static final String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

	private static String byteToHex(byte b) {
		// Maps a signed byte into 0..255 before splitting it into two digits; byte -1 becomes 255,
		// which gives 15 and 15, so "ff", and byte 10 gives "0a".
		int n = b;
		if (n < 0) {
			n = 256 + n;
		}
		int d1 = n / 16;
		int d2 = n % 16;
		return HEX_DIGITS[d1] + HEX_DIGITS[d2];
	}

	private static String bytesToHex(byte[] bytes) {
		// Null or empty input yields an empty string; otherwise the result has exactly two
		// lowercase digits per byte.
		if (bytes == null || bytes.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(byteToHex(b));
		}
		return sb.toString();
	}
	
}
