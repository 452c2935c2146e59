// Stand-in for the kbeanie image chooser library: told by VideoChooserManager.submit of the
// chosen video or of why there is none.
package com.kbeanie.imagechooser.api;

public interface VideoChooserListener {

    void onVideoChosen(ChosenVideo video);

    void onError(String reason);
}
