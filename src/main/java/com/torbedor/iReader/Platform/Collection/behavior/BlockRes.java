/*
 * Data holder only: four public strings that callers set and read directly.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

/** A resource shown inside an ExposeBlock. */
public class BlockRes {
    public String id;
    public String name;
    public String type;
    public String pos;
}
