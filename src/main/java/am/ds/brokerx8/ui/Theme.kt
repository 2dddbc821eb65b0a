/*
 * Sets up the app's Material 3 colors: a fixed light scheme and a fixed dark scheme, plus a
 * composable wrapper that picks one from the system dark-mode setting and supplies it to
 * everything inside it. Four status colors sit outside both schemes, so they do not switch with
 * the theme. Only content placed inside BrokerTheme sees these schemes through
 * MaterialTheme.colorScheme.
 */
package am.ds.brokerx8.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not passed here, such as error and onError, keep lightColorScheme's default values.
 * surfaceTint repeats primary, and inversePrimary is the dark scheme's primary (0xff9cc4f5), so
 * the two schemes mirror each other.
 */
private val Light = lightColorScheme(
    primary = Color(0xff1b589f),
    onPrimary = Color(0xffffffff),
    primaryContainer = Color(0xffd6e4f7),
    onPrimaryContainer = Color(0xff0a2a52),
    secondary = Color(0xff3e7fc5),
    onSecondary = Color(0xffffffff),
    secondaryContainer = Color(0xffdce8f7),
    onSecondaryContainer = Color(0xff0f2f55),
    tertiary = Color(0xff1f7a99),
    onTertiary = Color(0xffffffff),
    tertiaryContainer = Color(0xffd2eef7),
    onTertiaryContainer = Color(0xff002b3a),
    background = Color(0xfff8fafd),
    onBackground = Color(0xff191c20),
    surface = Color(0xfff8fafd),
    onSurface = Color(0xff191c20),
    surfaceVariant = Color(0xffe1e8f2),
    onSurfaceVariant = Color(0xff43505f),
    outline = Color(0xff73808f),
    inverseOnSurface = Color(0xffeff1f6),
    inverseSurface = Color(0xff2e3136),
    inversePrimary = Color(0xff9cc4f5),
    surfaceBright = Color(0xfff8fafd),
    surfaceContainerLowest = Color(0xffffffff),
    surfaceContainerLow = Color(0xfff2f6fb),
    surfaceContainer = Color(0xffecf1f8),
    surfaceContainerHigh = Color(0xffe6ecf5),
    surfaceContainerHighest = Color(0xffe0e7f1),
    surfaceDim = Color(0xffd8dee7),
    surfaceTint = Color(0xff1b589f),
    outlineVariant = Color(0xffc3ccd8),
)


/**
 * Mirrors Light: inversePrimary here is Light's primary (0xff1b589f), and on/container pairs swap.
 * For example, onPrimaryContainer 0xffd6e4f7 is Light's primaryContainer.
 */
private val Dark = darkColorScheme(
    primary = Color(0xff9cc4f5),
    onPrimary = Color(0xff002e5c),
    primaryContainer = Color(0xff0e3f73),
    onPrimaryContainer = Color(0xffd6e4f7),
    secondary = Color(0xffa9c8ec),
    onSecondary = Color(0xff0f2f55),
    secondaryContainer = Color(0xff274669),
    onSecondaryContainer = Color(0xffdce8f7),
    tertiary = Color(0xff86d1ec),
    onTertiary = Color(0xff00354a),
    tertiaryContainer = Color(0xff004d67),
    onTertiaryContainer = Color(0xffd2eef7),
    background = Color(0xff0f1419),
    onBackground = Color(0xffe1e3e8),
    surface = Color(0xff0f1419),
    onSurface = Color(0xffe1e3e8),
    surfaceVariant = Color(0xff3f4854),
    onSurfaceVariant = Color(0xffc3ccd8),
    outline = Color(0xff8d96a2),
    inverseOnSurface = Color(0xff2e3136),
    inverseSurface = Color(0xffe1e3e8),
    inversePrimary = Color(0xff1b589f),
    surfaceBright = Color(0xff353a41),
    surfaceContainerLowest = Color(0xff0a0f14),
    surfaceContainerLow = Color(0xff171c22),
    surfaceContainer = Color(0xff1b2128),
    surfaceContainerHigh = Color(0xff252b33),
    surfaceContainerHighest = Color(0xff30363e),
    surfaceDim = Color(0xff0f1419),
    surfaceTint = Color(0xff9cc4f5),
    outlineVariant = Color(0xff3f4854),

)

/**
 * These are not part of any ColorScheme, so BrokerTheme never swaps them. A caller has to choose
 * the Light or Dark value itself, for example by checking isSystemInDarkTheme().
 */
val ProcessedLight = Color(0xff1a7f37)
val ProcessedDark = Color(0xff56d364)
val WaitingLight = Color(0xff9a6700)
val WaitingDark = Color(0xffe3b341)

@Composable
fun BrokerTheme(
    content: @Composable () -> Unit
) {
    // isSystemInDarkTheme is read during composition, so a change to the system setting recomposes
    // this and swaps the whole scheme.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) Dark else Light,
        content = content,
    )
}
