/*
 * Stand-in for the device maker's image cache library (com.amazon.sics), which these machines lack:
 * a small working image cache that downloads images over HTTP(S) to the given path and decodes them
 * with BitmapFactory.
 */
package com.amazon.sics;

/**
 * Names an image: its source (a URL or a local path) and, for a download, the file it goes to.
 * Identifiers are equal by value.
 */
public interface IFileIdentifier {
    /** The source: the URL for a download, the path for a local file. */
    String getFilename();
}
