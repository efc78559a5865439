package com.torbetix.greenlight.util.scanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torbetix.greenlight.common.logging.PipelineLogger;
import com.torbetix.greenlight.exceptions.scanner.ApplicationFailureException;

import java.util.ResourceBundle;

/**
 * Utility class for reducing boilerplate parsing code when digging into a {@link JsonObject} tree
 * 
 * These methods will generate an {@link ApplicationFailureException} if the expected value requested is not
 * in the expected format.
 */

public class GsonParseHelper {
	private static final ResourceBundle messages = ResourceBundle.getBundle("MessageBundle");
	private static final PipelineLogger log = PipelineLogger.getLog();

	/**
	 * Extracts a JsonArray by key name. Will throw an exception if the key does not exist, or points to the wrong type.
	 * 
	 * @param srcObject The source containing the target object
	 * @param desiredKey Key string to look up
	 * @return The extracted {@link JsonArray}
	 * @throws ApplicationFailureException If the key does not exist, or if it is not a JsonArray
	 */
	public static JsonArray getAsJsonArray(JsonObject srcObject, String desiredKey) throws ApplicationFailureException {
		// Every overload without a message key falls back to PAT_ERROR_PARSING_POLICY.
		return getAsJsonArray(srcObject, desiredKey, "PAT_ERROR_PARSING_POLICY");
	}
	
	/**
	 * Throws when the key is absent or holds anything but an array, JSON null included. The
	 * message comes from the messageBundle key, formatted with desiredKey.
	 */
	public static JsonArray getAsJsonArray(JsonObject srcObject, String desiredKey, String messageBundle) throws ApplicationFailureException {
		if (srcObject.has(desiredKey) && srcObject.get(desiredKey).isJsonArray()) {
			return srcObject.get(desiredKey).getAsJsonArray();
		} else {
			throw new ApplicationFailureException(String.format(messages.getString(messageBundle), desiredKey));
		}
	}

	/**
	 * Extracts a String value from a Json primitive by key name. Will throw an exception if the key does not exist, or points to the wrong type.
	 * A Json null yields an empty String.
	 * 
	 * Uses the 'PAT_ERROR_PARSING_POLICY' message.
	 * 
	 * @param srcObject The source containing the target object
	 * @param desiredKey Key string to look up
	 * @return The extracted String
	 * @throws ApplicationFailureException If the key does not exist, or if it is not a JsonPrimitive or null
	 */
	public static String getAsString(JsonObject srcObject, String desiredKey) throws ApplicationFailureException {
		return getAsString(srcObject, desiredKey, "PAT_ERROR_PARSING_POLICY");
	}

	/**
	 * Extracts a String value from a Json primitive by key name. Will throw an exception if the key does not exist, or points to the wrong type.
	 * A Json null yields an empty String.
	 * 
	 * @param srcObject The source containing the target object
	 * @param desiredKey Key string to look up
	 * @param messageBundle The string to supply into the MessageBundle for an {@link ApplicationFailureException} error message.
	 * @return The extracted String
	 * @throws ApplicationFailureException If the key does not exist, or if it is not a JsonPrimitive or null
	 */
	public static String getAsString(JsonObject srcObject, String desiredKey, String messageBundle) throws ApplicationFailureException {
		// Accepts any primitive, so numbers and booleans come back as text, e.g. 5 gives "5" and
		// true gives "true". A nested object or array throws.
		if (srcObject.has(desiredKey)) {
			if (srcObject.get(desiredKey).isJsonNull()) {
				log.debug(String.format(messages.getString("MSG_NULL_JSON"), desiredKey));
				// JSON null counts as present but empty, so callers cannot tell it apart from an
				// empty string value.
				return "";
			}
			if (srcObject.get(desiredKey).isJsonPrimitive()) {
				return srcObject.get(desiredKey).getAsString();
			}
		}
		throw new ApplicationFailureException(String.format(messages.getString(messageBundle), desiredKey));
	}
	
	
	/**
	 * Extracts an int value from a Json primitive by key name. Will throw an exception if the key does not exist, or points to the wrong type.
	 * 
	 * Uses the 'PAT_ERROR_PARSING_POLICY' message.
	 * 
	 * @param srcObject The source containing the target object
	 * @param desiredKey Key string to look up
	 * @return The extracted int
	 * @throws ApplicationFailureException If the key does not exist, or if it is not a JsonPrimitive int
	 */
	public static int getAsInt(JsonObject srcObject, String desiredKey) throws ApplicationFailureException {
		return getAsInt(srcObject, desiredKey, "PAT_ERROR_PARSING_POLICY");
	}

