// Stand-in for Google Play services' advertising ID client: the real one asks Play services on a
// device, which no host here has. Only the members the app calls; the ID is made once per process.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

class AdvertisingIdClient {

    class Info(val id: String)

    companion object {
        private val info = Info(UUID.randomUUID().toString())

        /**
         * Never blocks or throws on the main thread, unlike Play services.
         */
        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info = info
    }
}
