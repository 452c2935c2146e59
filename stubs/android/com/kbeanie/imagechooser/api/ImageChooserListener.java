// Stand-in for the kbeanie image chooser library: told by ImageChooserManager.submit of the
// chosen image or of why there is none.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
