package `fun`.norvotor.norvotor4android.common

import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.kamis.proxy.R

/**
 * The dialog brings its own theme, so any Context can show it, e.g. the one a BroadcastReceiver
 * is handed.
 */
fun Context.showAlert(message: String) {
    AlertDialog.Builder(this, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
        .setMessage(message).setPositiveButton("确定", null).show()
}
