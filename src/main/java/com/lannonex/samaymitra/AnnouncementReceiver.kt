/*
 * Turns an alarm broadcast into a foreground-service start, passing on the companion id that
 * AlarmScheduler put on the intent to TimeCompanionService.
 */
package com.lannonex.samaymitra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class AnnouncementReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("SAMAY_MITRA", "AnnouncementReceiver triggered")

        val companionId = intent.getLongExtra("companionId", -1L)

        Log.d("SAMAY_MITRA", "Companion ID = $companionId")

        // A missing id reads as -1, so the broadcast is dropped without starting the service.
        if (companionId == -1L) return

        val serviceIntent = Intent(
            context,
            TimeCompanionService::class.java
        ).apply {
            putExtra(TimeCompanionService.EXTRA_COMPANION_ID, companionId)
        }

        context.startForegroundService(serviceIntent)
    }
}
