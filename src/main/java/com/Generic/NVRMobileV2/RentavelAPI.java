/*
 * Holds the fixed strings used to build HTTP requests to a recorder: relative endpoint paths that
 * already carry a query string, the query parameter names, and the values those parameters accept
 * for pan/tilt/zoom, local display remote control, event logs and time zone. There is no state or
 * behaviour; callers combine an endpoint with key=value pairs taken from the matching group. Some
 * values repeat across groups (up, home, zoomin, stop), but they are separate constants, so a
 * value alone does not tell which group it came from.
 */
package com.Generic.NVRMobileV2;

public class RentavelAPI {

    /**
     * Values for the SET_PTZ_API_ACTION parameter of SET_PTZ_API.
     */
    public static final String PTZ_ACTION_JOYSTICK = "joystick";
    public static final String PTZ_ACTION_JOYSTICKZOOM = "joystickzoom";
    public static final String PTZ_ACTION_STOP = "stop";
    public static final String PTZ_ACTION_UP = "up";
    public static final String PTZ_ACTION_DOWN = "down";
    public static final String PTZ_ACTION_LEFT = "left";
    public static final String PTZ_ACTION_RIGHT = "right";
    public static final String PTZ_ACTION_ZOOMIN = "zoomin";
    public static final String PTZ_ACTION_ZOOMOUT = "zoomout";

    public static final String PTZ_ACTION_ZOOMSTOP = "zoomstop";
    public static final String PTZ_ACTION_SPEED = "speed";
    public static final String PTZ_ACTION_HOME = "home";


    public static final String PTZ_ACTION_CENTERX = "centerx";
    public static final String PTZ_ACTION_CENTERY = "centery";
    public static final String PTZ_ACTION_MOUSECLICK = "mouseclick";
    public static final String PTZ_ACTION_QUERY = "querypresetposall";

    /**
     * The path already contains "?function=...", so any further parameter must be appended with
     * '&', not '?'.
     */
    public static final String SET_PTZ_API = "liveviewct?function=SetPTZ";
    public static final String SET_PTZ_API_ACTION = "action";
    public static final String SET_PTZ_API_CH = "camera";
    public static final String SET_PTZ_API_MOVE = "movetopresetname";
    public static final String SET_PTZ_PRESET_API = "liveviewct?function=PreSet";


    /**
     * Parameter names for REMOTE_CONTROL_API; the constants below them are the values each one
     * accepts.
     */
    public static final String REMOTE_CONTROL_API_FUNCTION = "channelfunction";
    public static final String REMOTE_CONTROL_API_MOVE = "move";
    public static final String REMOTE_CONTROL_API_MODE = "mode";
    public static final String REMOTE_CONTROL_API_MUTE = "mute";
    public static final String REMOTE_CONTROL_API_ARROW = "channelselection";
    public static final String REMOTE_CONTROL_API_SCREEN = "screenmode";

    public static final String REMOTE_CONTROL_PTZ = "opticalptz";
    public static final String REMOTE_CONTROL_DIGITAL = "digitalptz";
    public static final String REMOTE_CONTROL_SNAPSHOT = "snapshot";
    public static final String REMOTE_CONTROL_NEXT_PAGE = "uppage";
    public static final String REMOTE_CONTROL_LAST_PAGE = "downpage";

    public static final String REMOTE_CONTROL_AUDIO = "audio";
    public static final String REMOTE_CONTROL_HOME = "home";
    public static final String REMOTE_CONTROL_ZOOM_IN = "zoomin";
    public static final String REMOTE_CONTROL_ZOOM_OUT = "zoomout";
    public static final String REMOTE_CONTROL_ZOOM_STOP = "zoomstop";
    public static final String REMOTE_CONTROL_STOP = "stop";

    public static final String REMOTE_CONTROL_FULL_ON = "fullon";
    public static final String REMOTE_CONTROL_FULL_OFF = "fulloff";
    public static final String REMOTE_CONTROL_SEQUENTIAL_ON = "sequentialon";
    public static final String REMOTE_CONTROL_SEQUENTIAL_OFF = "sequentialoff";
    public static final String REMOTE_CONTROL_MOVE_UP = "up";
    public static final String REMOTE_CONTROL_MOVE_DOWN = "down";
    public static final String REMOTE_CONTROL_MOVE_LEFT = "left";
    public static final String REMOTE_CONTROL_MOVE_RIGHT = "right";
    public static final String REMOTE_CONTROL_MOVE_UPLEFT = "upleft";
    public static final String REMOTE_CONTROL_MOVE_UPRIGHT = "upright";
    public static final String REMOTE_CONTROL_MOVE_DOWNLEFT = "downleft";
    public static final String REMOTE_CONTROL_MOVE_DOWNRIGHT = "downright";

    /**
     * Values for the REMOTE_CONTROL_API_SCREEN parameter, sorted by their leading number. Position
     * in the array is the only index, so reordering it changes what any index selects.
     */
    public  static final String []REMOTE_CONTROL_SCREEN_MODE_ARRAY = {
            "1screen",
            "2screen",
            "3screen",
            "4screen",
            "5screen",
            "5p1screen",
            "8screen",
            "9screen",
            "8p2screen",
            "12screen",
            "12p1screen",
            "16screen",
            "20screen",
            "25screen",
            "30screen",
            "36screen",
            "42screen",
            "49screen",
            "56screen",
            "64screen"
    };

    /**
     * REMOTE_CONTROL_API and REMOTE_CURRENT_STATE_API name the same function and differ only in
     * action=update versus action=list, which is write versus read.
     */
    public static final String REMOTE_CONTROL_API = "liveviewct?action=update&function=localdisplayremote";
    public static final String REMOTE_CURRENT_STATE_API = "liveviewct?action=list&function=localdisplayremote";


    /**
     * The older CGI event-log path and the newer liveviewct path share the GET_EVENTLOG_*
     * parameter names below.
     */
    public static final String GET_EVENTLOG_API = "cgi-bin/cgi_main.cgi?cgiName=get_log.cgi&getAction=eventlist";
    public static final String GET_EVENTLOG_NEW_API = "liveviewct?function=GetAlertInfo";

    public static final String GET_EVENTLOG_CH = "queryIPCNumber";
    public static final String GET_EVENTLOG_DATE = "queryDate";
    public static final String GET_EVENTLOG_LEVEL = "queryLevel";
    public static final String GET_EVENTLOG_PAGE = "getNowPage";
    public static final String GET_EVENTLOG_PAGE_REC = "perPageRec";
    public static final String GET_TIMEZONE_API = "liveviewct?action=list&function=time";


}
