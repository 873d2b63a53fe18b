/**
 * Actor whose init allocates 21 params; action changes do nothing.
 */
public final class Panel extends Actor {
	public final void onInit() {
		this.params = new int[this.getParamCount()];
	}

	public final int getParamCount() {
		return 21;
	}

	public final void onActionChanged() {
	}
}
