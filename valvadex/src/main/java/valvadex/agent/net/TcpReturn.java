package valvadex.agent.net;

/**
 * One frame read from the server; data is null when nothing was read.
 */
public class TcpReturn {
	/**
	 * code and transfer_key are copied from the frame header.
	 */
	public byte code;
	public int transfer_key;
	public byte[] data;
}
