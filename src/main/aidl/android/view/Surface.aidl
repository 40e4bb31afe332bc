// Declares the framework class for IP2PSRemote.setSurface (as the SDK's framework.aidl does).
package android.view;

parcelable Surface;
