// Stand-in for Adjust's SDK, an ad attribution service whose device ID comes from its server, which
// can't be had here. Only the member the app calls; the ID is made once per process.
package com.adjust.sdk

import java.util.UUID

object Adjust {
    private val adid = UUID.randomUUID().toString()

    /**
     * Never null here, unlike Adjust's ID before attribution.
     */
    @JvmStatic
    fun getAdid(): String = adid
}
