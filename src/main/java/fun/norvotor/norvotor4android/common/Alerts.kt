package `fun`.norvotor.norvotor4android.common

import android.content.Context

import androidx.appcompat.app.AlertDialog

fun Context.showAlert(message: String) {
    AlertDialog.Builder(this).setMessage(message).setPositiveButton("确定", null).show()
}
