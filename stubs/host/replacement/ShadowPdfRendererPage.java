/*
 * Stand-in for the device's PDF renderer (not project code): one page of ShadowPdfRenderer's
 * document, drawn into the bitmap by PDFBox.
 */
package replacement;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer outer, int index) {
        this.renderer = Shadow.extract(outer);
        this.index = index;
    }

    @Implementation
    protected int getWidth() {
        return (int) page().getMediaBox().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) page().getMediaBox().getHeight();
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        // Ignores destClip, transform and renderMode and fits the page to the bitmap width, while
        // Android applies the clip and matrix and requires an ARGB_8888 bitmap.
        float scale = destination.getWidth() / page().getMediaBox().getWidth();
        BufferedImage image = new PDFRenderer(renderer.document).renderImage(index, scale);
        int width = Math.min(image.getWidth(), destination.getWidth());
        int height = Math.min(image.getHeight(), destination.getHeight());
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
    }

    private PDPage page() {
        return renderer.document.getPage(index);
    }
}
