/*
 * Keeps a library of scanned documents: page images live as files under an app-private folder, and
 * their metadata lives in SQLite along with per-image hash records that later reads, backups and
 * recovery check. An import copies the image to a temporary file, validates it, renames it into
 * sources and only then writes the page row in a transaction. Backup writes a zip of a manifest
 * plus images and re-hashes what it wrote. Restore stages and checks a whole archive before it
 * publishes images and inserts rows under fresh ids. Public operations lock one process-wide
 * monitor, which is reentrant, so replace and recoverInbox can call importImage and create while
 * holding it.
 */
package ma.solutions99.fieldscan

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.io.InterruptedIOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The database file is "$name.db" at schema version 2, and the image folders use the same name
 * under filesDir, so two stores with different names keep separate data.
 */
class ScanStore(val context: Context, name: String = "library") :
    SQLiteOpenHelper(context, "$name.db", null, 2) {
    val root = File(context.filesDir, name).apply { mkdirs() }
    val sources = File(root, "sources").apply { mkdirs() }
    val inbox = File(root, "inbox").apply { mkdirs() }
    /**
     * Set only by recoverInbox: the number of inbox manifests whose recovery failed in the latest
     * run; their files stay in the inbox for the next run.
     */
    var pendingRecoveryCount = 0
        private set
    /**
     * Called with a stage label at fixed points of importImage; the default does nothing.
     */
    internal var checkpoint: (String) -> Unit = {}
    /**
     * Throws if the thread has been interrupted, so an import can stop between stages; only then
     * is the hook run.
     */
    private fun at(stage: String) {
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Stopped")
        checkpoint(stage)
    }

    init {
        // Opening writableDatabase here creates or upgrades the schema right away, so a failing
        // upgrade throws from the constructor.
        setWriteAheadLoggingEnabled(true)
        writableDatabase.execSQL("PRAGMA synchronous=FULL")
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // Enforces pages.doc REFERENCES docs(id), so a document row can only be deleted once no
        // page points at it.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE originals(source TEXT PRIMARY KEY,hash TEXT NOT NULL,bytes INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE docs(id TEXT PRIMARY KEY,title TEXT NOT NULL,folder TEXT NOT NULL,created INTEGER NOT NULL,updated INTEGER NOT NULL,trashed INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE pages(id TEXT PRIMARY KEY,doc TEXT NOT NULL REFERENCES docs(id),source TEXT NOT NULL,position INTEGER NOT NULL,rotation INTEGER NOT NULL,mode TEXT NOT NULL,corners TEXT NOT NULL)")
    }

    /**
     * Only version 1 to 2 is handled. It adds the originals table and hashes every image the pages
     * already use; a single missing file throws and the upgrade does not complete.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        require(oldVersion == 1 && newVersion == 2) { "Unsupported database version" }
        db.execSQL("CREATE TABLE originals(source TEXT PRIMARY KEY,hash TEXT NOT NULL,bytes INTEGER NOT NULL)")
        // DISTINCT gives one hash record per file even when several pages share a source.
        db.rawQuery("SELECT DISTINCT source FROM pages", null)
            .use { c ->
                while (c.moveToNext()) {
                    val f = File(sources, c.getString(0))
                    require(f.isFile) { "Original image is missing" }
                    db.execSQL(
                        "INSERT INTO originals VALUES(?,?,?)",
                        arrayOf(f.name, sha(f), f.length())
                    )
                }
            }
    }

    /**
     * OR IGNORE keeps the first record for a source name, so recording the same file again never
     * replaces its stored hash or size.
     */
    private fun recordOriginal(file: File) = writableDatabase.execSQL(
        "INSERT OR IGNORE INTO originals VALUES(?,?,?)",
        arrayOf(file.name, sha(file), file.length())
    )

    /**
     * Throws unless the page's file still matches the size and hash recorded when it was
     * committed.
     */
    fun verifyOriginal(p: ScanPage) {
        readableDatabase
            .rawQuery("SELECT hash,bytes FROM originals WHERE source=?", arrayOf(p.source))
            .use { c ->
                require(c.moveToFirst()) { "Missing image integrity record" }
                val f = file(p)
                // Length is compared first, and && skips hashing the file when the sizes already
                // differ.
                require(
                    f.length() == c.getLong(1) && sha(f) == c.getString(0)
                ) { "Original image integrity check failed" }
            }
    }

    /**
     * Reads every page, including those of trashed documents, then every document newest-updated
     * first, and attaches each document's pages in position order.
     */
    fun all(): List<ScanDoc> = synchronized(gate) {
        val pages = ArrayList<ScanPage>()
        readableDatabase.rawQuery(
            "SELECT id,doc,source,position,rotation,mode,corners FROM pages ORDER BY position,id",
            null
        ).use { c ->
            while (c.moveToNext()) {
                // Corners are stored as a JSON array; fewer than 8 numbers throws here and aborts
                // the whole listing.
                val a = JSONArray(c.getString(6))
                pages += ScanPage(
                    c.getString(0),
                    c.getString(1),
                    c.getString(2),
                    c.getInt(3),
                    c.getInt(4),
                    c.getString(5),
                    List(8) { a.getDouble(it).toFloat() })
            }
        }
        val docs = ArrayList<ScanDoc>()
        readableDatabase.rawQuery(
            "SELECT id,title,folder,created,updated,trashed FROM docs ORDER BY updated DESC",
            null
        )
            .use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    docs += ScanDoc(
                        id,
                        c.getString(1),
                        c.getString(2),
                        c.getLong(3),
                        c.getLong(4),
                        c.getLong(5),
                        pages.filter { it.doc == id })
                }
            }
        docs
    }

    /**
     * Loads the whole library to find one document; returns null when the id is unknown.
     */
    fun doc(id: String) = all().firstOrNull { it.id == id }
    fun file(p: ScanPage) = File(sources, p.source)

    private fun touch(id: String) = writableDatabase.execSQL(
        "UPDATE docs SET updated=? WHERE id=?",
        arrayOf(System.currentTimeMillis(), id)
    )

    /**
     * A blank title becomes "Scan"; the title is cut to 180 characters and the folder to 80, but
     * neither is trimmed here, unlike rename.
     */
    fun create(title: String = "Scan", folder: String = ""): String = synchronized(gate) {
        val id = uid()
        val now = System.currentTimeMillis()
        writableDatabase.execSQL(
            "INSERT INTO docs VALUES(?,?,?,?,?,0)",
            arrayOf(id, title.take(180).ifBlank { "Scan" }, folder.take(80), now, now)
        )
        id
    }

    /**
     * Trims before cutting, so "  Notes  " is stored as "Notes"; an unknown id updates no row and
     * raises no error.
     */
    fun rename(id: String, title: String, folder: String) = synchronized(gate) {
        require(title.trim().isNotEmpty())
        writableDatabase.execSQL(
            "UPDATE docs SET title=?,folder=?,updated=? WHERE id=?",
            arrayOf(
                title.trim().take(180),
                folder.trim().take(80),
                System.currentTimeMillis(),
                id
            )
        )
    }

    fun trash(id: String, restore: Boolean = false) = synchronized(gate) {
        writableDatabase.execSQL(
            "UPDATE docs SET trashed=?,updated=? WHERE id=?",
            arrayOf(if (restore) 0L else System.currentTimeMillis(), System.currentTimeMillis(), id)
        )
    }

    /**
     * Commits only if block returns; any exception skips setTransactionSuccessful, so
     * endTransaction rolls back every write made inside it.
     */
    private fun <T> tx(block: () -> T): T {
        writableDatabase.beginTransaction()
        try {
            val v = block()
            writableDatabase.setTransactionSuccessful();return v
        } finally {
            writableDatabase.endTransaction()
        }
    }

    // Copies at most `limit` bytes, stopping when the thread is interrupted, and syncs to disk.
    private fun boundedCopy(input: java.io.InputStream, dest: File, limit: Long) =
        dest.outputStream().use { out ->
            val b = ByteArray(65536);var n = 0L
            // Checked once per 64 KiB chunk, so an interrupt stops the copy within one read.
            while (true) {
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Stopped")
                val r = input.read(b);if (r < 0) break
                // The count is checked before the write, so dest never grows past limit; with 25
                // MiB, a 26 MiB stream fails after about 400 chunks.
                n += r;require(n <= limit) { "File is too large" };out.write(b, 0, r)
            }
            // Forces the bytes to storage before the caller renames or hashes the file.
            out.fd.sync()
        }

    /**
     * Returns the id of the document that holds the new page. An existing pageId makes the call
     * idempotent: the stored document is returned without reading input.
     */
    fun importImage(input: java.io.InputStream, docId: String?, pageId: String = uid()): String =
        synchronized(gate) {
            all().flatMap { it.pages }.firstOrNull { it.id == pageId }?.let { return it.doc }
            // A docId that names no document leaves existing null, so the page goes into a newly
            // created document.
            val existing = docId?.let(::doc);require(existing == null || existing.trashed == 0L) { "Restore this document before adding pages" }
            // The new page goes after the current last one; positions 0..199 give the 200-page
            // cap.
            val nextPosition = existing?.pages?.size ?: 0
            require(nextPosition < 200) { "This beta supports 200 pages per document" }
            // The temporary name keeps a half-copied file from ever matching the "$pageId.img"
            // name that pages reference.
            val tmp = File(sources, "$pageId.part");try {
                boundedCopy(input, tmp, 25L * 1024 * 1024);require(tmp.length() > 0) { "Empty image" };ImageOps.validate(
                    tmp
                );at("validated");val source = "$pageId.img"
                // The image only gets its final name after validation, and the directory is synced
                // so the rename survives a crash before the row is written.
                val committed = File(sources, source);check(tmp.renameTo(committed)) { "Could not commit source image" };syncDir(
                    sources
                );at("source_committed")
                // When detection returns null, the page starts with fullCorners.
                val corners = AutoCrop.detect(committed) ?: fullCorners
                // The hash record, any new document and the page row commit together, so a failure
                // leaves none of them.
                return tx {
                    recordOriginal(committed)
                    val id = existing?.id
                        ?: create("Scan · " + SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(Date()))
                    writableDatabase.execSQL(
                        "INSERT INTO pages VALUES(?,?,?,?,?,?,?)",
                        arrayOf(
                            pageId, id, source, nextPosition, 0, "color", JSONArray(corners).toString()
                        )
                    )
                    touch(id);at("before_db_commit");id
                }.also {
                    // An interrupt here throws after the commit; a retry with the same pageId then
                    // returns the document through the early lookup.
                    at("db_committed")
                }
            } finally {
                // Runs on every path; after a successful rename, tmp no longer exists, so this
                // only cleans up failed attempts.
                tmp.delete()
            }
        }

    /**
     * The recipe is validated before any write, so invalid corners never reach the database.
     */
    fun edit(p: ScanPage) = synchronized(gate) {
        validateRecipe(p)
        writableDatabase.execSQL(
            "UPDATE pages SET rotation=?,mode=?,corners=? WHERE id=?",
            arrayOf(p.rotation, p.mode, JSONArray(p.corners).toString(), p.id)
        )
        touch(p.doc)
    }

    /**
     * Returns without writing when the target index is outside the page list.
     */
    fun move(p: ScanPage, delta: Int): Unit = synchronized(gate) {
        val doc = doc(p.doc)!!;val list = doc.pages;val idx = list.indexOfFirst { it.id == p.id };val n =
            idx + delta
        // Example: for pages [A,B,C], moving B by +1 gives idx 1 and n 2, so the list becomes
        // [A,C,B].
        if (n !in list.indices) return;val ids = list.toMutableList();ids.add(n, ids.removeAt(idx))
        tx {
            // Every page is renumbered 0..n-1 in one transaction, which also closes any gaps in
            // the stored positions.
            ids.forEachIndexed { i, page -> writableDatabase.execSQL("UPDATE pages SET position=? WHERE id=?",arrayOf(i,page.id)) };touch(p.doc)
        }
    }

    /**
     * Swaps in a new image for a page while keeping the old page, in a trashed document, instead
     * of deleting it.
     */
    fun replace(old: ScanPage, input: java.io.InputStream) = synchronized(gate) {
        val current = doc(old.doc)
        // Refuses to act if the page has left its document or the document is trashed since the
        // caller read it.
        require(current != null && current.trashed == 0L && current.pages.any { it.id == old.id }) { "This page changed; reopen it before replacing" }
        // The import lands in a new one-page document, which is emptied and deleted below.
        val id = importImage(input, null);val replacement = doc(id)!!.pages.single()
        // The old page is kept in a trashed document instead of being deleted.
        tx {
            val current = doc(old.doc)!!
            // create and trash take the monitor this thread already holds and run inside this
            // transaction.
            val quarantine = create("Replaced page · ${current.title}");trash(quarantine)
            writableDatabase.execSQL(
                "UPDATE pages SET doc=?,position=0 WHERE id=?",
                arrayOf(quarantine, old.id)
            )
            // The replacement takes the old page's position as stored now, read again inside this
            // transaction. The old page sits at position 0 of the trashed document.
            writableDatabase.execSQL(
                "UPDATE pages SET doc=?,position=? WHERE id=?",
                arrayOf(old.doc, current.pages.first { it.id == old.id }.position, replacement.id)
            )
            // The temporary document has no pages left at this point, so the foreign key lets it
            // be deleted.
            writableDatabase.delete("docs", "id=?", arrayOf(id));touch(old.doc)
        }
    }

    /**
     * Imports pages left in the inbox as a "<uuid>.ready" JSON manifest plus "<uuid>.jpg", and
     * returns one document id per recovered manifest.
     */
    fun recoverInbox(): List<String> = synchronized(gate) {
        pendingRecoveryCount = 0
        val out = mutableListOf<String>();inbox.listFiles()?.filter { it.extension == "ready" }
            ?.forEach { manifest ->
                runCatching {
                    // A name that is not a UUID throws here, so the manifest is counted as pending
                    // and never imported.
                    val id = manifest.nameWithoutExtension;UUID.fromString(id)
                    val json = JSONObject(manifest.readText());val img = File(inbox, "$id.jpg")
                    // The manifest id doubles as the page id. A page already stored means an
                    // earlier run imported the image but did not clear the inbox.
                    val existing = all().flatMap { it.pages }.firstOrNull { it.id == id }
                    val doc = if (existing != null) {
                        // When the page is already stored, the stored copy is checked against both
                        // its record and the manifest hash before the inbox files are removed.
                        verifyOriginal(existing)
                        require(sha(file(existing)) == json.getString("sha256"))
                        existing.doc
                    } else {
                        require(sha(img) == json.getString("sha256"))
                        val requested = json.optString("doc").takeIf { it.isNotBlank() }
                        // A requested document that is missing or trashed resolves to null, so the
                        // image goes into a new document.
                        val target = requested?.let(::doc)
                        img.inputStream().use {
                            importImage(
                                it,
                                target?.takeIf { d -> d.trashed == 0L }?.id,
                                id
                            )
                        }
                    };out += doc;manifest.delete();img.delete()
                }
                    .onFailure {
                        // Files of a failed manifest are kept, and the rest of the inbox is still
                        // processed.
                        pendingRecoveryCount++
                    }
            }
        out
    }

    /**
     * With ids null every document is included, trashed ones too; document ids and update times
     * are not written to the manifest.
     */
    fun backup(out: File, ids: Set<String>? = null) = synchronized(gate) {
        val docs = all().filter { ids == null || it.id in ids }
        // Counts pages across the selected documents; each image is checked against its hash
        // record before its size is added to the running total.
        require(docs.sumOf { it.pages.size } <= 200) { "Backup limit is 200 pages in this beta" }
        val manifest = JSONObject().put("format", "FieldScan").put("version", 1)
        val docsJson = JSONArray();var bytes = 0L
        docs.forEach { d ->
            val pages = JSONArray()
            d.pages.forEach { p ->
                verifyOriginal(p);val f = file(p);bytes += f.length()
                require(bytes <= 512L * 1024 * 1024) { "Backup exceeds 512 MB beta limit" }
                pages.put(
                    JSONObject().put("id", p.id).put("source", p.source).put("bytes", f.length())
                        .put("sha256", sha(f)).put("recipeVersion", 1).put("rotation", p.rotation)
                        .put("mode", p.mode).put("corners", JSONArray(p.corners))
                )
            };docsJson.put(
                JSONObject().put("title", d.title).put("folder", d.folder).put("created", d.created)
                    .put("trashed", d.trashed).put("pages", pages)
            )
        };manifest.put("documents", docsJson)
        // Images are written in document order, after a manifest.json entry, each as
        // "sources/<source>".
        val pages = docs.flatMap { it.pages }
        out.outputStream().use { fd ->
            ZipOutputStream(fd).use { zip ->
                zip.putNextEntry(ZipEntry("manifest.json"));zip.write(
                    manifest.toString().toByteArray()
                );zip.closeEntry()
                // finish, flush and sync run before the archive is reopened for checking.
                pages.forEach { p ->
                    zip.putNextEntry(ZipEntry("sources/${p.source}"));file(p).inputStream()
                        .use { copyChecked(it, zip) };zip.closeEntry()
                };zip.finish();zip.flush();fd.fd.sync()
            }
        }
        // Re-read the written archive and compare every image hash with the original.
        ZipFile(out).use { zip ->
            pages.forEach { p ->
                val actual = MessageDigest.getInstance("SHA-256").apply {
                    // Each entry is hashed in 64 KiB chunks and formatted as two lowercase hex
                    // digits per byte.
                    zip.getInputStream(zip.getEntry("sources/${p.source}"))
                        .use { i ->
                            val b = ByteArray(65536);while (true) { val n=i.read(b);if(n<0)break;update(b,0,n) }
                        }
                }.digest().joinToString("") { "%02x".format(it) }
                // Any mismatch throws; the written archive is left at out.
                require(actual == sha(file(p)))
            }
        }
    }

    /**
     * Returns the number of documents restored. Every document and page gets a new id, so
     * restoring the same archive twice yields two copies.
     */
    fun restore(input: java.io.InputStream): Int = synchronized(gate) {
        // Staging sits in the cache folder so that nothing reaches sources before the whole
        // archive has passed every check.
        val staged = File(context.cacheDir, "restore-${uid()}").apply { mkdirs() }
        val archive = File(staged, "archive.zip");val published = mutableListOf<File>()
        try {
            boundedCopy(input, archive, 550L * 1024 * 1024)
            val parsed = mutableListOf<Pair<JSONObject, List<ScanPage>>>()
            ZipFile(archive).use { zip ->
                val names = linkedSetOf<String>();val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    // Allows only unique names, manifest.json and "sources/<36 chars>.img"
                    // entries, and at most 201 entries: the manifest plus 200 images.
                    val entry = entries.nextElement();require(names.add(entry.name)) { "Duplicate archive entry" };require(
                    entry.name == "manifest.json" || entry.name.matches(Regex("sources/[0-9a-f-]{36}\\.img"))
                ) { "Unexpected archive path" };require(names.size <= 201) { "Too many archive entries" }
                }
                val manifestEntry =
                    zip.getEntry("manifest.json") ?: error("Missing backup manifest")
                // The manifest is copied with a 2 MiB cap before parsing, so an oversized entry
                // fails without being read whole.
                val manifestFile = File(staged, "manifest.json");zip.getInputStream(manifestEntry)
                    .use { boundedCopy(it, manifestFile, 2L * 1024 * 1024) }
                val manifest = JSONObject(manifestFile.readText())
                require(manifest.getString("format") == "FieldScan" && manifest.getInt("version") == 1) { "Unsupported backup" }
                val docs = manifest.getJSONArray("documents");require(docs.length() <= 200) { "Too many documents" };var restoredPages =
                    0;var totalBytes = 0L;val referenced = mutableSetOf("manifest.json")
                for (i in 0 until docs.length()) {
                    val d = docs.getJSONObject(i)
                    // Titles must be 1 to 180 characters and folders at most 80, matching what
                    // create and rename store.
                    require(d.getString("title").length in 1..180 && d.getString("folder").length <= 80 && d.getLong(
                        "created"
                    ) >= 0 && d.getLong("trashed") >= 0)
                    val docId = uid()
                    val pages = d.getJSONArray("pages")
                    val docPages = mutableListOf<ScanPage>()
                    for (j in 0 until pages.length()) {
                        // Counts pages across all documents, capping the archive at 200 as backup
                        // does.
                        restoredPages++;require(restoredPages <= 200)
                        val p = pages.getJSONObject(j)
                        require(
                            p.optInt(
                                "recipeVersion",
                                1
                            ) == 1
                        ) { "Unsupported edit recipe" }
                        val source = p.getString("source");require(
                            source.matches(Regex("[0-9a-f-]{36}\\.img"))
                        )
                        // Each image may back only one page; the set is compared with the entry
                        // names at the end.
                        require(referenced.add("sources/$source")) { "Duplicate source" }
                        val se = zip.getEntry("sources/$source")
                            ?: error("Missing page")
                        require(
                            p.getLong("bytes") in 1..25L * 1024 * 1024
                        )
                        // The total uses the declared sizes, which are then enforced: the copy
                        // stops at that size and the length must match exactly.
                        totalBytes += p.getLong("bytes");require(totalBytes <= 512L * 1024 * 1024)
                        val pageId = uid()
                        // Images are staged first and only moved into sources once the whole archive is valid.
                        val img = File(
                            staged,
                            "$pageId.img"
                        )
                        // An entry larger than its declared bytes fails inside boundedCopy instead
                        // of filling the disk.
                        zip.getInputStream(se).use { boundedCopy(it, img, p.getLong("bytes")) }
                        require(
                            img.length() == p.getLong("bytes") && sha(img) == p.getString("sha256")
                        ) { "Backup integrity check failed" };ImageOps.validate(img)
                        val corners = p.getJSONArray("corners");require(
                            corners.length() == 8
                        )
                        // The position is the page's index in the manifest array, not any stored
                        // number.
                        docPages += ScanPage(
                            pageId,
                            docId,
                            img.name,
                            j,
                            p.getInt("rotation"),
                            p.getString("mode"),
                            List(8) { corners.getDouble(it).toFloat() }).also {
                            validateRecipe(
                                it
                            )
                        }
                    }
                    parsed += d to docPages
                }
                // Fails on any zip entry that no page referenced.
                require(referenced == names) { "Unreferenced archive entry" }
            }
            // The last interrupt check: past this point the images are published and the rows
            // written.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Stopped")
            // Each staged image moves into sources under its new name, and each moved file is
            // remembered for cleanup if a later step fails.
            val pages =
                parsed.flatMap { it.second };pages.forEach { p ->
                val f = File(
                    sources,
                    p.source
                );check(File(staged, p.source).renameTo(f));published += f
            };syncDir(sources)
            // Hash records, documents and pages for the whole archive commit in one transaction.
            tx {
                pages.forEach { recordOriginal(File(sources, it.source)) }
                parsed.forEach { (d, pages) ->
                    val docId = pages.firstOrNull()?.doc ?: uid()
                    writableDatabase.execSQL(
                        "INSERT INTO docs VALUES(?,?,?,?,?,?)",
                        arrayOf(
                            docId,
                            d.getString("title"),
                            d.getString("folder"),
                            d.getLong("created"),
                            System.currentTimeMillis(),
                            d.getLong("trashed")
                        )
                    )
                    pages.forEach {
                        writableDatabase.execSQL(
                            "INSERT INTO pages VALUES(?,?,?,?,?,?,?)",
                            arrayOf(
                                it.id,
                                docId,
                                it.source,
                                it.position,
                                it.rotation,
                                it.mode,
                                JSONArray(it.corners).toString()
                            )
                        )
                    }
                }
            }
            // The staging folder is removed on success as well as on failure.
            staged.deleteRecursively();return parsed.size
        } catch (t: Throwable) {
            // Remove published images unless a page row references them (or the lookup fails).
            published.forEach { f ->
                if (runCatching {
                        // A file stays if a page row uses it; if the lookup itself throws,
                        // getOrDefault(true) keeps the file too.
                        readableDatabase.rawQuery(
                            "SELECT 1 FROM pages WHERE source=? LIMIT 1",
                            arrayOf(f.name)
                        ).use { it.moveToFirst() }
                    }.getOrDefault(true)) return@forEach
                f.delete()
            }
            // Rethrows the original failure after cleanup.
            staged.deleteRecursively();throw t
        }
    }

    companion object {
        /**
         * Held in the companion, so every ScanStore in the process shares this one monitor.
         */
        private val gate = Any()
        /**
         * Throws unless rotation is a quarter turn, mode is one of three names, and the 8 corner
         * values, read as four x,y pairs, lie within 0..1.
         */
        fun validateRecipe(p: ScanPage) {
            require(p.rotation in listOf(0, 90, 180, 270) && p.mode in listOf(
                "color",
                "clean",
                "gray"
            ) && p.corners.size == 8 && p.corners.all {
                it.isFinite() && it in 0f..1f
            })
            val c = p.corners
            // Each corner turn must be a clear clockwise cross product; their sum must cover a minimum area.
            var area = 0f
            // For each corner b, value is the cross product of edge a→b with edge b→d, which is
            // twice the area of triangle a,b,d.
            for (i in 0 until 4) {
                val a = i
                val b = (i + 1) % 4
                val d = (i + 2) % 4
                // Unit square (0,0),(1,0),(1,1),(0,1): at i=0 the value is (1-0)*(1-0) -
                // (0-0)*(1-1) = 1, and each other turn also gives 1.
                val value = (c[b * 2] - c[a * 2]) * (c[d * 2 + 1] - c[b * 2 + 1]) -
                        (c[b * 2 + 1] - c[a * 2 + 1]) * (c[d * 2] - c[b * 2])
                require(
                    value > 0.0025f
                ) { "Crop corners must form a clockwise, non-crossing page" };area += value
            }
            // The four values sum to four times the quadrilateral's area, so 0.04 requires an area
            // above 0.01; the unit square sums to 4.
            require(
                area > 0.04f
            ) { "Crop is too small" }
        }
    }
}
