/*
 * Shared Compose building blocks for the app's screens: a light and dark theme, a gradient button,
 * a status pill coloured by keywords, a pulsing placeholder list, cards, label rows, headers, an
 * empty-state view, a top bar and an offline banner. rememberLoader ties one Loader to a path and
 * starts loading it. Loaded then reads that loader's data, error and refreshing state to show the
 * list, an error with retry, or the skeleton, and LoadedScreen wraps that in a Scaffold under Bar.
 * BlueA is shared by the light theme, the button gradient and the pill fallback.
 */
package com.velvario.app

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import kotlinx.coroutines.launch

// ── Brand colours: blue gradient accent over Material 3 ──
val Teal = Color(0xFF20586E)
val BlueA = Color(0xFF2F7FD8)
val BlueB = Color(0xFF1F5FBF)
/**
 * The gradient runs left to right from BlueA to BlueB, so changing BlueA alters both the light
 * theme's primary colour and every GradientButton.
 */
val BlueGrad = Brush.horizontalGradient(listOf(BlueA, BlueB))

@Composable
fun RITheme(content: @Composable () -> Unit) {
    // The scheme follows the system dark setting each time this recomposes; only the roles listed
    // below are overridden, and every other role keeps its Material default.
    val dark = isSystemInDarkTheme()
    val cs = if (dark) darkColorScheme(
        primary = Color(0xFF6FB3E8),
        secondary = Teal,
        background = Color(0xFF0C1215),
        surface = Color(0xFF121A1E)
    ) else lightColorScheme(
        primary = BlueA,
        secondary = Teal,
        background = Color(0xFFF2F4F6),
        surface = Color.White,
        surfaceContainerLow = Color.White
    )
    MaterialTheme(colorScheme = cs, content = content)
}

/* Primary button with the blue gradient background. */
@Composable
fun GradientButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, busy: Boolean = false, onClick: () -> Unit) {
    // The Button's own container stays transparent even when disabled, and its content padding is
    // zeroed, so the inner Box can paint the gradient edge to edge; busy disables clicks just as
    // enabled = false does, so taps during work do nothing.
    Button(
        onClick = onClick, modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !busy, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, disabledContainerColor = Color.Transparent),
        contentPadding = PaddingValues()
    ) {
        // Dimming depends only on enabled: a busy but enabled button stays at full opacity while
        // the white spinner replaces the text, whereas enabled = false halves the alpha.
        Box(Modifier.fillMaxSize().alpha(if (enabled) 1f else .5f).background(BlueGrad, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
            if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
fun Pill(text: String) {
    // Lowercasing and splitting on runs of non-word characters yields whole words, e.g.
    // "In-Progress" becomes ["in", "progress"], which matches the amber list.
    val w = text.lowercase().split(Regex("\\W+"))
    val c = when {
        // Matching is by whole word, and the first list that matches wins. "Disconnected" and
        // "Unpaid" are not green, and "Overdue, high" turns red before the amber check.
        listOf("paid", "online", "resolved", "closed", "verified", "connected").any { it in w } -> Color(0xFF1E9E58)
        listOf("overdue", "offline", "dead", "down", "urgent", "rejected", "error").any { it in w } -> Color(0xFFD64545)
        // Text that matches none of the three lists, such as "New", falls through to BlueA.
        listOf("pending", "waiting", "partial", "high", "progress", "unknown").any { it in w } -> Color(0xFFE08A00)
        else -> BlueA
    }
    // The pill's background is its colour at 14% alpha behind text in the full colour;
    // RoundedCornerShape(50) makes the ends fully round.
    Text(
        text, modifier = Modifier.background(c.copy(alpha = .14f), RoundedCornerShape(50)).padding(horizontal = 9.dp, vertical = 3.dp),
        color = c, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1
    )
}

@Composable
fun Skeleton() {
    // The placeholder alpha animates from 0.12 to 0.3 over 800 ms and back, for as long as
    // Skeleton stays composed; all seven rows read the same value, so they pulse together.
    val t = rememberInfiniteTransition(label = "s")
    val a by t.animateFloat(
        0.12f, 0.3f,
        infiniteRepeatable(tween(800), RepeatMode.Reverse), label = "a"
    )
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Seven fixed placeholder cards, each with a 180 dp and a 110 dp bar, stand in for list
        // rows; the count does not depend on the data being loaded.
        repeat(7) {
            Column(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Box(
                    Modifier.width(180.dp).height(14.dp).background(Color.Gray.copy(alpha = a), RoundedCornerShape(4.dp))
                )
                Box(
                    Modifier.width(110.dp).height(10.dp).background(Color.Gray.copy(alpha = a), RoundedCornerShape(4.dp))
                )
            }
        }
    }
}

// ── Elevated card; clickable only when onClick is given ──
@Composable
fun Card(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // Padding applied after fillMaxWidth makes the card the full width less 16 dp on each side,
    // and stacked cards sit 10 dp apart because each has 5 dp above and below.
    val m = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp)
    val shape = RoundedCornerShape(14.dp)
    val colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface)
    val elevation = CardDefaults.elevatedCardElevation(defaultElevation = 1.dp)
    // ElevatedCard's clickable overload needs a non-null onClick, so the null case uses the plain
    // overload; both lay the content out in the same 14 dp padded Column.
    if (onClick != null) ElevatedCard(onClick = onClick, modifier = m, shape = shape, colors = colors, elevation = elevation) { Column(Modifier.padding(14.dp), content = content) }
    else ElevatedCard(modifier = m, shape = shape, colors = colors, elevation = elevation) { Column(Modifier.padding(14.dp), content = content) }
}

