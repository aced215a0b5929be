// Stand-in for the unserved AndroidPdfViewer 2.8.x library (com.github.barteksc.pdfviewer): a marker
// PDFView shows beside the pages, telling the page number and where in the document the view is.
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

public interface ScrollHandle {

    /** Adds the handle to the view. */
    void setupLayout(PDFView pdfView);

    /** Removes the handle from the view it was added to. */
    void destroyLayout();

    /** Position in the document, 0 at the top to 1 at the bottom. */
    void setScroll(float position);

    /** Page number shown, from 1. */
    void setPageNum(int pageNum);
}
