/*
 * Validates an update manifest and a downloaded APK before installation. parse turns manifest JSON
 * into an UpdateRelease, rejecting any wrong channel, schema, format or size, and uses allowed to
 * vet the download URL. verify then takes that release and the downloaded file and throws
 * IllegalArgumentException with a user-facing message on the first mismatch.
 */
package ma.solutions99.fieldscan

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

object UpdatePolicy {
 const val MANIFEST="https://vendor.example/fieldscan/update.json"
 const val LIMIT=150*1024*1024L
 // Only plain https release APK links on the update host are accepted
 fun allowed(url:String):Boolean=runCatching{val u=URI(url)
 // Port -1 means none was given, and any URI parse error yields false. The path regex admits one
 // file name, so nested folders fail.
 u.scheme=="https"&&u.host=="vendor.example"&&u.port in listOf(-1,443)&&u.rawUserInfo==null&&u.rawQuery==null&&u.rawFragment==null&&u.path.startsWith("/fieldscan/releases/")&&u.path.endsWith(".apk")&&Regex("/fieldscan/releases/[A-Za-z0-9._-]+\\.apk").matches(u.path)}.getOrDefault(false)

 fun parse(json:String):UpdateRelease{val o=JSONObject(json)
 require(o.getInt("schema")==1&&o.getString("applicationId")=="ma.solutions99.fieldscan.beta"){"Invalid update channel"}
 // A missing notes field becomes empty text. The hash is lowercased so that uppercase hex still
 // passes the check below.
 val r=UpdateRelease(o.getInt("versionCode"),o.getString("versionName"),o.getString("apkUrl"),o.getString("sha256").lowercase(Locale.ROOT),o.getLong("bytes"),o.optString("notes").take(1500))
 require(r.code>0&&Regex("[0-9A-Za-z.+-]{1,40}").matches(r.version)&&allowed(r.url)&&Regex("[a-f0-9]{64}").matches(r.hash)&&r.bytes in 1..LIMIT){"Invalid update metadata"}; return r}
 // Checks size, checksum, package name, version and signing certificates against the installed app
 fun verify(context:Context,file:File,r:UpdateRelease){if(file.length()!=r.bytes||sha(file)!=r.hash)throw IllegalArgumentException("Update checksum failed. Download again.")
 val candidate=context.packageManager.getPackageArchiveInfo(file.path,PackageManager.GET_SIGNING_CERTIFICATES)?:throw IllegalArgumentException("Invalid Android package")
 val current=context.packageManager.getPackageInfo(context.packageName,PackageManager.GET_SIGNING_CERTIFICATES)
 // Example: installed 41 with manifest and APK both at 42 passes, but a manifest at 41 is refused.
 if(candidate.packageName!=context.packageName||candidate.longVersionCode!=r.code.toLong()||r.code<=current.longVersionCode)throw IllegalArgumentException("This update does not match FieldScan or is not newer")
 // Each signer becomes a lowercase hex SHA-256. Sets ignore signer order, and a null signingInfo
 // throws.
 fun certs(p:PackageInfo)=requireNotNull(p.signingInfo).apkContentsSigners.map{MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") {b->"%02x".format(b)}}.toSet()
 if(certs(candidate)!=certs(current))throw IllegalArgumentException("Publisher signature mismatch. Update refused.")}
}
