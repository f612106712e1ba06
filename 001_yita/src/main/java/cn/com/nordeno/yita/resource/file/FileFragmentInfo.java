package cn.com.nordeno.yita.resource.file;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;

/**
 * Provides information about a file split off as a fragment.
 */
@InterfaceAudience.Public
public class FileFragmentInfo implements FragmentInfo
{

    /**
     * The number of the source file.
     */
    int sourceId;

    /**
     * The offset this fragment starts at relative to the file it came from.
     */
    long offset;

    /**
     * The global offset this fragment starts at from an aggregated file list.
     */
    long globalOffset;

    /**
     * The length of this fragment
     */
    long length;

    /**
     * The size of the file the fragment came from
     */
    long fileSize;

    /**
     * -1 marks sourceId, offset, length and fileSize as unset. globalOffset has no constructor
     * argument and stays 0 until setGlobalOffset.
     */
    @InterfaceAudience.Private
    public FileFragmentInfo()
    {
        this(-1, -1, -1, -1);
    }

    @InterfaceAudience.Private
    public FileFragmentInfo(int sourceId, long offset, long length,
                            long fileSize)
    {
        this.sourceId = sourceId;
        this.offset = offset;
        this.length = length;
        this.fileSize = fileSize;
    }

    @InterfaceAudience.Private
    public int getSourceId()
    {
        return sourceId;
    }

    @InterfaceAudience.Private
    public void setSourceId(int sourceId)
    {
        this.sourceId = sourceId;
    }

    @InterfaceAudience.Private
    public long getOffset()
    {
        return offset;
    }

    @InterfaceAudience.Private
    public void setOffset(long offset)
    {
        this.offset = offset;
    }

    @InterfaceAudience.Private
    public long getGlobalOffset()
    {
        return globalOffset;
    }

    @InterfaceAudience.Private
    public void setGlobalOffset(long globalOffset)
    {
        this.globalOffset = globalOffset;
    }

    @InterfaceAudience.Private
    public long getLength()
    {
        return length;
    }

    @InterfaceAudience.Private
    public void setLength(long pLength)
    {
        length = pLength;
    }

    @InterfaceAudience.Private
    public long getFileSize()
    {
        return fileSize;
    }

    @InterfaceAudience.Private
    public void setFileSize(long pFileSize)
    {
        fileSize = pFileSize;
    }

    @InterfaceAudience.Private
    public boolean containsGlobalOffset(long globalOffset)
    {
        boolean contains = false;
        // The start matches even when length is 0 or negative, as with the -1 default.
        if (globalOffset == this.globalOffset)
        {
            contains = true;
        }
        else
        {
            // The range excludes the position one past the last byte, which starts the next
            // fragment. Example: globalOffset 100, length 50 contains 100..149, but not 150 or 99.
            final long fragmentEnd = this.globalOffset + length;
            if (globalOffset > this.globalOffset && globalOffset < fragmentEnd)
            {
                contains = true;
            }
        }
        return contains;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("[id: ");
        sb.append(sourceId);
        sb.append(" globalOff: ");
        sb.append(globalOffset);
        sb.append(" off: ");
        sb.append(offset);
        sb.append(" len: ");
        sb.append(length);
        sb.append(" fileSize: ");
        sb.append(fileSize);
        sb.append(']');
        return sb.toString();
    }

}
