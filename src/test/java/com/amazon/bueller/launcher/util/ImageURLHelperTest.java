/*
 * Checks how ImageURLHelper rewrites image URLs on the known image hosts. For a file with an
 * extension it inserts a size instruction of the form ._SX<width>_UY<height>_ before the
 * extension, using the size from initialize unless one is given. It adds FMPNG for png files only
 * once, and it joins a given processing instruction with any instructions already there. URLs on
 * other hosts, and file names without an extension, are left unchanged.
 */
package com.amazon.bueller.launcher.util;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageURLHelperTest {

    @Before
    public void setUp() {
        // The image manager initializes the helper with the same size.
        ImageURLHelper.initialize(750, 480);
    }

    @Test
    public void amazonAndImdbImagesGetTheSizeBeforeTheExtension() {
        // For example, cover.jpg with the default size of 750 by 480 becomes
        // cover._SX750_UY480_.jpg.
        assertEquals("http://images.amazon.com/images/I/cover._SX750_UY480_.jpg",
                ImageURLHelper.insertDimensions("http://images.amazon.com/images/I/cover.jpg"));
        assertEquals("http://images.amazon.com/images/I/cover._SX300_UY400_.jpg",
                ImageURLHelper.insertDimensions("http://images.amazon.com/images/I/cover.jpg",
                        300, 400));
        // A png is asked for as png, once.
        assertEquals("http://ia.media-imdb.com/images/M/cover._FMPNG_SX750_UY480_.png",
                ImageURLHelper.insertDimensions("http://ia.media-imdb.com/images/M/cover.png"));
        // An _FMPNG_ already in the name is not added a second time; only the size is added.
        assertEquals("http://ia.media-imdb.com/images/M/cover._FMPNG_SX750_UY480_.png",
                ImageURLHelper.insertDimensions("http://ia.media-imdb.com/images/M/cover._FMPNG_.png"));
    }

    @Test
    public void aGivenInstructionJoinsTheOnesAlreadyThere() {
        // The instruction ends with an underscore. With no instructions in the name it follows
        // "._", and after existing ones it follows their closing underscore.
        String background = "UX1600_UY1100_CR0,0,1600,900_SR960,540_";
        assertEquals("https://m.media-amazon.com/images/I/bg._" + background + ".jpg",
                ImageURLHelper.insertProcessingInstruction(
                        "https://m.media-amazon.com/images/I/bg.jpg", background));
        assertEquals("https://m.media-amazon.com/images/I/bg._SX750_UY480_" + background + ".jpg",
                ImageURLHelper.insertProcessingInstruction(
                        "https://m.media-amazon.com/images/I/bg._SX750_UY480_.jpg", background));
    }

    @Test
    public void otherHostsAndNamesWithoutExtensionAreLeftAlone() {
        // The second URL has the host name only in its path, so it shows that the match goes by
        // host, not by a substring anywhere in the URL.
        for (String url : new String[] {
                "http://127.0.0.1:8080/cover.png",
                "http://example.com/amazon.com/cover.jpg",
                "http://images.amazon.com/images/I/cover"}) {
            assertEquals(url, ImageURLHelper.insertDimensions(url));
        }
    }
}
