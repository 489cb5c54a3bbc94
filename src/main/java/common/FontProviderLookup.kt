package common

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import fonts.FontLoader

// The emoji font provider found on the device, with the loader that fetches the font from it.
class FontProviderLookup(val loader: FontLoader) {
    companion object {
        // Only a provider shipped as a system app is trusted to serve fonts to every app.
        fun find(context: Context): FontProviderLookup? {
            val provider = context.packageManager
                .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
                .map { it.providerInfo }
                .firstOrNull { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 } ?: return null
            return FontProviderLookup(FontLoader(context, provider.authority))
        }
    }
}
