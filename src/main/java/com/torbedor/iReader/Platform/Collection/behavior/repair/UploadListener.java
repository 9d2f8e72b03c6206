/*
 * Two callbacks, one for each upload outcome; each returns a boolean to its caller.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

/** Hears how an upload of a config's queue ended. */
public interface UploadListener {
    boolean onUploadFail();

    boolean onUploadSuccess();
}
