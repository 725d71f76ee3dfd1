// Stand-in for the host player: bob10 is its number element.
public class bob10 extends bob {

	public double value;
}
