/*
 * Keeps the order screen's icons, button labels, dialog titles and texts as composable lambdas in
 * one object, each built from a string resource. Slot content for buttons takes a RowScope
 * receiver, the empty-order text takes a LazyItemScope receiver, and icons, titles and texts take
 * none, so each lambda fits only the slot type it is declared for. The properties are internal
 * vars, so assigning a new lambda changes what every later reader receives.
 */
package am.ds.brokerx8.ui

import am.ds.brokerx8.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by OrderScreen.kt */
internal object OrderScreenSingletons {
  /**
   * Each lambda is held in a property of this object, so callers reuse one instance instead of
   * creating a new lambda on every recomposition.
   */
  internal var backIcon: @Composable () -> Unit = @Composable {
    // AutoMirrored icons flip in right-to-left layouts, so the arrow keeps pointing back.
    Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack,
        contentDescription = stringResource(R.string.back))
  }

  /**
   * The description is the excel_export string, so accessibility services announce the export
   * action and not the icon's shape.
   */
  internal var shareIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Share, contentDescription =
        stringResource(R.string.excel_export))
  }

  /**
   * Uses the same history_repeat string as repeatLabel, so the icon and the labelled button
   * announce the same action.
   */
  internal var repeatIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Replay, contentDescription =
        stringResource(R.string.history_repeat))
  }

  /**
   * Shares order_delete with deleteLabel, so the icon and the confirm button announce the same
   * action.
   */
  internal var deleteIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Delete, contentDescription =
        stringResource(R.string.order_delete))
  }

  /**
   * The RowScope receiver means this content can only be passed to slots that provide a Row scope,
   * such as button content.
   */
  internal var addItemsLabel: @Composable RowScope.() -> Unit = @Composable {
    // Text alone, with no icon, so this fits any RowScope button slot.
    Text(text = stringResource(R.string.order_add_items))
  }

  /**
   * Puts an icon and a label into one RowScope slot. The Row they land in places them side by
   * side.
   */
  internal var sendIconLabel: @Composable RowScope.() -> Unit = @Composable {
    // The description is null because the Text beside it announces the same label, so screen
    // readers would otherwise read it twice.
    Icon(imageVector = Icons.AutoMirrored.Default.Send, contentDescription = null)
    // The 8.dp start padding separates the label from the icon. The text-only send label has no
    // padding because no icon precedes it.
    Text(text = stringResource(R.string.order_send), modifier = Modifier.padding(start = 8.dp))
  }

  /**
   * orderHeader shows this inside an IconButton, which appears only on editable orders that are
   * not returns.
   */
  internal var changePartnerIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Edit, contentDescription =
        stringResource(R.string.order_change_partner))
  }

  /**
   * orderHeader passes this as the label of the comment OutlinedTextField.
   */
  internal var commentLabel: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.order_comment))
  }

  /**
   * The LazyItemScope receiver means this text is emitted as a lazy list item, padded 16.dp on
   * every side.
   */
  internal var noLinesText: @Composable LazyItemScope.() -> Unit = @Composable {
    // orderListContent passes its item scope to this when the order has no lines.
    Text(text = stringResource(R.string.order_no_lines), modifier = Modifier.padding(16.dp))
  }

  /**
   * Same order_send text as sendIconLabel, but without the icon or its padding.
   */
  internal var sendLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.order_send))
  }

  /**
   * This duplicates the other cancel labels but is a separate instance, so editing it leaves the
   * others unchanged.
   */
  internal var sendCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }

  /**
   * Has no receiver, so it fits dialog title slots and not button slots.
   */
  internal var sendTitle: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.order_send_title))
  }

  /**
   * Same history_repeat text as repeatIcon's description, but as visible button text.
   */
  internal var repeatLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.history_repeat))
  }

  /**
   * A separate cancel instance for the repeat dialog, next to sendCancelLabel and
   * deleteCancelLabel.
   */
  internal var repeatCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }

  /**
   * Pairs with repeatText as the title and body of the repeat confirmation.
   */
  internal var repeatTitle: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.history_repeat_title))
  }

  /**
   * A body text with no receiver, for a dialog's text slot.
   */
  internal var repeatText: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.history_repeat_text))
  }

  /**
   * The single button of the no-partner notice, with no cancel counterpart.
   */
  internal var noPartnerOkLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.ok))
  }

  /**
   * The body text of the notice shown when the order's partner cannot be used.
   */
  internal var noPartnerText: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.history_no_partner))
  }

  /**
   * The neutral choice in the delete dialog, drawn in the default text colour, unlike deleteLabel.
   */
  internal var deleteCancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }

  /**
   * The error color and bold weight set this destructive action apart from the neutral cancel
   * label.
   */
  internal var deleteLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.order_delete), color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.Bold)
  }

  /**
   * The delete dialog's title. deleteLabel and deleteCancelLabel are its two buttons.
   */
  internal var deleteTitle: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.order_delete_title))
  }

  internal var removeLineIcon: @Composable () -> Unit = @Composable {
    // This control shows only an icon, so the description is the only label accessibility services
    // receive.
    Icon(imageVector = Icons.Default.Close, contentDescription =
        stringResource(R.string.order_remove_line))
  }

  /**
   * The location_allow text, for a RowScope button slot.
   */
  internal var locationAllowLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.location_allow))
  }

  /**
   * A separate label from locationAllowLabel, built from the location_turn_on string.
   */
  internal var locationTurnOnLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.location_turn_on))
  }

  /**
   * A general OK label, with the same text as noPartnerOkLabel but a separate instance.
   */
  internal var okLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.ok))
  }

  /**
   * A general cancel label, a fourth instance of the cancel string in this object.
   */
  internal var cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }
}
