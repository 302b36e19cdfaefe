// Stand-in for the AATKit ad SDK's Google CMP wrapper (see com/intentsoftware/addapptr/AATKit.kt).
package com.intentsoftware.addapptr.consent

import android.app.Activity

class CMPGoogle(val activity: Activity)
