/*
 * Reads and writes single typed values in one private SharedPreferences file, whose name comes
 * from the config_preference string resource. Every method reopens that file through the Context
 * it is given, so callers need no setup beforehand. Getters return the supplied default when the
 * key is absent. Setters write one key per call.
 */
package `fun`.norvotor.norvotor4android.storage

import android.content.Context

import com.kamis.proxy.R

open class Preferences {
    companion object {
        fun putString(context: Context, k: String, v: String) {
            val sharedPref =
                context.getSharedPreferences(
                    context.getString(R.string.config_preference),
                    Context.MODE_PRIVATE
                )
            with(sharedPref.edit()) {
                putString(k, v)
                // commit writes to disk on the calling thread before returning, so a read made
                // right after this call sees the new value.
                commit()
            }
        }

        /**
         * A null default is allowed here even though the return type is not nullable.
         */
        fun getString(context: Context, k: String, defaultValue: String?): String {
            val sharedPref = context.getSharedPreferences(
                context.getString(R.string.config_preference), Context.MODE_PRIVATE
            )
            // The Elvis chain keeps the result non-null: with the key missing and defaultValue
            // null, getString returns null and the method returns "".
            return sharedPref.getString(k, defaultValue) ?: defaultValue ?: ""
        }

        fun putBool(context: Context, k: String, v: Boolean) {
            val sharedPref =
                context.getSharedPreferences(
                    context.getString(R.string.config_preference),
                    Context.MODE_PRIVATE
                )
            with(sharedPref.edit()) {
                putBoolean(k, v)
                commit()
            }
        }

        fun getBool(context: Context, k: String, defaultValue: Boolean): Boolean {
            val sharedPref = context.getSharedPreferences(
                context.getString(R.string.config_preference), Context.MODE_PRIVATE
            )
            // The Android SharedPreferences getters throw ClassCastException when the key holds a
            // value of another type, for example one stored with putInt.
            return sharedPref.getBoolean(k, defaultValue)
        }

        fun putInt(context: Context, k: String, v: Int) {
            val sharedPref =
                context.getSharedPreferences(
                    context.getString(R.string.config_preference),
                    Context.MODE_PRIVATE
                )
            with(sharedPref.edit()) {
                putInt(k, v)
                commit()
            }
        }

        fun getInt(context: Context, k: String, defaultValue: Int): Int {
            val sharedPref = context.getSharedPreferences(
                context.getString(R.string.config_preference), Context.MODE_PRIVATE
            )
            return sharedPref.getInt(k, defaultValue)
        }

        fun putLong(context: Context, k: String, v: Long) {
            val sharedPref =
                context.getSharedPreferences(
                    context.getString(R.string.config_preference),
                    Context.MODE_PRIVATE
                )
            with(sharedPref.edit()) {
                putLong(k, v)
                commit()
            }
        }

        fun getLong(context: Context, k: String, defaultValue: Long): Long {
            val sharedPref = context.getSharedPreferences(
                context.getString(R.string.config_preference), Context.MODE_PRIVATE
            )
            return sharedPref.getLong(k, defaultValue)
        }
    }
}
