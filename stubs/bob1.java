// Stand-in for the host player: bob1 is its bitmap element.
import java.awt.Event;
import java.awt.Rectangle;
import java.util.Arrays;

public class bob1 extends bob {

	/** One-slot pixel holder. */
	public int[][] fp = new int[1][];
	public Rectangle gr;
	/** Changed since the last render. */
	public boolean _m;
	/** Cursor holder. */
	public bob cd;
	/** The last mouse event dm took. */
	public Event lastMouse;
	private int[] seen;

	/** Sets _m when fp[0] differs from what the previous render saw. */
	public void render() {
		_m = !Arrays.equals(fp[0], seen);
		if (_m) {
			seen = fp[0] == null ? null : fp[0].clone();
		}
	}

	public void dm(Event evt) {
		lastMouse = evt;
	}
}
