package it.quavedor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Restarts automation after a reboot when it was on and the device is paired; direct-boot-aware,
 * so it also runs before the first unlock.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_LOCKED_BOOT_COMPLETED && intent.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }
        val store = ConfigStore(context)
        if (store.isAutomationEnabled() && store.load() != null) {
            AutomationService.start(context, AutomationService.ACTION_RUN)
        }
    }
}
