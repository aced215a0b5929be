// Stand-in for the unserved AndroidPdfViewer 2.8.x library (com.github.barteksc.pdfviewer): told when a
// page can't be rendered (page index from 0).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {

    void onPageError(int page, Throwable t);
}
