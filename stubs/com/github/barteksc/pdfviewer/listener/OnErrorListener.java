// Stand-in for the unserved AndroidPdfViewer 2.8.x library (com.github.barteksc.pdfviewer): told when a
// document can't be opened.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {

    void onError(Throwable t);
}
