// Stands in for the Fabric SDK's Kit: the base of the parts that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit
{
}
