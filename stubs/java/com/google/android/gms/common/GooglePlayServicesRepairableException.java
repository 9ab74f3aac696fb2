/*
 * Stand-in for Google Play services' exception thrown when the services need an update or repair.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
