package io.split.android.rum.storage;

import io.split.android.rum.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The map as a JSON object; a null map stays null and reads back empty, as does
 * a string that is not such an object.
 */
public class StringMapSerializerImpl implements StringMapSerializer {

    @Override
    public String serialize(Map<String, String> map) {
        return map == null ? null : new JSONObject(map).toString();
    }

    @Override
    public Map<String, String> deserialize(String serialized) {
        Map<String, String> map = new HashMap<>();
        if (serialized == null) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(serialized);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            Logger.e("Could not read serialized map: " + e.getMessage());
            map.clear();
        }
        return map;
    }
}
