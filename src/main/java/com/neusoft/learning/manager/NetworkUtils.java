package com.neusoft.learning.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import org.xutils.common.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 这玩意不会，一坨。。
 *
 */

public class NetworkUtils {

    private static int unknownType = -1;
    /**
     * Shared by all instances and the receiver. It holds the type from the last update, TYPE_WIFI,
     * TYPE_MOBILE or -1.
     */
    private static int currentType = unknownType;

    public static BroadcastReceiver networkReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            // The type is updated before the toast is chosen, so the message reflects the
            // broadcast that is being handled.
            NetworkUtils networkUtils = new NetworkUtils();

            networkUtils.updateCurrentType(context);

            if (NetworkUtils.hasNetwork()){
                if (NetworkUtils.isWifiConnected()){
                    Toast.makeText(context, "WIFI已连接", Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(context, "正在使用流量", Toast.LENGTH_LONG).show();
                }
            }else {
                Toast.makeText(context, "无网络", Toast.LENGTH_LONG).show();
            }
        }
    };

    public static String resolveHost(String host) {
        String ip = "error";
        try {
            ip = InetAddress.getByName(host).toString();

            // remove the host name part before the slash
                ip = ip.substring(ip.indexOf("/") + 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * True whenever a usable network is known.
     */
    public static boolean hasNetwork() {

        return currentType != unknownType;
    }

    public static boolean isWifiConnected() {

        return currentType == ConnectivityManager.TYPE_WIFI;
    }

    public void updateCurrentType(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo();
        // An available network of a type other than wifi or mobile leaves the previous type in
        // place.
        if (info != null && info.isAvailable()) {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI
                    || type == ConnectivityManager.TYPE_MOBILE) {
                currentType = type;
            }
        } else {
            currentType = unknownType;
        }
    }

    /**
     * the main public static boolean if the phone is connected somehow
     * Eg use : check if we can access server
     *
     * @param context
     * @return
     *
     *
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo netinfo = manager.getActiveNetworkInfo();
            if (netinfo != null && netinfo.isConnected()) {
                result = netinfo.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return result;
    }

    /**
     * method to call to check if a host is reachable
     *
     * @param host
     * @return
     */

    public static boolean pingHost(final String host) {
        boolean result = false;
        BufferedReader in = null;
        try {
            // host is passed as a single argument so it cannot add further options
            String[] cmd = {"ping", "-c", "1", "-i", "1", "-w", "1", host};
            Process p = Runtime.getRuntime().exec(cmd);
            in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String lines = null;
            while ((lines = in.readLine()) != null) {
                if (isPingReply(lines)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage()); 
        } finally {
            // If exec throws, in is still null and there is nothing to close.
            try {
                //when something went wrong like permission
                //then we must close
                if (in != null)
                    in.close();
            } catch (IOException e) {
                LogUtil.e(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Lines containing both a ttl marker, in either case, and a time value count as replies.
     * Summary lines without ttl are not counted.
     */
    private static boolean isPingReply(String line) {
        //Linux reply 	
    	//64 bytes from xxxx (xxx)icmp_seq=1 ttl=111 time=7.27 ms
    	//when found , break loop immediately
        if ((line.contains("ttl") || line.contains("TTL")) && line.contains("time")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first non-loopback IPv4 address of any network interface
     *
     * @return
     */
    private static String getLocalIpv4() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();//get adapting device
            while (en.hasMoreElements()) {
                NetworkInterface nif = en.nextElement();//return network interface
                Enumeration<InetAddress> inet = nif.getInetAddresses();//return host
                while (inet.hasMoreElements()) {
                    InetAddress ip = inet.nextElement();
                    if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
                        return ip.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers the wifi address over the mobile one. Returns null when neither is connected or
     * connecting. A type the device lacks (null NetworkInfo) counts as not connected.
     */
    public static String getIpAddress(Context context) {
        String gprsIp = null, wifiIp = null;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        State gprs = mobileNetwork == null ? State.UNKNOWN : mobileNetwork.getState();
        State wifi = wifiNetwork == null ? State.UNKNOWN : wifiNetwork.getState();

        // 判断gprs是否打开
        if (gprs == State.CONNECTED || gprs == State.CONNECTING) {
            gprsIp = getLocalIpv4();
        }
        // 判断wifi是否打开
        if (wifi == State.CONNECTED || wifi == State.CONNECTING) {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            
            // Wifi is switched on here if it is off, which is a visible side effect of a query.
            if (!wifiManager.isWifiEnabled())
            {wifiManager.setWifiEnabled(true);}
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // WifiInfo stores the address with its low byte first, so 0x0101A8C0 prints as
            // 192.168.1.1.
            wifiIp = ((ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF)
                    + "." + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF));
        }
        return wifiIp != null ? wifiIp : gprsIp;
    }

	
}
