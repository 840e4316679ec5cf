// Stand-in for androidx.activity's result contracts (not served here): only the permission
// request the app makes.
package androidx.activity.result.contract

abstract class ActivityResultContract<I, O>

class ActivityResultContracts {
    class RequestPermission : ActivityResultContract<String, Boolean>()
}
