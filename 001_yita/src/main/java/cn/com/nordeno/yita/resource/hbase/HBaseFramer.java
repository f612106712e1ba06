/*
 * Splits an HBase table scan into one fragment per table region that overlaps the scan's row
 * range, recording each fragment's row bounds, the region's host and the region's size.
 * getFragments opens the table named by an HBaseReaderProvider with its configuration, reads the
 * region start and end keys, clips each overlapping region to the scan range and closes the table
 * in a finally block. The provider's scan supplies the row range. The fragments field is replaced
 * on each call, and that same list is returned.
 */
package cn.com.nordeno.yita.resource.hbase;

import cn.com.nordeno.yita.javadoc.InterfaceAudience;
import cn.com.nordeno.yita.resource.FragmentInfo;
import cn.com.nordeno.yita.resource.ReaderProvider;
import cn.com.nordeno.yita.resource.RecordReader;
import cn.com.nordeno.yita.resource.hbase.impl.HBaseFragmentInfo;
import cn.com.nordeno.yita.resource.hbase.impl.ResultBuffer;
import cn.com.nordeno.yita.resource.hbase.impl.ResultFramer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.hbase.util.RegionSizeCalculator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 특정 {@link ResultFramer} 구현체로서 {@link HBaseFragmentInfo} fragment 정보를 생성한다.
 * <p>
 * 
 */
@InterfaceAudience.Public
public class HBaseFramer implements ResultFramer {
	static final Logger logger = LoggerFactory.getLogger(HBaseFramer.class);

	/**
	 * Holds the list built by the latest getFragments call; the caller receives this same list
	 * object.
	 */
	ArrayList<HBaseFragmentInfo> fragments = null;

	@Override
	@InterfaceAudience.Private
	public Collection<? extends FragmentInfo> getFragments(ReaderProvider<ResultBuffer,?,?> provider, RecordReader<ReaderProvider<ResultBuffer,?,?>, ?, ?> recordReader) {
		if (!(provider instanceof HBaseReaderProvider))
			throw new IllegalArgumentException();
		HBaseReaderProvider hbaseProvider = (HBaseReaderProvider)provider;

		HTable table = null;
		try {
			table = new HTable(hbaseProvider.getConfiguration(), hbaseProvider.getTableName());
		} catch (IOException e) {
			logger.info("A remote or network exception occurs when creating htable");
			throw new IllegalStateException("Cannot open table " + hbaseProvider.getTableName(), e);
		}
		if (table == null) {
			logger.info("No table was provided.");
		}
		// The outer try closes the table opened above whether fragment building returns or throws.
		try {
		
		RegionSizeCalculator calculator = null;
		try {
			calculator = new RegionSizeCalculator(table);  
		} catch (IOException e) {
			logger.info("Cannot calculate region size.");
			throw new IllegalStateException("Cannot calculate region size.", e);
		}
		
		Pair<byte[][], byte[][]> keys  = null;
		try {
			keys = table.getStartEndKeys();
		} catch (IOException e) {
			logger.info("Can not get key region mapping");
			throw new IllegalStateException("Can not get key region mapping", e);
		  	
		}
		// A table with no region start keys would give no fragments, so this is reported as an
		// error rather than as an empty result.
		if (keys == null || keys.getFirst() == null || keys.getFirst().length == 0) {
			logger.info("Expecting at least one region.");
			throw new IllegalStateException("Expecting at least one region.");
		  
		}
		
		int id = 0;
		fragments = new ArrayList<HBaseFragmentInfo>(keys.getFirst().length);
		Scan scan = hbaseProvider.getScan();

		
		// keys.getFirst()[i] and keys.getSecond()[i] are the start and end keys of region i; an
		// empty end key means the region runs to the end of the table.
		for (int i = 0; i < keys.getFirst().length; i++) {
			HRegionLocation regionLocation = null;
			String regionHost = null;
			
			try {
				regionLocation = table.getRegionLocation(keys.getFirst()[i]);
				regionHost = regionLocation.getHostname();
			} catch (IOException e) {
				logger.info("Can not get region location");
				throw new IllegalStateException("Can not get region location", e);
			}
			
			byte[] startRow = scan.getStartRow();
			byte[] stopRow = scan.getStopRow();

			// determine if the given start an stop key fall into the region
			if ((startRow.length == 0 || keys.getSecond()[i].length == 0 ||
					Bytes.compareTo(startRow, keys.getSecond()[i]) < 0) &&
					(stopRow.length == 0 ||
							Bytes.compareTo(stopRow, keys.getFirst()[i]) > 0)) {
				// A region is kept when the scan starts before the region's end and stops after
				// the region's start, with an empty key meaning unbounded. The fragment start is
				// the later of region start and scan start; the stop is the earlier of region end
				// and scan stop, using the scan stop when the region end is empty. Example: region
				// [b, f) and scan [d, z) give fragment [d, f); a last region [m, empty) gives [m,
				// z).
				byte[] splitStart = startRow.length == 0 ||
						Bytes.compareTo(keys.getFirst()[i], startRow) >= 0 ?
								keys.getFirst()[i] : startRow;
						byte[] splitStop = (stopRow.length == 0 ||
								Bytes.compareTo(keys.getSecond()[i], stopRow) <= 0) &&
								keys.getSecond()[i].length > 0 ?
										keys.getSecond()[i] : stopRow;
								// The size is looked up by region name in the calculator built
								// once before the loop.
								long regionSize = calculator.getRegionSize(regionLocation.getRegionInfo().getRegionName());
								logger.debug("####regionSize####"+regionSize);
								HBaseFragmentInfo fi = new HBaseFragmentInfo(splitStart, splitStop, regionHost, regionSize);
								fragments.add(fi);
								id++;											
			}
		}
		// id equals the number of fragments added.
		logger.debug("getFragments: fragment -> " + id);
		return fragments;
		} finally {
			// A close failure is only logged, so it does not replace the returned list or an
			// exception already in flight.
			try {
				table.close();
			} catch (IOException e) {
				logger.info("Cannot close table.");
			}
		}
	}

	@Override
	public boolean isCompatibleProvider(ReaderProvider<ResultBuffer,?,?> provider) {
		return provider instanceof HBaseReaderProvider;
	}

	@Override
	@InterfaceAudience.Private
	public Class<? extends FragmentInfo> getFragmentInfoClass() {
		return HBaseFragmentInfo.class;
	}
}
