/*
 * Holds the app's shared static values: preference keys, string tags for extras and intents,
 * numeric result codes for signaling, balance and fetch outcomes, default transport and mode
 * strings, and a few mutable globals (an Android Context, a UserProfile and an init flag). Nothing
 * here runs on its own; other classes read and, for non-final fields, may reassign these values,
 * with no synchronization, so a write from one thread is not guaranteed to be seen by another.
 */
package com.prirara.zeo.utils;

import android.content.Context;

import com.prirara.zeo.ui.generic.UserProfile;

public class ZeoAppContext {

    public static String local_balance="bal";
    /**
     * Null until some caller assigns it, so any reader must run after that assignment.
     */
    public static Context context;
    public static final String AUDIO_MODE = "AUDIO_MODE";
    public static final String USER_ACC_PREF = "user_acc_pref";
    public static final String USER_ACC_PREF_SERVICE = "user_acc_pref_service";
    public static final String USER_ACC_PREF_IPVERSION = "user_acc_pref_service_ipversion";
    public static final String USER_ACC_PREF_SERVICE_OPCODE = "user_acc_pref_service_opcode";
    public static String PREF_phNo = "phonenumber";
    public static String PREF_LAST_LOGIN_NETWORK = "last_login_network";
public static String isVAD="isvadfrom_oms";
    public static String isADS="isadsfrom_oms";

    public static String isSTUN="isstunfrom_oms";
    public static String CONNECTED_TO_WIFI = "wifi";
    public static String CONNECTED_TO_DATA = "mobileData";
    /**
     * Mode strings are colon-separated: transport, then three fields; the wifi, stealth-wifi and
     * data variants differ only in transport and the third field.
     */
    public static String NETWORK_MODE_WIFI_MPARAM = "tcp:001:ccxxxx:16";

    public static String NETWORK_MODE_WIFI_STOJAN_MPARAM = "udp:001:ccstxx:16";
    public static String TEMP_NEWCODE = "na";
    public static String NETWORK_MODE_DATA_MPARAM = "udp:001:nnrrsg:16";
    /**
     * Equals NETWORK_MODE_DATA_MPARAM with its leading "udp:" transport field removed.
     */
    public static String mparam_Final = "001:nnrrsg:16";
    public static final String PREF_IS_DYNAMIC_PORT="PREF_IS_DYNAMIC_PORT";

    public static String PREF_NETWORK_MODE_DATA = "data-mode";
    public static String PREF_NETWORK_MODE_WIFI = "wifi-mode";
    public static String PREF_OPTIONS_CTRL = "PREF_OPTIONS_CTRL-mode";
    public static String DO_SOMETHING_IN_UPDATE = "DO_SOMETHING_IN_UPDATE";
    public static String UDP_PKTSEQ_RAND = "ccxxpa";
    public static String UDP_SKIP_COPY = "+sc";

    /**
     * Built from the last two characters of UDP_PKTSEQ_RAND ("pa") followed by UDP_SKIP_COPY
     * ("+sc").
     */
    public static String UDP_SKIP_COPY_PKTSEQ = "pa+sc";
    public static String REGISTER_FROM = "REG_WIFI";
    public static String FCM_MSG_RECEIVED = "fcm_msg_recv_check";
    /**
     * Starts false.
     */
    public static boolean is_so_initiated = false;
    public static final String SIG_RESPONSE = "sig_reason";
    public static final String NAT_IP = "nat_or_recv_ip";
    public static final String MEDIA_IP = "media_ip";
    public static final String OUTBOUND_IP = "out_bound_ip";
    public static final String UDP_RESPONSE = "udpresponse";
    public static final String SIG_STATUS = "sig_status";
    public static final String STATUS_CODE = "status_code_error";
    public static final String SIG_TYPE = "Signal_type";
    /**
     * Plain int with no unit attached here.
     */
    public static final int SIG_SOCKET_TIMEOUT = 30000;
    /**
     * Register and invite outcomes take the consecutive block 3010 to 3022; fetch, balance and
     * outbound results below use 3000, 4000 and 5000 blocks with success, fail and timeout at
     * offsets 0, 1 and 2.
     */
    public static final int SIG_REG_SUCCESS = 3010;
    public static final int SIG_REG_FORBIDDEN = 3011;
    public static final int SIG_REG_TIMEOUT = 3012;
    public static final int SIG_INV_TRYING = 3013;
    public static final int SIG_INV_RINGING = 3014;
    public static final int SIG_INV_SUCCESS = 3015;
    public static final int SIG_INV_TIMEOUT = 3016;
    public static final int SIG_INV_DISCONNECT = 3017;
    public static final int SIG_INV_SERVICE_UNAVALIABLE = 3018;
    public static final int SIG_INV_NOT_FOUND = 3019;
    public static final int SIG_REG_SERVER_ERROR = 3020;
    public static final int SIG_REG_UNKNOWN = 3021;
    public static final int SIG_INV_REFUSED = 3022;

