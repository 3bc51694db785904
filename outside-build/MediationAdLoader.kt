/*
 * Coordinates one ad load across a set of mediation handlers and picks the winning unit by its
 * request floor. loadAd stores the requesting container and may narrow the work to a single
 * bidding handler. startRequests then tells each eligible handler to load, passing this loader as
 * the callback. selectWinner waits until every eligible handler is completed, then retries under a
 * lower priority, reports the strongest error, or marks the winner and losers and hands the ad to
 * the container. The container, pendingHandler, priority and floor are shared between these steps,
 * and container is cleared before each final callback so one request ends only once.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.EventHub
import com.velvovik.internal.asString
import com.velvovik.internal.bidding.BiddingHandler
import com.velvovik.internal.content.AdContainer
import com.velvovik.internal.services.Services
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationInternalEventHandler
import com.velvovik.mediation.core.MediationAdLoaderWork
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

internal class MediationAdLoader(
    private val format: AdFormat,
    private val handlers: Array<MediationHandler>,
    private var priority: Int
) : DebugUnit, MediationAdLoaderWork {

    /**
     * Falls back to the format label when no request is in progress, since container is null
     * between loads.
     */
    override val logTag: String
        get() = container?.logTag ?: format.label

    /**
     * Highest floor seen during the current round; only applyFloor raises it, and selectWinner
     * resets it to 0 once it has finished collecting results.
     */
    var floor = 0.0
    private var container: AdContainer? = null
    /**
     * When set, only this handler takes part in loading and selection; null means all handlers do.
     */
    private var pendingHandler: MediationHandler? = null
    private val eventRef = EventHub(null)

    override fun loadAd(request: MediationAdUnitRequest) {
        // Any request that is not an AdContainer fails here with a ClassCastException.
        request as AdContainer

        applyFloor(request.floor)

        // Only the presence of the parameter matters, not its value.
        val onlyBiddingMode = request.getParameter("cas_mediation_bid_only") != null
        if (onlyBiddingMode) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Request use Bidding Only mode")
            }
            // The first BiddingHandler found is used; if none exists, the request falls through to
            // normal mode with all handlers.
            for (mediationHandler in handlers) {
                if (mediationHandler is BiddingHandler) {
                    pendingHandler = mediationHandler
                    this.container = request
                    startRequests()
                    return
                }
            }
        }
        pendingHandler = null
        this.container = request
        startRequests()
    }

    fun startRequests() {
        // Nothing to do when no request is waiting for a result.
        if (container == null) {
            return
        }
        // A pending bidding handler is activated directly and priority drops to 0, so bid-only
        // requests skip the priority steps.
        if (priority > 0) {
            val pHandler = pendingHandler
            if (pHandler == null) {
                if (CAS.settings.debugMode) {
                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag: Begin request with priority $priority")
                }
            } else {
                pHandler.activate()
                priority = 0
            }
        }
        for (handler in handlers) {
            val pendingHandler = pendingHandler
            if (pendingHandler == null || pendingHandler === handler) {
                // Raises the round floor to the floor of the unit the handler currently holds
                // before it starts loading.
                handler.currentUnit()?.let {
                    applyFloor(it.request.floor)
                }
                handler.startLoad(this)
            }
        }
    }

    fun selectWinner() {
        var bestUnit: AdUnit? = null
        var loserUnit: AdUnit? = null
        // Starting below zero lets a unit with a floor of 0 still be picked.
        var biggestFloor = -10.0
        var bestHandler: MediationHandler? = null

        // The highest request floor wins among eligible handlers, and ties keep the earlier
        // handler. loserUnit is the best that got displaced, so floors 1.0, 3.0, 2.0 give the
        // winner 3.0 and loserUnit 1.0.
        for (handler in handlers) {
            val pendingHandler = pendingHandler
            if (pendingHandler == null || pendingHandler === handler) {

                // Any unfinished eligible handler ends this call; the selection only proceeds when
                // it is called again later.
                if (!handler.isCompleted) {
                    if (CAS.settings.debugMode) {
                        Log.println(Log.DEBUG, "CAS.AI", handler.logTag + ": Waiting for completion")
                    }
                    return
                }
                val handlerUnit = handler.currentUnit()
                if (handlerUnit != null) {
                    val handlerPrice = handlerUnit.request.floor
                    if (biggestFloor < handlerPrice) {
                        biggestFloor = handlerPrice
                        loserUnit = bestUnit
                        bestUnit = handlerUnit
                        bestHandler = handler
                    }
                }
            }
        }
        floor = 0.0

        if (bestUnit == null || bestHandler == null) {
            // Error codes are compared across the units of every handler, not just the eligible
            // ones; the highest code wins, and AdError(0) remains if no unit has an error.
            var defaultError = AdError(0)
            for (handler in handlers) {
                for (i in 0 until handler.getUnitCount()) {
                    val unitError = handler.unitAt(i).error
                    if (unitError != null && defaultError.code < unitError.code) {
                        defaultError = unitError
                    }
                }
            }
            // While priority steps remain, another round starts instead of failing.
            if (decrementPriority(false)) {
                startRequests()
                return
            }
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ads status: $defaultError")
            }
            val requester = container
            if (requester != null) {
                // Clearing the container before the callback keeps a later selectWinner from
                // reporting again and lets the callback start a fresh load.
                container = null
                requester.onFailure(defaultError)
            }
            return
        }

        if (CAS.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ads status: Loaded")
        }

        // A success ends priority stepping and activates every handler.
        decrementPriority(true)

        val requester = container
        // Without a container that still has a view, the loaded ad is not delivered and the
        // container gets a null error.
        if (requester == null || requester.containerView() == null) {
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ad Loaded but the Ad Container is not exist")
            }
            container = null
            requester?.setError(null)
            return
        }

        val bestAd = bestUnit.getAd()
        if (bestAd == null) {
            Log.println(Log.ERROR, "CAS.AI", "$logTag: Win unit return null from free ad")
            // Runs the selection again over the same handlers.
            selectWinner()
            return
        }
        // Losers are reported only outside bid-only mode and only when some unit was displaced;
        // each other handler then gets setLoser with the winning unit, even if it holds no current
        // unit.
        if (pendingHandler == null && loserUnit != null) {
            for (handler in handlers) {
                if (handler !== bestHandler) {
                    val handlerUnit = handler.currentUnit()
                    if (handlerUnit != null) {
                        val lossAd = handlerUnit.mediationAd
                        if (CAS.settings.debugMode) {
                            val lossName = if (lossAd == null) "null"
                            else if (lossAd.sourceId == 32) lossAd.sourceName
                            else AdNetwork.getDisplayName(lossAd.sourceId)
                            val lossPrice = Services.priceFormat.format(handlerUnit.request.floor)
                            Log.println(
                                Log.DEBUG, "CAS.AI",
                                "${handler.logTag} > $lossName: Loss with $${lossPrice}"
                            )
                        }
                    }
                    handler.setLoser(bestUnit)
                }
            }
        }

        if (CAS.settings.debugMode) {
            val sourceName = if (bestAd.sourceId == 32) bestAd.sourceName
            else AdNetwork.getDisplayName(bestAd.sourceId)
            val price = Services.priceFormat.format(bestAd.costPerMille)
            Log.println(Log.DEBUG, "CAS.AI", "${bestHandler.logTag} > $sourceName: Won with $${price}")
        }
        bestHandler.setWinner(bestUnit, loserUnit)

        container = null

        // A throwing onLoaded is only logged and does not propagate, because the container was
        // already cleared.
        try {
            requester.onLoaded(bestUnit.request, bestAd)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: On Load success callback failed" + e.asString(StringBuilder(": "))
            )
        }
    }

    fun notifyEvent(unit: AdUnit, handler: MediationHandler) {
        // The hub may hold no target, in which case the event is dropped; level 2 marks a
        // SecondaryMediationHandler and 1 marks any other handler.
        val eventTarget = eventRef.reference?.get() as MediationInternalEventHandler?
        eventTarget?.onEvent(unit, if (handler is SecondaryMediationHandler) 2 else 1)
    }

    fun applyPenalty(sourceId: Int, error: AdError) {
        // Source id 32 is exempt from penalties.
        if (sourceId == 32) {
            return
        }
        // Every unit of every handler with the same source id is reset, given the error and
        // reported as an event.
        for (handler in handlers) {
            for (i in 0 until handler.getUnitCount()) {
                val unit = handler.unitAt(i)
                if (unit.info.source.sourceId == sourceId) {
                    unit.resetRequest()
                    unit.setError(error, true)
                    notifyEvent(unit, handler)
                    Log.println(
                        Log.WARN, "CAS.AI",
                        "${unit.logTag}: Ad Unit get penalty with error: $error"
                    )
                }
            }
        }
    }

    /**
     * Returns true when a priority step was taken. Success or a priority of 100 drops it straight
     * to 0; otherwise it falls by one. For example, priority 2 fails to 1, then to 0, which
     * activates all handlers, and the next failure returns false.
     */
    fun decrementPriority(success: Boolean): Boolean {
        if (priority <= 0) return false
        priority = when {
            success || priority == 100 -> 0
            else -> priority - 1
        }
        if (priority <= 0) {
            for (handler in handlers) {
                handler.activate()
            }
        }
        return true
    }

    /**
     * Keeps the maximum, so a lower value leaves floor unchanged.
     */
    fun applyFloor(value: Double) {
        if (floor < value) {
            floor = value
            if (CAS.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Apply request floor $value")
            }
        }
    }

}
