package `fun`.norvotor.norvotor4android.common

object Constants {
    /** Preference key of the chosen node's config, which SimpleVpnService runs. */
    const val PREFERENCE_CONFIG_KEY = "vpn_config"
}