    /**
     * A separate block from 520 to 525; 523 is not defined.
     */
    public static final int SIG_EXPIRED = 520;
    public static final int SIG_SERVER_RESET = 521;
    public static final int SIG_LIMIT_EXCEED = 522;
    public static final int SIG_UPDTE_DIALER=524;
    public static final int SIG_DB_VERSION=525;

    /**
     * These signal types are not final, so Java will not accept them as switch case labels;
     * callers compare them with if/else instead.
     */
    public static int SIG_TYPE_INVITE = 3023;
    public static int SIG_TYPE_REGISTER = 3024;
    public static int SIG_TYPE_FTECH = 3025;
    public static int SIG_TYPE_BALANCE = 3026;
    public static int SIG_TYPE_SMOUTBOUND = 3027;

    /**
     * Shares 3026 with SIG_TYPE_BALANCE, and SIG_CALL_ACTIVE shares 3027 with SIG_TYPE_SMOUTBOUND,
     * so a value alone cannot tell the two sets apart; the key it arrives under has to.
     */
    public static final int SIG_CALL_CLOSED=3026;
    public static final int SIG_CALL_ACTIVE=3027;

    public static final String SIG_CALL_STATUS="SIG_CALL_STATUS";

    public static final String STRING_REG_SUCCESS = "Registered";
    public static final String STRING_FORBIDDEN = "Password Wrong";
    public static final String STRING_REG_TIMEOUT = "Timeout";
    public static final String STRING_LIMIT_EXCEED = "Limit Exceed";
    public static final String STRING_REG_UNKNOWN = "Unknown Error";

    public static final String STRING_SERVER_ERROR = "Server Error";

    public static final String JSON_MESSAGE_TYPE = "messageType";
    /**
     * Sender and receiver must use these exact strings; any change has to be made on both sides.
     */
    public static final String HOME_RECEIVER = "com.massarc2.ua.homereceiver";
    public static final String INCALL_RECEIVER = "com.massarc2.ua.incallreceiver";
    public static final String START_RECEIVER = "com.massarc2.ua.startreceiver";

    public static final int DU_DATA_MCC = 424;
    public static final int DU_DATA_MNC = 3;
    /**
     * The DU_DATA_MCC digits 424 followed by DU_DATA_MNC 3 padded to two digits, giving "42403";
     * ETHISLATDATA follows the same layout with "02".
     */
    public static final String DUDATA = "42403";
    public static final String ETHISLATDATA = "42402";
    /**
     * Same leading digits with the final code unpadded ("424" + "2").
     */
    public static final String ETHISLATDATAA = "4242";

