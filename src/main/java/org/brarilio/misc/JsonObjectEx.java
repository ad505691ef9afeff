/*
 * Wraps a Gson JsonObject with typed getters for command options. Each type has static methods
 * that take the object and instance methods that pass the wrapped one. The variant with a default
 * returns def when the key is missing or JSON null, and the other throws a RuntimeException.
 * Values that cannot convert fail inside Gson's getAs methods. getMultiple joins values under a
 * singular and a plural key; there are also an int-list reader and File getters.
 */
package org.brarilio.misc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.brarilio.tools.commons.misc.StringHelper;

public class JsonObjectEx {

	/**
	 * Never reassigned after construction; getObj returns this same instance, so changes made
	 * through it are seen by every getter.
	 */
	private JsonObject obj;

	public JsonObjectEx(JsonObject obj) {
		this.obj = obj;
	}

	public JsonObject getObj() {
		return obj;
	}

	static public String getString(JsonObject obj, String key, String def) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			// Gson converts primitives to text, so a number 5 gives "5".
			return e.getAsString();
		} else {
			return def;
		}
	}

	static public String getString(JsonObject obj, String key) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			return e.getAsString();
		} else {
			throw new RuntimeException("Value does not exist: " + key);
		}
	}

	public String getString(String key, String def) {
		return getString(obj, key, def);
	}

	public String getString(String key) {
		return getString(obj, key);
	}


	static public int getInt(JsonObject obj, String key, int def) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			// A JSON string is parsed, so "12" gives 12 and "x" throws NumberFormatException.
			return e.getAsInt();
		} else {
			return def;
		}
	}

	static public int getInt(JsonObject obj, String key) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			return e.getAsInt();
		} else {
			throw new RuntimeException("Value does not exist: " + key);
		}
	}

	public int getInt(String key, int def) {
		return getInt(obj, key, def);
	}

	public int getInt(String key) {
		return getInt(obj, key);
	}


	static public long getLong(JsonObject obj, String key, long def) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			return e.getAsLong();
		} else {
			return def;
		}
	}

	static public long getLong(JsonObject obj, String key) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			return e.getAsLong();
		} else {
			throw new RuntimeException("Value does not exist: " + key);
		}
	}

	public long getLong(String key, long def) {
		return getLong(obj, key, def);
	}

	public long getLong(String key) {
		return getLong(obj, key);
	}


	static public double getDouble(JsonObject obj, String key, double def) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			return e.getAsDouble();
		} else {
			return def;
		}
	}

	static public double getDouble(JsonObject obj, String key) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			return e.getAsDouble();
		} else {
			throw new RuntimeException("Value does not exist: " + key);
		}
	}

	public double getDouble(String key, double def) {
		return getDouble(obj, key, def);
	}

	public double getDouble(String key) {
		return getDouble(obj, key);
	}


	static public float getFloat(JsonObject obj, String key, float def) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			return e.getAsFloat();
		} else {
			return def;
		}
	}

	static public float getFloat(JsonObject obj, String key) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			return e.getAsFloat();
		} else {
			throw new RuntimeException("Value does not exist: " + key);
		}
	}

	public float getFloat(String key, float def) {
		return getFloat(obj, key, def);
	}

	public float getFloat(String key) {
		return getFloat(obj, key);
	}


	static public boolean getBool(JsonObject obj, String key, boolean def) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			// A JSON string goes through Boolean.parseBoolean, so "true" gives true while "yes" or
			// the number 1 give false.
			return e.getAsBoolean();
		} else {
			return def;
		}
	}

	static public boolean getBool(JsonObject obj, String key) {
		JsonElement e = obj.get(key);
		if (e != null && ! e.isJsonNull()) {
			return e.getAsBoolean();
		} else {
			throw new RuntimeException("Value does not exist: " + key);
		}
	}

	public boolean getBool(String key, boolean def) {
		return getBool(obj, key, def);
	}

	public boolean getBool(String key) {
		return getBool(obj, key);
	}


	static public List<String> getStringList(JsonObject obj, String key, List<String> def) {
		JsonElement e = obj.get(key);
		// A value that is not an array, such as a plain string, gives def rather than a
		// one-element list.
		if (e != null && ! e.isJsonNull() && e.isJsonArray()) {
			List<String> list = new ArrayList<String>();
			for (JsonElement arrayElement : e.getAsJsonArray()) {
				list.add(arrayElement.getAsString());
			}
			return list;
		} else {
			return def;
		}
	}

	static public List<String> getStringList(JsonObject obj, String key) {
		// Reuses the default variant with null, so a missing, null or non-array value all throw.
		List<String> list = getStringList(obj, key, null);
		if (list != null) {
			return list;
		} else {
			throw new RuntimeException("Value does not exist: " + key);
		}
	}

	public List<String> getStringList(String key, List<String> def) {
		return getStringList(obj, key, def);
	}

	public List<String> getStringList(String key) {
		return getStringList(obj, key);
	}


	/**
	 * Collects the single-key value first, then each element of the list-key array, e.g.
	 * {"fontsDir":"a","fontsDirs":["b","c"]} gives [a, b, c]. A list key that is not an array is
	 * ignored. The result is never null and is empty when neither key is set.
	 */
	static public <T> List<T> getMultiple(JsonObject obj, String keySingle, String keyList, Function<JsonElement,T> getter) {
		ArrayList<T> list = new ArrayList<>();

		JsonElement singleElem = obj.get(keySingle);
		if (singleElem != null && ! singleElem.isJsonNull()) {
			list.add(getter.apply(singleElem));
		}

		JsonElement listElem = obj.get(keyList);
		if (listElem != null && ! listElem.isJsonNull()
				&& listElem.isJsonArray()) {
			for (JsonElement e: listElem.getAsJsonArray()) {
				list.add(getter.apply(e));
			}
		}

		return list;
	}

	public <T> List<T> getMultiple(String keySingle, String keyList, Function<JsonElement,T> getter) {
		return getMultiple(obj, keySingle, keyList, getter);
	}


	public int[] getIntList(String key) {

		JsonElement listElem = obj.get(key);

		// A string value is parsed by StringHelper.parseIntList; a numeric primitive is rejected.
		if (listElem.isJsonPrimitive()) {
			JsonPrimitive prim = listElem.getAsJsonPrimitive();
			if (prim.isString()) {
				return StringHelper.parseIntList(prim.getAsString());
			} else {
				throw new IllegalArgumentException(prim + " is not a string list");
			}
		} else if (listElem.isJsonArray()) {
			JsonArray jarr = listElem.getAsJsonArray();
			int[] iarr = new int[jarr.size()];
			for (int i = 0; i < jarr.size(); i++) {
				// Each array element is converted with getAsInt, so [1, "2"] gives {1, 2}.
				iarr[i] = jarr.get(i).getAsInt();
			}
			return iarr;
		} else {
			throw new IllegalArgumentException(obj + " is not a list of ints");
		}
	}


	static public File getFile(JsonObject obj, String key, File def) {
		String val = getString(obj, key, null);
		// A blank value such as "  " counts as absent and returns def.
		if (val != null && ! val.isBlank()) {
			return new File(val);
		} else {
			return def;
		}
	}

	static public File getFile(JsonObject obj, String key) {
		// A missing key already throws "Value does not exist" here; a blank value throws the
		// invalid-filename error below.
		String val = getString(obj, key);
		if (val != null && ! val.isBlank()) {
			return new File(val);
		} else {
			throw new RuntimeException("Invalid filename for key: " + key + "=" + val);
		}
	}

	public File getFile(String key, File def) {
		return getFile(obj, key, def);
	}

	public File getFile(String key) {
		return getFile(obj, key);
	}

}
