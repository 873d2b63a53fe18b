public final class Panel extends Actor {
	public final void onInit() {
		this.params = new int[this.getSlotCount()];
	}

	public final int getSlotCount() {
		return 21;
	}

	public final void onActionChanged() {
	}
}
