// Stand-in for the tun2socks engine, a native library that can't be had here. It proxies nothing:
// it takes a config it can run (JSON whose outbounds each name a protocol), keeps the PacketFlow it
// is started with, and hands every packet from the TUN device back out through that flow.
package tun2socks

import org.json.JSONObject

interface PacketFlow {
    fun writePacket(pkt: ByteArray)
}

interface VpnService {
    fun protect(fd: Long): Boolean
}

object Tun2socks {
    /** The config the engine runs; null while stopped. */
    @Volatile var config: String? = null
        private set
    @Volatile private var flow: PacketFlow? = null

    /** Starts one at a time; returns 0 once running, 1 for a config it can't run. */
    @Synchronized fun startV2Ray(
        flow: PacketFlow,
        vpnService: VpnService,
        logService: Any?,
        config: ByteArray,
        inboundTag: String,
        sniffing: String,
        assetPath: String
    ): Long {
        val text = String(config, Charsets.UTF_8)
        try {
            val outbounds = JSONObject(text).getJSONArray("outbounds")
            for (i in 0 until outbounds.length()) outbounds.getJSONObject(i).getString("protocol")
        } catch (e: Exception) {
            return 1
        }
        this.flow = flow
        this.config = text
        return 0
    }

    fun stopV2Ray() {
        flow = null
        config = null
    }

    fun inputPacket(pkt: ByteArray) {
        flow?.writePacket(pkt)
    }

    /** The descriptor's blocking mode is the device's own; the stand-in has nothing to set. */
    fun setNonblock(fd: Long, nonblock: Boolean) {}

    /** The stand-in resolves no names, so it has no use for the DNS server. */
    fun setLocalDNS(dns: String) {}
}
