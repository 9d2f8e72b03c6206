/*
 * Class retention keeps the value in class files but out of reach of run-time reflection.
 */
package com.torbedor.iReader.reject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class with the app version code it was written for. */
@Retention(RetentionPolicy.CLASS)
public @interface VersionCode {
    int value();
}
