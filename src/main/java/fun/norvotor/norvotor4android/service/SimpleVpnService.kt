/*
 * Runs a device-wide VPN whose traffic is handed to the Tun2socks engine, with the engine's JSON
 * config picked from stored preferences. onStartCommand chooses a relay chained with a SOCKS exit,
 * the relay alone, or the home config, and patches it with DNS and routing rules. A background
 * thread then resolves SOCKS host names, establishes the tun interface, starts the engine and
 * stays in handlePackets, while Flow writes the engine's packets back. The volatile flags running
 * and stopRequested, plus the service lock shared by stopVPN and the end of setup, let a stop
 * arriving at any stage tear the tunnel down.
 */
package `fun`.norvotor.norvotor4android.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.kamis.proxy.R
import `fun`.norvotor.norvotor4android.common.Constants
import `fun`.norvotor.norvotor4android.storage.Preferences
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import tun2socks.PacketFlow
import tun2socks.Tun2socks

class SimpleVpnService : VpnService() {
    /**
     * The tun interface; stopVPN and a hot reload close it and null it.
     */
    private var pfd: ParcelFileDescriptor? = null
    /**
     * Both streams wrap the descriptor of pfd, so they are unusable once pfd is closed; stopVPN
     * nulls them with it.
     */
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null

    /**
     * Read by the packet loop on the background thread and written from the main thread, hence
     * volatile; clearing it ends handlePackets.
     */
    @Volatile private var running = false
    /** Set by stopVPN, so a setup still under way when the stop comes undoes itself. */
    @Volatile private var stopRequested = false
    /**
     * Set on the main thread by onStartCommand, then replaced on the background thread by the
     * version with resolved SOCKS addresses.
     */
    private var configString = ""
    /**
     * One buffer reused for every read; at 1501 bytes it is larger than the 1400 MTU set on the
     * interface, so a single packet fits.
     */
    private var buffer = ByteBuffer.allocate(1501)
    private var bgThread: Thread? = null

    companion object {
        private const val CHANNEL_ID = "kamis_proxy_channel"
        private const val NOTIFICATION_ID = 1
        private const val TAG = "SimpleVpnService"
    }

