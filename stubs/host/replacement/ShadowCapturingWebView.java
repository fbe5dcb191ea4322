/*
 * Stand-in for the device's page renderer (not project code): Robolectric's WebView captures no
 * picture, so this shadow records the view's own drawing into one.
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

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        realWebView.draw(picture.beginRecording(realWebView.getWidth(), realWebView.getHeight()));
        picture.endRecording();
        return picture;
    }
}
