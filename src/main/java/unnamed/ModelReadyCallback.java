package unnamed;

/**
 * Segments the image once the model is ready; otherwise takes the segmenting overlay away so back
 * and the controls work again.
 */
public class ModelReadyCallback implements BackgroundEraserView.ModelInitTask.InitCallback {

    public final BackgroundEraserView owner;

    public ModelReadyCallback(BackgroundEraserView owner) {
        this.owner = owner;
    }

    @Override
    public void onModelReady(boolean isReady) {
        if (isReady) {
            owner.segmentImage();
        } else {
            owner.setControlsVisible(false);
        }
    }
}
