// Stand-in for the Crashlytics kit, which no registry serves: the kit Fabric.with is handed.
package com.crashlytics.android

class Crashlytics
