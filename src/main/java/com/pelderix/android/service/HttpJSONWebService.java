package com.pelderix.android.service;

import com.pelderix.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All JSON read and type failures are converted to the subclass's ERROR type.
 */
public abstract class HttpJSONWebService<ERROR extends Exception> extends HttpWebService<ERROR> {

    /**
     * The whole body is read as text, then parsed. Read failures keep the request details for
     * buildError; parse failures do not. The stream is closed on every path, including when
     * parsing throws.
     */
    protected JSONObject doJSONRequest(String url, RequestType type, Map<String, Object> params) throws ERROR {
        InputStream stream = doResponseRequest(url, type, params);
        try {
            // With no charset argument, IOUtils.toString decodes with the platform default
            // charset.
            String json = IOUtils.toString(stream);
            if (IS_DEBUG) {
                Logger.debug(LOG_TAG, formatLogMessage(url, json));
            }
            return new JSONObject(json);
        } catch (IOException e) {
            throw buildError(url, type, params, e);
        } catch (JSONException e) {
            throw buildError(e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * A body whose top level is an object rather than an array fails in the JSONArray constructor
     * and is reported through buildError(JSONException).
     */
    protected JSONArray doJSONArrayRequest(String url, RequestType type, Map<String, Object> params) throws ERROR {
        InputStream stream = doResponseRequest(url, type, params);
        try {
            String json = IOUtils.toString(stream);
            if (IS_DEBUG) {
                Logger.debug(LOG_TAG, formatLogMessage(url, json));
            }
            return new JSONArray(json);
        } catch (IOException e) {
            throw buildError(url, type, params, e);
        } catch (JSONException e) {
            throw buildError(e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * isNull is true both for a missing key and for a JSON null, so either one yields null instead
     * of an error.
     */
    protected String getString(JSONObject data, String name) throws ERROR {
        try {
            return data.isNull(name) ? null : data.getString(name);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    /**
     * A missing key gives defValue, but a key holding JSON null gives null, not defValue.
     */
    protected String getString(JSONObject data, String name, String defValue) throws ERROR {
        String result = defValue;
        try {
            if (data.has(name)) {
                result = data.isNull(name) ? null : data.getString(name);
            }
            return result;
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    /**
     * There is no null handling here, so a missing key or a JSON null raises ERROR.
     */
    protected boolean getBoolean(JSONObject data, String name) throws ERROR {
        try {
            return data.getBoolean(name);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    /**
     * A missing key or JSON null gives defValue, but a present value that cannot be read as a
     * boolean still raises ERROR. The other defaulted getters follow the same rule.
     */
    protected boolean getBoolean(JSONObject data, String name, boolean defValue) throws ERROR {
        if (data.has(name) && !data.isNull(name)) {
            try {
                defValue = data.getBoolean(name);
            } catch (JSONException e) {
                throw buildError(e);
            }
        }
        return defValue;
    }

    protected int getInt(JSONObject data, String name) throws ERROR {
        try {
            return data.getInt(name);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    protected int getInt(JSONObject data, String name, int defValue) throws ERROR {
        if (data.has(name) && !data.isNull(name)) {
            try {
                defValue = data.getInt(name);
            } catch (JSONException e) {
                throw buildError(e);
            }
        }
        return defValue;
    }

    protected long getLong(JSONObject data, String name) throws ERROR {
        try {
            return data.getLong(name);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    protected long getLong(JSONObject data, String name, long defValue) throws ERROR {
        if (data.has(name) && !data.isNull(name)) {
            try {
                defValue = data.getLong(name);
            } catch (JSONException e) {
                throw buildError(e);
            }
        }
        return defValue;
    }

    protected double getDouble(JSONObject data, String name) throws ERROR {
        try {
            return data.getDouble(name);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    protected double getDouble(JSONObject data, String name, double defValue) throws ERROR {
        if (data.has(name) && !data.isNull(name)) {
            try {
                defValue = data.getDouble(name);
            } catch (JSONException e) {
                throw buildError(e);
            }
        }
        return defValue;
    }

    /**
     * The double is narrowed to float, so precision is lost past 24 bits; for example 16777217
     * becomes 16777216.0f.
     */
    protected float getFloat(JSONObject data, String name) throws ERROR {
        try {
            return (float) data.getDouble(name);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    protected float getFloat(JSONObject data, String name, float defValue) throws ERROR {
        if (data.has(name) && !data.isNull(name)) {
            try {
                defValue = (float) data.getDouble(name);
            } catch (JSONException e) {
                throw buildError(e);
            }
        }
        return defValue;
    }

    /**
     * The isNull guard turns both a missing key and a JSON null into a JSONException naming the
     * key, so either case is reported through buildError rather than returning null.
     */
    protected JSONObject getJSONObject(JSONObject data, String name) throws ERROR {
        try {
            if (data.isNull(name)) {
                throw new JSONException("JSON data object must not be null: " + name);
            }
            return data.getJSONObject(name);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    protected JSONObject getJSONObject(JSONArray data, int index) throws ERROR {
        try {
            return data.getJSONObject(index);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    protected JSONArray getJSONArray(JSONObject data, String name) throws ERROR {
        try {
            if (data.isNull(name)) {
                throw new JSONException("JSON data array must not be null: " + name);
            }
            return data.getJSONArray(name);
        } catch (JSONException e) {
            throw buildError(e);
        }
    }

    /**
     * Every JSONException raised in this class goes through here, so callers only ever see ERROR.
     */
    protected abstract ERROR buildError(JSONException e);

}
