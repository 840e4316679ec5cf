// Stand-in for androidx.media3.exoplayer.drm (not served here): only the provider type the app's
// media source factory accepts. No DRM is played.
package androidx.media3.exoplayer.drm

interface DrmSessionManagerProvider
