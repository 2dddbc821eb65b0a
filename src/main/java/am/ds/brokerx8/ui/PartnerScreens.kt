package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
private fun PartnersTitle() {
    Text(stringResource(R.string.partners_title))
}

@Composable
private fun PaymentsIcon() {
    // This icon carries its own description because no text accompanies it here, so it is the only
    // thing accessibility services can announce.
    Icon(Icons.Default.Payments, contentDescription = stringResource(R.string.payments_title))
}

@Composable
private fun BackIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts, so "back" still points toward the
    // leading edge.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
}

/**
 * The RowScope receiver means this can only be called inside a row-shaped slot such as a button's
 * content. The 8 dp start padding keeps the text from touching the icon.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.PaymentAddButtonContent() {
    // The icon is passed a null content description because the text beside it already names the
    // action, so accessibility services read the label once rather than twice.
    Icon(Icons.Default.Payments, null)
    Text(stringResource(R.string.payment_add), modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.PartnerReportButtonContent() {
    Icon(Icons.AutoMirrored.Filled.ReceiptLong, null)
    Text(stringResource(R.string.partner_report), modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.HistoryButtonContent() {
    Icon(Icons.Default.History, null)
    Text(stringResource(R.string.history_title), modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.NewOrderButtonContent() {
    Icon(Icons.Default.Add, null)
    Text(stringResource(R.string.order_new), modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.NewReturnButtonContent() {
    Icon(Icons.AutoMirrored.Filled.Undo, null)
    Text(stringResource(R.string.return_new), modifier = Modifier.padding(start = 8.dp))
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.ReturnsButtonContent() {
    Icon(Icons.Default.History, null)
    Text(stringResource(R.string.returns_title), modifier = Modifier.padding(start = 8.dp))
}

/**
 * The LazyItemScope receiver limits this header to use as an item inside a lazy list.
 */
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.PartnerPaymentsHeader() {
    Text(
        stringResource(R.string.partner_payments),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall
    )
    HorizontalDivider()
}

@Composable
private fun PaymentConfirmTitle() {
    Text(stringResource(R.string.payment_confirm_title))
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.PaymentSaveButtonText() {
    Text(stringResource(R.string.payment_save))
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.CancelButtonText() {
    Text(stringResource(R.string.cancel))
}

@Composable
private fun PaymentTitle() {
    Text(stringResource(R.string.payment_title))
}

@Composable
private fun PaymentAmountLabel() {
    Text(stringResource(R.string.payment_amount))
}

@Composable
private fun PaymentCommentLabel() {
    Text(stringResource(R.string.payment_comment))
}

@Composable
private fun PaymentDeleteTitle() {
    Text(stringResource(R.string.payment_delete_title))
}

@Composable
private fun PaymentDeleteText() {
    Text(stringResource(R.string.payment_delete_text))
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.OrderDeleteButtonText() {
    // The error color marks this as a destructive action, setting it apart from the neutral cancel
    // text.
    Text(stringResource(R.string.order_delete), color = MaterialTheme.colorScheme.error)
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.PaymentRetryButtonText() {
    Text(stringResource(R.string.payment_retry))
}

@Composable
private fun PaymentsTitleText() {
    Text(stringResource(R.string.payments_title))
}

@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.HeaderSpacer() {
    Spacer(Modifier.height(8.dp))
}
