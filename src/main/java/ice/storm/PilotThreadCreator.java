/*
 * Runs as BoxedCode to create, but not start, a thread with the given name that runs the pilot
 * context.
 */
package ice.storm;

import ice.util.security.BoxedCode;

final class PilotThreadCreator implements BoxedCode {
	private final String name;
	private final DefaultPilotContext target;


	public Object run() {
		return new Thread(target, name);
	}
	
	PilotThreadCreator(DefaultPilotContext target, String name) {
		this.target = target;
		this.name = name;
	}
}
