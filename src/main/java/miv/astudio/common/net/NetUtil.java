/*
 * Resolves the address in two stages and returns it as text. It first looks for the network
 * interface whose hardware address matches the Wi-Fi MAC and takes its IPv4, then IPv6, address;
 * failing that it uses the integer IP from the Wi-Fi connection info, then any non-loopback
 * interface address, IPv4 preferred. Failures are logged and fall through to the next method,
 * ending at a fixed placeholder string.
 */
package miv.astudio.common.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import miv.astudio.base.A;
import miv.astudio.common.L;
import miv.astudio.common.Log;

/**
 * Finds the device's local IP address.
 */
public class NetUtil
{
    private static final String TAG = "NetUtil";

    /**
     * Returns null when there is no connection info or no interface matches; exceptions other than
     * SocketException propagate to getWifiInetAddress, which logs them.
     */
    private static Enumeration<InetAddress> getWifiInetAddresses() throws Exception
    {
        WifiManager wifiMan = (WifiManager) A.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        if (wifiInfo == null)
            return null;

        // Each colon-separated hex pair becomes one byte, so "0a:ff" gives {0x0a, (byte) 0xff}; a
        // malformed MAC throws NumberFormatException, which the caller catches and logs.
        String[] mac = wifiInfo.getMacAddress().split(":");

        // transform hex string to byte array
        byte[] macAddress = new byte[mac.length];
        for (int i = 0; i < mac.length; i++)
        {
            macAddress[i] = (byte) Integer.parseInt(mac[i], 16);
        }

        try
        {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements())
            {
                NetworkInterface nif = enumeration.nextElement();
                byte[] networkInterfaceMac = nif.getHardwareAddress();

                // Arrays.equals is false when an interface reports no hardware address, so such
                // interfaces are skipped.
                if (Arrays.equals(networkInterfaceMac, macAddress))
                {
                    return nif.getInetAddresses();
                }
            }
        }
        catch (SocketException e)
        {
            Log.e(TAG, "~Unable to NetworkInterface.getNetworkInterfaces()");
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends InetAddress> T getWifiInetAddress(Class<T> clazz)
    {
        try
        {
            Enumeration<InetAddress> inetAddresses = getWifiInetAddresses();

            if (inetAddresses != null)
            {
                while (inetAddresses.hasMoreElements())
                {
                    InetAddress address = inetAddresses.nextElement();

                    // Exact class match selects IPv4 or IPv6 addresses as requested; the first
                    // match in interface order wins.
                    if (address.getClass() == clazz)
                    {
                        return (T) address;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            L.e(TAG, "getWifiInetAddressNew", ex);
        }

        return null;
    }

    private static InetAddress findLocalIPAddressNew()
    {
        InetAddress address = getWifiInetAddress(Inet4Address.class);

        if (address != null)
            return address;

        return getWifiInetAddress(Inet6Address.class);
    }

    private static InetAddress findLocalIPAddressOld()
    {
        // Try wifi IP first
        try
        {
            @SuppressWarnings("ConstantConditions") WifiManager wm = (WifiManager) A.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wm != null)
            {
                wm.createWifiLock(TAG);
                WifiInfo wi = wm.getConnectionInfo();
                if (wi != null)
                {
                    int ipAddress = wi.getIpAddress();

                    if (ipAddress != 0)
                    {
                        return InetAddress.getByName(String.format("%d.%d.%d.%d", (ipAddress & 0x000000ff), (ipAddress >> 8 & 0x000000ff), (ipAddress >> 16 & 0x000000ff), (ipAddress >> 24 & 0x000000ff)));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            L.e(TAG, "wifi ip", ex);
        }

        // Try all interfaces
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            LinkedList<InetAddress> validAddresses = new LinkedList<>();

            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());

                for (InetAddress addr : addrs)
                {
                    if (addr.isLoopbackAddress())
                        continue;

                    // IPv4 addresses go to the front and others to the back, so getFirst returns
                    // the last IPv4 seen if any, else the first non-IPv4 address.
                    if (addr instanceof Inet4Address)
                        validAddresses.addFirst(addr);
                    else
                        validAddresses.addLast(addr);
                }
            }

            if (validAddresses.size() > 0)
                return validAddresses.getFirst();
        }
        catch (Exception ex)
        {
            L.e(TAG, "findLocalIPAddressOld", ex);
        }

        return null;
    }

    public static String findLocalIPAddress()
    {
        InetAddress address = findLocalIPAddressNew();

        if (address != null)
            return inetAddressString(address);

        address = findLocalIPAddressOld();

        if (address != null)
            return inetAddressString(address);

        // Returned as a plain string rather than null, so callers always get text.
        return "Not unknown";
    }

    public static String inetAddressString(InetAddress address)
    {
        if (address instanceof Inet4Address)
            return address.toString().replace("/", "");

        String addr = address.getHostAddress().toUpperCase();

        // Strips an IPv6 scope suffix after '%', so "fe80::1%wlan0" becomes "FE80::1" after
        // upper-casing.
        int datPos = addr.indexOf('%');

        if (datPos >= 0)
        {
            addr = addr.substring(0, datPos);
        }

        return addr;
    }
}
