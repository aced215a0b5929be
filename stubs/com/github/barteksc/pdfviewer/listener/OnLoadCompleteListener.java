// Stand-in for the unserved AndroidPdfViewer 2.8.x library (com.github.barteksc.pdfviewer): told once a
// document is open.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
