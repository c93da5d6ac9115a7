/*
 * Stand-in for the device maker's com.amazon.android.graphics.drawable.DirectTextureDrawable, a
 * drawable whose pixels live in a texture the device's firmware lets the app read, which these
 * machines lack. Here a bitmap drawable whose texture is its bitmap, read as RGBA_8888 rows.
 */
package com.amazon.android.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;

import java.nio.ByteBuffer;

public class DirectTextureDrawable extends BitmapDrawable {

    private final Texture mTexture = new Texture();

    public DirectTextureDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    public Texture getTexture() {
        return mTexture;
    }

    /** @return the pixels in a row. */
    public int getPixelStride() {
        return getBitmap().getWidth();
    }

    /** @return the bytes in a row. */
    public int getByteStride() {
        return getBitmap().getRowBytes();
    }

    /** @return the pixels, row after row, each pixel's bytes in R, G, B, A order. */
    public ByteBuffer lockBuffer() {
        final ByteBuffer buffer = ByteBuffer.allocate(getBitmap().getByteCount());
        getBitmap().copyPixelsToBuffer(buffer);
        buffer.rewind();
        return buffer;
    }

    public void unlockBuffer() {
    }

    /** The texture behind the drawable. */
    public static class Texture {
        public int getPixelFormat() {
            return PixelFormat.RGBA_8888;
        }
    }
}
