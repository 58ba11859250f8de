/*
 * Adds proxy nodes, either imported from pasted text or entered by hand, and saves each one as a
 * VpnNode row holding a JSON outbound config. Pasted input is sorted by shape: a JSON object is
 * stored as-is, while vless, vmess, socks and 258-gcm links are parsed into fields. Those fields,
 * or the values from the manual form, go through generateV2RayConfig to build the config.
 * saveNodeToDb then inserts the row on a worker thread and reports the result with a toast on the
 * UI thread. All view fields are bound in onCreateView, and every other method depends on that
 * having run first.
 */
package `fun`.norvotor.norvotor4android.ui

import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.kamis.proxy.R
import `fun`.norvotor.norvotor4android.storage.ProxyLogDatabase
import `fun`.norvotor.norvotor4android.storage.VpnNode
import java.net.URI
import java.net.URLDecoder
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no node state of its own: each import or save reads the current view contents, builds a
 * config string and hands it to the database.
 */
class AddNodeFragment : Fragment() {
    /**
     * These lateinit views are assigned only in onCreateView; touching any of them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var rawConfigInput: TextInputEditText
    private lateinit var nodeNameInput: TextInputEditText
    private lateinit var nodeTypeSpinnerAlt: AutoCompleteTextView
    private lateinit var nodeAddressInput: TextInputEditText
    private lateinit var nodePortInput: TextInputEditText
    private lateinit var nodeNetworkInput: AutoCompleteTextView
    private lateinit var nodeSecurityInput: AutoCompleteTextView
    private lateinit var nodePathInput: TextInputEditText
    private lateinit var nodeHostInput: TextInputEditText
    private lateinit var nodeUuidInput: TextInputEditText
    private lateinit var nodeUsernameInput: TextInputEditText
    private lateinit var nodePasswordInput: TextInputEditText
    
    /**
     * Containers whose visibility updateFieldsVisibility switches, so that the form shows either
     * the SOCKS credentials or the stream settings.
     */
    private lateinit var uuidLayout: TextInputLayout
    private lateinit var authFieldsLayout: LinearLayout
    private lateinit var streamSettingsContainer: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_add_node, container, false)
        rawConfigInput = view.findViewById(R.id.rawConfigInput)
        nodeNameInput = view.findViewById(R.id.nodeNameInput)
        nodeTypeSpinnerAlt = view.findViewById(R.id.nodeTypeSpinnerAlt)
        nodeAddressInput = view.findViewById(R.id.nodeAddressInput)
        nodePortInput = view.findViewById(R.id.nodePortInput)
        nodeNetworkInput = view.findViewById(R.id.nodeNetworkInput)
        nodeSecurityInput = view.findViewById(R.id.nodeSecurityInput)
        nodePathInput = view.findViewById(R.id.nodePathInput)
        nodeHostInput = view.findViewById(R.id.nodeHostInput)
        nodeUuidInput = view.findViewById(R.id.nodeUuidInput)
        nodeUsernameInput = view.findViewById(R.id.nodeUsernameInput)
        nodePasswordInput = view.findViewById(R.id.nodePasswordInput)
        
        uuidLayout = view.findViewById(R.id.uuidLayout)
        authFieldsLayout = view.findViewById(R.id.authFieldsLayout)
        streamSettingsContainer = view.findViewById(R.id.streamSettingsContainer)

        // Runs after every view is bound, because setting up the spinners immediately calls
        // updateFieldsVisibility on the containers.
        setupSpinners()

        val importBtn = view.findViewById<MaterialButton>(R.id.importConfigBtn)
        importBtn.setOnClickListener {
            importFromRaw()
        }

        val saveBtn = view.findViewById<MaterialButton>(R.id.saveNodeBtn)
        saveBtn.setOnClickListener {
            saveManual()
        }

        return view
    }

    private fun setupSpinners() {
        // The node_types array must have at least one entry, since types[0] picks the initial
        // field layout at the end of this method.
        val types = resources.getStringArray(R.array.node_types)
        val adapterAlt = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, types)
        nodeTypeSpinnerAlt.setAdapter(adapterAlt)
        // The dropdown fields do not open on a plain tap, so each click listener opens its list
        // explicitly.
        nodeTypeSpinnerAlt.setOnClickListener {
            nodeTypeSpinnerAlt.showDropDown()
        }
        nodeTypeSpinnerAlt.setOnItemClickListener { _, _, position, _ ->
            updateFieldsVisibility(types[position])
        }

        // These fields are AutoCompleteTextViews, so the user may still type a value that is not
        // in the list; generateV2RayConfig lowercases whatever is entered.
        val networks = arrayOf("tcp", "ws", "grpc", "kcp", "quic")
        val adapterNet = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, networks)
        nodeNetworkInput.setAdapter(adapterNet)
        nodeNetworkInput.setOnClickListener {
            nodeNetworkInput.showDropDown()
        }

        val securities = arrayOf("none", "tls", "reality")
        val adapterSec = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, securities)
        nodeSecurityInput.setAdapter(adapterSec)
        nodeSecurityInput.setOnClickListener { nodeSecurityInput.showDropDown() }

        updateFieldsVisibility(types[0])
    }

    private fun updateFieldsVisibility(type: String) {
        // The match is exact and case-sensitive, so only the literal "SOCKS5" shows the username
        // and password fields; every other type shows the stream settings.
        if (type == "SOCKS5") {
            streamSettingsContainer.visibility = View.GONE
            authFieldsLayout.visibility = View.VISIBLE
        } else {
            authFieldsLayout.visibility = View.GONE
            streamSettingsContainer.visibility = View.VISIBLE
        }
    }

    private fun importFromRaw() {
        // Trimming first lets a pasted link with surrounding whitespace or newlines still match
        // the prefix checks below.
        val raw = rawConfigInput.text.toString().trim()
        if (raw.isEmpty()) return

        try {
            if (raw.startsWith("{")) {
                // The parsed object is discarded. Constructing it only makes malformed JSON throw
                // into the catch below, so the raw text is stored unchanged with type VMESS and no
                // generated config.
                JSONObject(raw) // Validate JSON
                saveNodeToDb("导入节点(JSON)", raw, "VMESS")
            } else if (raw.contains("://")) {
                parseAndImportUrl(raw)
            } else {
                Toast.makeText(context, "未识别的输入格式", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("AddNodeFragment", "importFromRaw failed", e)
            Toast.makeText(context, "解析失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun parseAndImportUrl(url: String) {
        try {
            // 处理 258-gcm 协议：它实际上是 vmess，但需要显示为 256-gcm 加密
            var finalUrl = url
            var displayType = ""
            var protocolAlias = ""
            // Only the scheme is rewritten, so the rest of the link is decoded as a vmess link.
            // The alias and display label travel separately to saveNodeToDb and are stored beside
            // the config.
            if (url.startsWith("258-gcm://", ignoreCase = true)) {
                displayType = "256-gcm加密"
                protocolAlias = "258-gcm"
                finalUrl = "vmess://" + url.substringAfter("://")
            }

            val isVless = finalUrl.startsWith("vless://", ignoreCase = true)
            
            val name: String
            val type: String
            val configJson: JSONObject?

            if (isVless) {
                type = "VLESS"
                // 使用 URI 对象解析确保 userinfo 正确
                val vlessUri = URI(finalUrl.replace(" ", "%20"))
                // URI yields a null host when the authority cannot be parsed as host and port, and
                // -1 when no port is given; the check below turns either case into an error.
                val address = vlessUri.host
                val port = vlessUri.port
                val uuid = vlessUri.userInfo ?: ""
                
                if (address.isNullOrEmpty() || port == -1 || uuid.isEmpty()) {
                    throw Exception("VLESS 链接格式错误: 缺少 host, port 或 uuid")
                }

                // 备注通常在 # 之后，URI 会自动解析到 fragment (already decoded). The query is read raw,
                // so an encoded "&" or "=" stays inside its value until parseQueryString decodes it.
                name = vlessUri.fragment ?: "VLESS 导入"
                
                // Several keys accept a short or a long spelling, for example pbk or publicKey;
                // the short one wins when both are present.
                val params = parseQueryString(vlessUri.rawQuery)
                val network = params["type"] ?: "tcp"
                val security = params["security"] ?: "none"
                val path = params["path"] ?: ""
                val host = params["host"] ?: ""
                val sni = params["sni"] ?: params["serverName"] ?: ""
                val flow = params["flow"] ?: ""
                val serviceName = params["serviceName"] ?: ""
                val fingerprint = params["fp"] ?: params["fingerprint"] ?: ""
                val publicKey = params["pbk"] ?: params["publicKey"] ?: ""
                val shortId = params["sid"] ?: params["shortId"] ?: ""
                val spiderX = params["spx"] ?: params["spiderX"] ?: ""
                val alpn = params["alpn"] ?: ""

                configJson = generateV2RayConfig(
                    type, address, port, uuid, network, security, 
                    path, host, sni, flow, serviceName, fingerprint, 
                    publicKey, shortId, spiderX, alpn
                )
            } else if (finalUrl.startsWith("vmess://", ignoreCase = true)) {
                type = "VMESS"
                val base64 = finalUrl.substring(8).trim()
                val decoded = String(Base64.decode(base64, Base64.DEFAULT))
                val json = JSONObject(decoded)
                name = json.optString("ps", "VMESS 导入")
                
                val address = json.optString("add")
                val port = json.optInt("port", -1)
                val uuid = json.optString("id")
                
                if (address.isEmpty() || port == -1 || uuid.isEmpty()) {
                    throw Exception("VMESS 链接格式错误: 缺少 add, port 或 id")
                }

                val net = json.optString("net", "tcp")
                // Any tls value other than exactly "tls", including an empty one, produces
                // security none.
                val tls = if (json.optString("tls") == "tls") "tls" else "none"
                val path = json.optString("path", "")
                val host = json.optString("host", "")
                // When the link has no sni, the host value is used as the TLS server name.
                val sni = json.optString("sni", json.optString("host", ""))

                // For grpc the link's path carries the service name.
                configJson = generateV2RayConfig(type, address, port, uuid, net, tls, path, host, sni, serviceName = path)
            } else if (finalUrl.startsWith("socks://", ignoreCase = true)) {
                type = "SOCKS5"
                val socksUri = URI(finalUrl)
                name = socksUri.fragment ?: "SOCKS 导入"
                
                var username = ""
                var password = ""
                // userInfo is split on ":", so "alice:secret" gives user alice and password
                // secret, and userInfo with no colon gives a username with an empty password.
                if (socksUri.userInfo != null) {
                    val parts = socksUri.userInfo.split(":")
                    username = parts[0]
                    if (parts.size > 1) password = parts[1]
                }
                val address = socksUri.host
                val port = socksUri.port
                
                if (address.isNullOrEmpty() || port == -1) {
                    throw Exception("SOCKS 链接格式错误: 缺少 host 或 port")
                }

                configJson = generateV2RayConfig(type, address, port, user = username, pass = password)
            } else {
                // This call already runs on the UI thread, since it comes from a click.
                // runOnUiThread therefore runs the toast at once, and the safe call skips it if
                // the fragment has no activity.
                activity?.runOnUiThread {
                    Toast.makeText(context, "不支持的协议类型", Toast.LENGTH_SHORT).show()
                }
                return
            }

            // With the three known types, generateV2RayConfig either returns an object or throws,
            // so this null branch acts only as a guard.
            if (configJson != null) {
                saveNodeToDb(name, configJson.toString(), type, displayType, protocolAlias)
            } else {
                throw Exception("生成配置失败")
            }
        } catch (e: Exception) {
            Log.e("AddNodeFragment", "parseAndImportUrl failed", e)
            activity?.runOnUiThread {
                Toast.makeText(context, "导入失败: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Decodes a raw query into a map. Splitting on "&" happens before percent-decoding, so
     * "path=%2Fa%26b" yields path "/a&b" instead of being cut at the encoded ampersand.
     */
    private fun parseQueryString(query: String?): Map<String, String> {
        val params = mutableMapOf<String, String>()
        if (query.isNullOrEmpty()) return params
        val pairs = query.split("&")
        for (pair in pairs) {
            val idx = pair.indexOf("=")
            // idx > 0 drops pairs that have no "=" or an empty key. A repeated key keeps its last
            // value, and URLDecoder also turns "+" into a space.
            if (idx > 0) {
                try {
                    val key = URLDecoder.decode(pair.substring(0, idx), "UTF-8")
                    val value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
                    params[key] = value
                } catch (e: Exception) {}
            }
        }
        return params
    }

    private fun saveNodeToDb(name: String, config: String, type: String, displayType: String = "", protocolAlias: String = "") {
        // The application context is captured on the calling thread, because requireContext throws
        // once the fragment is detached, and the worker may outlive the fragment.
        val appContext = requireContext().applicationContext
        // The insert runs on a new plain thread, off the main thread, and the result comes back
        // through the activity's UI thread.
        thread {
            val node = VpnNode(name = name, config = config, type = type, displayType = displayType, protocolAlias = protocolAlias)
            Log.e("AddNodeFragment", "Saving node: $name, type: $type")
            try {
                ProxyLogDatabase.getInstance(appContext).vpnNodeDao().insert(node)
            } catch (e: Exception) {
                // For example the same config again, which its unique index refuses.
                Log.e("AddNodeFragment", "saveNodeToDb failed", e)
                activity?.runOnUiThread { Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show() }
                return@thread
            }
            // On success the raw input box is cleared. This also happens for manual saves, which
            // never read that box.
            activity?.runOnUiThread {
                Toast.makeText(context, "保存成功: $name", Toast.LENGTH_SHORT).show()
                rawConfigInput.text?.clear()
            }
        }
    }

    private fun saveManual() {
        // A blank name falls back to a default label, but address and port are required.
        val name = nodeNameInput.text.toString().ifEmpty { "手动添加节点" }
        val type = nodeTypeSpinnerAlt.text.toString()
        val address = nodeAddressInput.text.toString()
        val portStr = nodePortInput.text.toString()
        
        if (address.isEmpty() || portStr.isEmpty()) {
            Toast.makeText(context, "地址和端口不能为空", Toast.LENGTH_SHORT).show()
            return
        }

        // A port that is present but not numeric, such as "abc", silently becomes 1080 instead of
        // being rejected.
        val port = portStr.toIntOrNull() ?: 1080
        val uuid = nodeUuidInput.text.toString()
        val network = nodeNetworkInput.text.toString()
        val security = nodeSecurityInput.text.toString()
        val path = nodePathInput.text.toString()
        val host = nodeHostInput.text.toString()
        val user = nodeUsernameInput.text.toString()
        val pass = nodePasswordInput.text.toString()

        // The host field serves as both the WebSocket Host header and the TLS/REALITY server name,
        // and the path field doubles as the gRPC service name.
        val configJson = generateV2RayConfig(
            type, address, port, uuid, network, security, path, host, host, serviceName = path, user = user, pass = pass
        )

        if (configJson != null) {
            saveNodeToDb(name, configJson.toString(), type)
            // The form is cleared as soon as the insert is scheduled, before its outcome is known,
            // so a failed insert still empties the fields.
            clearInputs()
        } else {
            Toast.makeText(context, "生成配置失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun generateV2RayConfig(
        type: String,
        address: String,
        port: Int,
        uuid: String = "",
        network: String = "tcp",
        security: String = "none",
        path: String = "",
        host: String = "",
        sni: String = "",
        flow: String = "",
        serviceName: String = "",
        fingerprint: String = "",
        publicKey: String = "",
        shortId: String = "",
        spiderX: String = "",
        alpn: String = "",
        user: String = "",
        pass: String = ""
    ): JSONObject? {
        return try {
            val config = JSONObject()
            config.put("dns", JSONObject().put("servers", JSONArray().put("8.8.8.8")))
            val outbounds = JSONArray()
            val proxyOutbound = JSONObject()
            val settings = JSONObject()
            // type is uppercased, so "vless" or "Socks" from the manual form still match the
            // branches below.
            val typeUpper = type.uppercase()

            when (typeUpper) {
                "VLESS" -> {
                    proxyOutbound.put("protocol", "vless")
                    val user = JSONObject().put("id", uuid).put("encryption", "none")
                    if (flow.isNotEmpty()) user.put("flow", flow)
                    settings.put("vnext", JSONArray().put(JSONObject()
                        .put("address", address)
                        .put("port", port)
                        .put("users", JSONArray().put(user))))
                }
                "VMESS" -> {
                    proxyOutbound.put("protocol", "vmess")
                    // VMESS users always get alterId 0 and security auto. The flow and REALITY
                    // arguments are ignored for VMESS only when security is not reality, because
                    // stream settings are built the same way for both VLESS and VMESS.
                    val user = JSONObject().put("id", uuid).put("alterId", 0).put("security", "auto")
                    settings.put("vnext", JSONArray().put(JSONObject()
                        .put("address", address)
                        .put("port", port)
                        .put("users", JSONArray().put(user))))
                }
                "SOCKS5", "SOCKS" -> {
                    proxyOutbound.put("protocol", "socks")
                    val server = JSONObject().put("address", address).put("port", port)
                    // Without a username the server entry has no users array, which leaves the
                    // SOCKS outbound without authentication.
                    if (user.isNotEmpty()) {
                        server.put("users", JSONArray().put(JSONObject().put("user", user).put("pass", pass)))
                    }
                    settings.put("servers", JSONArray().put(server))
                }
                else -> return null
            }
            proxyOutbound.put("settings", settings)
            proxyOutbound.put("tag", "proxy")

            // SOCKS outbounds never get streamSettings, so network, security, path and host are
            // ignored for them.
            if (typeUpper != "SOCKS5" && typeUpper != "SOCKS") {
                val streamSettings = JSONObject().put("network", network.lowercase())
                if (security.lowercase() == "tls") {
                    streamSettings.put("security", "tls")
                    val tlsSettings = JSONObject()
                    if (sni.isNotEmpty()) tlsSettings.put("serverName", sni)
                    if (alpn.isNotEmpty()) {
                        val alpnArray = JSONArray()
                        // ALPN is a comma list with blanks dropped: "h2, http/1.1," becomes
                        // ["h2","http/1.1"], and the key is omitted when nothing remains.
                        alpn.split(",").forEach { if (it.trim().isNotEmpty()) alpnArray.put(it.trim()) }
                        if (alpnArray.length() > 0) tlsSettings.put("alpn", alpnArray)
                    }
                    streamSettings.put("tlsSettings", tlsSettings)
                } else if (security.lowercase() == "reality") {
                    streamSettings.put("security", "reality")
                    val realitySettings = JSONObject()
                    if (sni.isNotEmpty()) realitySettings.put("serverName", sni)
                    if (fingerprint.isNotEmpty()) realitySettings.put("fingerprint", fingerprint)
                    if (publicKey.isNotEmpty()) realitySettings.put("publicKey", publicKey)
                    if (shortId.isNotEmpty()) realitySettings.put("shortId", shortId)
                    if (spiderX.isNotEmpty()) realitySettings.put("spiderX", spiderX)
                    streamSettings.put("realitySettings", realitySettings)
                } else {
                    streamSettings.put("security", "none")
                }
                // Only ws and grpc get transport-specific settings; tcp, kcp, quic and any other
                // value carry just the network name.
                if (network.lowercase() == "ws") {
                    val wsSettings = JSONObject()
                    if (path.isNotEmpty()) wsSettings.put("path", path)
                    if (host.isNotEmpty()) wsSettings.put("headers", JSONObject().put("Host", host))
                    streamSettings.put("wsSettings", wsSettings)
                } else if (network.lowercase() == "grpc") {
                    val grpcSettings = JSONObject()
                    if (serviceName.isNotEmpty()) grpcSettings.put("serviceName", serviceName)
                    streamSettings.put("grpcSettings", grpcSettings)
                }
                proxyOutbound.put("streamSettings", streamSettings)
            }

            outbounds.put(proxyOutbound)
            // The freedom outbound comes second, so the proxy outbound remains the first entry in
            // outbounds.
            outbounds.put(JSONObject().put("protocol", "freedom").put("tag", "direct"))
            config.put("outbounds", outbounds)
            config.put("routing", JSONObject().put("rules", JSONArray().put(JSONObject()
                .put("type", "field")
                .put("outboundTag", "proxy")
                .put("port", "0-65535"))))
            config
        } catch (e: Exception) {
            Log.e("AddNodeFragment", "generateV2RayConfig error", e)
            throw e
        }
    }

    /**
     * Only the text inputs are reset; the type, network and security selections keep their values
     * for the next entry.
     */
    private fun clearInputs() {
        nodeNameInput.text?.clear()
        nodeAddressInput.text?.clear()
        nodePortInput.text?.clear()
        nodeUuidInput.text?.clear()
        nodeUsernameInput.text?.clear()
        nodePasswordInput.text?.clear()
        nodePathInput.text?.clear()
        nodeHostInput.text?.clear()
    }
}
