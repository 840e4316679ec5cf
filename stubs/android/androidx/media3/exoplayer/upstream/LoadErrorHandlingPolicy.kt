// Stand-in for androidx.media3.exoplayer.upstream (not served here): only the policy type the app's
// media source factory accepts. The stand-in player does not retry loads.
package androidx.media3.exoplayer.upstream

interface LoadErrorHandlingPolicy
