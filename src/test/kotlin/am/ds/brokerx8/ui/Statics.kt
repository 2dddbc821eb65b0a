/*
 * A test helper, run at the start of each UI test, that clears three library singletons by
 * reflection so that nothing carries over from an earlier test's application.
 */
package am.ds.brokerx8.ui

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.work.impl.WorkManagerImpl

/**
 * Drops what statics keep of an earlier test's application: the view model factory's, FileProvider's
 * roots (made from that application's data folder), and the WorkManager that the app then starts
 * afresh on its own configuration.
 */
fun freshStatics() {
    // A null receiver sets the private static field.
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
}
