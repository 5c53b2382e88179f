package com.fennoza.utils.json;

import com.fennoza.utils.function.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrgJSONUtils
{

	private OrgJSONUtils() {}

	
	/**
	 * These wrappers rethrow JSONException as IllegalStateException.
	 */
	public static JSONObject put(JSONObject object, String key, String value)
	{
		try
		{
			return object.put(key, value);
		} catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}

	}

	public static JSONObject put(JSONObject object, String key, boolean value)
	{
		try
		{
			return object.put(key, value);
		} catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}

	}

	public static JSONObject put(JSONObject object, String key, int value)
	{
		try
		{
			return object.put(key, value);
		} catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}

	}

	public static JSONObject put(JSONObject object, String key, long value)
	{
		try
		{
			return object.put(key, value);
		} catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}

	}

	public static JSONObject create(String jsonString)
	{
		try
		{
			return new JSONObject(jsonString);
		} catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}

	}

	/**
	 * Converts all elements in arr to an object and then({@link Function#apply(Object) extractor.apply}) extracts the value of type T from it.
	 * <p> If the extracted element is already in the map it is then updated (see {@link Map#put(Object,Object) put(T,JSONObject) }).
	 * @param <T> type of key in the resulting Map
	 * @param extractor Function which deterministically extracts a value to be used a key to be returned map.
	 * @param arr JSONArray where the array elements are to be JSON Objects and from which the passed converted to an object and given to the 'extractor' function.
	 * @return Map<T,JSONObject>
	 * @throws IllegalArgumentException if array contains elements that are not a JSON Object.
	 */
	public static <T> Map<T, JSONObject> toMap(Function<JSONObject, T> extractor, JSONArray arr)
	{
		return toMap(extractor, o -> true, arr);
	}

	/**
	 * A null arr gives an empty map. Among duplicate keys the last element wins. A null key from
	 * extractor throws IllegalStateException.
	 */
	public static <T> Map<T, JSONObject> toMap(Function<JSONObject, T> extractor, Predicate<JSONObject> filter, JSONArray arr)
	{
		Map<T, JSONObject> map = new HashMap<>();
		if(arr!=null)
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject obj = arr.optJSONObject(i);
				// filter runs before the null check and receives null for non-object elements. If
				// filter rejects null, such elements are skipped without error.
				if(filter.test(obj)) {
					if(obj==null)
						throw new IllegalArgumentException("expected an array of JSON Objects!");
					T value = extractor.apply(obj);
					if(value==null)
						throw new IllegalStateException("expected extractor function to return a value!" + " at elem: " + i);
					
					map.put(value, obj);
				}
			}
		return map;
	}
	
	
	/**
	 * Converts all elements in arr to an object and then converts the object to a value of type T by applying the 'convert' function.
	 * Elements for which 'convert' returns null or throws are skipped.
	 * @param convert Function which converts a JSONObject to type T
	 * @param arr JSONArray
	 * @return List<T>
	 * @throws IllegalArgumentException if the elements in the array are not a JSON Object.
	 */
	public static <T> List<T> toList(Function<JSONObject, T> convert, JSONArray arr) {
		return maybeToList(Maybe.fromFunction(convert), arr);
	}
	
	/**
	 * arr must not be null. Non-object elements throw IllegalArgumentException. Elements whose
	 * convert returns null or throws anything are dropped.
	 */
	public static <T,X extends Throwable> List<T> maybeToList(Maybe<JSONObject, T,X> convert, JSONArray arr) {
		List<T> list = new ArrayList<>(arr.length());

		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject obj = arr.optJSONObject(i);
			if(obj == null)
				throw new IllegalArgumentException("expected an array of JSON Objects!");
			T value;
			try {
				value = convert.apply(obj);
			} catch (Throwable x) {
				value = null;
			}
			if(value!=null)
				list.add(value);

		}
		return list;
	}

	/**
	 * A value that is not an array comes back wrapped in a one-element array; an explicit JSON
	 * null wraps JSONObject.NULL. Returns null for a null object or a missing key.
	 */
	public static JSONArray getArray(JSONObject object, String key)
	{
		if(object != null) {
			JSONArray jsonArray = object.optJSONArray(key);
			if (object.has(key) && jsonArray == null)
			{
				jsonArray = new JSONArray();
				jsonArray.put(object.opt(key));
			}
			return jsonArray;
		}
		return null;
	}

	/**
	 * Never returns null; a missing key gives an empty collection. Element types are not checked
	 * here, so a wrong T fails only where the caller uses the element.
	 */
	public static <T> Collection<T> getArrayAsCollection(JSONObject object, String key)
	{
		Collection<T> typedCollection = new ArrayList<>();
		JSONArray jsonArray = getArray(object, key);
		if(jsonArray != null)
		{
			for (int i = 0; i < jsonArray.length(); i++)
			{
				@SuppressWarnings("unchecked")
				T t = (T)jsonArray.opt(i);
				typedCollection.add(t);
			}
		}
		return typedCollection;
	}

	/**
	 * primitives must not be null.
	 */
	public static <T> JSONArray collectionAsArray(Collection<T> primitives)
	{
		JSONArray jsonArray = new JSONArray();
		for(T t : primitives)
		{
			jsonArray.put(t);
		}
		return jsonArray;
	}

	/**
	 * <P> Determines if <b>mappings</b> contains <b>test_for</b> by {@link Object#equals(Object) equals} comparison. </P>
	 *
	 * @param mappings JSONArray to be check if object exists in it.
	 * @param test_for Object to tested if it exists in JSONArray
	 * @return true if 'test_for' is equals to one of the elements in 'mappings' and false otherwise.
	 */
	public static boolean contains(JSONArray mappings, Object test_for)
	{
		if (mappings != null)
		{
			for (int i = 0; i < mappings.length(); i++)
			{
				Object elem = mappings.opt(i);
				if (elem != null && elem.equals(test_for))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * A null array gives an empty JSONArray.
	 */
	public static JSONArray arrayAsJsonArray(Object[] options)
	{
		JSONArray jsonArray = new JSONArray();
		if(options!=null)
		for (int i = 0; i < options.length; i++)
		{
			jsonArray.put(options[i]);
		}
		return jsonArray;
	}

	/**
	 * Unlike getArrayAsCollection, a null jsonArray gives null rather than an empty list. Element
	 * types are not checked.
	 */
	public static <T> List<T> jsonArrayAsList(JSONArray jsonArray)
	{
		try
		{
			List<T> list = null;
			if (jsonArray != null)
			{
				list = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++)
				{
					@SuppressWarnings("unchecked")
					T next = (T) jsonArray.get(i);
					list.add(next);
				}
			}
			return list;
		} catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

}
