/*
 * Stand-in for the device's page renderer (not project code): Robolectric's WebView captures no
 * picture and takes no frame, so this shadow gives it the frame it is laid out in and records the
 * view's own drawing into a picture.
 */
package replacement;

import android.graphics.Picture;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowCapturingWebView extends ShadowWebView {
    @RealObject
    private WebView realWebView;

    /** Takes the frame its parent lays it out in, as the device's renderer does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return realWebView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        // Records just the view's laid-out size, where Android's picture covers the whole
        // document, not only the shown area.
        realWebView.draw(picture.beginRecording(realWebView.getWidth(), realWebView.getHeight()));
        picture.endRecording();
        return picture;
    }
}