    /**
     * A "ping" gets a "pong" only while running is true, so other components can learn whether the
     * tunnel is up.
     */
    private val broadcastReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == "stop_vpn") stopVPN()
                    else if (intent?.action == "ping" && running) sendBroadcast(Intent("pong"))
                }
            }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        val filter = IntentFilter("stop_vpn")
        filter.addAction("ping")
        // On API 33 and later the receiver must state whether it is exported. Not exported means
        // only this app can send "stop_vpn" and "ping".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(broadcastReceiver, filter)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                    NotificationChannel(
                            CHANNEL_ID,
                            "KamisProxy Service",
                            NotificationManager.IMPORTANCE_LOW
                    )
            // Notification channels exist only from API 26, so older versions skip this and the
            // notification uses the channel ID without one.
            getSystemService(NotificationManager::class.java)
                    .createNotificationChannel(channel)
        }
    }

    private fun getNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("KamisProxy")
                .setContentText("高速隧道运行中...")
                .setSmallIcon(R.mipmap.ic_kamis_proxy)
                .setOngoing(true)
                .build()
    }

    /**
     * Shares the service lock with the synchronized block at the end of setup, so a stop and the
     * final running = true cannot interleave.
     */
    @Synchronized
    private fun stopVPN() {
        Log.d(TAG, "stopVPN() triggered. Clearing exit states...")
        stopRequested = true
        running = false
        try {
            // Errors are ignored, so the rest of the teardown still runs if the engine was never
            // started.
            Tun2socks.stopV2Ray()
        } catch (e: Exception) {}

        // 停止时清除出口代理的开关与配置
        Preferences.putBool(applicationContext, "relay_exit_enabled", false)
        // After a stop the SOCKS exit settings are gone, so the next start chooses chain mode only
        // if they are written again first.
        Preferences.putString(applicationContext, "relay_exit_config", "")
        Preferences.putString(applicationContext, "relay_exit_type", "")

        pfd?.close()
        pfd = null
        inputStream = null
        outputStream = null
        sendBroadcast(Intent("vpn_stopped"))
        Preferences.putBool(applicationContext, getString(R.string.vpn_is_running), false)
        // stopForeground(true) also removes the notification posted by startForeground.
        stopForeground(true)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cleared here so that a stop left over from an earlier session does not cancel this
        // start.
        stopRequested = false
        if (running) {
            Log.d(TAG, "VPN is already running, performing hot reload...")
            try {
                // A hot reload stops the engine and closes the interface, and clearing running
                // makes the old thread leave handlePackets; the new setup below then builds
                // everything again.
                Tun2socks.stopV2Ray()
            } catch (e: Exception) {}
            pfd?.close()
            pfd = null
            running = false
        }

        // Called before any setup work, so the service is in the foreground however long the
        // config and tunnel steps take.
        startForeground(NOTIFICATION_ID, getNotification())

        // 从偏好设置中读取中继开关和路由路径
        val isRelayEnabled =
                Preferences.getBool(applicationContext, "relay_enabled", false)
        val relayPathConfig = Preferences.getString(applicationContext, "relay_path_config", "")

        val isRelayExitEnabled =
                Preferences.getBool(applicationContext, "relay_exit_enabled", false)
        val relayExitType =
                Preferences.getString(applicationContext, "relay_exit_type", "")
        val relayExitConfig =
                Preferences.getString(applicationContext, "relay_exit_config", "")

        val homeConfig =
                Preferences.getString(applicationContext, Constants.PREFERENCE_CONFIG_KEY, "")

        configString =
                if (isRelayEnabled && relayPathConfig.isNotEmpty()) {
                    // The type must equal "SOCKS5" exactly: with relay on, a non-empty path and
                    // the exit on, a type of "socks5" still falls to relay-only.
                    if (isRelayExitEnabled && relayExitType == "SOCKS5" && relayExitConfig.isNotEmpty()) {
                        Log.d(TAG, "Final Mode: relay + socks-chain")
                        // 执行 V2Ray 链式拼接，SOCKS5 出口经隧道转发
                        buildChainProxyConfig(relayExitConfig, relayPathConfig)
                    } else {
                        Log.d(TAG, "Final Mode: relay-only")
                        // 只使用隧道配置
                        applyEssentialNetworkingRules(relayPathConfig, "proxy")
                    }
                } else if (homeConfig.isNotEmpty()) {
                    Log.d(TAG, "Final Mode: home direct connection")
                    applyEssentialNetworkingRules(homeConfig, "proxy")
                } else {
                    ""
                }

        // No usable config means nothing is established, and the service stops. A reload may have
        // closed the old tunnel above, so the stop is reported too.
        if (configString.isEmpty()) {
            stopVPN()
            return START_NOT_STICKY
        }
        // The name lookup, tunnel setup and the engine start run on a background thread, and this
        // thread then stays in handlePackets() until running goes false.
        bgThread =
                thread(start = true) {
                    // 在建立 VPN 之前，将 socks 出口服务器的域名解析为 IP
                    configString = resolveSocksServerAddressIfNeeded(configString)
                    val pdns =
                            Preferences.getString(
                                    applicationContext,
                                    getString(R.string.local_dns),
                                    "1.1.1.1"
                            )
                    val builder =
                            Builder()
                                    .setSession("KamisProxy")
                                    .setMtu(1400)
                                    .addAddress("10.233.233.233", 30)
                                    .addDnsServer(pdns)
                                    .addRoute("0.0.0.0", 0)
                    pfd =
                            try {
                                builder.establish()
                            } catch (e: Exception) {
                                null
                            }
                    if (pfd == null) {
                        sendBroadcast(Intent("vpn_start_err"))
                        stopVPN()
                        return@thread
                    }

                    // The descriptor is put in blocking mode, so each read in handlePackets waits
                    // for a packet instead of returning at once.
                    Tun2socks.setNonblock(pfd!!.fd.toLong(), false)
                    inputStream = FileInputStream(pfd!!.fileDescriptor)
                    outputStream = FileOutputStream(pfd!!.fileDescriptor)

                    copyAsset("geoip.dat", "geoip.dat")
                    copyAsset("geosite.dat", "geosite.dat")
                    Tun2socks.setLocalDNS("$pdns:53")
                    try {
                        // The engine reads geoip.dat and geosite.dat from filesDir, which is why
                        // they are copied in just before this call.
                        val ret = Tun2socks.startV2Ray(
                                Flow(outputStream),
                                Service(this),
                                null,
                                configString.toByteArray(Charsets.UTF_8),
                                "tun2socks",
                                "true",
                                filesDir.absolutePath
                        )
                        // A non-zero result is reported as a config error, kept apart from the
                        // "vpn_start_err" sent when establish fails or the call throws.
                        if (ret.toInt() != 0) {
                            sendBroadcast(Intent("vpn_start_err_config"))
                            stopVPN()
                            return@thread
                        }
                    } catch (e: Throwable) {
                        sendBroadcast(Intent("vpn_start_err"))
                        stopVPN()
                        return@thread
                    }
                    // Inside the lambda, this is the service itself, so this block holds the same
                    // lock as the @Synchronized stopVPN.
                    synchronized(this) {
                        // A stop that came during setup found no tunnel to close; it is done now.
                        if (stopRequested) {
                            stopVPN()
                            return@thread
                        }
                        sendBroadcast(Intent("vpn_started"))
                        Preferences.putBool(
                                applicationContext,
                                getString(R.string.vpn_is_running),
                                true
                        )
                        running = true
                    }
                    handlePackets()
                }

        return START_NOT_STICKY
    }

    /**
     * The result keeps everything in the tunnel config but its outbounds, which become the first
     * SOCKS outbound, the first tunnel outbound and a freedom outbound. The SOCKS one is tagged
     * "proxy" and, through proxySettings, sends its traffic via "tunnel_carrier", so the catch-all
     * "proxy" rule carries traffic through the relay to the SOCKS exit. If either config fails to
     * parse, the tunnel config is returned unchanged, without the added rules.
     */
    private fun buildChainProxyConfig(socksConfig: String, tunnelConfig: String): String {
        return try {
            val socksJson = JSONObject(socksConfig)
            val tunnelJson = JSONObject(tunnelConfig)
            val socksOut = socksJson.getJSONArray("outbounds").getJSONObject(0)
            val tunnelOut = tunnelJson.getJSONArray("outbounds").getJSONObject(0)
            tunnelOut.put("tag", "tunnel_carrier")
            socksOut.put("tag", "proxy")
            socksOut.put("proxySettings", JSONObject().put("tag", "tunnel_carrier"))
            val finalConfig = JSONObject(tunnelConfig)
            val finalOutbounds = JSONArray().apply {
                put(socksOut)
                put(tunnelOut)
                put(JSONObject().put("protocol", "freedom").put("tag", "direct"))
            }
            finalConfig.put("outbounds", finalOutbounds)
            applyEssentialNetworkingRules(finalConfig.toString(), "proxy")
        } catch (e: Exception) {
            Log.e(TAG, "buildChainProxyConfig failed", e)
            tunnelConfig
        }
    }

    /**
     * Adds a "dns-out" outbound if none has that tag, and a default server list if there is no
     * "dns" key. It always sets domainStrategy to IPIfNonMatch, then rebuilds the rules as the UDP
     * port 53 rule, the old rules without "dns-out" targets, and a catch-all to mainProxyTag. For
     * example, old rules [direct rule, dns-out rule] become [new DNS rule, direct rule,
     * catch-all]. Any parse error returns the input untouched.
     */
    private fun applyEssentialNetworkingRules(rawJson: String, mainProxyTag: String): String {
        try {
            val json = JSONObject(rawJson)
            val inboundTag = Preferences.getString(applicationContext, getString(R.string.inbound_tag), "tun2socks")

            val outbounds = json.optJSONArray("outbounds") ?: JSONArray()
            var hasDnsOut = false
            for (i in 0 until outbounds.length()) {
                if (outbounds.getJSONObject(i).optString("tag") == "dns-out") {
                    hasDnsOut = true
                    break
                }
            }
            if (!hasDnsOut) {
                outbounds.put(JSONObject().put("protocol", "dns").put("tag", "dns-out"))
                json.put("outbounds", outbounds)
            }
            if (!json.has("dns")) {
                val dnsObj = JSONObject()
                val dnsServers = JSONArray().apply { put("1.1.1.1"); put("8.8.8.8"); put("8.8.4.4") }
                dnsObj.put("servers", dnsServers)
                json.put("dns", dnsObj)
            }
            val routing = json.optJSONObject("routing") ?: JSONObject()
            routing.put("domainStrategy", "IPIfNonMatch")
            val rules = routing.optJSONArray("rules") ?: JSONArray()
            val newRules = JSONArray()
            val dnsRule = JSONObject().apply {
                put("type", "field"); put("inboundTag", JSONArray().put(inboundTag))
                put("network", "udp"); put("port", "53"); put("outboundTag", "dns-out")
            }
            newRules.put(dnsRule)
            for (i in 0 until rules.length()) {
                val r = rules.getJSONObject(i)
                if (r.optString("outboundTag") != "dns-out") newRules.put(r)
            }
            val proxyRule = JSONObject().apply { put("type", "field"); put("outboundTag", mainProxyTag); put("port", "0-65535") }
            newRules.put(proxyRule)
            routing.put("rules", newRules)
            json.put("routing", routing)
            return json.toString()
        } catch (e: Exception) { return rawJson }
    }

    /**
     * Only the first server of each outbound whose protocol is "socks" in any case is changed, and
     * only when its address is a non-empty name. For example, "proxy.example" becomes the address
     * InetAddress returns. A failed lookup is logged and leaves the name in place. The lookup
     * needs the background thread, since Android forbids network calls on the main thread.
     */
    private fun resolveSocksServerAddressIfNeeded(rawJson: String): String {
        try {
            val json = JSONObject(rawJson)
            val outbounds = json.optJSONArray("outbounds") ?: return rawJson
            for (i in 0 until outbounds.length()) {
                val ob = outbounds.optJSONObject(i) ?: continue
                if (ob.optString("protocol", "").lowercase(Locale.ROOT) != "socks") continue
                val settings = ob.optJSONObject("settings") ?: continue
                val servers = settings.optJSONArray("servers") ?: continue
                if (servers.length() == 0) continue
                val server = servers.optJSONObject(0) ?: continue
                val host = server.optString("address", "").trim()
                if (host.isEmpty() || isIpAddress(host)) continue
                try { server.put("address", InetAddress.getByName(host).hostAddress) } catch (e: Exception) { Log.e(TAG, "SOCKS_RESOLVE failed: $host", e) }
            }
            return json.toString()
        } catch (e: Exception) { return rawJson }
    }

    /**
     * Four dot-separated groups of one to three digits count as IPv4, and any string with a colon
     * counts as IPv6; everything else is treated as a name to resolve.
     */
    private fun isIpAddress(host: String): Boolean {
        val ipv4 = Regex("^(\\d{1,3}\\.){3}\\d{1,3}$")
        val ipv6 = host.contains(":")
        return ipv4.matches(host) || ipv6
    }

    private fun handlePackets() {
        while (running) {
            try {
                // A null stream gives -1, so nothing is sent. The bytes are copied out because the
                // next read overwrites the shared buffer, and read errors are ignored so the loop
                // runs until running goes false.
                val count = inputStream?.read(buffer.array()) ?: -1
                if (count > 0) Tun2socks.inputPacket(buffer.array().copyOfRange(0, count))
            } catch (e: Exception) {}
        }
    }

    /**
     * Copies only when the target file is missing, so an existing file is never refreshed. Any
     * name containing "geoip" maps to R.raw.geoip, and every other name maps to R.raw.geosite.
     * Errors are ignored, but a partly written file is deleted so the next start copies again.
     */
    private fun copyAsset(name: String, target: String) {
        val file = File(filesDir, target)
        if (!file.exists()) {
            try {
                val resId =
                        if (name.contains("geoip")) R.raw.geoip
                        else R.raw.geosite
                resources.openRawResource(resId).use { input ->
                    FileOutputStream(file).use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                file.delete()
            }
        }
    }

    /**
     * Receives packets from the engine and writes each one to the tun interface; with a null
     * stream, or when a write throws, the packet is dropped.
     */
    class Flow(private val out: FileOutputStream?) : PacketFlow {
        override fun writePacket(pkt: ByteArray) {
            try {
                out?.write(pkt)
            } catch (e: Exception) {}
        }
    }

    /**
     * protect() marks a socket of the engine to bypass the VPN, so its own connections to the
     * servers are not routed back into the tunnel.
     */
    class Service(private val vpn: VpnService) : tun2socks.VpnService {
        override fun protect(fd: Long): Boolean {
            return vpn.protect(fd.toInt())
        }
    }
}
