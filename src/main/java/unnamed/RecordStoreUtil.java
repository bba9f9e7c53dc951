/*
 * Keeps small values in MIDP record stores, one record per named store: saveRecord deletes and
 * recreates the store, and loadRecord reads record 1 back. Wrappers add name prefixes for items
 * and strings, and fixed names for user data. The class also checks input text and parses server
 * replies, either as &-separated key=value text or as quote-separated fields. Storage failures are
 * swallowed and reported as false, null or a default.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreUtil {

	public static char[] forbiddenChars = {'\'', '~', '&',};

	/**
	 * Treats each char as a Latin-1 byte and decodes those bytes as UTF-8; any failure gives an
	 * empty string.
	 */
	public static final String decodeUtf8(String str) {
		String s = "";
		try {
			s = new String(str.getBytes("ISO8859-1"), "UTF-8");
		} catch (Exception ex) {
		}
		return s;
	}

	public static final boolean isAlphanumeric(String value) {
		// Null or empty input counts as alphanumeric.
		if ((value == null) || (value.equals(""))) {
			return true;
		}
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a') && (c <= 'z')) {
				continue;
			}
			if ((c >= 'A') && (c <= 'Z')) {
				continue;
			}
			if ((c >= '0') && (c <= '9')) {
				continue;
			}
			return false;
		}
		return true;
	}

	public static final boolean containsForbiddenChar(String value) {
		// Null or empty input returns true, the same as when a forbidden character is found.
		if ((value == null) || (value.equals(""))) {
			return true;
		}
		for (int i = 0; i < forbiddenChars.length; i++) {
			if (value.indexOf(forbiddenChars[i]) != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将数据以记录的形式保存到内存
	 * 
	 * @param data
	 *            要保存的字节数组
	 * @param name
	 *            记录名称
	 * @return 是否保存成功
	 */
	public static boolean saveRecord(byte[] data, String name) {
		RecordStore store = null;

		try {
			// Deleting first leaves only the new record, which gets id 1 in the fresh store, the
			// id loadRecord reads. A missing store throws here, and that is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException ignore) {
		}

		try {
			store = RecordStore.openRecordStore(name, true);
			// With null data the old record is already deleted, and an empty store is left behind.
			if (data == null) {
				store.closeRecordStore();
				return false;
			} else {
				store.addRecord(data, 0, data.length);
				store.closeRecordStore();
				return true;
			}
		} catch (RecordStoreException ex) {
		}

		try {
			if (store != null) {
				store.closeRecordStore();
			}
			return false;
		} catch (RecordStoreException ignore) {
			return false;
		}
	}

	/**
	 * 以记录的形式从存储介质上读出数据
	 * 
	 * @param name
	 *            记录名称
	 * @return 存储的字节数组（没有保存则返回null）
	 */
	public static byte[] loadRecord(String name) {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore(name, false);
			// A missing store or record throws, so the method returns null.
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (RecordStoreException ex) {
		}

		try {
			if (store != null) {
				store.closeRecordStore();
			}
			return null;
		} catch (RecordStoreException ignore) {
			return null;
		}
	}

	public static boolean saveItem(byte[] data, String itemId) {
		return saveRecord(data, "i_" + itemId);
	}

	public static byte[] loadItem(String itemId) {
		return loadRecord("i_" + itemId);
	}

	public static String loadString(String name) {
		byte[] strData = loadRecord("s_" + name);
		if (strData != null) {
			// Decoded with the platform default encoding, matching getBytes in saveString.
			return new String(strData);
		} else {
			return "";
		}
	}

	public static void saveString(String value, String name) {
		byte[] strData = value.getBytes();
		saveRecord(strData, "s_" + name);
	}

	/**
	 * Each value goes to its own store. loadUserInfo reads the name and password, and loadLastId
	 * reads the id, giving "-1" when none is stored.
	 */
	public static void saveUserInfo(String userName, String userPassword, String lastId) {
		byte[] userData = userName.getBytes();
		byte[] passwordData = userPassword.getBytes();
		byte[] idData = lastId.getBytes();
		saveRecord(userData, "U_");
		saveRecord(passwordData, "P_");
		saveRecord(idData, "L_");
	}


	public static String[] loadUserInfo() {
		String[] data = {"",""}; 

		byte[] userData = loadRecord("U_");

		byte[] passwordData = loadRecord("P_");
		if (userData != null) {
			data[0] = new String(userData);
		}
		if (passwordData != null) {
			data[1] = new String(passwordData);
		}
		return data;
	}

	public static String loadLastId() {
		byte[] idData = loadRecord("L_");
		if (idData != null) {
			return new String(idData);
		} else {
			return "-1";
		}
	}

	/**
	 * Parses the first four characters as an int, so "0200ok" gives 200. Non-digits there throw
	 * NumberFormatException, and shorter or null input gives -1.
	 */
	public final static int parseHeaderCode(String source) {
		if ((source != null) && (source.length() >= 4)) {
			return Integer.parseInt(source.substring(0, 4));
		} else {
			return -1;
		}
	}

	public final static long parseLongRange(String source, int start, int end) {
		if ((source != null) && (source.length() >= end)) {
			return Long.parseLong(source.substring(start, end));
		} else {
			return -1;
		}
	}

	public final static String getQueryParam(String source, String paramName) {
		int s, e, k;
		// The value runs to the next "&" or the end, so "a=1&b=2" with "b" gives "2". The name
		// must start the text or follow "?" or "&", so "ab=1" holds no "b". A missing name gives
		// null.
		k = source.indexOf(paramName + "=");
		while (k > 0 && source.charAt(k - 1) != '?' && source.charAt(k - 1) != '&') {
			k = source.indexOf(paramName + "=", k + 1);
		}
		if (k == -1) {
			return null;
		} else {
			s = source.indexOf("=", k - 1) + 1;
			e = source.indexOf("&", k);
			if (e == -1) {
				e = source.length();
			}
			return source.substring(s, e);
		}
	}

	/**
	 * Reads fieldKeys in order, repeatedly, one String[] per round. "a=1&b=2&a=3&b=4" with
	 * {"a","b"} gives {"1","2"} and {"3","4"}. Stops when at most one char remains, or, like
	 * parseQuotedRecords, with only the completed records when a key is not found.
	 */
	public final static Vector parseFieldRecords(String source, String[] fieldKeys) {
		int s,
		e,
		r;
		Vector records = new Vector();

		s = 0;

		e = 0;
		while (source.length() - s > 1) {
			String[] fieldValues = new String[fieldKeys.length];
			for (r = 0; r < fieldKeys.length; r++) {
				e = source.indexOf(fieldKeys[r], s);
				if (e == -1) {
					return records;
				}
				s = source.indexOf("=", e) + 1;
				e = source.indexOf("&", e);
				if (e == -1) {
					e = source.length();
				}
				fieldValues[r] = source.substring(s, e);
				// Each search starts from the previous field's "&", so the keys are taken in order
				// through the text.
				s = e;
			}
			records.addElement(fieldValues);
		}
		return records;
	}

	/**
	 * Each quote ends one field and opens the next, so "'1'2'3'4'" with fieldCount 2 gives
	 * {"1","2"} and {"3","4"}. The loop stops when one char is left after the last quote, and a
	 * missing quote returns only the completed records.
	 */
	public final static Vector parseQuotedRecords(String source, int fieldCount) {
		int s,
		e,
		r;
		Vector fieldRecords = new Vector();

		s = 0;

		e = 0;
		while (source.length() - s > 1) {
			String[] fieldValues = new String[fieldCount];
			for (r = 0; r < fieldCount; r++) {
				s = source.indexOf("'", s) + 1;
				if (s == 0) {
					return fieldRecords;
				}
				e = source.indexOf("'", s);
				if (e == -1) {
					e = source.length();
				}
				fieldValues[r] = source.substring(s, e);
				s = e;
			}
			fieldRecords.addElement(fieldValues);
		}
		return fieldRecords;
	}
}
