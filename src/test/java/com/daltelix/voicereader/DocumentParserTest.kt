/*
 * Checks DocumentParser on files written to the app's files directory. It covers each format's
 * text, the failure messages for unsupported, missing and broken files, and where
 * ChineseTextProcessor splits sentences.
 */
package com.daltelix.voicereader

import android.net.Uri
import com.daltelix.voicereader.data.ChineseTextProcessor
import com.daltelix.voicereader.data.DocumentParser
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DocumentParserTest : HostTest() {

    private fun parse(item: com.daltelix.voicereader.viewmodel.DocumentItem) =
        DocumentParser.parse(app, item.uri, item.name)

    @Test
    fun readsEachFormat() {
        // An upper-case extension is accepted and the text is read unchanged.
        assertEquals("纯文本。", parse(file("a.TXT", "纯文本。")).getOrThrow())
        val md = "# 标题\n- **重点** 和 `代码`\n[链接](http://x/y)"
        // Heading, list marker, bold, code and link signs are removed, and the link keeps only its
        // text.
        assertEquals("标题\n重点 和 代码\n链接", parse(file("b.md", md)).getOrThrow())

        val docx = File(app.filesDir, "c.docx")
        ZipOutputStream(docx.outputStream()).use {
            it.putNextEntry(ZipEntry("word/document.xml"))
            // A minimal docx with only the document part. The namespace URI can be anything
            // because the parser matches local names. Runs in one paragraph join, and each
            // paragraph ends in a newline.
            it.write(("<w:document xmlns:w=\"urn:w\"><w:body><w:p><w:r><w:t>第一段。</w:t></w:r></w:p>" +
                "<w:p><w:r><w:t>第二</w:t></w:r><w:r><w:t>段。</w:t></w:r></w:p></w:body></w:document>").toByteArray())
        }
        assertEquals("第一段。\n第二段。\n", DocumentParser.parse(app, Uri.fromFile(docx), "c.docx").getOrThrow())

        // PDFBox needs its resources loaded before the test builds the PDF.
        PDFBoxResourceLoader.init(app)
        val pdf = File(app.filesDir, "d.pdf")
        PDDocument().use { doc ->
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use {
                it.beginText()
                it.setFont(PDType1Font.HELVETICA, 12f)
                it.newLineAtOffset(50f, 700f)
                it.showText("Hello PDF.")
                it.endText()
            }
            doc.save(pdf)
        }
        // Trimmed because the stripper adds line separators around the page text.
        assertEquals("Hello PDF.", DocumentParser.parse(app, Uri.fromFile(pdf), "d.pdf").getOrThrow().trim())
    }

    @Test
    fun unsupportedAndUnreadableFilesFailWithAMessage() {
        assertTrue(DocumentParser.isSupportedFileName("x.DOCX"))
        // The extension is rejected before the file is opened.
        val unsupported = parse(file("e.rtf", "x")).exceptionOrNull()!!.message!!
        assertTrue(unsupported, unsupported.startsWith("不支持的文件格式"))
        // A missing file makes the resolver throw, and parse wraps the error.
        val missing = DocumentParser.parse(app, Uri.fromFile(File(app.filesDir, "none.txt")), "none.txt")
        assertTrue(missing.exceptionOrNull()!!.message!!.startsWith("无法读取文件"))
        // Text that is not a zip yields no entries, so readDocx throws and its message is wrapped
        // the same way.
        val broken = parse(file("f.docx", "not a zip")).exceptionOrNull()!!.message!!
        assertTrue(broken, broken.startsWith("无法读取文件"))
    }

    @Test
    fun splitsSentencesAtMarksAndLineBreaks() {
        // The ？！ and …… runs stay whole and the closing quote stays with 好。, while spaces and the
        // blank line are dropped.
        assertEquals(
            listOf("他说：“好。”", "真的吗？！", "嗯；", "Yes.", "等等……", "新行", "没有标点"),
            ChineseTextProcessor.splitSentences("他说：“好。”真的吗？！ 嗯；Yes. 等等……\n新行\n\n  没有标点  ")
        )
        // Whitespace only gives no sentences.
        assertEquals(emptyList<String>(), ChineseTextProcessor.splitSentences(" \n "))
    }
}
