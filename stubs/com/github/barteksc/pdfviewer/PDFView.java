// Stand-in for the unserved AndroidPdfViewer 2.8.x library (com.github.barteksc.pdfviewer), whose pdfium
// renderer (native) can't be had: a view that opens a PDF file with the platform's
// android.graphics.pdf.PdfRenderer and shows its pages one below the other, fitted to the view's width,
// scrolled by dragging or flinging. Where the platform renderer can't open the file (e.g. under a test runtime
// without the native pdfium library), the pages are counted and sized from the file's own page objects and
// shown blank; a file without any page objects is reported to the error listener with a page count of 0.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {

    private static final String TAG = "PDFView";
    /** Rendered pages kept for redrawing. */
    private static final int CACHED_PAGES = 4;
    private static final String NUMBER = "\\s*(-?[0-9.]+)";
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER);

    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    private int pageCount;
    /** Page sizes in PDF points. */
    private int[] pageWidths = new int[0];
    private int[] pageHeights = new int[0];
    private int spacingPx;
    private int defaultPage;
    private int currentPage = -1;
    private float scrollOffset;
    private boolean jumpPending;

    private OnLoadCompleteListener onLoadCompleteListener;
    private OnPageChangeListener onPageChangeListener;
    private OnPageErrorListener onPageErrorListener;
    private OnErrorListener onErrorListener;
    private ScrollHandle scrollHandle;

    private final LinkedHashMap<Integer, Bitmap> bitmaps = new LinkedHashMap<>(CACHED_PAGES, 0.75f, true);
    private final SparseBooleanArray failedPages = new SparseBooleanArray();
    private final Rect destination = new Rect();
    private final Paint blankPage = new Paint();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        blankPage.setColor(Color.WHITE);
        scroller = new OverScroller(context);
        // Only vertical dragging and flinging are handled. The library also zooms by pinch and
        // double tap, which this stub does not do.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollToOffset(scrollOffset + distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(0, (int) scrollOffset, 0, (int) -velocityY, 0, 0, 0, (int) maxOffset());
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    /** Starts the set-up of showing the given file; load() opens it. */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    /** Index (from 0) of the page at the middle of the view; -1 before a document is shown. */
    public int getCurrentPage() {
        return currentPage;
    }

    /** Scrolls so that the given page (index from 0) starts at the top of the view. */
    public void jumpTo(int page) {
        if (pageCount == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, pageCount - 1));
        if (getWidth() == 0) {
            defaultPage = page;
            jumpPending = true;
            return;
        }
        scroller.forceFinished(true);
        scrollToOffset(pageTop(page));
    }

    /** Closes the document and drops the rendered pages. */
    public void recycle() {
        for (Bitmap bitmap : bitmaps.values()) {
            bitmap.recycle();
        }
        bitmaps.clear();
        failedPages.clear();
        if (renderer != null) {
            try {
                renderer.close();
            } catch (RuntimeException e) {
                Log.w(TAG, "closing the renderer failed", e);
            }
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception e) {
                Log.w(TAG, "closing the file failed", e);
            }
            descriptor = null;
        }
        if (scrollHandle != null) {
            scrollHandle.destroyLayout();
            scrollHandle = null;
        }
        pageCount = 0;
        pageWidths = new int[0];
        pageHeights = new int[0];
        currentPage = -1;
        scrollOffset = 0;
        jumpPending = false;
        invalidate();
    }

    /**
     * Opens the document on the calling thread and calls the load listener before returning. The
     * library decodes the file in a background task and reports back later.
     */
    private void load(Configurator configurator) {
        recycle();
        onLoadCompleteListener = configurator.onLoadCompleteListener;
        onPageChangeListener = configurator.onPageChangeListener;
        onPageErrorListener = configurator.onPageErrorListener;
        onErrorListener = configurator.onErrorListener;
        spacingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configurator.spacing,
                getResources().getDisplayMetrics());
        try {
            descriptor = ParcelFileDescriptor.open(configurator.file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            int count = renderer.getPageCount();
            int[] widths = new int[count];
            int[] heights = new int[count];
            for (int i = 0; i < count; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                widths[i] = page.getWidth();
                heights[i] = page.getHeight();
                page.close();
            }
            pageWidths = widths;
            pageHeights = heights;
            pageCount = count;
        } catch (Throwable t) {
            recycle();
            if (readPages(configurator.file)) {
                Log.w(TAG, "the platform renderer can't open the file; pages shown blank", t);
            } else if (onErrorListener != null) {
                onErrorListener.onError(t);
                return;
            } else {
                Log.e(TAG, "load pdf error", t);
                return;
            }
        }
        if (configurator.scrollHandle != null) {
            scrollHandle = configurator.scrollHandle;
            scrollHandle.setupLayout(this);
        }
        if (onLoadCompleteListener != null) {
            onLoadCompleteListener.loadComplete(pageCount);
        }
        jumpTo(configurator.defaultPage);
        invalidate();
    }

    /**
     * Reads the page count and sizes from the file's uncompressed page objects ("/Type /Page", with a
     * MediaBox of its own or the first one in the file, else US Letter); false when it has none.
     */
    private boolean readPages(File file) {
        String text;
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            for (int n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) > 0; ) {
                read += n;
            }
            text = new String(bytes, 0, read, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return false;
        }
        Matcher box = MEDIA_BOX.matcher(text);
        float[] fallback = box.find() ? box(box) : new float[]{612, 792};
        Matcher page = PAGE.matcher(text);
        java.util.List<float[]> sizes = new java.util.ArrayList<>();
        while (page.find()) {
            int end = text.indexOf("endobj", page.end());
            box = MEDIA_BOX.matcher(text.substring(page.end(), end < 0 ? text.length() : end));
            sizes.add(box.find() ? box(box) : fallback);
        }
        if (sizes.isEmpty()) {
            return false;
        }
        pageCount = sizes.size();
        pageWidths = new int[pageCount];
        pageHeights = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageWidths[i] = (int) sizes.get(i)[0];
            pageHeights[i] = (int) sizes.get(i)[1];
        }
        return true;
    }

    private static float[] box(Matcher box) {
        return new float[]{Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)),
                Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))};
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            for (Bitmap bitmap : bitmaps.values()) {
                bitmap.recycle();
            }
            bitmaps.clear();
        }
        if (jumpPending && w > 0) {
            jumpPending = false;
            jumpTo(defaultPage);
        } else {
            scrollToOffset(scrollOffset);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pageCount > 0 ? gestureDetector.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            scrollToOffset(scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        if (pageCount == 0 || width == 0) {
            return;
        }
        canvas.drawColor(Color.LTGRAY);
        float top = 0;
        for (int i = 0; i < pageCount; i++) {
            int height = scaledHeight(i);
            float y = top - scrollOffset;
            if (y >= getHeight()) {
                break;
            }
            if (y + height > 0) {
                Bitmap bitmap = pageBitmap(i, width, height);
                destination.set(0, (int) y, width, (int) y + height);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, destination, null);
                } else if (renderer == null) {
                    canvas.drawRect(destination, blankPage);
                }
            }
            top += height + spacingPx;
        }
    }

    /**
     * Renders a whole page at view width on the UI thread, while the view is drawing. The library
     * renders pages in parts on a background thread.
     */
    private Bitmap pageBitmap(int index, int width, int height) {
        Bitmap bitmap = bitmaps.get(index);
        if (bitmap != null || failedPages.get(index) || renderer == null) {
            return bitmap;
        }
        try {
            bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            PdfRenderer.Page page = renderer.openPage(index);
            try {
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } finally {
                page.close();
            }
        } catch (Throwable t) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            failedPages.put(index, true);
            if (onPageErrorListener != null) {
                onPageErrorListener.onPageError(index, t);
            } else {
                Log.e(TAG, "cannot render page " + index, t);
            }
            return null;
        }
        bitmaps.put(index, bitmap);
        if (bitmaps.size() > CACHED_PAGES) {
            Iterator<Map.Entry<Integer, Bitmap>> eldest = bitmaps.entrySet().iterator();
            Map.Entry<Integer, Bitmap> entry = eldest.next();
            if (entry.getKey() != index) {
                entry.getValue().recycle();
                eldest.remove();
            }
        }
        return bitmap;
    }

    private int scaledHeight(int index) {
        if (pageWidths[index] <= 0) {
            return 0;
        }
        return (int) ((long) pageHeights[index] * getWidth() / pageWidths[index]);
    }

    private float pageTop(int index) {
        float top = 0;
        for (int i = 0; i < index; i++) {
            top += scaledHeight(i) + spacingPx;
        }
        return top;
    }

    private float maxOffset() {
        if (pageCount == 0) {
            return 0;
        }
        return Math.max(0, pageTop(pageCount - 1) + scaledHeight(pageCount - 1) - getHeight());
    }

    private void scrollToOffset(float offset) {
        float max = maxOffset();
        scrollOffset = Math.max(0, Math.min(offset, max));
        if (pageCount > 0 && getWidth() > 0) {
            float middle = scrollOffset + getHeight() / 2f;
            int page = pageCount - 1;
            float top = 0;
            for (int i = 0; i < pageCount; i++) {
                top += scaledHeight(i) + spacingPx;
                if (middle < top) {
                    page = i;
                    break;
                }
            }
            if (scrollHandle != null) {
                scrollHandle.setScroll(max > 0 ? scrollOffset / max : 0);
            }
            if (page != currentPage) {
                currentPage = page;
                if (scrollHandle != null) {
                    scrollHandle.setPageNum(page + 1);
                }
                if (onPageChangeListener != null) {
                    onPageChangeListener.onPageChanged(page, pageCount);
                }
            }
        }
        invalidate();
    }

    /** The options of showing one document, ended by load(). */
    public class Configurator {

        private final File file;
        private int defaultPage;
        private int spacing;
        private boolean annotationRendering;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;
        private OnPageErrorListener onPageErrorListener;
        private OnErrorListener onErrorListener;
        private ScrollHandle scrollHandle;

        private Configurator(File file) {
            this.file = file;
        }

        /** Page (index from 0) shown first. */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** Gap between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        /** The platform renderer draws annotations in display mode either way. */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            // The flag is stored but never read here. In the library it decides whether
            // annotations are rendered, and they are off unless this enables them.
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
