// Stand-in for the TUN device, which Robolectric has none of: a shadow of VpnService.Builder,
// declared in src/test/resources/robolectric.properties. Like the real builder, establish() gives
// null while the app holds no VPN permission; else a descriptor on a file that stands for the
// device: the service reads the packets written to it and writes its own packets after them.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val file = File.createTempFile("tun", null)
        device = file
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The device file of the last establish(). */
        @Volatile var device: File? = null
    }
}
