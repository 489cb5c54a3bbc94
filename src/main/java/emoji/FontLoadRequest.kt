package emoji

import android.content.Context

// A request to load the emoji font for the app of this context.
class FontLoadRequest(val context: Context)
