/*
 * Two composables render app-update controls from the shared state object m.updates, and m.text
 * receives the English, French and Arabic wording of each string. UpdateSettings toggles automatic
 * checks, starts a manual check, reports the check status and, once a release is available, sets
 * showOffer. UpdateOffer shows a dialog only while a release exists and showOffer is true. Its
 * confirm button works in two stages: it downloads while u.ready is null, then verifies the file
 * and hands it to Android's installer. While u.running is set, most buttons are disabled.
 */
package ma.solutions99.fieldscan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

@Composable
fun UpdateSettings(m: FieldModel) {
    val u = m.updates
    Text("FieldScan 0.2.2", style = MaterialTheme.typography.titleMedium)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(
            m.text("Automatic update checks", "Vérifier les mises à jour", "التحقق التلقائي من التحديثات"),
            Modifier.weight(1f))
        Switch(u.automatic, u::chooseAutomatic)
    }
    Text(
        m.text(
            "Checks updates.example once a day when opened. Your documents are never uploaded.",
            "Vérifie updates.example une fois par jour à l’ouverture. Aucun document n’est envoyé.",
            "يتحقق من updates.example يوميًا عند الفتح دون إرسال مستنداتك."),
        style = MaterialTheme.typography.bodySmall)
    // The button is disabled while running, so this button can't start a second check during one
    // that is still in progress.
    TextButton({ u.check(true) }, enabled = !u.running) {
        Text(m.text("Check for updates", "Rechercher une mise à jour", "التحقق من التحديثات"))
    }
    // Only "current" and "unavailable" produce a message here. Any other status, such as "failed",
    // shows nothing on this screen.
    if (u.status == "current") Text(m.text("You have the latest version", "Vous avez la dernière version", "لديك أحدث إصدار"))
    if (u.status == "unavailable") Text(
        m.text("Could not reach the update service. Try again later.",
               "Service de mise à jour inaccessible. Réessayez plus tard.",
               "تعذر الاتصال بخدمة التحديث. حاول لاحقًا."))
    // The button only raises showOffer. UpdateOffer reads that flag to open the dialog.
    u.available?.let {
        TextButton({ u.showOffer = true }) { Text(m.text("View update", "Voir la mise à jour", "عرض التحديث")) }
    }
}

@Composable
fun UpdateOffer(m: FieldModel) {
    // The early returns mean that showOffer has no effect while u.available is null.
    val u = m.updates; val release = u.available ?: return; val context = LocalContext.current
    if (!u.showOffer) return
    // Dismissal is ignored while running, so the dialog stays open for the length of a download.
    AlertDialog(
        onDismissRequest = { if (!u.running) u.showOffer = false },
        title = { Text(m.text("FieldScan ${release.version}", "FieldScan ${release.version}", "FieldScan ${release.version}")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(release.notes)
                Text(m.text("Your scans stay in place. Android will ask you to approve installation.",
                            "Vos scans sont conservés. Android vous demandera d’approuver l’installation.",
                            "تبقى مستنداتك محفوظة وسيطلب Android موافقتك على التثبيت."))
                // While this bar shows, the Download/Install and Later buttons are disabled.
                if (u.running) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (u.status == "failed") Text(m.text("Download or verification failed. Retry safely.",
                                                      "Échec du téléchargement ou de la vérification. Réessayez.",
                                                      "تعذر التنزيل أو التحقق. أعد المحاولة."))
            }
        },
        confirmButton = {
            TextButton(enabled = !u.running, onClick = {
                val ready = u.ready
                if (ready == null) u.download()
                else if (!context.packageManager.canRequestPackageInstalls()) {
                    // The app may not request installs yet, so only this settings page for the app
                    // opens. The user must press Install again after granting the permission.
                    context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")))
                } else try {
                    // Verification runs before any URI is built. If it throws, the catch below
                    // clears u.ready and nothing is launched.
                    UpdatePolicy.verify(context, ready, release)
                    // The authority must match a FileProvider declared for this app; otherwise
                    // getUriForFile throws and the shared catch handles it.
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", ready)
                    // The read grant lets the installer open the content URI that FileProvider
                    // issued for the file.
                    context.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (error: Throwable) {
                    // Every failure, whether verification or the installer launch, gets this one
                    // message. u.ready is cleared, so the button offers a new download.
                    u.ready = null
                    m.problem = m.text("Could not start Android’s installer. Your scans are unchanged.",
                                       "Impossible d’ouvrir l’installation Android. Vos scans sont conservés.",
                                       "تعذر فتح مُثبّت Android. مستنداتك محفوظة.")
                }
            }) {
                // This label uses the same null test on u.ready as onClick, so it always names the
                // action a press will take.
                Text(if (u.ready == null) m.text("Download update", "Télécharger la mise à jour", "تنزيل التحديث")
                     else m.text("Install update", "Installer la mise à jour", "تثبيت التحديث"))
            }
        },
        dismissButton = {
            TextButton({ u.showOffer = false }, enabled = !u.running) {
                Text(m.text("Later", "Plus tard", "لاحقًا"))
            }
        })
}
