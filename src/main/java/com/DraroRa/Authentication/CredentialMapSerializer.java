/*
 * Converts a map of named credential maps to a JSON object string and back using json-simple. Both
 * static methods return null for null input.
 */
package com.DraroRa.Authentication;

import com.DraroRa.Identity.Common.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class CredentialMapSerializer {
	
	private CredentialMapSerializer() {}
	
	public static String toJSONString(
			final Map<String, Map<String, String>> credentialMap ) {
		
		String result = null;
		// An empty map returns null, not the string "{}".
		if ((null != credentialMap) && (0 != credentialMap.size())) {

			JSONObject jsonObject = new JSONObject();
			jsonObject.putAll(credentialMap);
			result = jsonObject.toString();
		}
		
		return result;
	}
	
	public static Map<String, Map<String, String>> toMap(
			final String serializedCredentials) {
		
		Map<String, Map<String, String>> credentials = null;
		if (null != serializedCredentials) {
			// Created before parsing, so malformed JSON that is caught below returns an empty map
			// rather than null.
			credentials = new HashMap<String, Map<String, String>>();
			
			try {
				JSONParser parser = new JSONParser();
				Object obj = parser.parse(serializedCredentials);

				JSONObject jsonCredentials = (JSONObject)obj;
				Iterator<Map.Entry<String, Map> > iterator = 
						jsonCredentials.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Map> entry = iterator.next();
					// Each top-level value is expected to be a JSON object, and its entries are
					// copied into a new HashMap.
					Map<String, String> credential = new HashMap<String, String>(entry.getValue());
					credentials.put(entry.getKey(), credential);
				}
						
			} catch (ParseException e) {
				Log.warn("CredentialMapSerializer.toMap failed - ignoring the credentials received: %s", e);
			}
		}
		return credentials;
	}
}