    public static String PREF_ALREADY_LOGGED = "user_already_logged";
    public static String PREF_AUTO_LOGIN = "user_autologin";
    public static String PREF_DISP_NAME = "user_disp_name_pref";
    public static final String PREF_USER_NAME = "PREF_USER_NAME";
    public static final String PREF_USER_PASSWORD = "PREF_USER_PASSWORD";
    public static final String PREF_HEADER_DATA = "PREF_HEADER_DATA";
    public static final String PREF_FOOTER_DATA = "PREF_FOOTER_DATA";
    public static final String PREF_HEADER = "header";
    public static final String PREF_FOOTER = "footer";
    public static final String PREF_SM_DNS_URL = "PREF_SM_DNS_URL";
    public static final String PREF_BALANCE_URL = "PREF_BALANCE_URL";
    public static final String PREF_SM_FETCH_OUT = "PREF_SM_FETCH_OUT";
    public static final String PREF_DUDATA_HOST = "PREF_DUDATA_HOST";
    public static final String PREF_LITEAGENT_HOST = "PREF_LITEAGENT_HOST";

    public static final int SIG_FETCH_SUCCESS = 3000;
    public static final int SIG_FETCH_FAIL = 3001;
    public static final int SIG_FETCH_TIMEOUT = 3002;

    public static final int SIG_BALANCE_SUCCESS = 4000;
    public static final int SIG_BALANCE_FAIL = 4001;
    public static final int SIG_BALANCE_TIMEOUT = 4002;

    public static final int SIG_OUTBOUNDSM_SUCCESS = 5000;
    public static final int SIG_OUTBOUNDSM_FAIL = 5001;
    public static final int SIG_OUTBOUNDSM_TIMEOUT = 5002;


    public static final String SIG_BALANCE_RESPONSE = "Signal_sip_bal";

    public static String PREF_DOH_OUTBOUND = "";
    public static final String PREF_OUTBOUND_HOST = "PREF_OUTBOUND_HOST";
    public static final String PREF_OUTBOUND_PORT = "PREF_OUTBOUND_PORT";
    public static final String PREF_OUTLIST_SIZE = "PREF_OUTLIST_SIZE";
    public static final String PREF_OUTLIST_CURRENT_POSITION = "PREF_OUTLIST_CURRENT_POSITION";
    public static final String PREF_SIP_HOST = "PREF_SIP_HOST";

    public static final String PREF_OPCODE = "PREF_OPCODE";
    public static final String PREF_BG_APPS_URLS = "_BG_APPS_URLS";
    public static final String PREF_BG_FETCH_IPS = "_BG_FETCH_IPS";

    public static final String PREF_SEND_ROOTL0G_TO_KEBANA = "PREF_ROOTL0G_TO_KEBANA";
    public static final String PREF_SEND_SESSIONLOG_TO_KEBANA = "PREF_SEND_SESSIONL0G_TO_KEBANA";
    /**
     * The field name uses a zero in "L0G" but the stored key uses the letter O, and
     * SharedPreferences-style lookups match keys exactly, so code must reference this field rather
     * than retype the string.
     */
    public static final String PREF_ROOTL0G_VERSION = "PREF_ROOTLOG_VERSION";

    public static final String PREF_OMS_BALANCE_SETUP = "PREF_OMS_BALANCE_SETUP";
    public static String PREF_OMS_ASK_FEEDBACK = "is_ask_feedback_oms";

    public static String PREF_OMS_UDP_NEW_PORT_COUNT = "oms_udp_count";
    public static String PREF_OMS_TCP_NEW_PORT_COUNT = "oms_tcp_count";
    /**
     * Same key string as PREF_OMS_TCP_NEW_PORT_COUNT, so reads and writes through either name
     * touch one stored entry.
     */
    public static String PREF_OMS_SSL_NEW_PORT_COUNT = "oms_tcp_count";
    public static String PREF_OMS_UDPSP_NEW_PORT_COUNT = "oms_udpsp_count";
    public static String PREF_OMS_STUN_SEND_COUNT = "oms_stun_send_count";

