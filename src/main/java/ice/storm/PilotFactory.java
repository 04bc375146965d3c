package ice.storm;

import java.util.Enumeration;

/**
 * Creates the pilot for a content type. StormBase asks it for every load.
 */
public interface PilotFactory {
	/** All registered PilotInfo records. */
	Enumeration getAllPilotInfos();

	/** A new pilot for the content type, or null if none can be made. */
	Pilot createPilot(String contentType);

	/** A new pilot for the loader's content type (guessed from the location if unknown). */
	Pilot createPilot(ContentLoader loader);

	/** True if the pilot already shown can take the new content as well. */
	boolean isContentTypeSupported(Pilot pilot, ContentLoader loader, String contentType);
}
