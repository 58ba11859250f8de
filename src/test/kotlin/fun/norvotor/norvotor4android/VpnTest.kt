package `fun`.norvotor.norvotor4android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.kamis.proxy.R
import `fun`.norvotor.norvotor4android.common.Constants
import `fun`.norvotor.norvotor4android.service.SimpleVpnService
import `fun`.norvotor.norvotor4android.storage.Preferences
import `fun`.norvotor.norvotor4android.storage.VpnNode
import java.io.FileOutputStream
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowVpnServiceBuilder
import tun2socks.Tun2socks

/** Jobs 7-11: connect, disconnect, relay mode, start errors, back to a running VPN. */
class VpnTest : AppTest() {
    private var service: ServiceController<SimpleVpnService>? = null
    private val tunnel = """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":443}]}}]}"""

    @Before
    fun grantVpnPermission() {
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stopVpn() {
        app.sendBroadcast(Intent("stop_vpn"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun button(name: String) = row(name).findViewById<Button>(R.id.btnConnect)

    private fun insert(vararg nodes: VpnNode) = db { dao -> nodes.forEach { dao.insert(it) } }

    /** The app's next start of SimpleVpnService, passing over the Room service it binds. */
    private fun requestedStart(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == SimpleVpnService::class.java.name }

    private fun awaitStart(): Intent {
        var intent: Intent? = null
        Host.waitFor { intent = requestedStart(); intent != null }
        return intent!!
    }

    /** Starts the service with the intent the app started it with, as the system would. */
    private fun run(intent: Intent): SimpleVpnService {
        service = service?.withIntent(intent)?.startCommand(0, 2)
            ?: Robolectric.buildService(SimpleVpnService::class.java, intent).create().startCommand(0, 1)
        return service!!.get()
    }

    private fun connect(name: String): SimpleVpnService {
        button(name).performClick()
        val started = run(awaitStart())
        Host.waitFor { button(name).text == "断开连接" }
        return started
    }

    private fun engineConfig() = JSONObject(Tun2socks.config!!)

    private fun rules(config: JSONObject) = config.getJSONObject("routing").getJSONArray("rules")

    private fun alertMessage() = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun connectRunsSelectedNodeThroughEngineAndTun() {
        val config = socks("localhost", closedPort())
        insert(VpnNode(name = "home", config = config, type = "SOCKS5"))
        launch()
        val running = connect("home")

        assertEquals("home", db { it.getSelectedNode() }!!.name)
        assertEquals(config, Preferences.getString(app, Constants.PREFERENCE_CONFIG_KEY, ""))
        assertNotNull(shadowOf(running).lastForegroundNotification)
        val engine = engineConfig()
        val rules = rules(engine)
        assertEquals("dns-out", rules.getJSONObject(0).getString("outboundTag"))
        assertEquals("0-65535", rules.getJSONObject(rules.length() - 1).getString("port"))
        val server = engine.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings")
            .getJSONArray("servers").getJSONObject(0)
        assertEquals(InetAddress.getByName("localhost").hostAddress, server.getString("address"))

        val device = ShadowVpnServiceBuilder.device!!
        val packet = byteArrayOf(0x45, 0, 0, 4)
        FileOutputStream(device, true).use { it.write(packet) }
        Host.waitFor { device.length() == 8L }
        assertEquals((packet + packet).toList(), device.readBytes().toList())
    }

    @Test
    fun connectingAnotherNodeWhileRunningReloadsEngine() {
        val otherPort = closedPort()
        insert(VpnNode(name = "a", config = socks("127.0.0.1", closedPort())),
            VpnNode(name = "b", config = socks("127.0.0.1", otherPort)))
        launch()
        connect("a")
        button("b").performClick()
        run(awaitStart())
        Host.waitFor { button("b").text == "断开连接" && Tun2socks.config?.contains("\"port\":$otherPort") == true }
        assertEquals("安全连接", button("a").text)
    }

    @Test
    fun disconnectStopsServiceAndClearsRelayExit() {
        insert(VpnNode(name = "home", config = socks("127.0.0.1", closedPort())))
        Preferences.putBool(app, "relay_exit_enabled", true)
        Preferences.putString(app, "relay_exit_config", "left over")
        launch()
        val running = connect("home")
        button("home").performClick()
        Host.waitFor { button("home").text == "切换" }
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertNull(Tun2socks.config)
        assertFalse(Preferences.getBool(app, "relay_exit_enabled", true))
        assertEquals("", Preferences.getString(app, "relay_exit_config", null))
        assertFalse(Preferences.getBool(app, app.getString(R.string.vpn_is_running), true))
    }

    @Test
    fun relayModeChainsSocksExitThroughTunnelAndRefusesOtherTypes() {
        Preferences.putBool(app, "relay_enabled", true)
        Preferences.putString(app, "relay_path_config", tunnel)
        insert(VpnNode(name = "exit", config = socks("127.0.0.1", closedPort()), type = "SOCKS5"),
            VpnNode(name = "vm", config = """{"outbounds":[{"protocol":"vmess"}]}"""))
        launch()
        button("vm").performClick()
        assertEquals("AES-256-GCM约束", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertNull(requestedStart())

        connect("exit")
        val outbounds = engineConfig().getJSONArray("outbounds")
        val exit = outbounds.getJSONObject(0)
        assertEquals(listOf("socks", "proxy", "tunnel_carrier"),
            listOf(exit.getString("protocol"), exit.getString("tag"), exit.getJSONObject("proxySettings").getString("tag")))
        assertEquals(listOf("vless", "tunnel_carrier"),
            outbounds.getJSONObject(1).let { listOf(it.getString("protocol"), it.getString("tag")) })

        button("exit").performClick()
        Host.waitFor { button("exit").text == "安全连接" }
        assertNull(Tun2socks.config)
    }

    @Test
    fun engineRefusingConfigShowsConfigError() {
        insert(VpnNode(name = "bad", config = """{"outbounds":[{"tag":"no protocol"}]}"""))
        launch()
        button("bad").performClick()
        run(awaitStart())
        Host.waitFor { ShadowVpnServiceBuilder.device != null && button("bad").text == "切换" }
        assertEquals("连接失败: 配置无效", alertMessage())
    }

    @Test
    fun noTunDeviceShowsStartError() {
        insert(VpnNode(name = "home", config = socks("127.0.0.1", closedPort())))
        launch()
        button("home").performClick()
        val start = awaitStart()
        // The VPN permission is gone by the time the service sets up the device.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        run(start)
        Host.waitFor { button("home").text == "切换" }
        assertEquals("连接失败: 启动异常", alertMessage())
    }

    @Test
    fun serviceWithoutConfigStopsAtOnce() {
        val controller = Robolectric.buildService(SimpleVpnService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertNull(Tun2socks.config)
    }

    @Test
    fun deniedVpnPermissionStartsNothing() {
        insert(VpnNode(name = "home", config = socks("127.0.0.1", closedPort())))
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        launch()
        button("home").performClick()
        Host.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
        Host.waitFor { button("home").text == "切换" }
        assertNull(requestedStart())
    }

    @Test
    fun listComingBackFindsRunningVpnOrMissedStop() {
        insert(VpnNode(name = "home", config = socks("127.0.0.1", closedPort())))
        launch()
        connect("home")
        launch()
        Host.waitFor { button("home").text == "断开连接" }

        // The stop comes while the list is away.
        openAddScreen()
        stopVpn()
        activity.onBackPressedDispatcher.onBackPressed()
        Host.waitFor { button("home").text == "切换" }
    }

    @Test
    fun stopDuringSetupLeavesNothingRunning() {
        Preferences.putString(app, Constants.PREFERENCE_CONFIG_KEY, socks("127.0.0.1", closedPort()))
        val controller = Robolectric.buildService(SimpleVpnService::class.java).create()
        // The engine is held until the stop has been handled, so the stop comes during setup.
        synchronized(Tun2socks) {
            controller.startCommand(0, 1)
            app.sendBroadcast(Intent("stop_vpn"))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val sent = { shadowOf(app).broadcastIntents.map { it.action }.filter { it == "vpn_started" || it == "vpn_stopped" } }
        Host.waitFor { sent().size == 2 }
        assertEquals(listOf("vpn_stopped", "vpn_stopped"), sent())
        assertNull(Tun2socks.config)
        assertFalse(Preferences.getBool(app, app.getString(R.string.vpn_is_running), true))
    }

    @Test
    fun essentialRulesPutDnsFirstOnceAndCatchAllLast() {
        Preferences.putString(app, Constants.PREFERENCE_CONFIG_KEY,
            """{"outbounds":[{"protocol":"vmess","tag":"proxy"},{"protocol":"dns","tag":"dns-out"}],""" +
                """"routing":{"rules":[{"outboundTag":"dns-out","port":"53"},{"outboundTag":"direct","domain":["x.test"]}]}}""")
        Robolectric.buildService(SimpleVpnService::class.java).create().startCommand(0, 1)
        Host.waitFor { Tun2socks.config != null }
        val engine = engineConfig()
        assertEquals(2, engine.getJSONArray("outbounds").length())
        assertEquals(
            """[{"type":"field","inboundTag":["tun2socks"],"network":"udp","port":"53","outboundTag":"dns-out"},""" +
                """{"outboundTag":"direct","domain":["x.test"]},{"type":"field","outboundTag":"proxy","port":"0-65535"}]""",
            rules(engine).toString()
        )
        assertEquals(JSONArray(listOf("1.1.1.1", "8.8.8.8", "8.8.4.4")).toString(),
            engine.getJSONObject("dns").getJSONArray("servers").toString())
    }

    @Test
    fun relayWithoutExitRunsTunnelAndBadExitFallsBackToRawTunnel() {
        Preferences.putBool(app, "relay_enabled", true)
        Preferences.putString(app, "relay_path_config", tunnel)
        val controller = Robolectric.buildService(SimpleVpnService::class.java).create().startCommand(0, 1)
        Host.waitFor { Tun2socks.config != null }
        assertEquals("proxy", rules(engineConfig()).let { it.getJSONObject(it.length() - 1).getString("outboundTag") })

        Preferences.putBool(app, "relay_exit_enabled", true)
        Preferences.putString(app, "relay_exit_type", "SOCKS5")
        Preferences.putString(app, "relay_exit_config", "not json")
        controller.startCommand(0, 2)
        Host.waitFor { Tun2socks.config == tunnel }
    }
}
