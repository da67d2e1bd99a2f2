package com.velvario.app

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch

// Downloads a file into the exports cache and hands it to the system share sheet via the files FileProvider.
private suspend fun exportAndShare(ctx: Context, path: String, name: String, hap: HapticFeedback) {
    try {
        val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
        val (f, type) = Api.download(dir, path, name)
        // Throws, and so shows a toast, if the file is outside the provider's paths.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
        hap.performHapticFeedback(HapticFeedbackType.LongPress)
        // Parameters such as charset are cut from the content type so receivers match the bare
        // MIME type; the flag lets them read the URI.
        ctx.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType(type.substringBefore(';'))
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            f.name))
    } catch (e: Exception) { Toast.makeText(ctx, e.message ?: "Export failed", Toast.LENGTH_LONG).show() }
}

/** export(path, name): downloads path (name when the server gives none) and shares it. */
@Composable
fun rememberExporter(): (String, String) -> Unit {
    val ctx = LocalContext.current
    val hap = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    return { path, name -> scope.launch { exportAndShare(ctx, path, name, hap) } }
}
