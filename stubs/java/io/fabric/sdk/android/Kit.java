/*
 * Stand-in for Fabric's Kit: one part of the SDK that Fabric starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
