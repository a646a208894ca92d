// Stand-in for the PDF viewer library's PDFView, which Maven Central does not serve. It renders
// no PDF: it holds the chosen file and shows its name, so the PDF dialog opens on it.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.io.File

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var file: File? = null
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 36f
    }

    fun fromFile(file: File): Configurator = Configurator(file)

    /**
     * Only load() is offered here; the library's Configurator also sets pages, swiping and
     * listeners before loading.
     */
    inner class Configurator(private val file: File) {
        fun load() {
            this@PDFView.file = file
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.WHITE)
        file?.let { canvas.drawText(it.name, 24f, 60f, paint) }
    }
}
