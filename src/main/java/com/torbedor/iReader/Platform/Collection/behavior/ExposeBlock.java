/*
 * Data holder only: a block's id, name, type and position, plus the BlockRes entries listed in it.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.List;

/** An exposed block of a page inside EventMapData.blocks. */
public class ExposeBlock {
    public String id;
    public String name;
    public String type;
    public String pos;
    public List<BlockRes> res;
}
