package source

/** Names a media period by its timeline period's uid, so it can be found in a later timeline. */
data class PeriodId(val periodUid: Any)
