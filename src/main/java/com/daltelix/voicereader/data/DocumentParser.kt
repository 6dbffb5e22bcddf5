/*
 * Turns a picked document into plain text chosen by its file extension. txt and md are read as
 * UTF-8 text, and md also has its Markdown signs removed; pdf goes through PDFBox, and docx gives
 * the text runs of word/document.xml. parse opens the stream, closes it after reading, and returns
 * every failure as a Result whose message names the file.
 */
package com.daltelix.voicereader.data

import android.content.Context
import android.net.Uri
import android.util.Xml
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

object DocumentParser {

    private val extensions = setOf("txt", "md", "pdf", "docx")

    fun isSupportedFileName(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in extensions

    fun parse(context: Context, uri: Uri, fileName: String): Result<String> {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // Checked before the stream is opened. The extension is case-insensitive, so a.TXT is
        // accepted.
        if (ext !in extensions) return Result.failure(Exception("不支持的文件格式：$fileName"))
        return try {
            // A null stream from the resolver becomes its own failure; a thrown error is caught
            // below.
            val input = context.contentResolver.openInputStream(uri)
                ?: return Result.failure(Exception("无法打开文件：$fileName"))
            Result.success(input.use {
                when (ext) {
                    "pdf" -> readPdf(context, it)
                    "docx" -> readDocx(it)
                    "md" -> stripMarkdown(it.bufferedReader().readText())
                    else -> it.bufferedReader().readText()
                }
            })
        } catch (e: Exception) {
            Result.failure(Exception("无法读取文件：$fileName（${e.message}）", e))
        }
    }

    private fun readPdf(context: Context, input: InputStream): String {
        PDFBoxResourceLoader.init(context)
        return PDDocument.load(input).use { PDFTextStripper().getText(it) }
    }

    private fun readDocx(input: InputStream): String {
        // Entries are skipped until the document part, which leaves the zip stream on its data for
        // the parser. A non-zip or an archive without that part throws.
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: throw Exception("缺少 word/document.xml")
            if (entry.name == "word/document.xml") break
        }
        val parser = Xml.newPullParser()
        // With namespaces on, name is the local name, so w:t and w:p match t and p under any
        // prefix.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(zip, "UTF-8")
        val out = StringBuilder()
        var inText = false
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                // Text is kept only directly inside a t element; any other start tag or any end
                // tag switches it off.
                XmlPullParser.START_TAG -> inText = parser.name == "t"
                XmlPullParser.TEXT -> if (inText) out.append(parser.text)
                XmlPullParser.END_TAG -> {
                    inText = false
                    // Each paragraph end adds a newline, the last one included.
                    if (parser.name == "p") out.append('\n')
                }
            }
        }
        return out.toString()
    }

    /** Keeps the words of Markdown and drops its signs, so they are not read out. */
    private fun stripMarkdown(text: String): String = text
        .replace(Regex("!?\\[([^\\]]*)]\\([^)]*\\)"), "$1")
        .replace(Regex("(?m)^\\s{0,3}(#{1,6}|>|[-*+]|\\d+\\.)\\s+"), "")
        .replace(Regex("[*_`~]+"), "")
}
