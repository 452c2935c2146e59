// Stand-in for the kbeanie image chooser library: the request codes that tell a chooser manager
// what to start (gallery pick or camera capture).
package com.kbeanie.imagechooser.api;

public class ChooserType {

    public static final int REQUEST_PICK_PICTURE = 291;
    public static final int REQUEST_CAPTURE_PICTURE = 294;
}
