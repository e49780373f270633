// Stand-in for the Fabric SDK, which is not served here: the type of the kits Fabric.with takes.
package io.fabric.sdk.android;

/**
 * A kit that Fabric starts. Crashlytics is the only one the app hands over.
 */
public abstract class Kit {
}