    /**
     * Holds the same text as PREF_PTIME_FROM_OMS, so both names address one entry wherever they
     * are used as keys.
     */
    public static String PREF_UDP_PTIME_FROM_OMS = "11";
    public static String PREF_TCP_PTIME_FROM_OMS = "tcp_ptime";
    public static String PREF_SSL_PTIME_FROM_OMS = "ssl_ptime";
    public static String PREF_PTIME_FROM_OMS = "11";
    /**
     * Default signaling map as a JSON object: keys "dudata", "etdata" and "wifi", each mapped to a
     * transport name; code reading it must parse it as JSON before looking up a network.
     */
    public static String PREF_SIGNALING = "{\"dudata\": \"udp\", \"etdata\": \"tcp\", \"wifi\": \"tcp\"}";
    public static String PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_ = "dualaudio_request_next_port";
    public static String PREF_SPLIT_AUDIO = "split_record";

    public static String PREF_OMS_DB_VERSION = "oms_db_version";
    /**
     * The SSL and TCP increment keys are distinct strings, unlike the SSL and TCP port-count keys
     * above.
     */
    public static String PREF_OMS_SSL_SOCk_INCREMENT = "ssl_sock_inc";
    public static String PREF_OMS_TCP_SOCk_INCREMENT = "tcp_sock_inc";
    public static String PREF_SHADOW_BILLING_JSON = "PREF_SHADOW_BILLING_JSON";

    /**
     * Static, so one profile is shared across the process; null until assigned.
     */
    public static UserProfile user_profile;

    public static String PREF_OFF_GDNS_LOG = "PREF_OFF_GDNS_LOG";
    public static String PREF_OFF_KEBANA_LOG = "PREF_OFF_KEBANA_LOG";
    public static final String PREF_LITEAGENT_PORT = "PREF_LITEAGENT_PORT";

    /**
     * Brace-wrapped, comma-separated signed byte values in the range -128 to 127; a reader must
     * strip the braces and split on commas to rebuild a byte array, and the text is not usable
     * as-is.
     */
    public static String fipStr = "{-112,-96,21,-64,53,25,44,-57,-96,-37,36,104,0,35,112,29,77,-34,-1,-46,81,79,96,81,-24,22,121,29,-14,-67,-27,-48,-95,61,113,-92,24,-39,17,38,-90,87,88,-53,-41,70,83,50,-5,-109,51,20,-122,-78,-90,-30,-37,72,-8,-19,17,35,41,-13}";
    /**
     * Same byte-list layout as fipStr, only longer; any edit must keep every entry a valid signed
     * byte or parsing into a byte array fails.
     */
    public static String appsStr = "{-15,-78,64,-37,70,-103,58,-28,-84,27,39,-43,0,-53,73,21,20,-69,46,-40,-43,-114,45,-44,91,-94,-50,-34,73,-87,-122,62,-36,84,112,53,-51,-93,-37,-39,23,-116,-99,-51,66,14,64,-15,49,104,-37,101,-14,121,116,-120,-45,43,122,56,-30,-35,-73,30,-29,119,108,76,110,-124,43,-34,105,80,94,-58,26,11,120,74,105,-22,-74,-29,-97,-64,10,95,-27,79,57,125,57,126,-56,76,-93,58,-41,-86,-61,125,-30,31,89,6,-6,32,85,-77,-46,80,0,55,-123,-19,-52,-51,-26,46,-28,82,92,66,-27,122,82,29,49,104,-37,101,-14,121,116,-120,-45,43,122,56,-30,-35,-73,30,18,-52,-62,20,-109,102,57,41,4,-30,-22,-90,93,113,-52,-6,3,108,29,-104,6,-115,-124,29,47,-127,-38,124,81,21,112,64,64,62,8,65,8,76,23,-92,68,-72,65,90,17,-32,-62,32,-18,118,-79,-96,-6,-14,-80,60,-19,-60,-34,-52,-71,15,-104,-22,-89,-122,29,20,-119,24,-33,-3,-83,-126,-91,-90,-2,114,-52,-4}";
}
