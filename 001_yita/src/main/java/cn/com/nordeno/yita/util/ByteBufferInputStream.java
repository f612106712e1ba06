package cn.com.nordeno.yita.util;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An unbuffered InputStream over a ByteBuffer: each read advances the buffer's position, so
 * {@link #getByteBuffer()} shows exactly what is left.
 */
@InterfaceAudience.Private
public class ByteBufferInputStream extends InputStream {
	private final ByteBuffer buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public ByteBufferInputStream(byte[] data) {
		this(ByteBuffer.wrap(data));
	}

	public ByteBufferInputStream(byte[] data, int offset, int length) {
		this(ByteBuffer.wrap(data, offset, length));
	}

	/**
	 * Over a new heap buffer of capacity bytes, to be filled through its array.
	 */
	public ByteBufferInputStream(int capacity) {
		this(ByteBuffer.allocate(capacity));
	}

	public ByteBuffer getByteBuffer() {
		return buffer;
	}

	@Override
	public int read() {
		return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (!buffer.hasRemaining()) {
			return -1;
		}
		int n = Math.min(len, buffer.remaining());
		buffer.get(b, off, n);
		return n;
	}

	@Override
	public long skip(long n) {
		int k = (int) Math.max(0, Math.min(n, buffer.remaining()));
		buffer.position(buffer.position() + k);
		return k;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
