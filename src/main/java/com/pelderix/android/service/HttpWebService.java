package com.pelderix.android.service;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Executes requests and turns I/O failures and refused status codes into the subclass's ERROR.
 */
public abstract class HttpWebService<ERROR extends Exception> extends HttpService {

    /**
     * The caller closes the returned stream.
     */
    protected InputStream doResponseRequest(String url, RequestType type, Map<String, Object> params) throws ERROR {
        try {
            return doRequest(url, type, params).getContent();
        } catch (IOException e) {
            throw buildError(url, type, params, e);
        }
    }

    protected HttpEntity doRequest(String url, RequestType type, Map<String, Object> params) throws ERROR {
        HttpResponse response;
        try {
            response = executeRequest(url, type, params);
        } catch (IOException e) {
            throw buildError(url, type, params, e);
        }
        int code = response.getStatusLine().getStatusCode();
        if (!isResponseStatusAccepted(code)) {
            throw buildError(code, response);
        }
        return response.getEntity();
    }

    protected boolean isResponseStatusAccepted(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    protected String formatLogMessage(String url, String responseBody) {
        return MessageFormat.format("Response {0}\n{1}", url, responseBody);
    }

    protected abstract ERROR buildError(String url, RequestType type, Map<String, Object> params, IOException e);

    protected abstract ERROR buildError(int responseCode, HttpResponse response);
}
