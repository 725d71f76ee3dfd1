// Stand-in for the host player: its popup menu, of which elements only switch the enabled state.
public class HostPopup {

	private boolean enabled = true;

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
