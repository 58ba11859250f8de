package `fun`.norvotor.norvotor4android

import android.app.Application
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.kamis.proxy.R
import `fun`.norvotor.norvotor4android.common.SingletonHolder
import `fun`.norvotor.norvotor4android.storage.Preferences
import `fun`.norvotor.norvotor4android.storage.ProxyLogDatabase
import `fun`.norvotor.norvotor4android.storage.VpnNodeDao
import `fun`.norvotor.norvotor4android.ui.AddNodeFragment
import `fun`.norvotor.norvotor4android.ui.MainActivity
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Runs the app from its launcher activity; the test plays the user and the host. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var activity: MainActivity

    @Before
    fun setUpHost() {
        Host.bindRoomService()
        Preferences.putString(app, app.getString(R.string.local_dns), "127.0.0.1")
    }

    /** Robolectric keeps one JVM for all tests, where each app process would start with no database. */
    @After
    fun closeDatabase() {
        val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(ProxyLogDatabase) as ProxyLogDatabase?)?.close()
        instance.set(ProxyLogDatabase, null)
    }

    protected fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs query off the main thread, where Room allows it. */
    protected fun <T> db(query: (VpnNodeDao) -> T): T {
        var result: T? = null
        thread { result = query(ProxyLogDatabase.getInstance(app).vpnNodeDao()) }.join()
        @Suppress("UNCHECKED_CAST") return result as T
    }

    protected fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    protected fun openAddScreen() {
        activity.findViewById<Button>(R.id.addNodeButton).performClick()
        Host.waitFor { screen() is AddNodeFragment }
    }

    /** Names of the list's rows, top to bottom. */
    protected fun names(): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.nodeRecyclerView)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.nodeName).text.toString() }
    }

    /** The shown row of the node named name, once the list holds it. */
    protected fun row(name: String): View {
        val list = activity.findViewById<RecyclerView>(R.id.nodeRecyclerView)
        var found: View? = null
        Host.waitFor {
            found = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.nodeName).text == name }
            found != null
        }
        return found!!
    }

    protected fun text(name: String, id: Int) = row(name).findViewById<TextView>(id).text.toString()

    protected fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    protected fun closedPort() = ServerSocket(0).use { it.localPort }

    protected fun socks(host: String, port: Int) =
        """{"outbounds":[{"protocol":"socks","settings":{"servers":[{"address":"$host","port":$port}]},"tag":"proxy"}]}"""
}
