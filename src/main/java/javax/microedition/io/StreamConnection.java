/*
 * The connection Connector returns: data streams to read and write it, and close to end it.
 */
package javax.microedition.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface StreamConnection {
	public DataInputStream openDataInputStream() throws IOException;

	public DataOutputStream openDataOutputStream() throws IOException;

	public void close() throws IOException;
}
