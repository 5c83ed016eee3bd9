/*
 * Carries one update's version code and name, APK URL, hash, size and notes.
 */
package ma.solutions99.fieldscan

data class UpdateRelease(val code:Int,val version:String,val url:String,val hash:String,val bytes:Long,val notes:String)
