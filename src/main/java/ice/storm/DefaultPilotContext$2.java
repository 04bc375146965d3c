package ice.storm;

import ice.util.security.BoxedCode;

/**
 * Creates a thread running target under the given name.
 */
final class DefaultPilotContext$2 implements BoxedCode {
	private final String name;
	private final DefaultPilotContext target;


	public Object run() {
		return new Thread(target, name);
	}
	
	DefaultPilotContext$2(DefaultPilotContext target, String name) {
		this.target = target;
		this.name = name;
	}
}
