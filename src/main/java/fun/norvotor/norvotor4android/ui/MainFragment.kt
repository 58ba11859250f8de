/*
 * Shows the stored proxy nodes as a list, measures each node's TCP connect time, and lets the user
 * start or stop the VPN service, choose a relay exit, and rename or delete nodes. A worker thread
 * reads nodes from the database into allNodes, which the inner adapter shares. Latency results go
 * into a concurrent map keyed by node id. The service is driven only by intents and broadcasts:
 * the fragment sends "ping" and "stop_vpn" and starts SimpleVpnService, and its receiver turns
 * "pong", start, stop and error broadcasts into the running and starting flags. Each change
 * re-renders all rows, because each row's button and animations come from those flags and the
 * selection.
 */
package `fun`.norvotor.norvotor4android.ui

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.kamis.proxy.R

import `fun`.norvotor.norvotor4android.common.Constants
import `fun`.norvotor.norvotor4android.common.showAlert
import `fun`.norvotor.norvotor4android.service.SimpleVpnService
import `fun`.norvotor.norvotor4android.storage.Preferences
import `fun`.norvotor.norvotor4android.storage.ProxyLogDatabase
import `fun`.norvotor.norvotor4android.storage.VpnNode

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.thread

import org.json.JSONObject

class MainFragment : Fragment() {

