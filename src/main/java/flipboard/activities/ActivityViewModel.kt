package flipboard.activities

import androidx.lifecycle.ViewModel

/** State an activity keeps across its recreation. */
open class ActivityViewModel : ViewModel()
