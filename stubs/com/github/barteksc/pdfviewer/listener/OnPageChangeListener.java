// Stand-in for the unserved AndroidPdfViewer 2.8.x library (com.github.barteksc.pdfviewer): told when the
// page shown changes (page index from 0).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {

    void onPageChanged(int page, int pageCount);
}
