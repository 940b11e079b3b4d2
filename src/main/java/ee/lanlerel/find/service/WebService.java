/*
 * Calls the app's REST backend and a geocoding endpoint through one shared HTTP client, turning
 * method calls into requests and JSON replies into domain objects. Backend calls pass through
 * doApiRequest, doJSONArrayRequest or doNoResponseApiRequest. Each of these first runs
 * checkAccessToken, which fetches an OAuth client-credentials token through authorize when there
 * is none or it is within 20 seconds of expiry, and then prefixes the method path with the base
 * URL. createRequest and setupRequestHeaders handle the oauth/authorize path separately, with a
 * form body and form content type. Every other request gets JSON content, an Authorization header
 * and an X-AUTHTOKEN header. Non-accepted statuses are mapped by the buildError overloads to
 * validation, connectivity or detailed exceptions.
 */
package ee.lanlerel.find.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;
import com.pelderix.android.service.HttpJSONWebService;
import com.pelderix.android.service.HttpService.RequestType;
import com.pelderix.android.util.Logger;

import ee.lanlerel.find.App;
import ee.lanlerel.find.R;
import ee.lanlerel.find.domain.AuthData;
import ee.lanlerel.find.domain.Contact;
import ee.lanlerel.find.domain.FaqItem;
import ee.lanlerel.find.domain.Friend;
import ee.lanlerel.find.domain.FriendLocation;
import ee.lanlerel.find.domain.Trigger;
import ee.lanlerel.find.exception.DetalizedWebServiceException;
import ee.lanlerel.find.exception.InternetConnectionException;
import ee.lanlerel.find.exception.ValidationWebServiceException;
import ee.lanlerel.find.exception.WebServiceException;
import ee.lanlerel.find.util.ContactsProvider;
import ee.lanlerel.find.util.LocationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService extends HttpJSONWebService<WebServiceException> {

    private static final String TAG = "WebService";

    /**
     * Read once when the class loads. Every backend path is appended to this value with nothing in
     * between; see buildWebServiceUrl.
     */
    private static final String webServiceBaseUrl = App.getResourceString(R.string.web_service_url);
    /**
     * Compared by equality in checkAccessToken and by substring of the full URL in createRequest
     * and setupRequestHeaders. Because of that, this path alone skips the token check and gets a
     * form body and form headers instead of JSON.
     */
    public static final String OAUTH_AUTHORIZE_METHOD = "oauth/authorize";

    /**
     * Built by getInstance through initHttpClient and returned by createHttpClient for every
     * request, so all calls share one connection manager.
     */
    private DefaultHttpClient httpClient;

    /**
     * Sent in the Authorization header. It is null until authorize succeeds, so the first backend
     * call always authorizes first.
     */
    private String accessToken;

    /**
     * Wall-clock milliseconds when the current token was received. checkAccessToken uses it with
     * accessTokenValidity to decide expiry.
     */
    private long accessTokenCreationTime = 0;

    /**
     * Token lifetime in milliseconds: the server's expires_in seconds times 1000.
     */
    private long accessTokenValidity = 0;

    /**
     * Margin in milliseconds: the token is renewed this long (20 s) before its computed expiry.
     */
    public static final int ACCESS_TOKEN_VALIDITY_CONSTANT = 20000;

    /** Connection, socket and connection manager timeout (ms). Set to 30 seconds. */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;

    private static final long CONN_MGR_TIMEOUT = 10000;

    /**
     * Created lazily and guarded by the class lock in getInstance.
     */
    private static WebService instance;

    /**
     * Private, so instances come only from getInstance, which also builds the HTTP client.
     */
    private WebService() {
        // preventing instantiating
    }

    /**
     * The class-level lock means concurrent first calls create just one instance. The HTTP client
     * is built right after construction.
     */
    public static synchronized WebService getInstance() {
        if (instance == null) {
            instance = new WebService();
            instance.initHttpClient();
        }

        return instance;
    }

    /**
     * Fetches a client-credentials token and stores it with its lifetime and receive time. It
     * holds the instance lock, the same lock checkAccessToken uses, so token fields are not
     * updated concurrently. Its own doApiRequest call uses the oauth/authorize path, which
     * checkAccessToken skips, so there is no recursion. Example: expires_in 3600 gives
     * accessTokenValidity 3,600,000 ms.
     */
    public synchronized void authorize() throws WebServiceException {
        // allocating param map
        HashMap<String, Object> params = new HashMap<String, Object>(3);
        // filling params
        params.put("grant_type", "client_credentials");        
        // The client id and secret come from string resources. createRequest sends them as a
        // URL-encoded form and logs the secret as ***.
        params.put("client_id", App.getResourceString(R.string.web_service_papi_client_id));
        params.put("client_secret", App.getResourceString(R.string.web_service_papi_client_secret));
        // calling webService
        JSONObject response = doApiRequest(OAUTH_AUTHORIZE_METHOD, RequestType.POST, params);
        // Parse response
        this.accessToken = getString(response, "access_token");
        this.accessTokenValidity = getLong(response, "expires_in") * 1000;
        // Recorded after the reply is parsed; checkAccessToken measures the token's age from this
        // moment.
        this.accessTokenCreationTime = System.currentTimeMillis();
    }

    /**
     * Starts call-based authentication with a GET that has no params. On status SUCCESS the result
     * carries only the auth token, with a null phone number. On any other status it also carries
     * the phoneNumber from the reply. A valid OAuth token is fetched first by doApiRequest if
     * needed.
     */
    public AuthData doCallAuthRequest() throws WebServiceException {
        // calling webService
        JSONObject response = doApiRequest("rest/callAuth/.json", RequestType.GET, null);
        // parsing result
        return "SUCCESS".equals(getString(response, "status")) ? new AuthData(null, getString(response, "authToken")) :
                new AuthData(getString(response, "phoneNumber"), getString(response, "authToken"));
    }

    /**
     * Polls the call authentication started by doCallAuthRequest. SUCCESS triggers a second
     * request for the detail and saves its authToken through PropertiesService, where
     * setupRequestHeaders later reads it for the X-AUTHTOKEN header. PENDING and every other
     * status end in a plain WebServiceException, told apart only by message: a retry prompt, or a
     * failure text that includes the phoneNumber from the first reply.
     */
    public void checkCallAuthStatus(String authToken) throws WebServiceException {
        // calling webService for status
        JSONObject response = doApiRequest(MessageFormat.format("rest/callAuth/status/{0}.json", authToken), RequestType.GET, null);
        // parse result
        String status = getString(response, "status");
        // check status
        if ("SUCCESS".equals(status)) {
            // calling webService for detail status
            JSONObject detailResponse = doApiRequest(MessageFormat.format("rest/callAuth/statusDetail/{0}.json", authToken), RequestType.GET, null);
            // save received access token
            PropertiesService.saveCallAccessToken(getString(detailResponse, "authToken"));
        }
        else if ("PENDING".equals(status)) {
            throw new WebServiceException(App.getResourceString(R.string.main_retry_call));
        }
        else {
            // building error
            throw new WebServiceException(App.getResourceString(R.string.main_authorization_failed, getString(response, "phoneNumber")));
        }
    }

    /**
     * Sends the device's registration id and returns the server's minApiVersion together with the
     * isEmtClient flag, both read from the reply.
     */
    public Pair<Float, Boolean> registerDevice(String regId) throws WebServiceException {
        // allocating param map
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        // filling params
        params.put("registrationId", regId);
        // Calling webService
        JSONObject response = doApiRequest("rest/finder/me", RequestType.POST, params);
        // parse result
        float minApiVersion = getFloat(response, "minApiVersion");
        boolean isEmtClient = getBoolean(response, "isEmtClient");
        return new Pair<Float, Boolean>(minApiVersion, isEmtClient);
    }

    public void sendLocation(String correlationId, Location location) throws WebServiceException {
        // allocating param map
        HashMap<String, Object> params = new HashMap<String, Object>(6);
        // filling params
        params.put("correlationId", correlationId);
        // Latitude and longitude are doubles, accuracy is the Location float and time is the fix's
        // epoch milliseconds. All of them become JSON numbers in the body that createRequest
        // builds.
        params.put("latitude", location.getLatitude());
        params.put("longitude", location.getLongitude());
        params.put("accuracy", location.getAccuracy());
        params.put("time", location.getTime());
        // Calling webService
        doNoResponseApiRequest("rest/finder/my/location", RequestType.POST, params);
    }

    /**
     * Adds a friend by phone number. All non-digit characters are stripped before parsing, so "+1
     * (555) 010-2000" is sent as the number 15550102000. A value with no digits makes
     * Long.parseLong throw NumberFormatException, which is unchecked and not a
     * WebServiceException.
     */
    public void addFriend(String phoneNumber, String name) throws WebServiceException {
        // allocating param map
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        // filling params
        params.put("msisdn", Long.parseLong(phoneNumber.replaceAll("[^\\d]+", "")));
        params.put("name", name);
        // Calling webService
        doNoResponseApiRequest("rest/finder/friends", RequestType.POST, params);
    }

    /**
     * Posts to the same friends endpoint as addFriend, but passes msisdn as the given string,
     * unchanged, and adds the group field.
     */
    public void updateFriendGroup(String phoneNumber, String name, String group) throws WebServiceException {
        // allocating param map
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        // filling params
        params.put("msisdn", phoneNumber);
        params.put("name", name);
        params.put("group", group);
        // Calling webService
        doNoResponseApiRequest("rest/finder/friends", RequestType.POST, params);
    }

    /**
     * The {0,number,#} pattern prints the id without grouping separators, so 1234567 yields
     * friends/1234567 rather than 1,234,567.
     */
    public void deleteFriend(long id) throws WebServiceException {
        // Calling webService
        doNoResponseApiRequest(MessageFormat.format("rest/finder/friends/{0,number,#}", id), RequestType.DELETE, null);
    }

    /**
     * Loads friends and resolves each display name in order: the local contact matched by phone,
     * then the server-side name, then the phone number itself.
     */
    public List<Friend> getFriends() throws WebServiceException {
        // Calling webService
        JSONArray response = doJSONArrayRequest("rest/finder/friends", RequestType.GET, null);
        // parsing result
        int cnt = response.length();
        List<Friend> friends = new ArrayList<Friend>(cnt);
        for (int i = 0; i < cnt; i++) {
            JSONObject item = getJSONObject(response, i);
            // The phone string is built from the numeric msisdn and is the value ContactsProvider
            // is queried with.
            String phone = String.valueOf(getLong(item, "msisdn"));
            Contact contact = ContactsProvider.getContactByPhone(phone);
            String name;
            if (contact == null) {
                name = getString(item, "name"); 
                if (name == null) name = phone;   
            }
            else {
                name = contact.displayName;    
            }
            
            friends.add(new Friend(getLong(item, "id"),
                    phone,
                    name,
                    getString(item, "status"),
                    getBoolean(item, "isEmtClient"),
                    Friend.Group.fromString(getString(item, "group")),
                    getBoolean(item, "notifyPositioning")));
        }
        return friends;
    }

    /**
     * Requests all friends' last positions with a POST that has no body, since params are null.
     * Only entries whose coordinates LocationHelper accepts are kept, so the list can be shorter
     * than the reply array.
     */
    public List<FriendLocation> getFriendsLocations() throws WebServiceException {
        // Calling webService
        JSONArray response = doJSONArrayRequest("rest/finder/friends/location", RequestType.POST, null);
        // parsing result
        int cnt = response.length();
        List<FriendLocation> locations = new ArrayList<FriendLocation>(cnt);
        for (int i = 0; i < cnt; i++) {
            JSONObject item = getJSONObject(response, i);
            if (LocationHelper.isLocationValid(getDouble(item, "latitude"), getDouble(item, "longitude")))
                locations.add(parseFriendLocation(item));
        }
        
        return locations;
    }

    /**
     * Returns the friend's location, or null when LocationHelper rejects its coordinates. Parsing
     * happens before the check, so a malformed reply still raises an error instead of returning
     * null.
     */
    public FriendLocation getFriendLocation(long id) throws WebServiceException {
        // Calling webService
        FriendLocation location = parseFriendLocation(
                doApiRequest(MessageFormat.format("rest/finder/friends/{0,number,#}/location", id), RequestType.POST, null));
        // parsing result
        return LocationHelper.isLocationValid(location.latitude, location.longitude) ? location : null;
    }

    /**
     * Unlike getFriends, names come straight from the server with no contact lookup and no
     * phone-number fallback.
     */
    public List<Friend> getFollowers() throws WebServiceException {
        // Calling webService
        JSONArray response = doJSONArrayRequest("rest/finder/followers", RequestType.GET, null);
        // parsing result
        int cnt = response.length();
        List<Friend> followers = new ArrayList<Friend>(cnt);
        for (int i = 0; i < cnt; i++) {
            JSONObject item = getJSONObject(response, i);
            followers.add(new Friend(getLong(item, "id"),
                    String.valueOf(getLong(item, "msisdn")),
                    getString(item, "name"),
                    getString(item, "status"),
                    getBoolean(item, "isEmtClient"),
                    Friend.Group.fromString(getString(item, "group")),
                    getBoolean(item, "notifyPositioning")));
        }

        return followers;
    }

    /**
     * Builds the same request as changeSmsNotificationStatus(phoneNumber, true).
     */
    public void allowPermission(String phoneNumber) throws WebServiceException {
        // allocating param map
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        // filling params
        params.put("msisdn", phoneNumber);
        params.put("notifyPositioning", true);
        // Calling webService
        doNoResponseApiRequest("rest/finder/followers", RequestType.POST, params);
    }

    public void deleteFollower(long id) throws WebServiceException {
        // Calling webService
        doNoResponseApiRequest(MessageFormat.format("rest/finder/followers/{0,number,#}", id), RequestType.DELETE, null);
    }

    /**
     * Posts to the same followers endpoint as allowPermission, with notifyPositioning taken from
     * isEnabled.
     */
    public void changeSmsNotificationStatus(String phoneNumber, boolean isEnabled) throws WebServiceException {
        // allocating param map
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        // filling params
        params.put("msisdn", phoneNumber);
        params.put("notifyPositioning", isEnabled);
        // Calling webService
        doNoResponseApiRequest("rest/finder/followers", RequestType.POST, params);
    }

    /**
     * The id travels in the JSON body rather than the path, unlike deleteFriend.
     */
    public void followFriend(long id) throws WebServiceException {
        // allocating param map
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        // filling params
        params.put("id", id);
        // Calling webService
        doNoResponseApiRequest("rest/finder/friends/follow", RequestType.POST, params);
    }

    /**
     * Counterpart of followFriend on the unfollow path, with the same body shape.
     */
    public void unfollowFriend(long id) throws WebServiceException {
        // allocating param map
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        // filling params
        params.put("id", id);
        // Calling webService
        doNoResponseApiRequest("rest/finder/friends/unfollow", RequestType.POST, params);
    }

    /**
     * Sends the trigger as a JSON body; a trigger whose id is -1 is sent with no id field. It uses
     * doApiRequest, so the reply must parse as a JSON object even though it is discarded, and any
     * other reply raises the JSON error.
     */
    public void saveTrigger(Trigger trigger) throws WebServiceException {
        // allocating param map
        HashMap<String, Object> params = new HashMap<String, Object>(9);
        // filling params
        if (trigger.id != -1)
            params.put("id", trigger.id);
        params.put("name", trigger.name);
        params.put("type", trigger.type);
        params.put("latitude", trigger.latitude);
        params.put("longitude", trigger.longitude);
        params.put("distance", trigger.distance);
        params.put("friendMsisdn", trigger.userPhoneNumber);
        params.put("daysActive", trigger.daysActive);
        // Calling webService
        doApiRequest("rest/finder/triggers", RequestType.POST, params);
    }

    public void enableTrigger(long id) throws WebServiceException {
        // Calling webService
        doNoResponseApiRequest(MessageFormat.format("rest/finder/triggers/{0,number,#}/enable", id), RequestType.POST, null);
    }

    public void disableTrigger(long id) throws WebServiceException {
        // Calling webService
        doNoResponseApiRequest(MessageFormat.format("rest/finder/triggers/{0,number,#}/disable", id), RequestType.POST, null);
    }

    public void deleteTrigger(long id) throws WebServiceException {
        // Calling webService
        doNoResponseApiRequest(MessageFormat.format("rest/finder/triggers/{0,number,#}", id), RequestType.DELETE, null);
    }

    /**
     * Maps each reply item to a Trigger. enabled is an integer flag where only 1 counts as true;
     * 0, 2 or any other value gives false.
     */
    public List<Trigger> getTriggers() throws WebServiceException {
        // Calling webService
        JSONArray response = doJSONArrayRequest("rest/finder/triggers", RequestType.GET, null);
        // parsing result
        int cnt = response.length();
        List<Trigger> triggers = new ArrayList<Trigger>(cnt);
        for (int i = 0; i < cnt; i++) {
            JSONObject item = getJSONObject(response, i);
            triggers.add(new Trigger(getLong(item, "id"),
                    getString(item, "friendMsisdn"),
                    getString(item, "name"),
                    getDouble(item, "latitude"),
                    getDouble(item, "longitude"),
                    getInt(item, "distance"),
                    getString(item, "type"),
                    getInt(item, "enabled") == 1,
                    getInt(item, "daysActive")));
        }

        return triggers;
    }

    /**
     * Returns the position history as pairs of a phone-number string and a Date built from
     * timestamp as epoch milliseconds.
     */
    public List<Pair<String, Date>> getHistory() throws WebServiceException {
        // Calling webService
        JSONArray response = doJSONArrayRequest("rest/finder/my/poshistory", RequestType.GET, null);
        // parsing result
        int cnt = response.length();
        List<Pair<String, Date>> history = new ArrayList<Pair<String, Date>>(cnt);
        for (int i = 0; i < cnt; i++) {
            JSONObject item = getJSONObject(response, i);
            history.add(new Pair<String, Date>(String.valueOf(getLong(item, "msisdn")), new Date(getLong(item, "timestamp"))));
        }

        return history;
    }

    /**
     * Unlike the other list calls, the reply is an object whose items array holds the entries.
     * Each entry becomes a FaqItem from its name and text.
     */
    public List<FaqItem> getFaq() throws WebServiceException {
        // Calling webService
        JSONObject response = doApiRequest("rest/finder/help", RequestType.GET, null);
        JSONArray items = getJSONArray(response, "items");
        // parsing result
        int cnt = items.length();
        List<FaqItem> faqItems = new ArrayList<FaqItem>(cnt);
        for (int i = 0; i < cnt; i++) {
            JSONObject item = getJSONObject(items, i);
            faqItems.add(new FaqItem(getString(item, "name"),
                    getString(item, "text")));
        }
        return faqItems;
    }

    /**
     * Shared by getFriendsLocations and getFriendLocation. Here msisdn is read as a string,
     * whereas friend and history parsing read it as a number. time is in epoch milliseconds.
     */
    private FriendLocation parseFriendLocation(JSONObject item) throws WebServiceException {
        return new FriendLocation(getString(item, "msisdn"),
                getDouble(item, "latitude"),
                getDouble(item, "longitude"),
                new Date(getLong(item, "time")),
                getFloat(item, "accuracy"));
    }

    /**
     * A plain concatenation, so any '/' between base and method has to be part of the base URL
     * value.
     */
    private String buildWebServiceUrl(String method) {
        return MessageFormat.format("{0}{1}", webServiceBaseUrl, method);
    }

    /**
     * Reverse-geocodes a point using the geocode URL from resources and formats the first result
     * with parseAddress, or returns null when results is empty. %f prints six decimals, so 59.437
     * is sent as 59.437000. The complete URL goes to doJSONRequest rather than a method path, so
     * buildWebServiceUrl is not applied.
     */
    public String getAddress(double latitude, double longitude) throws WebServiceException {
        // Locale.US keeps '.' as the decimal separator in the coordinates
        JSONArray array = getJSONArray(doJSONRequest(
                App.getResourceString(R.string.web_service_geocode_url) + String.format(Locale.US, "?latlng=%1$f,%2$f&sensor=true", latitude, longitude),
                RequestType.GET,
                null), "results");

        return array.length() > 0 ?
                parseAddress(getJSONArray(getJSONObject(array, 0), "address_components")) :
                null;
    }

    /**
     * Forward-geocodes free text and returns every result as a formatted address paired with
     * coordinates from geometry.location. The query is URL-encoded as UTF-8. If that encoding is
     * unavailable, each whitespace character is replaced with '+' instead, so "main st" becomes
     * "main+st".
     */
    public List<Pair<String, LatLng>> getAddressSuggestions(String query) throws WebServiceException {
        String encodedQuery;
        try {
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            encodedQuery = query.replaceAll("\\s", "+");
        }
        JSONArray array = getJSONArray(doJSONRequest(
                App.getResourceString(R.string.web_service_geocode_url) + String.format("?address=%s&sensor=true", encodedQuery),
                RequestType.GET,
                null), "results");

        int cnt = array.length();
        List<Pair<String, LatLng>> addresses = new ArrayList<Pair<String, LatLng>>(cnt);
        for (int i = 0; i < cnt; i++) {
            JSONObject item = getJSONObject(array, i);
            JSONArray addressComponents = getJSONArray(item, "address_components");
            JSONObject location = getJSONObject(getJSONObject(item, "geometry"), "location");
            addresses.add(new Pair<String, LatLng>(parseAddress(addressComponents),
                    new LatLng(getDouble(location, "lat"), getDouble(location, "lng"))));
        }

        return addresses;
    }

    /**
     * Finds the first component whose first listed type equals the requested one; other entries in
     * its types array are not checked. It returns short_name for administrative_area_level_1 and
     * long_name for everything else, or null if nothing matches.
     */
    private String getAddressComponent(JSONArray array, String component) throws WebServiceException {
        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = getJSONObject(array, i);
            if (component.equals(getString(getJSONArray(item, "types"), 0)))
                return getString(item, "administrative_area_level_1".equals(component) ? "short_name" : "long_name");
        }

        return null;
    }

    /**
     * Assembles a postal-style string from the components. Example: street_number 12, route Main
     * St, locality Springfield, state IL, postal_code 62701 and country United States give "12
     * Main St, Springfield, IL 62701", then a newline and "United States". With no state, a comma
     * follows the city: "12 Main St, Springfield, 62701". Missing parts are skipped, and with none
     * present the result is empty.
     */
    private String parseAddress(JSONArray array) throws WebServiceException {
        StringBuilder addressBuilder = new StringBuilder();
        // adding house number
        String streetNumber = getAddressComponent(array, "street_number");
        if (streetNumber != null)
            addressBuilder.append(streetNumber);

        // adding street name
        String comp = getAddressComponent(array, "route");
        if (comp != null) {
            // The space separates the number and the street only when both exist.
            if (streetNumber != null)
                addressBuilder.append(" ");
            addressBuilder.append(comp);
        }

        // adding city
        String city = getAddressComponent(array, "locality");
        if (city != null)
            addressBuilder.append(", ").append(city);

        // adding state
        String state = getAddressComponent(array, "administrative_area_level_1");
        if (state != null) {
            // The comma is added only when text precedes it, so a state-only address starts with
            // the state.
            if (addressBuilder.length() > 0)
                addressBuilder.append(", ");
            addressBuilder.append(state);
        }

        // adding zip
        comp = getAddressComponent(array, "postal_code");
        if (comp != null) {
            if (state == null && city != null)
                addressBuilder.append(",");

            addressBuilder.append(" ").append(comp);
        }

        // adding country
        comp = getAddressComponent(array, "country");
        // The country goes on its own line.
        if (comp != null)
            addressBuilder.append("\n").append(comp);    

        return addressBuilder.toString();
    }

    /**
     * Common path for backend calls that return a JSON object: ensure a token, build the full URL,
     * fetch the body stream, read it fully and parse it. Read failures become the generic
     * web-service error and parse failures the JSON error.
     */
    private JSONObject doApiRequest(String methodUrl, RequestType requestType, HashMap<String, Object> params) throws WebServiceException {
        // check access token
        checkAccessToken(methodUrl);
        // building url for request
        String url = buildWebServiceUrl(methodUrl);
        // performing request
        InputStream responseData = doResponseRequest(url, requestType, params);
        try {
            String responseContent = IOUtils.toString(responseData);
            return new JSONObject(responseContent);
        }
        catch (IOException e) {
            throw buildError(url, requestType, params, e);
        }
        catch (JSONException e) {
            throw buildError(e);
        }
        finally {
            // closeQuietly ignores a null stream and any close failure, so the original exception
            // is the one that propagates.
            IOUtils.closeQuietly(responseData);
        }
    }

    /**
     * Same steps as doApiRequest but parses the body as an array. Overriding the inherited version
     * gives array calls the token check and the base URL too.
     */
    @Override
    protected JSONArray doJSONArrayRequest(String methodUrl, RequestType requestType, Map<String, Object> params) throws WebServiceException {
        // check access token
        checkAccessToken(methodUrl);
        // building url for request
        String url = buildWebServiceUrl(methodUrl);
        // performing request
        InputStream responseData = doResponseRequest(url, requestType, params);
        try {
            String responseContent = IOUtils.toString(responseData);
            return new JSONArray(responseContent);
        }
        catch (IOException e) {
            throw buildError(url, requestType, params, e);
        }
        catch (JSONException e) {
            throw buildError(e);
        }
        finally {
            IOUtils.closeQuietly(responseData);
        }
    }

    /**
     * For calls whose reply body is not used. It builds and executes the request itself rather
     * than going through doRequest, so success with no entity is allowed here. A rejected status
     * reads the body into the error. An accepted one consumes any entity so the pooled connection
     * is released.
     */
    private void doNoResponseApiRequest(String methodUrl, RequestType requestType, HashMap<String, Object> params) throws WebServiceException {
        // check access token
        checkAccessToken(methodUrl);
        // building url for request
        String url = buildWebServiceUrl(methodUrl);
        try {
            // creating request
            HttpRequestBase request = createRequest(url, requestType, params);
            // executing request
            HttpResponse httpResponse = executeRequest(request);
            int code = httpResponse.getStatusLine().getStatusCode();
            if (IS_DEBUG)
                Logger.verbose(TAG, "Response status code: " + code);

            if (!isResponseStatusAccepted(code)) {
                // Fallback text, kept when the error body cannot be read.
                String content = "Can't parse response";
                // Read response entity
                try {
                    HttpEntity entity = httpResponse.getEntity();
                    content = IOUtils.toString(entity.getContent());
                    entity.consumeContent();
                    Logger.debug(TAG, content);
                }
                catch (IOException e) {
                    Logger.error(TAG, "Error while response entity converting", e);
                }

                // building error
                throw buildError(httpResponse.getStatusLine(), content);
            }

            HttpEntity entity = httpResponse.getEntity();
            if (entity != null)
                entity.consumeContent();
        }
        catch (IOException e) {
            // building error
            throw buildError(url, requestType, params, e);
        }
    }

    /**
     * Runs before every backend request except the token request itself. It renews when no token
     * exists, or when the token's age plus the 20000 ms margin exceeds its lifetime. Example: a
     * 3,600,000 ms token received at T is renewed by any call after T + 3,580,000 ms. The nested
     * authorize call takes the same instance lock, which Java monitors allow re-entering.
     */
    private synchronized void checkAccessToken(String methodUri) throws WebServiceException {
        if (!OAUTH_AUTHORIZE_METHOD.equals(methodUri)) {
            if (this.accessToken == null ||
                    (System.currentTimeMillis() - this.accessTokenCreationTime - this.accessTokenValidity + ACCESS_TOKEN_VALIDITY_CONSTANT > 0))
                this.authorize();
        }
    }

    /**
     * Has the superclass build the bare request without params, then attaches a body only for POST
     * and PUT with non-null params. The oauth/authorize URL gets a UTF-8 form body and everything
     * else a UTF-8 JSON object. GET and DELETE never carry params here, and every caller in this
     * class passes null for them.
     */
    @Override
    protected HttpRequestBase createRequest(String uri, RequestType requestType, Map<String, Object> params)
            throws IOException {
        HttpRequestBase request = super.createRequest(uri, requestType, null);
        String requestLine = MessageFormat.format("Request [{0}] {1}", requestType.name(), request.getURI().toString());
        StringBuilder sb = new StringBuilder();
        sb.append(requestLine).append("\n");
        Header[] headers = request.getAllHeaders();
        sb.append("Headers: ").append(headers.length);
        for (Header header : headers)
            sb.append("\nHeader: ").append(header.getName()).append(": ").append(header.getValue());

        // setup method params
        if (params != null && (requestType == RequestType.POST || requestType == RequestType.PUT)) {
            if (uri.contains(OAUTH_AUTHORIZE_METHOD)) {
                // buildNamedParams is inherited; a null or empty list leaves the request without a
                // body.
                List<NameValuePair> pairs = buildNamedParams(params);
                if (pairs != null) {
                    if (pairs.size() != 0) {
                        try {
                            // Relies on POST and PUT requests being entity-enclosing.
                            HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
                            entityRequest.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e) {
                            Logger.error(TAG, "UnsupportedEncodingException", e);
                        }
                        // Logs each param as key=value joined by '&'. String[] values are marked
                        // key[]= and the client_secret value is replaced by ***. The trailing '&'
                        // is trimmed after the loop.
                        if (request instanceof HttpEntityEnclosingRequest && params.size() != 0) {
                            StringBuilder paramsBuilder = new StringBuilder(params.size() * 64);
                            paramsBuilder.append("Params [").append(params.size()).append("]: ");
                            for (String key : params.keySet()) {
                                Object value = params.get(key);
                                paramsBuilder.append(key)
                                        .append((value instanceof String[]) ? "[]=" : "=")
                                        .append("client_secret".equals(key) ? "***" : value)
                                        .append('&');
                            }
                            paramsBuilder.setLength(paramsBuilder.length() - 1);
                            Logger.debug(TAG, paramsBuilder.toString());

                        }
                    }
                }
            }
            else {
                // setup body params
                JSONObject jsonBody = new JSONObject();
                // Each param becomes a JSON field that keeps its Java type (number, boolean or
                // string). An entry that JSONObject.put rejects is logged and left out rather than
                // failing the request.
                for (String key : params.keySet()) {
                    try {
                        jsonBody.put(key, params.get(key));
                    }
                    catch (JSONException e) {
                        Logger.debug(TAG, "Error while building request body", e);
                    }
                }
                
                HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
                entityRequest.setEntity(new StringEntity(jsonBody.toString(), "UTF-8"));
                if (IS_DEBUG)
                    Logger.debug(TAG, jsonBody.toString());
            }
        }

        return request;
    }

    /**
     * Executes the request and returns the response entity for reading. An accepted status with no
     * entity becomes an I/O-based error. A rejected status reads the body text into the error
     * built by buildError(StatusLine, String).
     */
    @Override
    protected HttpEntity doRequest(String uri, RequestType requestType, Map<String, Object> params) throws WebServiceException {
        HttpResponse httpResponse;
        try {
            // creating request
            HttpRequestBase request = createRequest(uri, requestType, params);
            // executing request
            httpResponse = executeRequest(request);
        }
        catch (IOException e) {
            // building error
            throw buildError(uri, requestType, params, e);
        }

        int code = httpResponse.getStatusLine().getStatusCode();
        if (IS_DEBUG)
            Logger.verbose(TAG, "Response status code: " + code);

        if (isResponseStatusAccepted(code)) {
            HttpEntity entity = httpResponse.getEntity();
            if (entity == null)
                throw buildError(uri, requestType, params,
                        new IOException("Web service response entity required for this request"));
            return entity;
        }
        else {
            // Fallback text, kept when the error body cannot be read.
            String content = "Can't parse response";
            // Read response entity
            try {
                HttpEntity entity = httpResponse.getEntity();
                content = IOUtils.toString(entity.getContent());
                Logger.debug(TAG, content);
            }
            catch (IOException e) {
                Logger.error(TAG, "Error while response entity converting", e);
            }

            // building error
            throw buildError(httpResponse.getStatusLine(), content);
        }
    }

    /**
     * Every request gets the same client, whatever the request argument is. If the client is null
     * it is rebuilt here, under the instance lock.
     */
    @Override
    protected synchronized HttpClient createHttpClient(HttpRequestBase request) {
        if (httpClient == null)
            initHttpClient();

        return httpClient;
    }

    /**
     * Builds a client with plain and TLS schemes on ports 80 and 443 and a pooled connection
     * manager meant for use from several threads. The same 30-second limit applies to waiting for
     * a pooled connection, to connecting and to waiting for data.
     */
    private void initHttpClient() {
        HttpParams params = new BasicHttpParams();

        // Register standard protocols.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sf, 443));

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        httpClient = new DefaultHttpClient(manager, params);

        // Set the timeout in milliseconds for obtaining a connection from the manager.
        HttpParams httpParams = httpClient.getParams();
        ConnManagerParams.setTimeout(httpParams, CONNECTION_TIMEOUT);

        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);

        httpClient.setParams(httpParams);
    }

    /**
     * Adds headers after the superclass's own. The User-Agent is the app name, " Version/" and the
     * package versionName; if the package lookup fails this is only logged. The token request gets
     * just a form content type. Every other request sends the OAuth token, a JSON content type and
     * the saved call auth token as X-AUTHTOKEN.
     */
    @Override
    protected void setupRequestHeaders(RequestType requestType, HttpRequestBase request) {
        super.setupRequestHeaders(requestType, request);
        request.addHeader("Accept", "application/json");
        App app = App.getInstance();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            request.addHeader("User-Agent", app.getString(R.string.app_name) + " Version/" + info.versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "Error while try set user agent", e);
        }
        
        if (request.getURI().toString().contains(OAUTH_AUTHORIZE_METHOD)) {
            request.addHeader("Content-Type", "application/x-www-form-urlencoded");
        }
        else {
            // For backend calls, checkAccessToken has already run by this point, so this is the
            // token stored by the latest authorize.
            request.addHeader("Authorization", MessageFormat.format("OAuth2 {0}", this.accessToken));
            request.addHeader("Content-Type", "application/json");
            request.addHeader("X-AUTHTOKEN", PropertiesService.getCallAccessToken());
        }
    }

    @Override
    protected WebServiceException buildError(JSONException e) {
        // JSON parse failures map to one generic message, with the cause attached.
        return new WebServiceException(App.getResourceString(R.string.web_service_json_error), e);
    }

    @Override
    protected WebServiceException buildError(String uri,
            RequestType requestType,
            Map<String, Object> params,
            IOException e) {
        // Every I/O failure maps to the same message; url, method and params do not affect the
        // result.
        return new WebServiceException(App.getResourceString(R.string.web_service_error), e);
    }

    @Override
    protected WebServiceException buildError(int responseCode, HttpResponse response) {
        // Maps a status to an exception type. 406 gives a validation error carrying the reason
        // phrase. 502, 504, 408 and -1 give a connection error. Any other code reads the body into
        // a detailed error with the status code.
        switch (responseCode) {
            case 406:
                return new ValidationWebServiceException(response.getStatusLine().getReasonPhrase());

            case 502: // Response from proxy
            case 504: // Response from proxy
            case 408: // Request timeout
            case -1:
                return new InternetConnectionException();

            default:
                String content = "Can't parse response";
                // reading entity
                try {
                    HttpEntity entity = response.getEntity();
                    InputStream stream = entity.getContent();
                    content = IOUtils.toString(stream);
                    stream.close();
                }
                catch (IOException e) {
                    Logger.error(TAG, "Error while try convert response data", e);
                }

                return new DetalizedWebServiceException(App.getResourceString(R.string.web_service_error), response.getStatusLine().getStatusCode(), content);
        }
    }

    /**
     * Same mapping as the int overload, but takes a body the caller has already read, as doRequest
     * and doNoResponseApiRequest do.
     */
    protected WebServiceException buildError(StatusLine statusLine, String content) {
        switch (statusLine.getStatusCode()) {
            case 406:
                return new ValidationWebServiceException(statusLine.getReasonPhrase());

            case 502: // Response from proxy
            case 504: // Response from proxy
            case 408: // Request timeout
            case -1:
                return new InternetConnectionException();

            default:
                return new DetalizedWebServiceException(App.getResourceString(R.string.web_service_error), statusLine.getStatusCode(), content);
        }
    }

    /**
     * Reads an array element as a string and turns a bad index or type into the JSON error.
     * getAddressComponent uses it to read the first entry of types.
     */
    private String getString(JSONArray jsonArray, int index) throws WebServiceException {
        try {
            return jsonArray.getString(index);
        }
        catch (JSONException e) {
            throw buildError(e);
        }
    }

}
