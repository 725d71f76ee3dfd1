// Stand-in for the host player: bob14 is its colour element.
public class bob14 extends bob {

	public int color;
}
