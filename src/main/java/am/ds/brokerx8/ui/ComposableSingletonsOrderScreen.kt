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
internal object `ComposableSingletons$OrderScreenKt` {
  /**
   * Each lambda is held in a property of this object, so callers reuse one instance instead of
   * creating a new lambda on every recomposition.
   */
  internal var `lambda$-433748981`: @Composable () -> Unit = @Composable {
    // AutoMirrored icons flip in right-to-left layouts, so the arrow keeps pointing back.
    Icon(imageVector = Icons.AutoMirrored.Default.ArrowBack,
        contentDescription = stringResource(R.string.back))
  }

  internal var `lambda$-981900553`: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Share, contentDescription =
        stringResource(R.string.excel_export))
  }

  internal var `lambda$1721000430`: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Replay, contentDescription =
        stringResource(R.string.history_repeat))
  }

  internal var `lambda$1324704028`: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Delete, contentDescription =
        stringResource(R.string.order_delete))
  }

  /**
   * The RowScope receiver means this content can only be passed to slots that provide a Row scope,
   * such as button content.
   */
  internal var `lambda$-161818548`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.order_add_items))
  }

  internal var `lambda$-1801153906`: @Composable RowScope.() -> Unit = @Composable {
    // The description is null because the Text beside it announces the same label, so screen
    // readers would otherwise read it twice.
    Icon(imageVector = Icons.AutoMirrored.Default.Send, contentDescription = null)
    // The 8.dp start padding separates the label from the icon. The text-only send label has no
    // padding because no icon precedes it.
    Text(text = stringResource(R.string.order_send), modifier = Modifier.padding(start = 8.dp))
  }

  internal var `lambda$160970130`: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Default.Edit, contentDescription =
        stringResource(R.string.order_change_partner))
  }

  internal var `lambda$1081753236`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.order_comment))
  }

  /**
   * The LazyItemScope receiver means this text is emitted as a lazy list item, padded 16.dp on
   * every side.
   */
  internal var `lambda$413802089`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.order_no_lines), modifier = Modifier.padding(16.dp))
  }

  internal var `lambda$1974148032`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.order_send))
  }

  /**
   * This duplicates the other cancel labels but is a separate instance, so editing it leaves the
   * others unchanged.
   */
  internal var `lambda$-161735170`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }

  internal var `lambda$-1889974503`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.order_send_title))
  }

  internal var `lambda$-201181833`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.history_repeat))
  }

  internal var `lambda$209428533`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }

  internal var `lambda$1523773072`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.history_repeat_title))
  }

  internal var `lambda$-418405393`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.history_repeat_text))
  }

  internal var `lambda$-1024863304`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.ok))
  }

  internal var `lambda$-1242086864`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.history_no_partner))
  }

  internal var `lambda$-1437934409`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }

  /**
   * The error color and bold weight set this destructive action apart from the neutral cancel
   * label.
   */
  internal var `lambda$-1848544775`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.order_delete), color = MaterialTheme.colorScheme.error,
        fontWeight = FontWeight.Bold)
  }

  internal var `lambda$-123589870`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.order_delete_title))
  }

  internal var `lambda$740353093`: @Composable () -> Unit = @Composable {
    // This control shows only an icon, so the description is the only label accessibility services
    // receive.
    Icon(imageVector = Icons.Default.Close, contentDescription =
        stringResource(R.string.order_remove_line))
  }

  internal var `lambda$754528329`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.location_allow))
  }

  internal var `lambda$2072557696`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.location_turn_on))
  }

  internal var `lambda$20095564`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.ok))
  }

  internal var `lambda$-1953069814`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }
}
