import com.obmevan.ipc_plugin.AnnotatedHandler;
import com.obmevan.ipc_plugin.AnnotatedHandler.Handles;
import com.obmevan.ipc_plugin.impl.StdInOutIPC;

/**
 * Example: answers each "ping" message read from standard input with a "pong" on standard output.
 */
public class PingPong {
	private final StdInOutIPC _ipc = new StdInOutIPC();

	/**
	 * Sends the ping's body back as a pong with the same messageID.
	 * @param a_data The data of the ping.
	 * @param a_messageID The messageID of the ping.
	 */
	@Handles("ping")
	public void ping(Object a_data, String a_messageID) {
		_ipc.transmit("pong", a_data, a_messageID);
	}

	/**
	 * @param a_args Not used.
	 */
	public static void main(String[] a_args) {
		PingPong example = new PingPong();

		example._ipc.register(AnnotatedHandler.forTarget(example));
	}
}
