package co.valmera.app;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Robolectric's legacy graphics leave BitmapFactory.Options.outMimeType unset when decoding a resource, where a phone
 * fills it from the image header (the splash reads it). Decoding the resource's stream fills it, as on a phone.
 */
@Implements(BitmapFactory.class)
public class MimeTypeBitmapFactoryShadow extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
        try (InputStream in = res.openRawResource(id)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | Resources.NotFoundException e) {
            return null;
        }
    }
}
