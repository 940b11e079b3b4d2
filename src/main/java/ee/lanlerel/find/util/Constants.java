/*
 * Holds the shared constants used across the app, with no logic of its own. They fall into groups:
 * activity request codes, broadcast action names, key strings for extras and saved values, loader
 * ids, dialog ids, a map zoom cap and one fixed error message. The groups are matched against each
 * other only by value, so each group's numbers must stay unique within that group.
 */
package ee.lanlerel.find.util;

public class Constants {

    /**
     * Request codes that tell activity results apart; the three values 1, 2 and 9000 differ, and a
     * new one must not reuse any of them.
     */
    public static final int UNAVAILABLE_GOOGLE_PLAY_SERVICES_REQUEST_CODE = 1;
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public static final int GET_IMAGE_REQUEST_CODE = 2;

    /**
     * Action strings that senders and receivers must share exactly; a receiver registered for a
     * different string gets nothing.
     */
    public static final String UPDATE_LOCATION_ACTION = "updateLocationAction";
    public static final String REPEAT_REQUEST_ACTION = "repeatRequestAction";
    public static final String UPDATE_FRIENDS_LIST_ACTION = "updateFriendsListAction";

    /**
     * Keys whose string value is what is matched when a value is stored and read back. Changing a
     * value changes what every user of that constant reads and writes, while renaming only the
     * constant changes nothing at run time.
     */
    public static final String LATITUDE_KEY = "latitude";
    public static final String LONGITUDE_KEY = "longitude";
    public static final String FROM_MAP_KEY = "fromMap";
    public static final String LAST_LOCATION_REQUEST_MSISDN_KEY = "lastLocationReaquestMsisdn";
    public static final String FRIEND_DISPLAY_NAME_KEY = "friendDisplayName";
    public static final String FRIEND_PHONE_NUMBER_KEY = "friendPhoneNumber";
    public static final String FRIEND_ID_KEY = "friendId";
    public static final String REQUEST_FALLS_COUNT_KEY = "requestFallsCount";
    public static final String SMS_NOTIFY_STATUS_KEY = "smsNotifyStatus";
    public static final String APP_VERSION_CODE_KEY = "appVersionCode";
    public static final String LOADER_ID_KEY = "loaderId";
    public static final String AUTH_PHONE_NUMBER_KEY = "authPhoneNumber";
    public static final String GCM_REGISTRATION_ID_KEY = "gcmRegistrationId";
    public static final String ADDRESS_KEY = "address";
    public static final String CALL_ACCESS_TOKEN_KEY = "callAccessToken";
    public static final String SHOULD_MOVE_CAMERA_KEY = "shouldMoveCamera";

    /**
     * Further keys, mostly flags and payload names; each string differs from every other key in
     * this class, so two values never collide under one key.
     */
    public static final String SHOW_PROGRESS_VIEW_KEY = "showProgressView";
    public static final String FORCE_LOAD_PERMISSIONS_KEY = "forceLoadPermissions";
    public static final String SHOULD_FORCE_UPDATE_PERMISSIONS_KEY = "shouldForceUpdatePermissions";
    public static final String SHOULD_OPEN_TRIGGERS_KEY = "shouldOpenTriggers";
    public static final String SHOULD_OPEN_FRIENDS_KEY = "shouldOpenFriends";
    public static final String TRIGGER_KEY = "trigger";
    public static final String TRIGGER_ID_KEY = "triggerId";
    public static final String ENABLE_TRIGGER_KEY = "enableTrigger";
    public static final String GROUP_KEY = "group";
    public static final String ARGS_KEY = "args";

    /**
     * Loader ids run from 1 to 25 with 14 unused, and all differ. Ids given to one LoaderManager
     * must be distinct, because initLoader with an id already in use hands back the existing
     * loader instead of starting a new one.
     */
    public static final int REGISTER_GCM_LOADER_ID = 1;
    public static final int FOLLOW_FRIEND_LOADER_ID = 2;
    public static final int UNFOLLOW_FRIEND_LOADER_ID = 3;
    public static final int GET_TRIGGERS_LOADER_ID = 4;
    public static final int CHANGE_TRIGGER_STATE_LOADER_ID = 5;
    public static final int GET_PERMISSIONS_LOADER_ID = 6;
    public static final int ALLOW_PERMISSION_LOADER_ID = 7;
    public static final int DELETE_FOLLOWER_LOADER_ID = 8;
    public static final int GET_FRIENDS_LOCATIONS_LOADER_ID = 9;
    public static final int GET_USER_TRIGGERS_LOADER_ID = 10;
    public static final int POST_TRIGGER_LOADER_ID = 11;
    public static final int GET_AUTH_TOKEN_LOADER_ID = 12;
    public static final int CHECK_CALL_STATUS_LOADER_ID = 13;
    public static final int GET_ADDRESS_LOADER_ID = 15;
    public static final int UPDATE_GROUP_LOADER_ID = 16;
    public static final int GET_FRIEND_LOCATION_LOADER_ID = 17;
    public static final int DELETE_TRIGGER_LOADER_ID = 18;
    public static final int GET_HISTORY_LOADER_ID = 19;
    public static final int GET_FAQ_LOADER_ID = 20;
    public static final int CHANGE_SMS_NOTIFICATION_LOADER_ID = 21;
    public static final int GET_LAST_FRIEND_ADDRESS_LOADER_ID = 22;
    public static final int GET_FRIENDS_LOADER_ID = 23;
    public static final int SHOW_TRIGGERS_LOADER_ID = 24;
    public static final int SHOW_HISTORY_LOADER_ID = 25;

    /**
     * Dialog ids 101 to 104 sit apart from the loader range, so the two kinds of number cannot be
     * confused where both are handled.
     */
    public static final int MAKE_CALL_DIALOG_ID = 101;
    public static final int DELETE_REQUEST_DIALOG_ID = 102;
    public static final int NOT_EMT_CUSTOMER_DIALOG_ID = 103;
    public static final int OLD_APP_VERSION_DIALOG_ID = 104;

    /**
     * Highest zoom level, as a map camera zoom value, that code using this constant will apply.
     */
    public static final int MAX_MAP_ZOOM = 15;


    /**
     * Fixed text kept verbatim, since any comparison against it must match character for
     * character, including the double space.
     */
    public static final String DELETE_UNEXIST_TRIGGER_ERROR_MESSAGE = "Error while try delete  trigger. Seems trigger doesn't exists anymore";


}
