package `fun`.norvotor.norvotor4android

import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.kamis.proxy.R
import `fun`.norvotor.norvotor4android.storage.VpnNode
import `fun`.norvotor.norvotor4android.ui.MainFragment
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowToast

/** Jobs 1-6: start, the node list, import, add by hand, rename, delete. */
class NodeScreensTest : AppTest() {
    private fun import(raw: String) {
        activity.findViewById<EditText>(R.id.rawConfigInput).setText(raw)
        activity.findViewById<Button>(R.id.importConfigBtn).performClick()
    }

    private fun node(name: String) = db { it.getAll() }.single { it.name == name }

    private fun outbound(node: VpnNode) = JSONObject(node.config).getJSONArray("outbounds").getJSONObject(0)

    private fun vmessLink(scheme: String, json: String) = scheme + "://" + Base64.getEncoder().encodeToString(json.toByteArray())

    @Test
    fun startShowsListThenAddScreenAndBackReloadsList() {
        launch()
        assertTrue(screen() is MainFragment)
        openAddScreen()
        import("socks://localhost:${closedPort()}#Added")
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "保存成功: Added" }
        activity.onBackPressedDispatcher.onBackPressed()
        Host.waitFor { screen() is MainFragment }
        assertEquals("SOCKS5", text("Added", R.id.nodeType))
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.addNodeButton).visibility)
    }

    @Test
    fun listShowsSortedNodesWithTypeAndLatency() {
        val loopback = InetAddress.getLoopbackAddress()
        ServerSocket(0, 50, loopback).use { open ->
            // A listener that never accepts, with its backlog full, leaves the next connect pending.
            ServerSocket(0, 1, loopback).use { busy ->
                val fillers = (1..3).map { Socket() }
                fillers.forEach { runCatching { it.connect(busy.localSocketAddress, 200) } }
                db {
                    it.insert(VpnNode(name = "b-open", config = socks("127.0.0.1", open.localPort), type = "SOCKS5"))
                    it.insert(VpnNode(name = "A-busy", config = socks("127.0.0.1", busy.localPort),
                        displayType = "256-gcm加密"))
                }
                launch()
                Host.waitFor { text("b-open", R.id.nodeLatency).endsWith("ms") }
                assertEquals(listOf("A-busy", "b-open"), names())
                assertEquals("SOCKS5", text("b-open", R.id.nodeType))
                assertEquals("256-gcm加密", text("A-busy", R.id.nodeType))
                assertEquals(Color.parseColor("#10B981"), row("b-open").findViewById<TextView>(R.id.nodeLatency).currentTextColor)
                assertEquals("测速中...", text("A-busy", R.id.nodeLatency))
                Host.waitFor { text("A-busy", R.id.nodeLatency) == "超时" }
                fillers.forEach { it.close() }
            }
        }
    }

    @Test
    fun importsEachKindOfLink() {
        launch()
        openAddScreen()
        import("""{"outbounds":[]}""")
        import("vless://id-1@127.0.0.1:443?type=grpc&security=reality&sni=a.test&fp=chrome&pbk=KEY&sid=ab&spx=x&serviceName=svc&flow=xtls-rprx-vision#Reality%20node")
        import("vless://id-2@127.0.0.1:8443?type=ws&security=tls&sni=b.test&alpn=h2,%20http%2F1.1,&path=%2Fws%3Fa%3D1%26b%3D2&host=h.test#Tls+1")
        import(vmessLink("vmess", """{"ps":"Vm","add":"127.0.0.1","port":"10086","id":"id-3","tls":"tls","host":"h.test","net":"grpc","path":"svc"}"""))
        import(vmessLink("258-gcm", """{"ps":"Gcm","add":"127.0.0.1","port":10087,"id":"id-4"}"""))
        import("socks://user:pass@localhost:1080#Socks+1")
        Host.waitFor { db { it.getAll() }.size == 6 }

        assertEquals("VMESS", node("导入节点(JSON)").type)
        val reality = outbound(node("Reality node"))
        assertEquals("xtls-rprx-vision", reality.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
            .getJSONArray("users").getJSONObject(0).getString("flow"))
        assertEquals(
            """{"network":"grpc","security":"reality","realitySettings":{"serverName":"a.test","fingerprint":"chrome",""" +
                """"publicKey":"KEY","shortId":"ab","spiderX":"x"},"grpcSettings":{"serviceName":"svc"}}""",
            reality.getJSONObject("streamSettings").toString()
        )
        assertEquals(
            """{"network":"ws","security":"tls","tlsSettings":{"serverName":"b.test","alpn":["h2","http\/1.1"]},""" +
                """"wsSettings":{"path":"\/ws?a=1&b=2","headers":{"Host":"h.test"}}}""",
            outbound(node("Tls+1")).getJSONObject("streamSettings").toString()
        )
        val vmess = outbound(node("Vm"))
        assertEquals("""{"vnext":[{"address":"127.0.0.1","port":10086,"users":[{"id":"id-3","alterId":0,"security":"auto"}]}]}""",
            vmess.getJSONObject("settings").toString())
        assertEquals("h.test", vmess.getJSONObject("streamSettings").getJSONObject("tlsSettings").getString("serverName"))
        assertEquals("svc", vmess.getJSONObject("streamSettings").getJSONObject("grpcSettings").getString("serviceName"))
        val gcm = node("Gcm")
        assertEquals(listOf("VMESS", "256-gcm加密", "258-gcm"), listOf(gcm.type, gcm.displayType, gcm.protocolAlias))
        val socks = node("Socks+1")
        assertEquals("SOCKS5", socks.type)
        assertEquals("""{"servers":[{"address":"localhost","port":1080,"users":[{"user":"user","pass":"pass"}]}]}""",
            outbound(socks).getJSONObject("settings").toString())
    }

    @Test
    fun importRejectsMistakes() {
        launch()
        openAddScreen()
        import("   ")
        assertEquals(0, ShadowToast.shownToastCount())
        import("just text")
        assertEquals("未识别的输入格式", ShadowToast.getTextOfLatestToast())
        import("{broken")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("解析失败: "))
        import("vless://127.0.0.1:443#no-id")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导入失败: "))
        import("ftp://127.0.0.1/")
        assertEquals("不支持的协议类型", ShadowToast.getTextOfLatestToast())
        assertTrue(db { it.getAll() }.isEmpty())
    }

    @Test
    fun addsSocksNodeByHand() {
        launch()
        openAddScreen()
        val type = activity.findViewById<AutoCompleteTextView>(R.id.nodeTypeSpinnerAlt)
        type.performClick()
        val dropDown = ShadowListPopupWindow.getLatestListPopupWindow().listView!!
        Host.waitFor { dropDown.childCount == 3 }
        shadowOf(dropDown).clickFirstItemContainingText("SOCKS5")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.authFieldsLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.streamSettingsContainer).visibility)
        mapOf(R.id.nodeNameInput to "Hand", R.id.nodeAddressInput to "localhost", R.id.nodePortInput to "1081",
            R.id.nodeUsernameInput to "u", R.id.nodePasswordInput to "p")
            .forEach { (id, value) -> activity.findViewById<EditText>(id).setText(value) }
        activity.findViewById<Button>(R.id.saveNodeBtn).performClick()
        assertEquals("", activity.findViewById<EditText>(R.id.nodeAddressInput).text.toString())
        Host.waitFor { db { it.getAll() }.isNotEmpty() }
        val node = node("Hand")
        assertEquals("SOCKS5", node.type)
        assertEquals("""{"servers":[{"address":"localhost","port":1081,"users":[{"user":"u","pass":"p"}]}]}""",
            outbound(node).getJSONObject("settings").toString())
    }

    @Test
    fun addByHandRejectsMistakes() {
        launch()
        openAddScreen()
        activity.findViewById<Button>(R.id.saveNodeBtn).performClick()
        assertEquals("地址和端口不能为空", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.nodeAddressInput).setText("localhost")
        activity.findViewById<EditText>(R.id.nodePortInput).setText("1080")
        activity.findViewById<Button>(R.id.saveNodeBtn).performClick()
        assertEquals("生成配置失败", ShadowToast.getTextOfLatestToast())
        assertTrue(db { it.getAll() }.isEmpty())
    }

    @Test
    fun renamesNode() {
        db { it.insert(VpnNode(name = "old", config = socks("localhost", closedPort()))) }
        launch()
        row("old").findViewById<View>(R.id.btnEdit).performClick()
        val dialog = latestDialog()
        assertEquals("编辑备注", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("new")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).run { assertEquals("保存", text); performClick() }
        row("new")
        assertEquals(listOf("new"), db { it.getAll() }.map { it.name })
    }

    @Test
    fun deletesNode() {
        db { it.insert(VpnNode(name = "gone", config = socks("localhost", closedPort()))) }
        launch()
        row("gone").findViewById<View>(R.id.btnDelete).performClick()
        val dialog = latestDialog()
        assertEquals("确认删除", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).run { assertEquals("删除", text); performClick() }
        Host.waitFor { names().isEmpty() }
        assertTrue(db { it.getAll() }.isEmpty())
    }
}
