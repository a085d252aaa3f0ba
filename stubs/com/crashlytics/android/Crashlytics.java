// Stands in for the Crashlytics kit that main hands to Fabric.with; nothing is reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit
{
}