    private lateinit var nodeRecyclerView: RecyclerView
    private lateinit var nodeAdapter: NodeAdapter
    /**
     * True while the service is believed up. It is set by "pong" or "vpn_started" and cleared on
     * resume, on stop and on start errors. stopVpn does not clear it, so the row keeps its
     * disconnect state until "vpn_stopped" arrives.
     */
    private var running = false
    /**
     * True from the moment the service start is requested until a started, stopped or error
     * broadcast arrives, or until the permission prompt ends without approval. It gives the
     * selected row its pending look.
     */
    private var starting = false
    /**
     * This is the same list instance the adapter reads, so loaders change it in place with clear
     * and addAll instead of reassigning it.
     */
    var allNodes = mutableListOf<VpnNode>()
    /**
     * Maps node id to connect time in ms, or to -1 on failure. A row whose id is absent renders as
     * still measuring.
     */
    private var latencies = ConcurrentHashMap<Int, Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        nodeRecyclerView = view.findViewById(R.id.nodeRecyclerView)
        setupRecyclerView()
        loadNodes()
        return view
    }

    /**
     * VpnService.prepare returns an intent when the user must still grant VPN permission, and null
     * when permission is already granted. The intent's result comes back to onActivityResult under
     * request code 1.
     */
    fun startVpnWithCheck() {
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            startActivityForResult(intent, 1)
        } else {
            executeVpnStart()
        }
    }

    /**
     * Sets starting and re-renders before asking for the service, so the selected row switches to
     * its pending state at once. From Android O on, the service is started through
     * startForegroundService.
     */
    private fun executeVpnStart() {
        starting = true
        nodeAdapter.notifyDataSetChanged()
        val intent = Intent(requireContext(), SimpleVpnService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) requireContext().startForegroundService(intent)
        else requireContext().startService(intent)
    }

    /**
     * Only asks the service to stop. The flags change when its "vpn_stopped" broadcast comes back.
     */
    private fun stopVpn() {
        requireContext().sendBroadcast(Intent("stop_vpn"))
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code, or a denied or cancelled permission prompt, drops the pending
        // state so the row returns to its idle label.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) executeVpnStart()
        else {
            starting = false
            nodeAdapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter().apply {
            addAction("vpn_stopped")
            addAction("vpn_started")
            addAction("vpn_start_err")
            addAction("vpn_start_err_dns")
            addAction("vpn_start_err_config")
            addAction("pong")
        }
        // On Tiramisu and later the receiver is registered as not exported, so broadcasts from
        // other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireContext().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else requireContext().registerReceiver(broadcastReceiver, filter)
        // The receiver is registered first so a running service's "pong" reply is not missed. That
        // reply restores running after the fragment returns; a stop missed while paused leaves
        // it false.
        running = false
        requireContext().sendBroadcast(Intent("ping"))

        // 每次回到前台都刷新
        loadNodes()
    }

    /**
     * Maps service broadcasts onto the two flags. Every branch re-renders all rows, because the
     * selected row's connect button depends on them. Example: "vpn_start_err_dns" clears both
     * flags and shows the DNS message, and the selected row drops back to its idle label.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "pong" -> {
                    running = true
                    nodeAdapter.notifyDataSetChanged()
                }
                "vpn_started" -> {
                    running = true
                    starting = false
                    nodeAdapter.notifyDataSetChanged()
                }
                "vpn_stopped" -> {
                    running = false
                    starting = false
                    nodeAdapter.notifyDataSetChanged()
                }
                "vpn_start_err", "vpn_start_err_dns", "vpn_start_err_config" -> {
                    running = false
                    starting = false
                    // Only the DNS and config errors get their own text. Plain "vpn_start_err"
                    // falls through to the generic message.
                    val msg = when (intent?.action) {
                        "vpn_start_err_dns" -> "连接失败: DNS错误"
                        "vpn_start_err_config" -> "连接失败: 配置无效"
                        else -> "连接失败: 启动异常"
                    }
                    context?.showAlert(msg)
                    nodeAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering a receiver that is not registered throws. The exception is swallowed so a
        // pause without a matching registration does not crash.
        try { requireContext().unregisterReceiver(broadcastReceiver) } catch (e: Exception) {}
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Recycles every row, so their endless animations are cancelled with the view.
        nodeRecyclerView.adapter = null
    }

    /**
     * The adapter is given allNodes itself, not a copy, so later in-place changes to allNodes
     * appear after a notify.
     */
    private fun setupRecyclerView() {
        nodeAdapter = NodeAdapter(allNodes)
        nodeRecyclerView.layoutManager = LinearLayoutManager(context)
        nodeRecyclerView.adapter = nodeAdapter
    }

    /**
     * Reads all nodes on a new thread, then on the UI thread swaps them into allNodes and starts a
     * fresh round of latency tests. If the fragment has no activity by then, the results are
     * dropped. It is called from onCreateView, onResume and after edits and deletes, so the first
     * display loads twice.
     */
    fun loadNodes() {
        thread {
            val db = ProxyLogDatabase.getInstance(requireContext())
            val all = db.vpnNodeDao().getAll()
            activity?.runOnUiThread {
                allNodes.clear()
                allNodes.addAll(all)
                nodeAdapter.notifyDataSetChanged()
                startPingTest()
            }
        }
    }

    /**
     * Starts one thread per node. With n nodes that means n sockets in flight and n full
     * re-renders as results arrive. The tests cover the list as it stands at the time of the call.
     */
    private fun startPingTest() {
        allNodes.forEach { node ->
            thread {
                val ms = testLatency(node.config)
                // Latencies are keyed by node id and survive reloads. A row keeps its old value
                // until the new test for it finishes. The map is concurrent, as every test thread
                // writes to it.
                latencies[node.id] = ms
                activity?.runOnUiThread { nodeAdapter.notifyDataSetChanged() }
            }
        }
    }

    /**
     * Reads the first outbound of the node's JSON config. The "socks" protocol takes its address
     * from settings.servers[0], and any other protocol takes it from settings.vnext[0]. The method
     * times only a plain TCP connect with a 2000 ms limit, with no proxy handshake. The host name
     * is resolved when the address is built, after start is taken, so DNS time is counted. Any
     * parse error, missing key, unresolvable host, refusal or timeout returns -1.
     */
    private fun testLatency(configStr: String): Int {
        return try {
            val json = JSONObject(configStr)
            val outbound = json.getJSONArray("outbounds").getJSONObject(0)
            val settings = outbound.getJSONObject("settings")
            var host = ""
            var port = 0
            if (outbound.getString("protocol") == "socks") {
                val servers = settings.getJSONArray("servers")
                host = servers.getJSONObject(0).getString("address")
                port = servers.getJSONObject(0).getInt("port")
            } else {
                val vnext = settings.getJSONArray("vnext")
                host = vnext.getJSONObject(0).getString("address")
                port = vnext.getJSONObject(0).getInt("port")
            }
            val start = System.currentTimeMillis()
            // Example: a start of 1000 and a connect done at 1137 give 137.
            Socket().use { socket -> socket.connect(InetSocketAddress(host, port), 2000) }
            (System.currentTimeMillis() - start).toInt()
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * The nodes list is the fragment's allNodes. Rows also read the fragment's running, starting
     * and latencies, and the click handlers write preferences and the database.
     */
    inner class NodeAdapter(private var nodes: List<VpnNode>) : RecyclerView.Adapter<NodeAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_node, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val node = nodes[position]
            holder.name.text = node.name
            holder.type.text = node.displayType.ifBlank { node.type }

            // A missing entry becomes -2, the still-measuring label. Example: 150 ms gets the
            // first color, 350 ms the second, and 800 ms the same color as a -1 timeout.
            val ms = latencies[node.id] ?: -2
            when (ms) {
                -2 -> { holder.latency.text = "测速中..."; holder.latency.setTextColor(Color.parseColor("#94A3B8")) }
                -1 -> { holder.latency.text = "超时"; holder.latency.setTextColor(Color.parseColor("#EF4444")) }
                else -> {
                    holder.latency.text = "${ms}ms"
                    when {
                        ms < 200 -> holder.latency.setTextColor(Color.parseColor("#10B981"))
                        ms < 500 -> holder.latency.setTextColor(Color.parseColor("#F59E0B"))
                        else -> holder.latency.setTextColor(Color.parseColor("#EF4444"))
                    }
                }
            }

            // Only the exit row shows connect state. When running it shows disconnect with both
            // animations, when starting it shows a pending label with both, and otherwise it is
            // idle. Every other row is reset, which also clears animations left on a reused
            // holder.
            val isSelectedAsExit = isNodeSelectedAsExit(node)

            if (isSelectedAsExit) {
                if (running) {
                    holder.btnConnect.text = "断开连接"
                    holder.btnConnect.setBackgroundResource(R.drawable.bg_reactor_green)
                    startRainbowAnimation(holder.itemView)
                    startPulseAnimation(holder.btnConnect)
                } else if (starting) {
                    holder.btnConnect.text = "..."
                    holder.btnConnect.setBackgroundResource(R.drawable.bg_reactor_blue)
                    startPulseAnimation(holder.btnConnect)
                    startRainbowAnimation(holder.itemView)
                } else {
                    holder.btnConnect.text = "切换"
                    holder.btnConnect.setBackgroundResource(R.drawable.bg_reactor_green)
                    stopPulseAnimation(holder.btnConnect)
                    stopRainbowAnimation(holder.itemView)
                }
            } else {
                holder.btnConnect.text = "安全连接"
                holder.btnConnect.setBackgroundResource(R.drawable.bg_reactor_blue)
                stopPulseAnimation(holder.btnConnect)
                stopRainbowAnimation(holder.itemView)
            }

            // Listeners are set on every bind so they capture the node this holder shows now, not
            // one it held before.
            holder.btnConnect.setOnClickListener { handleNodeClick(node) }
            holder.btnDelete.setOnClickListener { showDeleteDialog(node) }
            holder.btnEdit.setOnClickListener { showEditDialog(node) }
        }

        /**
         * In relay mode the exit is matched by exact config string in preferences, so any node
         * whose config equals the stored one counts as the exit. Outside relay mode, the
         * database's isSelected flag decides.
         */
        private fun isNodeSelectedAsExit(node: VpnNode): Boolean {
            val isRelayMode = Preferences.getBool(requireContext(), "relay_enabled", false)
            return if (isRelayMode) {
                Preferences.getBool(requireContext(), "relay_exit_enabled", false) &&
                        Preferences.getString(requireContext(), "relay_exit_config", "") == node.config
            } else {
                node.isSelected
            }
        }

        private fun handleNodeClick(node: VpnNode) {
            val isRelayMode = Preferences.getBool(requireContext(), "relay_enabled", false)
            if (isRelayMode) {
                // In relay mode only SOCKS5 nodes can become the exit, compared
                // case-insensitively. Other types get a dialog and never start the VPN. The running
                // exit's row stops it.
                if (isNodeSelectedAsExit(node) && running) {
                    stopVpn()
                } else if (node.type.uppercase() == "SOCKS5") {
                    // The three exit preferences are written before the start is requested. Unlike
                    // normal mode, the node's database selection and the shared config preference
                    // are left unchanged.
                    Preferences.putBool(requireContext(), "relay_exit_enabled", true)
                    Preferences.putString(requireContext(), "relay_exit_type", "SOCKS5")
                    Preferences.putString(requireContext(), "relay_exit_config", node.config)
                    startVpnWithCheck()
                } else {
                    AlertDialog.Builder(requireContext())
                        .setTitle("AES-256-GCM约束")
                        .setMessage("加密浏览开启时，只允许选择 SOCKS5节点 作为出口。")
                        .setPositiveButton("确定", null).show()
                }
            } else {
                // 普通模式：切换连接
                if (node.isSelected && running) {
                    // 点击已选中的节点且正在运行 -> 停止
                    stopVpn()
                } else {
                    // 点击未选中的节点或未运行 -> 连接
                    selectAndConnect(node)
                }
            }
        }

        /**
         * The animator is kept in a view tag so repeated binds of a running row do not stack
         * animators, and a second call returns early. The button scales to 1.08 and fades to 0.7
         * alpha over 1000 ms, then reverses, without end.
         */
        private fun startPulseAnimation(view: View) {
            val existing = view.getTag(R.id.tag_pulse_anim) as? ObjectAnimator
            if (existing != null) return
            val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.08f)
            val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.08f)
            val alpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.7f)
            val pulse = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY, alpha).apply {
                duration = 1000
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
            view.setTag(R.id.tag_pulse_anim, pulse)
        }

        /**
         * Cancel leaves the view at whatever scale and alpha it had reached, so they are reset to
         * 1 here. With no tagged animator, nothing is touched.
         */
        private fun stopPulseAnimation(view: View) {
            val existing = view.getTag(R.id.tag_pulse_anim) as? ObjectAnimator
            if (existing != null) {
                existing.cancel()
                view.scaleX = 1.0f
                view.scaleY = 1.0f
                view.alpha = 1.0f
                view.setTag(R.id.tag_pulse_anim, null)
            }
        }

        /**
         * Seven stops at alpha 51 of 255, with the first and last the same, form the background.
         * The gradient center sweeps from 0 to 1 every 4000 ms and restarts, and each frame
         * reassigns the drawable as the view's background. The corner radius is 16 dp in pixels,
         * for example 32 px at density 2.
         */
        private fun startRainbowAnimation(view: View) {
            val existing = view.getTag(R.id.tag_rainbow_anim) as? ValueAnimator
            if (existing != null) return
            val colors = intArrayOf(Color.argb(51, 255, 0, 0), Color.argb(51, 255, 255, 0), Color.argb(51, 0, 255, 0), Color.argb(51, 0, 255, 255), Color.argb(51, 0, 0, 255), Color.argb(51, 255, 0, 255), Color.argb(51, 255, 0, 0))
            val gd = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors).apply {
                cornerRadius = resources.displayMetrics.density * 16
            }
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 4000
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { anim ->
                    val value = anim.animatedValue as Float
                    gd.setGradientCenter(value, 0.5f)
                    view.background = gd
                }
                start()
            }
            view.setTag(R.id.tag_rainbow_anim, animator)
        }

        /**
         * Restores the card background only when an animation was running, so idle rows keep
         * whatever background they already had.
         */
        private fun stopRainbowAnimation(view: View) {
            val animator = view.getTag(R.id.tag_rainbow_anim) as? ValueAnimator
            if (animator != null) {
                animator.cancel()
                view.setTag(R.id.tag_rainbow_anim, null)
                view.setBackgroundResource(R.drawable.bg_glass_card)
            }
        }

        /**
         * On a worker thread, marks the node selected and stores its config under the shared
         * config key. It then reloads the list so the isSelected flags match the database before
         * the start is requested. Latencies are kept, because no new test round runs here.
         */
        private fun selectAndConnect(node: VpnNode) {
            thread {
                val db = ProxyLogDatabase.getInstance(requireContext())
                db.vpnNodeDao().selectNode(node.id)
                Preferences.putString(requireContext(), Constants.PREFERENCE_CONFIG_KEY, node.config)
                val newNodes = db.vpnNodeDao().getAll()
                activity?.runOnUiThread {
                    allNodes.clear()
                    allNodes.addAll(newNodes)
                    notifyDataSetChanged()
                    startVpnWithCheck()
                }
            }
        }

        /**
         * On a worker thread, applies the rename to the node object and writes it, then loadNodes
         * reloads from the database. Cancel just closes the dialog.
         */
        private fun showEditDialog(node: VpnNode) {
            val input = EditText(requireContext()).apply { setText(node.name) }
            AlertDialog.Builder(requireContext()).setTitle("编辑备注").setView(input).setPositiveButton("保存") { _, _ ->
                thread {
                    node.name = input.text.toString()
                    ProxyLogDatabase.getInstance(requireContext()).vpnNodeDao().update(node)
                    loadNodes()
                }
            }.setNegativeButton("取消", null).show()
        }

        /**
         * Deletes the node on a worker thread after confirmation, then reloads. The node's latency
         * entry stays in the map.
         */
        private fun showDeleteDialog(node: VpnNode) {
            AlertDialog.Builder(requireContext()).setTitle("确认删除").setMessage("删除后无法恢复，确定吗？").setPositiveButton("删除") { _, _ ->
                thread {
                    ProxyLogDatabase.getInstance(requireContext()).vpnNodeDao().delete(node)
                    loadNodes()
                }
            }.setNegativeButton("取消", null).show()
        }

        /**
         * Clears both animations from a holder leaving the screen, because the start methods skip
         * views that still carry an animator tag.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            stopPulseAnimation(holder.btnConnect)
            stopRainbowAnimation(holder.itemView)
        }

        /**
         * Counts the shared list, so the count reflects allNodes after any in-place reload.
         */
        override fun getItemCount() = nodes.size

        /**
         * Looks up the row's views once per holder instead of on every bind.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val name: TextView = itemView.findViewById(R.id.nodeName)
            val type: TextView = itemView.findViewById(R.id.nodeType)
            val latency: TextView = itemView.findViewById(R.id.nodeLatency)
            val btnConnect: Button = itemView.findViewById(R.id.btnConnect)
            val btnEdit: ImageButton = itemView.findViewById(R.id.btnEdit)
            val btnDelete: ImageButton = itemView.findViewById(R.id.btnDelete)
        }
    }
}
