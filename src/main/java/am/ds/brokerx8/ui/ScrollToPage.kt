/*
 * Suspends until the pager jumps straight to the given page.
 */
package am.ds.brokerx8.ui

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToPage(pager: PagerState, page: Int) {
    pager.scrollToPage(page)
}
