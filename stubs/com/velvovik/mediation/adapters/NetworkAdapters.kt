// Stand-in for mediation-network adapters (ad networks are not rebuilt here): one plain adapter
// that initializes at once, under the class names AdNetwork looks for AdMob and IronSource.
package com.velvovik.mediation.adapters

import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInitAdRequest

open class StubNetworkAdapter : MediationAdapterBase() {
    override fun getActivityClass(): Class<*> = javaClass

    override fun getAdapterVersion(): String = "1.0.0"

    override fun getSDKVersion(): String = "1.0.0"

    override fun initAds(request: MediationInitAdRequest) {
        request.onSuccess()
    }
}

class AdMobAdapter : StubNetworkAdapter()

class IronSourceAdapter : StubNetworkAdapter()
