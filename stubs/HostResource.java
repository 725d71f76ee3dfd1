// Stand-in for the host player: a resource bundled with the host's content, as bob.get gives it.
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HostResource {

	private final byte[] data;

	public HostResource(byte[] data) {
		this.data = data;
	}

	public InputStream is() {
		return new ByteArrayInputStream(data);
	}
}
