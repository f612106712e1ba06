package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.bytes.ByteFramer;

import java.nio.ByteBuffer;

/**
 * A byte framer for files. Produces {@link FileFragmentInfo} fragments and
 * accepts only {@link FileStatusProvider} reader providers.
 *
 */
@InterfaceAudience.Public
public abstract class AbstractFileFramer implements ByteFramer {

	public AbstractFileFramer() {
		super();
	}

	@Override
	public boolean isCompatibleProvider(ReaderProvider<ByteBuffer, ?, ?> readerProvider) {
		// Only file status providers can back the file fragments this framer produces, so every
		// other provider is rejected.
		return readerProvider instanceof FileStatusProvider;
	}

	@Override
	public Class<? extends FileFragmentInfo> getFragmentInfoClass() {
		return FileFragmentInfo.class;
	}

}
