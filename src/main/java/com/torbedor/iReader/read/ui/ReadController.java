package com.torbedor.iReader.read.ui;

/** Drives reading by itself (read aloud, auto page turn) while active. */
public class ReadController {
    private boolean active;

    public boolean isActive() {
        return active;
    }
}
