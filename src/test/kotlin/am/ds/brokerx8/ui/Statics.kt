package am.ds.brokerx8.ui

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.work.impl.WorkManagerImpl

/**
 * Drops what statics keep of an earlier test's application: the view model factory's, and the
 * WorkManager that the app then starts afresh on its own configuration.
 */
fun freshStatics() {
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
}
