// Stand-in for the host player: bob1001 is its bitmap pair element, two bob1 layers.
public class bob1001 extends bob {

	private final bob1[] layers = { new bob1(), new bob1() };

	/** Layer i, 0 or 1. */
	public bob gd(int i) {
		return layers[i];
	}
}
