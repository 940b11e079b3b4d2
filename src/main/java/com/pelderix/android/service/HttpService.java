package com.pelderix.android.service;

import com.pelderix.android.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

public abstract class HttpService {

    protected static final String LOG_TAG =  "WebService";

    protected final boolean IS_DEBUG = Logger.isDebugEnabled();

    protected HttpService() {}

    public static enum RequestType {
        GET, POST, PUT, DELETE, HEAD, TRACE, OPTIONS;

        /**
         * Only POST and PUT send params as a form-encoded body. Every other type puts them in the
         * query string.
         */
        public boolean isEntityBased() {
            return this == POST || this == PUT;
        }
    }

    /**
     * The charset-less fallback is reached only if UTF-8 is reported unsupported.
     */
    @Deprecated
    public static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //UTF-8 should be always supported
            return URLEncoder.encode(name);
        }
    }

    @Deprecated
    public static String decode(String name) {
        try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            //UTF-8 should be always supported
            return URLDecoder.decode(name);
        }
    }

    protected HttpResponse executeRequest(String url, RequestType type) throws IOException {
        return executeRequest(createRequest(url, type, null));
    }

    protected HttpResponse executeRequest(String url, RequestType type, Map<String, Object> params) throws IOException {
        return executeRequest(createRequest(url, type, params));
    }

    protected HttpResponse executeRequest(HttpRequestBase httpRequest) throws IOException {
        return createHttpClient(httpRequest).execute(httpRequest);
    }

    /**
     * Each request gets a new client forced to HTTP/1.1. Subclasses can override this to reuse or
     * configure one.
     */
    protected HttpClient createHttpClient(HttpRequestBase httpRequest) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        return httpClient;
    }

    protected HttpRequestBase createRequest(String url, RequestType type) throws IOException {
        return createRequest(url, type, null);
    }

    protected HttpRequestBase createRequest(String url, RequestType type, Map<String, Object> params) throws IOException {
        HttpRequestBase httpRequest;
        // The inner default branch cannot be reached while isEntityBased covers only POST and PUT.
        // A type added there needs its own case here.
        if (type.isEntityBased()) {
            switch (type) {
                case POST:
                    httpRequest = new HttpPost(url);
                    break;
                case PUT:
                    httpRequest = new HttpPut(url);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported entity based request type");
            }

            List<NameValuePair> httpParams = buildNamedParams(params);
            // With no params the entity is left unset, so the request has no body.
            if (httpParams != null && httpParams.size() != 0) {
                try {
                    ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new UrlEncodedFormEntity(httpParams, HTTP.UTF_8));
                } catch (UnsupportedEncodingException e) {
                    //Can't happen. HTTP.UTF_8 is always supported
                }
            }
        } else {
            url = buildUrlParams(url, params);
            switch (type) {
                case GET:
                    httpRequest = new HttpGet(url);
                    break;
                case DELETE:
                    httpRequest = new HttpDelete(url);
                    break;
                case HEAD:
                    httpRequest = new HttpHead(url);
                    break;
                case TRACE:
                    httpRequest = new HttpTrace(url);
                    break;
                case OPTIONS:
                    httpRequest = new HttpOptions(url);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported url based request type");
            }
        }
        setupRequestHeaders(type, httpRequest);

        if (IS_DEBUG) {
            Logger.debug(LOG_TAG, MessageFormat.format("Request [{0}] {1}", type.name(), httpRequest.getURI().toString()));
            // Body params are logged only for entity requests, because for the other types they
            // already appear in the logged URI.
            if (httpRequest instanceof HttpEntityEnclosingRequest && params != null && params.size() != 0) {
                StringBuilder log = new StringBuilder(params.size() * 64);
                log.append("Params [").append(params.size()).append("]: ");
                for (String key : params.keySet()) {
                    Object value = params.get(key);
                    log.append(key).append((value instanceof String[]) ? "[]=" : "=").append(value).append('&');
                }
                // The loop always appends at least one '&', so trimming one character is in range.
                log.setLength(log.length() - 1);
                Logger.debug(LOG_TAG, log.toString());
            }

            if (Logger.isVerboseEnabled()) {
                Header[] headers = httpRequest.getAllHeaders();
                StringBuilder logs = new StringBuilder(headers.length * 64);
                logs.append("Headers: ").append(headers.length);
                for (Header header : headers) {
                    logs.append("\nHeader: ").append(header.getName()).append(": ").append(header.getValue());
                }
                Logger.verbose(LOG_TAG, logs.toString());
            }
        }

        return httpRequest;
    }

    /**
     * Runs after the request is built and before logging, so verbose logs show headers that
     * subclasses add here.
     */
    protected void setupRequestHeaders(RequestType type, HttpRequestBase httpRequest) {
        httpRequest.addHeader("Connection", "Keep-Alive");
        httpRequest.addHeader("Content-Encoding", "UTF-8");
    }

    /**
     * A String[] value expands to one "key[]" pair per element, and null elements or values become
     * "". For example {"ids": ["1","2"]} gives ids[]=1 and ids[]=2. An empty array adds nothing,
     * and a null or empty map gives an empty list, never null.
     */
    protected List<NameValuePair> buildNamedParams(Map<String, Object> params) {
        List<NameValuePair> httpParams;
        if (params == null || params.size() == 0) {
            httpParams = Collections.emptyList();
        } else {
            httpParams = new ArrayList<NameValuePair>(params.size());
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value instanceof String[]) {
                    key += "[]";
                    for (String item : (String[]) value) {
                        httpParams.add(new BasicNameValuePair(key, item != null ? item : ""));
                    }
                } else {
                    httpParams.add(new BasicNameValuePair(key, value != null ? value.toString() : ""));
                }
            }
        }
        return httpParams;
    }

    protected String buildUrlParams(String url, Map<String, Object> params) {
        if (params != null && params.size() != 0) {
            StringBuilder queryBuilder = new StringBuilder(url.length() + params.size() * 64);
            queryBuilder.append(url).append(url.indexOf('?') == -1 ? '?' : '&');
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value instanceof String[]) {
                    key += "[]";
                    for (String item : (String[]) value) {
                        queryBuilder.append(key).append('=').append(item != null ? URLEncoder.encode(item) : "").append('&');
                    }
                } else {
                    queryBuilder.append(key).append('=').append(value != null ? URLEncoder.encode(value.toString()) : "").append('&');
                }
            }
            // Drops the trailing '&'. If the only value is an empty String[], nothing follows the
            // separator, and this removes the '?' or '&' itself.
            queryBuilder.setLength(queryBuilder.length() - 1);
            url = queryBuilder.toString();
        }
        return url;
    }
}
