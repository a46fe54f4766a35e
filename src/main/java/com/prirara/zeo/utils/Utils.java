/*
 * Network and encoding helpers: local address lookups, plain HTTP GETs with 5-second timeouts, and
 * the "{b,b,...}" byte-text form that getByteArray, byteD, dataE and textR convert through
 * SipService's a and b. getSMDNS resolves an operator code through the DNS-over-HTTPS services
 * stored in user_acc_pref, moves to the next service when one can't be reached, and records the
 * outcome through SessionLogUtils. getNat and getIpInfo ask the service under PREF_IP_INFO_URL for
 * the public address.
 */
package com.prirara.zeo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import com.prirara.zeo.service.SipService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Key in user_acc_pref of the URL that answers JSON holding "ip", the caller's public address.
     * While it is unset, getNat and getIpInfo give "".
     */
    public static final String PREF_IP_INFO_URL = "PREF_IP_INFO_URL";
    /**
     * The first address of an interface that is up, not loopback and of the asked family, else the
     * loopback address.
     */
    public static String getIPAddress(boolean useIPv4) {
        // The system sets the interface order, so with several networks the first match wins. Any
        // exception, such as having no interfaces, ends in the loopback fallback.
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.isUp()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && !addr.isLinkLocalAddress() && (addr instanceof Inet4Address) == useIPv4) {
                        // The split drops an IPv6 zone suffix such as "%wlan0".
                        return addr.getHostAddress().split("%")[0];
                    }
                }
            }
        } catch (Exception e) {
        }
        return useIPv4 ? "127.0.0.1" : "::1";
    }

    public static String uniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * "{12,-3,...}" gives {"12", "-3", ...}.
     */
    public static String[] getByteArray(String text) {
        // Braces are removed wherever they appear in the text; an empty string gives {""}, which
        // byteD can't parse.
        return text.trim().replace("{", "").replace("}", "").split(",");
    }

    /**
     * Reverses dataE: the bytes go through the native transform's decrypting side.
     */
    public static String byteD(String[] data, Context context) {
        byte[] in = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Each entry must be a signed byte from -128 to 127, or parseByte throws
            // NumberFormatException.
            in[i] = Byte.parseByte(data[i].trim());
        }
        byte[] out = new byte[in.length];
        int n = SipService.b(in, in.length, out, out.length);
        // The output buffer is the same size as the input, and a negative count from b is read as
        // zero, which gives "".
        return new String(out, 0, Math.max(n, 0), StandardCharsets.UTF_8);
    }

    /**
     * The text's UTF-8 bytes through the native transform's encrypting side, written "{b,b,...}".
     */
    public static String dataE(String text) {
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[in.length];
        int n = SipService.a(in, in.length, out, out.length);
        StringBuilder builder = new StringBuilder("{");
        // Only the first n bytes are written, and an n of zero or less gives "{}". For example, n
        // = 3 with bytes 5, -1 and 7 gives "{5,-1,7}", which getByteArray splits back.
        for (int i = 0; i < n; i++) {
            builder.append(i == 0 ? "" : ",").append(out[i]);
        }
        return builder.append("}").toString();
    }

    /**
     * mode "encrypt" gives dataE(text); any other mode reverses it.
     */
    public static String textR(String text, String mode) {
        // The mode is compared case-sensitively, so "Encrypt" takes the decoding path.
        if (mode.equals("encrypt")) {
            return dataE(text);
        }
        return byteD(getByteArray(text), ZeoAppContext.context);
    }

    /**
     * "1,-2,3" gives {1, -2, 3}.
     */
    public static short[] toShorts(String text) {
        String[] parts = text.split(",");
        short[] shorts = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Entries are trimmed, so "1, 2" works; each must fit in -32768 to 32767, and an empty
            // string throws.
            shorts[i] = Short.parseShort(parts[i].trim());
        }
        return shorts;
    }

    /**
     * 1 when an interface that is up holds a global IPv6 address, else 0.
     */
    public static int validateIpv6reachable() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // Only interfaces that are up are considered, and loopback, link-local and
                    // site-local addresses don't count.
                    if (intf.isUp() && addr instanceof Inet6Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress() && !addr.isSiteLocalAddress()) {
                        return 1;
                    }
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * The DNS-over-HTTPS request for name (TXT record), as the SMOUT fallback hands it to the
     * server, which makes the lookup and answers with the service's JSON.
     */
    public static String formDohByteReq(String name, Context context) {
        // Only the first configured service is used; with PREF_SM_DNS_URL unset, that entry is ""
        // and the request starts with "?".
        return dohRequest(dohUrls(context)[0], name);
    }

    static String dohRequest(String url, String name) {
        // For example, url "u " and name "a b" give "u?name=a%20b&type=TXT".
        return url.trim() + "?name=" + Uri.encode(name.trim()) + "&type=TXT";
    }

    /**
     * The DNS-over-HTTPS JSON services under PREF_SM_DNS_URL, comma-separated, tried in turn.
     */
    static String[] dohUrls(Context context) {
        // An unset key gives {""}; the order is kept, so index i is the i-th service.
        return context.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, Context.MODE_PRIVATE).getString(ZeoAppContext.PREF_SM_DNS_URL, "").split(",");
    }

    /**
     * Looks up the SIP addresses of an operator code: the TXT answer's data is Base64 of a JSON
     * array of "ip:port". Returns that array, ["exception"] when no service (from the index-th
     * on) could be reached, so that the caller turns to SMOUT, or a one-message array when the
     * name has no answer. The first call (retried false) records the lookup in the session log,
     * unless the operator turned that off (PREF_OFF_GDNS_LOG false).
     */
    public static String getSMDNS(Context context, String name, String user, int index, boolean retried) throws IOException {
        String[] urls = dohUrls(context);
        String result;
        try {
            JSONObject answer = new JSONObject(httpGet(dohRequest(urls[index], name)));
            // The data of the first Answer record loses the quotes that TXT data carries, is
            // Base64-decoded and is parsed again as an array, so the result is normalized JSON
            // text.
            String data = answer.getJSONArray("Answer").getJSONObject(0).getString("data").replace("\"", "").trim();
            result = new JSONArray(new String(Base64.decode(data, Base64.NO_PADDING), StandardCharsets.UTF_8)).toString();
        } catch (IOException e) {
            // Only network failures move on to the next service, with retried true so that only
            // the outermost call logs. For example, with three services from index 0, failures at
            // 0 and 1 lead to service 2, and if that fails too the result is ["exception"].
            result = index + 1 < urls.length ? getSMDNS(context, name, user, index + 1, true) : "[\"exception\"]";
        } catch (JSONException | IllegalArgumentException e) {
            // A reachable service with no Answer, bad Base64 or non-array data gives this message,
            // and no other service is tried.
            result = "[\"Invalid Opcode !\"]";
        }
        SharedPreferences prefs = context.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, Context.MODE_PRIVATE);
        if (!retried && prefs.getBoolean(ZeoAppContext.PREF_OFF_GDNS_LOG, true)) {
            try {
                JSONObject request = new JSONObject();
                request.put("op", name);
                request.put("un", user);
                String id = SessionLogUtils.insertSessionRequestDetails(SessionLogUtils.mType[1], request.toString());
                // found holds only when the first entry is an address, with or without a port, so
                // both message arrays log as errors; a failure here leaves the result unchanged.
                boolean found = Helper.validateIpAddress.matcher(new JSONArray(result).optString(0)).matches();
                SessionLogUtils.updateFetchRequestDetails(result, SessionLogUtils.logLvl[found ? 0 : 1], SessionLogUtils.mType[1], id);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * This device's public address, as the service under PREF_IP_INFO_URL sees it.
     */
    public static String getNat() {
        try {
            // An unset URL, a failed request and a missing "ip" all end as "", because the "" from
            // getIpInfo fails to parse.
            return new JSONObject(getIpInfo()).getString("ip");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * What the service under PREF_IP_INFO_URL answers about this device's public address.
     */
    public static String getIpInfo() {
        String url = ZeoAppContext.context.getSharedPreferences(ZeoAppContext.USER_ACC_PREF, Context.MODE_PRIVATE).getString(PREF_IP_INFO_URL, "");
        try {
            return url.equals("") ? "" : httpGet(url);
        } catch (IOException e) {
            return "";
        }
    }

    static String httpGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // getInputStream throws IOException on a non-2xx status, which callers treat as
            // unreachable; the whole body is read and decoded as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