@Composable
fun LabelValueRow(label: String, value: String, bold: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp)
    ) {
        // The weighted label gets only the width left after the value is measured, so a long value
        // squeezes the label; the value wraps to two lines at most and then ends in an ellipsis.
        Text(
            label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            value, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The text is uppercased here, so callers pass it in normal case; its 20 dp start inset lines up
 * with ClickRow's horizontal padding.
 */
@Composable 
fun Header(t: String) = Text(
    t.uppercase(),
    Modifier.padding(start = 20.dp, top = 18.dp, bottom = 4.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.labelMedium
)

@Composable
fun Empty(icon: ImageVector, title: String, sub: String = "") {
    Column(
        Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            icon, null, modifier = Modifier.size(44.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(10.dp))
        Text(
            title, style = MaterialTheme.typography.titleMedium
        )
        // When sub is empty the subtitle is left out entirely, and the title ends the column.
        if (sub.isNotEmpty()) Text(
            sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
fun rememberLoader(path: String): Loader {
    // The Loader survives recompositions and is rebuilt only when path changes; the effect calls
    // load() once for each path, and its coroutine is cancelled when path changes or this leaves
    // composition.
    val l = remember(path) { Loader(path) }
    LaunchedEffect(path) { l.load() }
    return l
}

// Shows the loaded data with pull-to-refresh, an error view with retry, or a skeleton while loading.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Loaded(l: Loader, vararg more: Loader, body: LazyListScope.(JsonValue) -> Unit) {
    val scope = rememberCoroutineScope()
    // Reading l.data into a local lets the non-null check smart-cast d to JsonValue for body.
    val d = l.data
    when {
        // A pull calls load() on l and then on each extra loader in order, inside one coroutine;
        // only l.refreshing drives the indicator, and only l's data reaches body.
        d != null -> PullToRefreshBox(isRefreshing = l.refreshing, onRefresh = { scope.launch { l.load(); more.forEach { it.load() } } }) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) { loadedBody(l, body, d)(this) }
        }
        // Data is checked first, so if l has both data and an error the list is shown; Retry
        // reloads only l, not the extra loaders.
        l.error != null -> Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            Empty(Icons.Default.CloudOff, "Couldn't load", l.error ?: "")
            OutlinedButton(onClick = { scope.launch { l.load() } }) { Text("Retry") }
        }
        else -> Skeleton()
    }
}

// A screen of one loader: the bar, then the loaded list.
@Composable
fun LoadedScreen(title: String, l: Loader, nav: NavController? = null, actions: @Composable RowScope.() -> Unit = {}, body: LazyListScope.(JsonValue) -> Unit) {
    // The Scaffold padding goes on a Box around Loaded, so the list, error view and skeleton all
    // start below the bar; no extra loaders are passed, so a pull refreshes only l.
    Scaffold(topBar = { Bar(title, nav, actions) }) { pad -> Box(Modifier.padding(pad)) { Loaded(l, body = body) } }
}

// Top bar of a screen: a back arrow when nav is given, then the title and the actions.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Bar(title: String, nav: NavController? = null, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (nav != null) IconButton(onClick = { nav.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        },
        actions = actions
    )
}

@Composable
fun ClickRow(icon: ImageVector, text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the touch and ripple area, not
    // just its contents.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(16.dp))
        // The weight on the text pushes the chevron to the right edge whatever the text's length.
        Text(text, Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// Shown above a list that comes from the disk cache because the last refresh failed.
@Composable
fun OfflineBanner() {
    // The 14% tint uses the same orange as Pill's amber, and the icon and text use a darker shade
    // of it.
    Row(
        Modifier.fillMaxWidth().background(Color(0xFFE08A00).copy(alpha = .14f)).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.CloudOff, null, Modifier.size(18.dp), tint = Color(0xFFB06C00))
        Spacer(Modifier.width(8.dp))
        Text("Offline: showing saved data", color = Color(0xFFB06C00), fontSize = 13.sp)
    }
}
