package ice.pilots.image;

/**
 * The toolkit specific view of the image pilot, ice.pilots.image.&lt;toolkit&gt;.TheContainer. An
 * implementation is a Component with a public no-argument constructor.
 */
public interface ImageComponent {
    /** Builds the view of the pilot's image. */
    void init(ThePilot pilot);

    /** The image size or zoom changed; may be called from the image producer thread. */
    void updateYourself();
}