	/**
	 * Extracts an int value from a Json primitive by key name. Will throw an exception if the key does not exist, or points to the wrong type.
	 * 
	 * @param srcObject The source containing the target object
	 * @param desiredKey Key string to look up
	 * @param messageBundle The string to supply into the MessageBundle for an {@link ApplicationFailureException} error message.
	 * @return The extracted int
	 * @throws ApplicationFailureException If the key does not exist, or if it is not a JsonPrimitive int
	 */
	public static int getAsInt(JsonObject srcObject, String desiredKey, String messageBundle) throws ApplicationFailureException {
		if (srcObject.has(desiredKey) && srcObject.get(desiredKey).isJsonPrimitive()) {
			try {
				// A number is narrowed to int, e.g. 3.7 gives 3. A string primitive is parsed, so
				// "12" gives 12.
				return srcObject.get(desiredKey).getAsInt();
			} catch (NumberFormatException e) { }
		}
		throw new ApplicationFailureException(String.format(messages.getString(messageBundle), desiredKey));
	}
	
	/**
	 * Extracts an JsonObject value from a Json tree by key name. Will throw an exception if the key does not exist, or points to the wrong type.
	 * 
	 * Uses the 'PAT_ERROR_PARSING_POLICY' message.
	 * 
	 * @param srcObject The source containing the target object
	 * @param desiredKey Key string to look up
	 * @return The extracted JsonObject
	 * @throws ApplicationFailureException If the key does not exist, or if it is not a JsonObject
	 */
	public static JsonObject getAsJsonObject(JsonObject srcObject, String desiredKey) throws ApplicationFailureException {
		return getAsJsonObject(srcObject, desiredKey, "PAT_ERROR_PARSING_POLICY");
	}

	/**
	 * Extracts an JsonObject value from a Json tree by key name. Will throw an exception if the key does not exist, or points to the wrong type.
	 * 
	 * @param srcObject The source containing the target object
	 * @param desiredKey Key string to look up
	 * @param messageBundle The string to supply into the MessageBundle for an {@link ApplicationFailureException} error message.
	 * @return The extracted JsonObject
	 * @throws ApplicationFailureException If the key does not exist, or if it is not a JsonObject
	 */
	public static JsonObject getAsJsonObject(JsonObject srcObject, String desiredKey, String messageBundle) throws ApplicationFailureException {
		// JSON null under the key is not an object, so it throws just as a missing key does.
		if (srcObject.has(desiredKey) && srcObject.get(desiredKey).isJsonObject()) {
			return srcObject.getAsJsonObject(desiredKey);
		}
		throw new ApplicationFailureException(String.format(messages.getString(messageBundle), desiredKey));
	}
	
	/**
	 * Extracts a JsonObject from a JsonElement which we expect to be an object
	 * 
	 * Will throw exception if it is not a json object
	 * 
	 * Uses the 'PAT_ERROR_PARSING_POLICY' message.
	 * 
	 * @param source JsonElement to extract from
	 * @return The JsonObject
	 * @throws ApplicationFailureException If not a JsonObject
	 */
	public static JsonObject getElementAsObject(JsonElement source) throws ApplicationFailureException {
		return getElementAsObject(source, "PAT_ERROR_PARSING_POLICY");
	}
	
	/**
	 * Extracts a JsonObject from a JsonElement which we expect to be an object
	 * 
	 * Will throw exception if it is not a json object
	 * 
	 * @param source JsonElement to extract from
	 * @param messageBundle The string to supply into the MessageBundle for an {@link ApplicationFailureException} error message.
	 * @return The JsonObject
	 * @throws ApplicationFailureException If not a JsonObject
	 */
	public static JsonObject getElementAsObject(JsonElement source, String messageBundle) throws ApplicationFailureException {
		if (source.isJsonObject()) {
			return source.getAsJsonObject();
		} else {
			// There is no key name here, so the message's placeholder is filled with an empty
			// argument.
			throw new ApplicationFailureException(String.format(messages.getString(messageBundle), ""));
		}
	}
	
	/**
	 * Extracts a String from a JsonElement which we expect to be a string
	 * 
	 * Will throw exception if it is not a string
	 * 
	 * Uses the 'PAT_ERROR_PARSING_POLICY' message.
	 * 
	 * @param source JsonElement to extract from
	 * @return The extracted String
	 * @throws ApplicationFailureException If not a JsonPrimitive String
	 */
	public static String getElementAsString(JsonElement source) throws ApplicationFailureException {
		return getElementAsString(source, "PAT_ERROR_PARSING_POLICY");
	}
	

	/**
	 * Extracts a String from a JsonElement which we expect to be a string
	 * 
	 * Will throw exception if it is not a string
	 * 
	 * @param source JsonElement to extract from
	 * @param messageBundle The string to supply into the MessageBundle for an {@link ApplicationFailureException} error message.
	 * @return The extracted String
	 * @throws ApplicationFailureException If not a JsonPrimitive String
	 */
	public static String getElementAsString(JsonElement source, String messageBundle) throws ApplicationFailureException {
		// Stricter than getAsString: numbers, booleans and JSON null are rejected, and only JSON
		// strings pass.
		if (source.isJsonPrimitive() && source.getAsJsonPrimitive().isString()) {
			return source.getAsString();
		} else {
			throw new ApplicationFailureException(String.format(messages.getString(messageBundle), ""));
		}
	}		
}
