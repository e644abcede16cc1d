// Stand-in for Crashlytics (a crash service, not served): a kit that Fabric starts.
package com.crashlytics.android

import io.fabric.sdk.android.Kit

class Crashlytics : Kit()
