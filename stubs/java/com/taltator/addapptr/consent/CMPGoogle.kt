// Stand-in for the AATKit ad SDK's Google CMP wrapper (see com/taltator/addapptr/AATKit.kt).
package com.taltator.addapptr.consent

import android.app.Activity

class CMPGoogle(val activity: Activity)
